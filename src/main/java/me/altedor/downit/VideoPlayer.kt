package me.altedor.downit

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.appcompat.app.AppCompatActivity

public const val LOG_TAG = "musta.player"

class VideoPlayer : AppCompatActivity() {

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var uri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only play and play/pause are advertised. Media button and transport events reach
        // MCallback.
        mediaSession = MediaSessionCompat(this, LOG_TAG).apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            setMediaButtonReceiver(null)
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .build()
            )
            setCallback(MCallback())
        }
        MediaControllerCompat.setMediaController(this, MediaControllerCompat(this, mediaSession))
        try {
            // Uri.parse throws on a missing extra. In that case uri stays uninitialized, and
            // reading it later throws.
            uri = Uri.parse(intent.getStringExtra(LOG_TAG))
        }
        catch (e: Exception) {
        }
    }

    /**
     * Overrides nothing, so every callback keeps the default no-op behaviour.
     */
    private inner class MCallback : MediaSessionCompat.Callback()
}
