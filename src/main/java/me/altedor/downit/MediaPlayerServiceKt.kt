package me.altedor.downit

const val MEDIA_PLAYER_NOTIFICATION_ID = "me.altedor.downit.PLAYER"
