@file:JvmName("FeedbackKt")

package me.altedor.downit

import android.content.Context

fun sendFeedBackMessage(context: Context, message: String, srcUrl: String = "") {
    try {
        // The log text goes in targetUrl with a "#log:" prefix. Any Throwable is swallowed.
        val m = Feedback.Message(srcUrl, "#log:" + message)
        Feedback(context, m)
    } catch (e: Throwable) {}
}
