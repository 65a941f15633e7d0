/*
 * Plays a single media item from a foreground service. onCreate takes a timed partial wake lock
 * and posts a silent, lockscreen-visible notification. Each start intent replaces the current
 * player with a new one that reads the URI in the "me.downit.MEDIA_URI" extra and starts once
 * prepared. onDestroy releases both the player and the lock.
 */
package me.altedor.downit

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager

import com.altedor.kt.tools.NotificationHelper

/**
 * Despite its name, this string is passed to NotificationHelper as the channel id; the numeric
 * notification id is 78000.
 */
const val MEDIA_PLAYER_NOTIFICATION_ID = "me.altedor.downit.PLAYER"

class MediaPlayerService : Service() {

    private lateinit var wakeLock : PowerManager.WakeLock
    /**
     * Null until the first start command; each start releases the old instance before storing a
     * new one, so at most one player is alive.
     */
    private var player: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        // keep the CPU running while playing
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "me.altedor.downit::WakelockTag").apply {
            acquire(10* (60 * 1000L /*10 minutes*/))
        }

        // start foreground
        val notificationHelper = NotificationHelper(
                applicationContext, 78000,
                MEDIA_PLAYER_NOTIFICATION_ID,
                R.mipmap.ic_launcher,
                "DownIt App",
                "DownIt Player", null,
                Intent(this, Main::class.java),
                R.color.red,
                R.string.app_name,
                R.string.app_name
        )
        // channel is nullable, hence the !!; the catch turns a null channel or any setter failure
        // into a no-op, so the service still goes foreground.
        try {
            notificationHelper.channel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC // show lockscreen
            notificationHelper.channel!!.importance = NotificationManager.IMPORTANCE_HIGH // HEADS UP
            notificationHelper.channel!!.enableVibration(false)
            notificationHelper.channel!!.setSound(null, null)
        } catch (e: Exception) {}

        startForeground(78000, notificationHelper.build())
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart after the process was killed brings no intent and so nothing to play.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Releasing first stops a track that is still playing, so a new request switches tracks
        // instead of overlapping them.
        player?.release()
        val mp = MediaPlayer()
        player = mp
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // use closes the descriptor when the block ends, which is fine because MediaPlayer needs
        // it only during setDataSource.
        applicationContext.contentResolver.openFileDescriptor(Uri.parse(intent.getStringExtra("me.downit.MEDIA_URI")), "r").use {
            mp.setDataSource(it!!.fileDescriptor)
            mp.prepareAsync()
            mp.setOnPreparedListener {
                mp.start()
            }
        }

        // The default result asks the system to recreate the service after a kill, which is why
        // the null-intent branch above exists.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        // Once the ten-minute timeout has passed, the lock is no longer held and release() throws;
        // the catch ignores that.
        try {
            wakeLock.release()
        } catch (e: Exception) { }
    }

}
