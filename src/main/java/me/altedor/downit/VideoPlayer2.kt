package me.altedor.downit

const val MEDIA_TITLE = "memustaapps.downit.TITLE"
/**
 * Must differ from the caller's other request codes so that results can be told apart.
 */
const val VIDEO_PLAYER_REQUEST_CODE = 1900
