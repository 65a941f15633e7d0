/*
 * Turns a JSON object holding VIDEO and AUDIO arrays into lists of FacebookVideo and
 * FacebookAudio, each entry with an empty properties string. An empty input leaves both lists
 * empty. Otherwise both arrays must exist, or getJSONArray throws JSONException. For
 * {"VIDEO":["a","b"],"AUDIO":[]} the result is two videos and no audio.
 */
package me.altedor.facebook

import org.json.JSONObject

const val FACEBOOK_VIDEO_KEY = "VIDEO"
const val FACEBOOK_AUDIO_KEY = "AUDIO"

class FacebookVideoMoreInfo(val jsonString: String = "") {

    val videoList: MutableList<FacebookVideo> = mutableListOf()
    val audioList: MutableList<FacebookAudio> = mutableListOf()

    init {
        if(jsonString.length > 0) {
            val jsonObject = JSONObject(jsonString)
            val videoArray = jsonObject.getJSONArray(FACEBOOK_VIDEO_KEY)
            val audioArray = jsonObject.getJSONArray(FACEBOOK_AUDIO_KEY)

            val videoSize: Int = videoArray.length()
            if (videoSize > 0) {
                for (index in 0..videoSize - 1) {

                    val url = videoArray.optString(index)
                    url?.let { videoList.add(FacebookVideo(it, "")) }
                }
            }

            val audioSize: Int = audioArray.length()
            if (audioSize > 0) {
                for (index: Int in 0..audioSize - 1) {

                    val url = audioArray.optString(index)
                    url?.let { audioList.add(FacebookAudio(it, "")) }
                }
            }
        }
    }

}
