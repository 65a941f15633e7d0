/*
 * Loads a page in a WebView, collects its stream URLs and title through a script interface, and
 * returns them through the WEB_VIEW_DATA sheet. Data and control move through the WebClient
 * rewriting the player script, the raw script injected after each page finish, and WebInterface
 * calls that fill normalParts or restrictedBlocks. Those two buffers and rawFinder's output share
 * the normalParts lock, because the interface calls arrive off the UI thread. The first done() or
 * failed() builds the body and finishes with RESULT_OK.
 */
package me.altedor.downit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayInputStream
import java.net.URLEncoder

import me.altedor.kt.tools.PrivateStorageSheet
import me.altedor.tools.Logger
import me.altedor.tools.net.Http
import me.altedor.tools.net.Request
import me.altedor.youtube.YoutubeItags

import org.json.JSONTokener

/**
 * The name the injected scripts use to reach WebInterface.
 */
const val BASE_IFACE_KEY = "bjs"

const val EMBED_VIDEO_ID_KEY = "[EVI]"
const val RESTRICTED_VIDEO_URL_KEY = "[UAVR]"
const val RESTRICTED_VIDEO_ITAG_KEY = "[RAVR]"
const val RESTRICTED_VIDEO_INFO_KEY = "[RVI]"

/**
 * The line that opens each restricted block in the body.
 */
const val RESTRICTED_CONTENT_KEY = "COM.ALTEDOR.DOWNIT.youtube_RESTRICTED_CONTENT"
const val RESTRICTED_CONTENT_SEPERATOR = "COM.ALTEDOR.DOWNIT.youtube_RESTRICTED_SEPERATOR"

const val RESTRICTED_NORMAL_FUNCTION_NAME = "[NORMAL_FUNC_NAME]"

/**
 * Loads a watch page and hands back its title and streams. The player script is served rewritten
 * by NormalFormatsDetectScript, the raw script (WEB_VIEW_RAW) runs when the page has loaded, and
 * both report through the "bjs" interface. On done the title and a body that YoutubeURLTranslator
 * reads go to the WEB_VIEW_DATA sheet.
 */
class UrlWebViewActivity2 : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var container: ViewGroup
    lateinit var sheet: PrivateStorageSheet
    var title = ""
    /**
     * The default -1 makes openRawResource throw in onPageFinished, so no raw script is injected.
     */
    var rawResId = -1

    // Streams as "itag=N&url=<encoded url>" parts, and restricted ones as RESTRICTED_CONTENT_KEY blocks.
    private val normalParts = mutableListOf<String>()
    private val restrictedBlocks = StringBuilder()
    /**
     * Returned to the page script by isNormalFormatsDone.
     */
    private var normalFormatsDone = false
    /**
     * Decides whether add() writes a normal part or a restricted block; it is set only by
     * failNormalFormats.
     */
    private var restricted = false

    private val rawFinder = ValidRawYoutubeFinder { items ->
        synchronized(normalParts) { normalParts.add(items.joinToString(",")) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)

        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(this, WEB_VIEW_DATA)
        setResult(Activity.RESULT_CANCELED)

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        webView.addJavascriptInterface(WebInterface(), BASE_IFACE_KEY)

        try {
            // The loading panel is shown over the page until the activity finishes; an inflate
            // failure is ignored.
            container.addView(layoutInflater.inflate(R.layout.url_web_view_loading, container, false))
        } catch (e: Exception) { }

        try {
            val url: String = intent.getStringExtra(WEB_VIEW_URL) ?: throw NullPointerException()
            rawResId = intent.getIntExtra(WEB_VIEW_RAW, -1)
            webView.loadUrl(url)
        } catch (e: Exception) { }
    }

    // The title part first: getForRestricted needs its marker past index 0.
    private fun buildBody(): String {
        synchronized(normalParts) {
            // Example: title "A B" with one normal stream gives "title=A+B&itag=18&url=...".
            // Restricted blocks end in "\n", so normal parts follow them directly.
            return "title=" + URLEncoder.encode(title, "utf-8") + "&" + restrictedBlocks + normalParts.joinToString(",")
        }
    }

    private fun finishWithData() = runOnUiThread {
        // After finish() isFinishing is true, so a second done() or failed() writes nothing.
        if (!isFinishing) {
            sheet.put(WEB_VIEW_TITLE, title)
            sheet.put(WEB_VIEW_BODY, buildBody())
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    // Text the page sent as a JSON string is decoded; other text is kept as it is.
    private fun unquote(text: String): String {
        return try {
            if (text.startsWith("\"")) JSONTokener(text).nextValue().toString() else text
        } catch (e: Exception) { text }
    }

    // A raw stream list: one string of "," separated "itag=..&url=.." entries.
    private fun consume2(raw: String) {
        // The unquoted list is split on "," and the pieces go to rawFinder.
        rawFinder.find(unquote(raw).split(","))
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            webView.settings.javaScriptEnabled = false
            webView.loadUrl("about:blank")
        } catch (e: Throwable) { }
        try {
            container.removeView(webView)
            webView.destroy()
        } catch (e: Throwable) { }
    }

    private inner class WebInterface {

        @JavascriptInterface
        fun isNormalFormatsDone(): String = if (normalFormatsDone) "true" else "false"

        @JavascriptInterface
        fun title(titleText: String) {
            title = unquote(titleText)
        }

        @JavascriptInterface
        fun add(itag: String, url: String) {
            synchronized(normalParts) {
                if (!restricted) {
                    // The URL is encoded so that its "&" and "," cannot break the body's
                    // separators.
                    normalParts.add("itag=" + itag.trim() + "&url=" + URLEncoder.encode(url, "utf-8"))
                } else {
                    val type = try {
                        // An itag found in the audio table marks an AUDIO block, and any other
                        // itag, including a non-numeric one, marks a VIDEO block.
                        if (YoutubeItags.buildAudioItagsInfo().containsKey(itag.trim().toInt())) "AUDIO" else "VIDEO"
                    } catch (e: Exception) { "VIDEO" }
                    // Each block is four lines: the marker, the type, the itag and the URL, which
                    // is left unencoded.
                    restrictedBlocks.append(RESTRICTED_CONTENT_KEY + "\n" + type + "\n" + itag.trim() + "\n" + url + "\n")
                }
            }
        }

        @JavascriptInterface
        fun doneNormalFormats() {
            normalFormatsDone = true
        }

        // The deciphering failed: the raw list is kept, and streams added later are restricted ones.
        @JavascriptInterface
        fun failNormalFormats(info: String) {
            Logger.d("fail normal formats")
            consume2(info)
            // Set after consume2, so streams added before this call stay normal parts.
            restricted = true
        }

        @JavascriptInterface
        fun logCheckForErrorData(url: String, s: String, sp: String, res: String) {
            Logger.d("check $url | $s | $sp | $res")
        }

        @JavascriptInterface
        fun log2(message: String) {
            Logger.d(message)
        }

        @JavascriptInterface
        fun done() {
            finishWithData()
        }

        @JavascriptInterface
        fun failed() {
            // A failure still finishes with RESULT_OK and whatever was collected so far.
            finishWithData()
        }
    }

    private inner class WebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            try {
                // The raw script is read and injected again after every page finish.
                val script = resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
                runOnUiThread { webView.loadUrl("javascript:$script") }
            } catch (e: Exception) { }
        }

        // The player script is served with the formats detection attached.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            try {
                val url = request!!.url.toString()
                // Only the path is tested, so a query string does not hide the "base.js" name.
                if (url.substringBefore("?").endsWith("base.js")) {
                    val response = Http.get(Request(url, 0, null))
                    // On a failed fetch, the request falls through to normal loading.
                    if (!response.isFailed()) {
                        // The analyzer script is placed before the rewritten player script, and
                        // the combined text goes through addFillDataMethod.
                        val script = TubeScripts.addFillDataMethod(TubeScripts.getDecipherResultAnalizerScript() +
                                NormalFormatsDetectScript().attachTo(response.raw()))
                        // Kotlin's toByteArray encodes in UTF-8, which matches the declared
                        // encoding.
                        return WebResourceResponse("text/javascript", "utf-8", ByteArrayInputStream(script.toByteArray()))
                    }
                }
            } catch (e: Exception) { }
            return super.shouldInterceptRequest(view, request)
        }
    }
}
