/*
 * Shows a title and plays a video whose URI comes in as intent extras, with a media session
 * attached to the activity. onCreate reads the title from MEDIA_TITLE and the URI from the extra
 * keyed by LOG_TAG. It then creates the session, sets it as the activity's media controller and
 * starts the VideoView. onDestroy releases the session.
 */
package me.altedor.downit

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

public const val LOG_TAG = "musta.player"
const val MEDIA_TITLE = "memustaapps.downit.TITLE"
const val VIDEO_PLAYER_REQUEST_CODE = 1900

class VideoPlayer : AppCompatActivity() {

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var uri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_player)
        findViewById<TextView>(R.id.title).text = intent.getStringExtra(MEDIA_TITLE)
        // MCallback overrides nothing, so play and play/pause requests that reach the session have
        // no effect.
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
            // Uri.parse throws on a missing extra. In that case uri stays uninitialized and no
            // video is set.
            uri = Uri.parse(intent.getStringExtra(LOG_TAG))
            findViewById<VideoView>(R.id.video).apply {
                setVideoURI(uri)
                start()
                setMediaController(MediaController(this@VideoPlayer))
            }
        }
        catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // mediaSession is set in onCreate before the try, so it is initialized here even when no
        // video could be set.
        mediaSession.release()
    }

    private inner class MCallback : MediaSessionCompat.Callback()
}
