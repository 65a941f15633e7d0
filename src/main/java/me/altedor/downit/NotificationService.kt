/*
 * Keeps a foreground notification (id 15) alive and calls UserUrlStateMonitorService.init on every
 * start request. addOnClipboardDataChanged forwards primary-clip changes to a caller's listener.
 * The registered system listener is kept in clipListener so onDestroy can unregister it.
 */
package me.altedor.downit

import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.content.ContextCompat

import me.altedor.kt.tools.NotificationHelper

class NotificationService : Service() {

    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    interface OnClipboardDataChanged {
        fun onChange(data: ClipData?)
    }

    override fun onCreate() {
        super.onCreate()

        val notificationHelper = NotificationHelper(
            applicationContext, 15,
                "me.altedor.downit.not_ser",
                R.mipmap.ic_launcher,
            R.string.notification_detector_title,
            R.string.notification_detector_text, null,
                Intent(this, Main::class.java),
                ContextCompat.getColor(this, R.color.red),
        )

        startForeground(15, notificationHelper.build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start request, not only the first, so init can be called repeatedly.
        UserUrlStateMonitorService.init(this)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroyed service's listener would go on posting through it.
        clipListener?.let { (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).removePrimaryClipChangedListener(it) }
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    /**
     * Any exception is swallowed, and the caller gets no signal that registration failed.
     */
    fun addOnClipboardDataChanged(listener: OnClipboardDataChanged) {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipListener = ClipboardManager.OnPrimaryClipChangedListener {
                // Reads the clip at each change; primaryClip can be null, which is why onChange
                // takes ClipData?.
                listener.onChange(clipboard.primaryClip)
            }
            clipboard.addPrimaryClipChangedListener(clipListener)

            // report the current clip right away
            listener.onChange(clipboard.primaryClip)
        } catch (e: Exception) {
        }
    }
}
