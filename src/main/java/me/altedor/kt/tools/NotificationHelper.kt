/*
 * Builds and posts a single high-priority notification from resource ids, creating its channel
 * first on Android O and later. build() sets up the channel, fills a NotificationCompat builder
 * and attaches resultIntent as the tap action. sendNotification() posts that result under
 * notificationId. The cancel methods remove either this id or every notification of the app.
 */
package me.altedor.kt.tools

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import me.altedor.downit.R

class NotificationHelper(val context: Context,
                         val notificationId: Int = 100,
                         val channelId: String,
                         val icon: Int,
                         val title: Int, val text: Int,
                         val view: RemoteViews? = null, val resultIntent: Intent,
                         val color: Int = 0x00000fff) {

    val mNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val resoures: Resources = context.resources

    fun build(): Notification {
        // Returns channelId on every version; the channel itself exists only on O and later.
        val notificationChannelId = buildNotificationChannel()

        val builder = NotificationCompat.Builder(context, notificationChannelId)
        builder.setSmallIcon(icon)
        // If any styling call throws, the catch sets only the title and text again; setters that
        // ran before the failure stay applied.
        try {
            builder.setContentTitle(resoures.getString(title))
                    .setContentText(resoures.getString(text))
            builder.setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setAutoCancel(true)
                    .setColorized(true)
                    .setColor(color)
            view?.let {
                builder.setContent(view)
            }
        } catch (e: Exception) {
            builder.setContentTitle(resoures.getString(title))
                    .setContentText(resoures.getString(text))
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras with those of resultIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT))

        return builder.build()
    }

    fun sendNotification() {

        // Posting again with the same notificationId replaces the shown notification rather than
        // adding another.
        mNotificationManager.notify(notificationId, build())
    }

    private fun buildNotificationChannel(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.resources.getString(R.string.notitification_channel_name)
            val description = context.resources.getString(R.string.notitification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.setDescription(description)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Creating a channel whose id already exists does not recreate it; the system keeps
            // its existing importance.
            mNotificationManager.createNotificationChannel(mChannel)
        }
        return channelId
    }

    fun cancelAllPrevNotifications() {
        mNotificationManager.cancelAll()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After the channel is deleted, the next build() creates it again with the current
            // settings.
            mNotificationManager.deleteNotificationChannel(channelId)
        }
    }
    fun cancel() {
        mNotificationManager.cancel(notificationId)
    }
}
