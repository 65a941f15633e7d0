/*
 * Holds a video URL and a properties string, both read-only.
 */
package me.altedor.facebook

class FacebookVideo(val url: String, val properties: String) {}
