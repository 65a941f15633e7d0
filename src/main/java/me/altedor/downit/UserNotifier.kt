/*
 * Posts a single high-priority notification whose custom view names the site of the watched URL,
 * and whose tap opens Main as if text had been shared to it. The constructor fetches the
 * NotificationManager and then, on Android O and later, registers the app's channel once.
 * sendNotification builds against that channel id and posts under a fixed id. getUrlSourceName
 * turns UserUrlStateMonitorService.mInitialUrl into a short label, returning an empty string on
 * any failure so the caption is left out.
 */
package me.altedor.downit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.net.URL

class UserNotifier(private val cont: Context) {

    /**
     * Assigned in init before buildNotificationChannel runs, because that method uses it.
     */
    internal var mNotificationManager: NotificationManager
    /**
     * The same id is used to create the channel and for every builder, so the two must stay equal.
     */
    private var channelId = "downit_app_notification_channel"

    init {
        mNotificationManager = cont.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        buildNotificationChannel()
    }

    private fun getUrlSourceName(): String {
        try {
            var url = URL(UserUrlStateMonitorService.mInitialUrl)
            var host = url.host.trim().toLowerCase()

            // http or https
            if (host.startsWith("http://"))
                host = host.substring(7)
            if (host.startsWith("https://"))
                host = host.substring(8)
            // Throws through check, and so returns empty, if a slash is left in the host.
            check(!host.contains("/"))

            if (host.startsWith("m."))
                host = host.substring(2)
            if (host.startsWith("www."))
                host = host.substring(4)

            val parts = host.split("\\.".toRegex())

            // Drops trailing empty labels: example.com. splits to [example, com, and an empty
            // item] and is trimmed to [example, com].
            var trimmedParts: List<String> = emptyList()
            if (parts.isNotEmpty()) {
                var lastNonEmptyIdx: Int? = null
                with (parts.listIterator(parts.size)) {
                    while (hasPrevious()) {
                        if (previous().isNotEmpty()) {
                            // After previous, nextIndex is the index of the element just returned.
                            lastNonEmptyIdx = nextIndex()
                            break
                        }
                    }
                }
                if (lastNonEmptyIdx != null)
                    trimmedParts = parts.take(lastNonEmptyIdx!! + 1)
            }

            // If every label is empty, as for an empty host, trimmedParts stays empty and indexing
            // throws, which the catch turns into an empty string.
            return trimmedParts.toTypedArray()[0]
        }
        catch (e: Exception) {
            return ""
        }
    }
    
    /**
     * If setting up the custom view throws, falls back to plain title and text, so a notification
     * is still posted.
     */
    fun sendNotification() {

        var builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationCompat.Builder(cont, channelId)
        } else {
            builder = NotificationCompat.Builder(cont)
        }
        builder.setSmallIcon(R.drawable.ic_stat_name)
        
        try {
            val view = RemoteViews(cont.packageName, R.layout.notification_view)
            try {
                // A blank source leaves the layout's own text in place instead of showing a bare
                // "from".
                val source = getUrlSourceName().trim()
                if (source.isNotEmpty()) {
                    view.setCharSequence(R.id.download_url, "setText", "from " + source)
                }
            }
            catch (e: Exception) {
                // continue on... cheap features
            }
            
            builder.setContentTitle(cont.resources.getString(R.string.notification_title))
                .setContentText(cont.resources.getString(R.string.notification_text))
            builder.setContent(view)
                .setCustomHeadsUpContentView(view)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setColorized(true)
                .setColor(ContextCompat.getColor(cont, R.color.red))
        }
        catch (e: Exception) {
            // continue on... cheap features

            builder.setContentTitle(cont.resources.getString(R.string.notification_title))
                .setContentText(cont.resources.getString(R.string.notification_text))
        }

        // Intent to main activity while passing by the clipboard text as extra
        var main = Intent(cont, Main::class.java)
        // Sent as ACTION_SEND of text/plain, so Main is started the same way as for text shared
        // from another app.
        main.putExtra(
            Intent.EXTRA_TEXT,
            "https://clipboard"
        )
        main.type = "text/plain"
        main.action = Intent.ACTION_SEND

        // FLAG_UPDATE_CURRENT required if extras are to be updated for a similar Intent
        builder.setContentIntent(PendingIntent.getActivity(cont,
            0 /* Request code */ , main, PendingIntent.FLAG_UPDATE_CURRENT))
        
        // The fixed id makes each call replace the earlier notification instead of adding another.
        mNotificationManager.notify(1 /* ID of notification */ , builder.build())
    }

    /**
     * Called from init. It returns early when the channel already exists, so later startups do not
     * rebuild it.
     */
    private fun buildNotificationChannel() {

        // Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val existingChannel = mNotificationManager.getNotificationChannel(channelId)
                // channel already exists?
                if (existingChannel != null) {
                    return
                }
            }
            catch (e: Exception) {
                // go on and try to create it anyway
            }

            val name = cont.resources.getString(R.string.notitification_channel_name2)
            val description = cont.resources.getString(R.string.notitification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            try {
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.setBypassDnd(true)
                channel.setShowBadge(true)

                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            catch (e: Exception) {
                // nothing to do
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel)
        }
    }

    fun cancelAllPrevNotifications() {
        // Clears every notification this app has posted, not only the one with id 1.
        mNotificationManager.cancelAll()
    }
}
