/*
 * Builds one high-priority notification from constructor arguments, then posts, rebuilds or
 * cancels it under a fixed id. Construction runs in a set order: on Android O and later the
 * channel is registered first, then the builder is made for channelId, then prepare fills in the
 * icon, text, styling, optional custom layout and tap intent. build and sendNotification both read
 * the same shared builder, so a later setIntent changes what posted notifications open.
 * cancelAllPrevNotifications clears every notification of the app and, on O and later, removes the
 * channel.
 */
package com.altedor.kt.tools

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
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class NotificationHelper constructor(
    val context: Context,
    val notificationId: Int = 100,
    val channelId: String,
    @param:DrawableRes val icon: Int,
    val title: String,
    val text: String,
    val view: RemoteViews? = null,
    val resultIntent: Intent,
    @ColorRes val color: Int = 4095,
    @StringRes val channelName: Int,
    @StringRes val channelDescription: Int
) {

    val mNotificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel: NotificationChannel?
    val resoures: Resources = context.resources

    val builder: NotificationCompat.Builder

    /**
     * If any styling call throws, the catch sets only the title and text again and keeps whatever
     * setters had already run; the tap intent is set in either case.
     */
    private fun prepare() {
        builder.setSmallIcon(icon)
        try {
            builder
                .setContentTitle(title)
                .setContentText(text)

            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(NotificationCompat.BigTextStyle())
                .setColorized(true) //Show notification background color
                // A value that names no colour resource, such as the default, is the colour itself.
                .setColor(try { ContextCompat.getColor(context, color) } catch (e: Resources.NotFoundException) { color })

            if(view != null) {
                builder.setContent(view)
            }
        } catch (e: Exception) {
            builder
                .setContentTitle(title)
                .setContentText(text)
        }
        setIntent(resultIntent)
    }

    /**
     * mNotificationManager is initialized above this block, so the channel can register with it;
     * builder must be assigned before prepare, which uses it.
     */
    init {
        channel = buildNotificationChannel()
        builder = NotificationCompat.Builder(context, channelId)
        prepare()
    }

    fun setIntent(intent: Intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call for a matching intent reuses
        // the same PendingIntent and replaces its extras.
        val resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(resultPendingIntent)
    }

    fun build(): Notification {
        return builder.build()
    }

    fun sendNotification() {
        val notification = builder.build()

        // keeps the notification from being removed by "clear all", beside the builder's flags
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR

        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding another.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Returns null below O, where channels do not exist.
     */
    private fun buildNotificationChannel(): NotificationChannel? {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = context.resources.getString(channelName)
            val description = context.resources.getString(channelDescription)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel)

            return channel
        }

        return null
    }

    /**
     * The deleted channel is recreated only by a new helper's constructor.
     */
    fun cancelAllPrevNotifications() {
        mNotificationManager.cancelAll()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.deleteNotificationChannel(channelId)
        }
    }

    fun cancel() {
        mNotificationManager.cancel(notificationId)
    }
}
