/*
 * Sends feedback as soon as a Feedback is constructed, unless Logger.isLoggingState() returns
 * true. sendData builds a query string through buildFeedBack and toJson, holding the Message,
 * locale, app version, device model and API level. It sends that string in an asynchronous GET to
 * feedbackUrl, hands the response to UpdateChecker.setUpdateInfo, then runs onEnd.
 * sendFeedBackMessage is the top-level entry point that wraps a log text in a Message.
 */
@file:JvmName("FeedbackKt")

package me.altedor.downit

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import me.altedor.kt.tools.Tools
import me.altedor.tools.Async
import me.altedor.tools.Logger
import me.altedor.tools.UTF8Decoder
import me.altedor.tools.net.Http
import org.json.JSONObject

/**
 * Constructing one is the send: init starts the request, so callers need no further call or
 * reference.
 */
class Feedback(val context: Context, val message: Message, val onEnd: Runnable? = null) {
    private val feedbackUrl = "https://www.feedback-host.example/feedback/downit/downloads/FEEDBACK_KEY_PLACEHOLDER"


    init {
        if (!Logger.isLoggingState()) {
            sendData()
        }
    }

    /**
     * The locale object goes in as its JSON text, so lang holds a string such as {"name":...}
     * rather than a nested object. Any failure yields "{}".
     */
    private fun toJson(): String {
        try {
            val m = message
            val locale = Locale.getDefault()
            val j = JSONObject(mapOf(
                    Pair("name", locale.displayName),
                    Pair("lang", locale.displayLanguage),
                    Pair("country", locale.displayCountry)
            ))
            var version = ""
            try {
                version = Tools.appVersion(context)
                if (version == null)
                    version = "unkown"
            } catch (e: Exception) {};
            return JSONObject(mapOf(
                    Pair("source", m.sourceUrl),
                    Pair("target", m.targetUrl),
                    Pair("app", version),
                    Pair("lang", "$j")
            )).toString()
        } catch (e: Exception) {
            return "{}"
        }
    }
    /**
     * The feedback travels as the GET query, and the response is treated as update information.
     * onEnd still runs if that parsing fails, because each call has its own try.
     */
    private fun sendData() {
        Http.getAsync(feedbackUrl + "?" + buildFeedBack("")) {
            try {
                UpdateChecker(context).setUpdateInfo(it)
            } catch (e: Exception) {};
            try {
                // A null onEnd throws here and is caught, so a Feedback built without it just
                // ends.
                onEnd!!.run()
            } catch (e: Exception) {}
        }.start()
    }
    private fun sendFeedback(token: String) {
        try {
            var query = buildFeedBack(token)

            var postData = query.toByteArray(UTF8Decoder.utf8Charset())

            val url = URL(feedbackUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.setFixedLengthStreamingMode(postData.size)
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.connect()
            val os: OutputStream = conn.outputStream

            try {
                DataOutputStream(os).use({ wr ->
                    //push bytes
                    wr.write(postData)
                    wr.flush()
                    if (conn.getResponseCode() != 200) {
                        throw RuntimeException("Failed : HTTP error code : "
                                + conn.getResponseCode())
                    }

                    val br = BufferedReader(InputStreamReader(
                            (conn.getInputStream())))

                    var output: String?
                    System.out.println("Output from Server .... \n")
                    output = ""
                    while (output != null) {
                        output = br.readLine()
                        System.out.println(output)
                    }

                    conn.disconnect()
                })
            } catch (e: Exception) {};

        } catch (e: Exception) {}
    }

    /**
     * Produces url=<encoded JSON>&device_name=<encoded model>&android_version=api<level>. On API
     * 30 the last pair reads android_version=api30, which needs no encoding because it is only
     * digits.
     */
    private fun buildFeedBack(token: String): String {
        return (
                "url=" + Uri.encode(toJson()) + "&" +
                "device_name=" + Uri.encode(Build.MODEL) + "&" +
                "android_version=api" + Build.VERSION.SDK_INT
                )
    }

    private fun getToken(sendOnGetToket: (String) -> Unit) {
        try {
            Async.run {
                try {
                    Http.get(feedbackUrl) {
                        try {
                            var token_indexof = it.indexOf("value=\"")
                            if (token_indexof > 0) {
                                var token = it.substring(token_indexof + 7)
                                token_indexof = token.lastIndexOf("\"", token_indexof)
                                if (token_indexof > 0) {
                                    token = token.substring(0, token_indexof)
                                    Async { sendOnGetToket(token) }.start()
                                }
                            }
                        } catch (e: Exception) {};
                    }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
    }

    /**
     * Both fields default to empty strings. sendFeedBackMessage puts its log text in targetUrl.
     */
    data class Message(var sourceUrl: String = "", var targetUrl: String = "")

}

/**
 * Prefixes the text with #log: in the target field, so "disk full" becomes "#log:disk full".
 * Constructing the Feedback does the sending, and catching Throwable keeps even errors from
 * reaching the caller.
 */
fun sendFeedBackMessage(context: Context, message: String, srcUrl: String = "") {
    try {
        val m = Feedback.Message(srcUrl, "#log:" + message)
        Feedback(context, m)
    } catch (e: Throwable) {}
}
