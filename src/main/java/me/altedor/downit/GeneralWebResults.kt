/*
 * Parses a JSON array of file descriptions into RemoteFileInfo entries, one for each element that
 * has name, length, url and type.
 */
package me.altedor.downit

import me.altedor.tools.RemoteFileTools.RemoteFileInfo
import org.json.JSONArray
import org.json.JSONObject

class GeneralWebResults(val json: String) {


    val infos = mutableListOf<RemoteFileInfo>()

    init {
        // Invalid top-level JSON throws out of the constructor, but a bad element only skips that
        // entry.
        val array = JSONArray(json)
        val count = array.length()
        for (i in 0 until count) {
            try {
                // Each element is read as a string and parsed again, so it can be either an object
                // or JSON text.
                val obj = JSONObject(array.getString(i))
                val name = obj.getString("name")
                val fileLength = obj.getLong("length")
                val url = obj.getString("url")
                val type = obj.getString("type")

                val info = RemoteFileInfo(url, name, fileLength)
                info.type = type
                infos.add(info)
            } catch (e: Exception) {

            }
        }
    }
}
