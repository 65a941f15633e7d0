/*
 * Holds an audio stream URL and a properties string, both read-only.
 */
package me.altedor.facebook

class FacebookAudio(val url: String, val properties: String) {}
