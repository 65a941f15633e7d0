package me.altedor.downit

/**
 * Key string; every writer and reader must use this exact value.
 */
const val MEDIA_URI = "me.downit.MEDIA_URI"
