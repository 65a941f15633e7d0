/*
 * Opens a web page in a WebView, checks its content with Facebook.isValidFacebookData and hands
 * the result back to the calling activity. onCreate loads the URL, and after every page finish
 * WebClient injects a script that reports the page markup, stream URLs and a title through the
 * "wi" interface. WebInterface gathers these into pagehtml and title and stores them in the
 * WEB_VIEW_DATA sheet. done() then runs onPageLoaded on the UI thread, which turns the panel into
 * either a download button or a retry button. Once valid data is found, later reports no longer
 * overwrite the stored values.
 */
package me.altedor.downit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Properties

import me.altedor.facebook.Facebook
import me.altedor.kt.tools.PrivateStorageSheet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val IS_VALID_DATA_FOUND = "EXTRA.altedor.downit.FAC_IS_VALID_DATA"
const val WEB_VIEW_BODY = "wvurl.body.downit"
const val WEB_VIEW_DATA = "wvurl.data.downit"
const val WEB_VIEW_RAW = "wvurl.raw..downit"
const val WEB_VIEW_TITLE = "wvurl.title.downit"
const val WEB_VIEW_URL = "wvurl.musta.donwit"

class UrlWebViewActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var container: ViewGroup
    private lateinit var loading: LoadingView
    lateinit var sheet: PrivateStorageSheet

    private var vaidFound = false
    private var loaded = false
    var isValidDataFound = false
    var title = ""
    var pagehtml = ""
    private val downloadIntent = Intent()
    var initialUrl = ""
    var currentUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)

        container = findViewById(R.id.container)
        sheet = PrivateStorageSheet(this, WEB_VIEW_DATA)
        // The result stays cancelled unless download() runs, so leaving by back or on an error
        // returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        // Must follow the container lookup, because the LoadingView init inflates the loading
        // panel into container straight away.
        loading = LoadingView()

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        webView.webChromeClient = Chrome()
        webView.clearCache(true)
        webView.clearHistory()
        // The script from getScript calls this object by the name "wi", so the two names must
        // match.
        webView.addJavascriptInterface(WebInterface(), "wi")

        try {
            // A missing extra throws here and is caught, so nothing loads and the loading panel
            // stays shown.
            val url: String = intent.getStringExtra(WEB_VIEW_URL) ?: throw NullPointerException()
            currentUrl = handleInitialUrl(url)
            // initialUrl keeps the query part, and a retry reloads this full URL rather than
            // currentUrl.
            initialUrl = url
            webView.loadUrl(currentUrl)
        } catch (e: Exception) {

        }
    }

    // Story links are loaded without their query part
    private fun handleInitialUrl(url: String): String {
        try {
            var index = url.indexOf("//")
            if (index > 0) {
                index += 2
                val endPart = url.substring(index)
                // When endPart has no "/", indexOf gives -1 and index becomes 0, so path is the
                // whole host part.
                index = endPart.indexOf("/") + 1
                val path = endPart.substring(index)
                if (path.startsWith("stories")) {
                    // With no "?", queryStart is -1 and substring throws; the catch then returns
                    // the URL unchanged.
                    val queryStart = url.indexOf("?")
                    return url.substring(0, queryStart)
                }
            }
        } catch (e: Exception) {

        }
        return url
    }

    fun download() {
        // downloadIntent carries no extras; the data itself reaches the caller through the sheet
        // written in done().
        setResult(Activity.RESULT_OK, downloadIntent)
        finish()
    }

    private fun onPageLoaded() {
        try {
            val isValidData = Facebook.isValidFacebookData(pagehtml, title)
            if (isValidData) {
                // Setting vaidFound freezes pagehtml, title, currentUrl and the sheet entries from
                // this point on.
                vaidFound = true
                loading.showDownload()
            } else {
                loading.showRetry()
            }
        } catch (e: Exception) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each teardown step has its own try, so a failure in one still lets the later steps run:
        // disable scripts, blank the page, detach, destroy.
        try {
            webView.settings.javaScriptEnabled = false
            webView.webChromeClient = null
        } catch (e: Throwable) {

        }
        try {
            webView.loadUrl("about:blank")
        } catch (e: Throwable) {

        }
        try {
            container.removeView(webView)
        } catch (e: Throwable) {

        }
        try {
            webView.destroy()
        } catch (e: Throwable) {

        }

    }

    inner class LoadingView {
        /**
         * The panel currently shown in container; each show call replaces it once its flip
         * animation ends.
         */
        private var view: View? = null
        private var state = true
        fun showLoading() {
            // On the first call there is no panel to animate, so the loading layout is inflated
            // directly.
            if (view != null) {
                view?.animate()?.setDuration(200)?.rotationY(360f)?.setListener(AnimateListener(R.layout.url_web_view_loading) { v ->
                    loaded = false
                    webView.loadUrl(initialUrl)
                })
            } else {
                view = layoutInflater.inflate(R.layout.url_web_view_loading, container, false)
                container.addView(view)

            }
        }

        fun showRetry() {
            // Does nothing while view is null; the new retry panel reloads the page through
            // showLoading when tapped.
            view?.animate()?.setDuration(200)?.rotationY(360f)?.setListener(AnimateListener(R.layout.url_web_view_retry) { v: View ->
                v.setOnClickListener {
                    showLoading()
                }
            })
        }

        fun showDownload() {
            view?.animate()?.setDuration(200)?.rotationY(360f)?.setListener(AnimateListener(R.layout.url_web_view_download) { v ->
                v.setOnClickListener {
                    download()
                }
            })
        }

        init {
            state = true
            showLoading()
        }

        /**
         * Runs at the end of a flip: removes the old panel, inflates resId in its place and passes
         * the new view to onInflate so the caller can attach click handlers.
         */
        inner class AnimateListener(val resId: Int, val onInflate: (View) -> Unit) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                try {
                    if (view != null)
                        container.removeView(view)
                    view = layoutInflater.inflate(resId, container, false)
                    container.addView(view)
                    onInflate(view!!)
                } catch (e: Exception) {

                }
            }
        }
    }

    private inner class WebInterface() {

        /**
         * URLs reported by the page script, kept in call order and with duplicates.
         */
        val audioList = mutableListOf<String>()
        val videoList = mutableListOf<String>()

        @JavascriptInterface
        @Throws(IOException::class, JSONException::class)
        fun consume(htmlPart: String) {
            // Builds an XML Properties text with isValid and DATA. DATA is the raw markup while
            // isDataFound is false, and otherwise JSON such as {"VIDEO":[..],"AUDIO":[..]} built
            // from the collected lists.
            if (!vaidFound) {
                ByteArrayOutputStream().use { stream ->
                    val properties = Properties()
                    properties["isValid"] = if (isDataFound) "true" else "false"
                    if (!isDataFound)
                        properties["DATA"] = htmlPart
                    else {
                        val obj = JSONObject()
                        val vArray = JSONArray()
                        videoList.map {
                            vArray.put(it)
                        }
                        val aArray = JSONArray()
                        audioList.map {
                            aArray.put(it)
                        }
                        obj.put("VIDEO", vArray)
                        obj.put("AUDIO", aArray)
                        properties["DATA"] = obj.toString()
                    }
                    properties.storeToXML(stream, "new-data")
                    // pagehtml holds this XML text, and it is what onPageLoaded and done() pass
                    // on.
                    pagehtml = stream.toString("utf-8")
                }
            }
        }

        @JavascriptInterface
        fun getRequiredScriptPart(body: String): String {
            // Returns the markup unchanged; the script replaces its content with this return
            // value.
            return body
        }

        @JavascriptInterface
        fun isValidDataFound(): String {
            // Returns text because the script compares the result with the string "true".
            return if (isDataFound) "true" else "false"
        }

        @JavascriptInterface
        fun addAudio(url: String, properties: String) {
            // The properties argument is not used.
            audioList.add(url)
        }

        @JavascriptInterface
        fun addVideo(url: String, properties: String) {
            videoList.add(url)
        }

        @JavascriptInterface
        fun done() {
            // Stores the values gathered before this call; the script calls done() last for that
            // reason.
            if (!vaidFound) {
                sheet.put(WEB_VIEW_TITLE, title)
                sheet.put(WEB_VIEW_BODY, pagehtml)
            }
            // Interface calls arrive off the UI thread, so the view changes in onPageLoaded are
            // posted to it; loaded limits this to once per load.
            if (!loaded) runOnUiThread { onPageLoaded() }
            loaded = true
        }

        @JavascriptInterface
        fun title(titleText: String) {
            if (!vaidFound) {
                title = titleText
            }
        }

        var isDataFound = false
    }
    private inner class WebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!vaidFound)
                // Tracks redirects through the latest finished URL until valid data is found.
                currentUrl = url ?: currentUrl
            // Runs after every page finish, so every page in a redirect chain also reports to the
            // interface.
            runOnUiThread { webView.loadUrl("javascript:" + getScript()) }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        // Hands the page markup and title to the "wi" interface
        private fun getScript(): String {
            // Any script error ends up in wi.consume(content). The title is the first 80
            // characters of the second "story_body_container" element, and a missing element is
            // ignored. done() then runs whatever happened before it.
            return """var content = document.getElementsByTagName("html")[0].innerHTML;
content = wi.getRequiredScriptPart(content);
try {
    if (wi.isValidDataFound() == "true") {
        var data = JSON.parse(content)["require"];
        var temp = null;
        for (var index = 0; index < data.length; index++) {
            var item = data[index];
            for (var j = 0; j < item.length; j++) {
                var child = item[j];
                if (child.equals("RelayPrefetchedStreamCache")) {
                    temp = item;
                    break;
                }
            }

            if (temp != null) {
                break;
            }
        }

        if (temp != null) {
            var media = [];
            for (var i = 0; i < temp.length; i++) {
                var item = temp[i];
                if (item instanceof Array) {
                    if (item.length > 0) {
                        for (var j = 0; j < item.length; j++) {
                            var subItem = item[i];
                            if ((!subItem instanceof Array) && typeof subItem != "string") {
                                if ('__bbox' in subItem) {
                                    media = subItem;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!(media instanceof Array)) {
                    break;
                }
            }

            if (!(media instanceof Array)) {
                media = media.result.extensions.prefetch_dash_segments;
                for (var i = 0; i < media.length; i++) {
                    var group = media[i];
                    var audio = group.audio[0];
                    var video = group.video[0];
                    wi.addVideo(video, " ");
                    wi.addAudio(audio, " ");
                }
            }
        } else {
            wi.consume(content);
        }
    } else {
        wi.consume(content);
    }

} catch (er) {
    wi.consume(content);
}

try {
    wi.title(document.getElementsByClassName("story_body_container")[1].textContent.substring(0, 80));
} catch (error) {

}
wi.done();
"""
        }
    }
    /**
     * Installed in onCreate but overrides nothing.
     */
    private inner class Chrome : WebChromeClient() {

    }
}
