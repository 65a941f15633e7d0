/*
 * Hands a batch of strings to reciever when it holds an item matching the audio substrings or
 * itag=22 or itag=18. foundAudio and foundVideo latch, so each kind triggers at most one callback.
 */
package me.altedor.downit

import me.altedor.tools.Logger

class ValidRawYoutubeFinder(val reciever: (List<String>) -> Unit) {

    var foundAudio = false
    var foundVideo = false

    fun find(items: List<String>) {
        // Once both kinds are found, every later call returns at once.
        if (foundAudio && foundVideo) {
            Logger.d("both found")
            return
        }
        Logger.d("called consume2")
        var hit = false
        for (item in items) {
            if (!foundAudio) {
                if (
                    item.contains("streamType")
                    || item.contains("initRange")
                    || item.contains("offsets")
                ) {
                    foundAudio = true
                    hit = true
                }
            }
            if (!foundVideo) {
                if (
                    item.contains("itag=22")
                    || item.contains("itag=18")
                ) {
                    foundVideo = true
                    hit = true
                }
            }
            // Stops at the first hitting item, so the other kind is left for a later call even if
            // a later item matches it.
            if (hit) {
                break
            }
        }
        if (hit) {
            reciever(items)
        }
    }
}
