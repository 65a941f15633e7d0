package me.altedor.facebook

/**
 * Top-level JSON keys holding the video and audio URL arrays.
 */
const val FACEBOOK_VIDEO_KEY = "VIDEO"
const val FACEBOOK_AUDIO_KEY = "AUDIO"
