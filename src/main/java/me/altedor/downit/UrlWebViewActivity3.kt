/*
 * Shows a web page in a WebView and gathers the audio and video links it uses, so the user can
 * hand them back to the calling activity. URLs come from three sources. The first is the resource
 * requests the WebView makes. The second is the src values of video and audio elements, which an
 * injected script passes back through the "wi" JavaScript bridge. The third is .mp4 links scanned
 * from a second HTTP fetch of the page source. Each update round looks up remote info for every
 * URL on three worker threads and keeps types starting with audio, video or octa; each newly kept
 * link refreshes the badge and reinjects the script, which starts another round. The Discovering
 * overlay shows the count and a list, and its download button stores the JSON result and title in
 * a PrivateStorageSheet before finishing with RESULT_OK.
 */
package me.altedor.downit

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.net.URL
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import me.altedor.kt.tools.PrivateStorageSheet
import me.altedor.kt.tools.Tools
import me.altedor.tools.Async
import me.altedor.tools.BytesTools
import me.altedor.tools.RemoteFileTools
import me.altedor.tools.RemoteFileTools.RemoteFileInfo
import me.altedor.tools.net.Http

import org.json.JSONArray
import org.json.JSONObject

class UrlWebViewActivity3 : AppCompatActivity() {

    /**
     * Created at the end of onCreate; its init puts the counter overlay on screen at once.
     */
    lateinit var discovering: Discovering
    /**
     * Shared storage that download() and WebInterface.done() write the title and link JSON into
     * for the caller to read.
     */
    lateinit var sheet: PrivateStorageSheet
    lateinit var webView: WebView
    lateinit var container: ViewGroup
    /**
     * Page title, set by WebChrome.onReceivedTitle on every title and by WebInterface.title only
     * while it is still empty.
     */
    var title = ""
    var rawResId: Int = 0
    /**
     * Returned empty with RESULT_OK; the data itself travels through the sheet, not through
     * extras.
     */
    private val downloadIntent = Intent()
    /**
     * Follows each finished page until vaidFound is set, starting from the intent's URL; compared
     * with initialUrl to fill loaded.
     */
    var currentUrl: String = ""
    var initialUrl: String = ""

    private val webpageMediaLinks = WebpageMediaLinks()
    private val srcInsepector = PageSourceInspector()

    private lateinit var actMan: ActivityManager
    /**
     * True only on API 21 or newer when the system reports a low-RAM device; any exception,
     * including actMan not yet set, gives false. AsyncTaskExecutor2.run drops tasks while this is
     * true.
     */
    private val isLowMemory: Boolean
        get() {

            try {
                if (Tools.isApi21OrMore(this@UrlWebViewActivity3)) return actMan.isLowRamDevice

            } catch (t: Exception) {

            }

            return false
        }
    /**
     * Set in onStop; detect skips script injection and VideoUrls stops queuing lookups while it is
     * true.
     */
    private var stopped = false
    /**
     * Set by the bridge callbacks to whether the current URL still equals the starting one.
     */
    private var loaded = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.url_web_view)

        this.actMan = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        container = findViewById(R.id.container)

        sheet = PrivateStorageSheet(this@UrlWebViewActivity3, "wvurl.data.downit")
        // Default result, so leaving by back or any path other than download() reports
        // cancellation.
        setResult(Activity.RESULT_CANCELED)

        webView = findViewById(R.id.webview)
        // With multiple windows on, WebChrome.onCreateWindow decides about pop-ups; it returns the
        // base class result, which creates no new window.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        webView.webChromeClient = WebChrome()
        // The name "wi" must match the calls wi.title and wi.consume in
        // generalWebDiscoveringScript.
        webView.addJavascriptInterface(WebInterface(), "wi")

        // A missing URL extra makes url!! throw, which is caught here: nothing loads and
        // initialUrl stays empty. rawResId falls back to -1 when its extra is absent.
        try {
            val url = intent.getStringExtra("wvurl.musta.donwit")
            currentUrl = url!!
            initialUrl = url

            rawResId = intent.getIntExtra("wvurl.raw..downit", -1)
            webView.loadUrl(url)
        } catch (e: Exception) {
        }

        discovering = Discovering()

    }

    override fun onStop() {
        super.onStop()
        // Cleared again in onStart, when the activity returns to the foreground.
        stopped = true
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    /**
     * Case-sensitive suffix test, so "photo.JPG" is not ignored. detect passes the file name with
     * its query removed, so "app.js?v=2" is tested as "app.js" and ignored.
     */
    private fun isIgnoredFileTypes(url: String): Boolean {
        return url.endsWith(".js") ||
                url.endsWith(".css") ||
                url.endsWith(".png") ||
                url.endsWith(".jpg") ||
                url.endsWith(".jpeg") ||
                url.endsWith(".ico") ||
                url.endsWith(".svg") ||
                url.endsWith(".json") ||
                url.endsWith(".icon") ||
                url.endsWith(".txt")
    }

    /**
     * Runs the discovery script in the current page; each run ends with wi.consume and so with one
     * update round.
     */
    fun loadScript() = webView.loadUrl("javascript:" + generalWebDiscoveringScript)

    /**
     * buildJsonResult includes only URLs that already have info, in urlsSet order; the title goes
     * into the sheet beside it.
     */
    private fun download() {

        sheet.put("wvurl.body.downit", webpageMediaLinks.buildJsonResult())
        sheet.put("wvurl.title.downit", title)

        setResult(Activity.RESULT_OK, downloadIntent)
        finish()
    }

    /**
     * Once vaidFound is true, consume stops replacing pagehtml, onPageFinished stops moving
     * currentUrl and the h1 title is ignored.
     */
    private fun onPageLoaded() {
        try {

            vaidFound = true

        } catch (t: Exception) { }
    }

    /**
     * Moves the update off the JavaScript bridge thread; failures are swallowed, so a bad round
     * just ends.
     */
    private fun getVideosInfos() = Async.run {
        try {
            webpageMediaLinks.update()
        } catch (e: Exception) { }
    }

    /**
     * The order matters: workers are told to stop first, then JavaScript and the chrome client are
     * cut so no more bridge calls or titles arrive. Only then is the page blanked, detached from
     * its container and destroyed.
     */
    public override fun onDestroy() {
        super.onDestroy()

        try {
            asyncExec.cancelAll()
        } catch (t: Throwable) {

        }

        try {
            webView.settings.javaScriptEnabled = false
            webView.webChromeClient = null
        } catch (t: Throwable) {
        }

        try {
            webView.loadUrl("about:blank")
        } catch (t: Throwable) {
        }

        try {
            container.removeView(webView)
        } catch (t: Throwable) {
        }

        try {
            webView.destroy()
        } catch (t: Throwable) {
        }
    }

    /**
     * Reads the first h1 as a title, then builds one string of every video and audio element's src
     * plus each nested source's src, each followed by ";". Elements without a src add an empty
     * entry such as ";", which VideoUrls skips. wi.consume runs even when the string is empty.
     */
    private val generalWebDiscoveringScript: String
        get() = ("try {\n" +
                "    wi.title(document.getElementsByTagName(\"h1\")[0].textContent)\n" +
                "} catch (err) { }\n" +
                "try {\n" +
                "    var sourcs = \"\";\n" +
                "    var vids = document.getElementsByTagName(\"video\");\n" +
                "    for (var i = 0; i < vids.length; i++) {\n" +
                "        try {\n" +
                "            sourcs += vids[i].src + \";\"\n" +
                "        } catch (errt) { }\n" +
                "\n" +
                "        var srcs = vids[i].getElementsByTagName(\"source\");\n" +
                "        for (var j = 0; j < srcs.length; j++) {\n" +
                "            try {\n" +
                "                sourcs += srcs[j].src + \";\"\n" +
                "            } catch (errt) { }\n" +
                "        }\n" +
                "    }\n" +
                "    vids = document.getElementsByTagName(\"audio\");\n" +
                "    for (var i = 0; i < vids.length; i++) {\n" +
                "        try {\n" +
                "            sourcs += vids[i].src + \";\"\n" +
                "        } catch (errt) { }\n" +
                "\n" +
                "        var srcs = vids[i].getElementsByTagName(\"source\");\n" +
                "        for (var j = 0; j < srcs.length; j++) {\n" +
                "            try {\n" +
                "                sourcs += srcs[j].src + \";\"\n" +
                "            } catch (errt) { }\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "    wi.consume(sourcs);\n" +
                "} catch (err) { }\n" +
                "\n")

    private fun validateBodyContent() {
    }

    /**
     * Swaps two views inside container: the counter overlay and the discovered-links list. isList
     * records which one is showing, and every change holds this object's lock.
     */
    inner class Discovering {

        var isList: Boolean = false

        private var discoveringView: View? = null

        init {
            showDiscovering()
        }

        private fun showDiscovering() {
            synchronized(this) {
                // Inflated against container for layout parameters but attached only by the
                // addView below; tapping it replaces it with the list.
                val view = layoutInflater.inflate(R.layout.discovering, container, false)
                view.setOnClickListener {
                    container.removeView(view)
                    showDisoveredView()
                }

                container.addView(view)
                this.discoveringView = view
                this.isList = false
                updateBadge()
            }
        }

        private fun showDisoveredView() {
            synchronized(this) {

                isList = true

                // Copies infos while holding its synchronized map lock, so the list and the
                // download button see a fixed snapshot. Links found later show only after going
                // back and reopening, since updateBadge does nothing while isList is true.
                val downloadLinks = synchronized(webpageMediaLinks.infos) { emptyMap<String, RemoteFileInfo>() + webpageMediaLinks.infos }
                val view = layoutInflater.inflate(R.layout.discovered_url_container, container, false)
                val v = view as ViewGroup

                try {
                    v.findViewById<TextView>(R.id.title).text = title
                } catch (e: Exception) { }

                // A click listener makes the list view clickable, so taps on its empty areas are
                // not passed to the WebView beneath.
                v.setOnClickListener { }

                val download = v.findViewById<TextView>(R.id.download)
                download.setOnClickListener {
                    if (!downloadLinks.isEmpty()) {
                        download()
                    } else {
                        Toast.makeText(applicationContext,
                                R.string.no_discovered_downloads,
                                Toast.LENGTH_SHORT).show()
                    }
                }

                // Grayed when nothing was found; tapping it then still shows the "no downloads"
                // toast instead of finishing.
                if (downloadLinks.isEmpty()) download.setTextColor(ContextCompat.getColor(applicationContext, R.color.gray))

                val downloadsList = v.findViewById<ViewGroup>(R.id.downloads_list)

                for ((key, value) in downloadLinks) {
                    val downloadView = layoutInflater.inflate(R.layout.discovered_download_view, downloadsList, false)

                    downloadView.findViewById<TextView>(R.id.name).text = value.name
                    downloadView.findViewById<TextView>(R.id.size).text = BytesTools.format(value.length)
                    val mime = downloadView.findViewById<TextView>(R.id.mime)

                    // Types beginning with "octa" are shown with the "unkown" label instead of the
                    // raw type.
                    if (value.type.startsWith("octa")) {
                        mime.text = "unkown"
                    } else {
                        mime.text = value.type
                    }

                    downloadsList.addView(downloadView)
                }

                if (downloadLinks.isEmpty()) {

                    val downloadsInfoContainer = v.findViewById<ViewGroup>(R.id.downloads_info_container)
                    val noDownloadsYetView = layoutInflater.inflate(R.layout.no_downloads_yet, downloadsInfoContainer, false)
                    // Index 1 places the empty-state view right after the first child of the info
                    // container.
                    downloadsInfoContainer.addView(noDownloadsYetView, 1)

                }

                v.findViewById<View>(R.id.back).setOnClickListener {
                    container.removeView(v)
                    showDiscovering()
                }

                container.addView(v)
            }
        }

        /**
         * Writes the size of infos into the overlay's counter. A null discoveringView makes !!
         * throw, which is caught, so the call does nothing.
         */
        fun updateBadge() {
            synchronized(this) {

                if (!isList) {
                    try {
                        discoveringView!!.findViewById<TextView>(R.id.found).text = webpageMediaLinks.infos.size.toString()
                    } catch (t: Exception) {
                    }

                }
            }
        }
    }

    private inner class WebClient : WebViewClient() {

        private fun isMediaExtension(extension: String) {


        }

        private var audioFound = false
        /**
         * Each finished page starts a second fetch of its source for .mp4 scanning and injects the
         * discovery script.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!vaidFound) currentUrl = url ?:currentUrl

            srcInsepector.inspect(currentUrl)
            loadScript()
        }

        private fun findFileName(url: String): String {

                try {
                    val nameStart = url.lastIndexOf("/") + 1
                    var name = url.substring(nameStart)
                    val queryStart = name.indexOf("?")
                    if (queryStart > 0) name = name.substring(0, queryStart)
                    return name
                } catch (exp: Exception) {

                }

                return ""
        }

        /**
         * Runs on the WebView's request thread for every load. A URL is recorded in catchedLinks
         * once, even if it is not media; the type filter comes later in getInfo. While stopped,
         * the link is still recorded but no script is run.
         */
        private fun detect(url: String) {
            val fileName = findFileName(url)
            val nameOrUrl = if (fileName.isEmpty()) url
            else fileName

            if (!isIgnoredFileTypes(nameOrUrl) && !catchedLinks.contains(url) &&
                    !webpageMediaLinks.urlsSet.contains(url)) {
                catchedLinks.add(url)

                    if (stopped) return
                    runOnUiThread { loadScript() }
            }
        }

        /**
         * Returning null lets the WebView load every request itself; the hook only observes URLs.
         */
        override fun shouldInterceptRequest(webView: WebView, resoure: WebResourceRequest): WebResourceResponse? {

            try {
                if (Tools.isApi21OrMore(this@UrlWebViewActivity3)) {
                    val url = resoure.url.toString()
                    detect(url)
                }
            } catch (ee: Exception) {
            }

            return null
        }

        /**
         * Older overload taking a plain string URL; it records the URL the same way.
         */
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            detect(url)
            return null
        }
    }

    private inner class WebChrome : WebChromeClient() {

        /**
         * A null title becomes "" and replaces any earlier value, including one taken from an h1.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            this@UrlWebViewActivity3.title = title ?: ""
        }

        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }


    }

    /**
     * Set only by onPageLoaded; see the effects noted there.
     */
    private var vaidFound: Boolean = false

    /**
     * Holds the ";"-joined src list from the script, or the JSON array written by VideoUrls.done.
     */
    var pagehtml = ""
    private val audioMap = LinkedHashMap<Int, String>()

    /**
     * Written from the request thread and read by update rounds on worker threads, hence a
     * copy-on-write set.
     */
    private val catchedLinks = CopyOnWriteArraySet<String>()
    private inner class WebInterface {
        @JavascriptInterface
        fun consume(htmlPart: String) {

            if (!vaidFound) pagehtml = htmlPart
            getVideosInfos()

            loaded = currentUrl == initialUrl
        }

        @JavascriptInterface
        fun done() {
            if (currentUrl == initialUrl) {
                validateBodyContent()

                sheet.put("wvurl.title.downit", title)
                sheet.put("wvurl.body.downit", pagehtml)
            }
            if (currentUrl == initialUrl) runOnUiThread { onPageLoaded() }
            loaded = currentUrl == initialUrl
        }

        @JavascriptInterface
        fun title(titleText: String) {

            if (!vaidFound && title.isEmpty()) {

                try {
                    this@UrlWebViewActivity3.title = titleText.trim()
                } catch (exp: Exception) {
                }
            }

        }

        @JavascriptInterface
        fun getData(): String {


            return ""
        }

        @JavascriptInterface
        fun failed(msg: String) {

        }

        // Scans HTML given by the page for .mp4 links without triggering a script run.
        @JavascriptInterface
        fun pageHtml(html: String) {
            try {
                srcInsepector.inspectBody(html)
            } catch (exp: Exception) {

            }
        }
    }

    /**
     * Starts one Async per task and tracks it in asyncs until the task ends. After cancelAll sets
     * canceling, new TaskHolders start nothing.
     */
    private inner class AsyncTaskExecutor {
        private val asyncs = mutableListOf<Async>()
        private var canceling = false

        fun run(task: () -> Unit) {
            synchronized(this) {
                try {
                    // Building the TaskHolder is enough: its init creates and starts the Async.
                    TaskHolder(task)
                } catch (t: Exception) {
                }

            }
        }

        /**
         * canceling is set before taking the lock, so any TaskHolder created afterwards skips
         * starting its task.
         */
        fun cancelAll() {
            canceling = true
            synchronized(this) {
                try {
                    for (it in asyncs) {
                        try {

                            it.cancel()
                        } catch (exap: Exception) {
                        }

                    }

                } catch (exp: Exception) {
                }
            }
        }

        inner class TaskHolder(val task: () -> Unit) {
            lateinit var asyncHold: Async

            private fun attach(asyncT: Async) {
                asyncs.add(asyncT)
                asyncHold = asyncT
            }

            init {

                try {
                    if (!canceling) {

                        val asy = Async(Runnable{
                            try {
                                task()
                            } catch (e: Exception) { }

                            // Inside this lambda, this is the TaskHolder whose init created it.
                            synchronized(this) {
                                try {
                                    asyncs.remove(asyncHold)
                                } catch (exp: Exception) {

                                }

                            }
                        })

                        attach(asy)
                        asy.start()
                    }
                } catch (t: Exception) { }
            }

        }
    }

    /**
     * Shared by every getInfo call; its three workers start when the activity is constructed.
     */
    private val asyncExec = AsyncTaskExecutor2()

    /**
     * A fixed pool of three looping workers that poll a shared deque. push and pop both act on the
     * front, so the newest task runs first: run(a), then run(b), gives b before a. An empty deque
     * makes a worker sleep 500 ms before polling again.
     */
    private inner class AsyncTaskExecutor2 {
        private val asyncs = mutableListOf<Async>()
        private var canceling = false

        private val tasks = ArrayDeque<() -> Unit>()

        init {

            for (worker in 0..2) {
                val runnable: (() -> Unit) = {
                    while (!canceling) {
                        try {
                            val task = getNext()
                            if (task != null) task.invoke()
                            else SystemClock.sleep(500)
                        } catch (e: Exception) { }
                    }
                }

                try {
                    val asy = Async(Runnable(runnable))
                    asyncs.add(asy)
                    asy.start()
                } catch (e: Throwable) {
                    // A worker thread that fails to start is reported with the low-memory message,
                    // and the pool runs with fewer workers.
                    LowOfMemoryMessage(applicationContext)
                }
            }

        }

        // Synchronized with run, so two workers never pop the same task.
        fun getNext(): (() -> Unit)? {
            synchronized(this) {
                if (tasks.size == 0) return null
                else return tasks.pop()
            }
        }

        // On low-RAM devices tasks are dropped and only the message appears, so no info lookups
        // happen there.
        fun run(task: () -> Unit) {
            try {
                if (!isLowMemory) {
                    synchronized(this) {
                        try {
                            tasks.push(task)
                        } catch (e: Exception) { }
                    }
                }
                else LowOfMemoryMessage(applicationContext)
            } catch (e: Throwable) {
                LowOfMemoryMessage(applicationContext)
            }
        }

        // Workers leave their loop at the next check of canceling; a task already running finishes
        // first.
        fun cancelAll() {
            canceling = true
            synchronized(this) {
                try {
                    for (it in asyncs) {
                        try {
                            it.cancel()
                        } catch (e: Exception) { }

                    }

                } catch (e: Exception) { }
            }
        }

        // Same one-thread-per-task pattern as AsyncTaskExecutor.TaskHolder, tracked in this pool's
        // asyncs list.
        inner class TaskHolder(val task: () -> Unit) {
            lateinit var asyncHold: Async

            private fun attach(a: Async) {
                asyncs.add(a)
                asyncHold = a
            }

            init {
                try {
                    if (!canceling) {

                        val a = Async(Runnable {
                            try { task() }
                            catch (e: Exception) { }


                            synchronized(this) {
                                try {
                                    asyncs.remove(asyncHold)
                                } catch (e: Exception) { }

                            }

                        })

                        attach(a)
                        a.start()
                    }
                } catch (e: Exception) { }

            }
        }
    }

    /**
     * Collects candidate URLs and their remote info. urlsSet keeps insertion order and removes
     * duplicates; infos holds only URLs whose lookup produced info.
     */
    inner class WebpageMediaLinks {

        val videoUrlList = CopyOnWriteArrayList<String>()
        // Written by the lookup workers and read on the UI thread; a copy is taken under its lock.
        val infos: MutableMap<String, RemoteFileInfo> = Collections.synchronizedMap(LinkedHashMap())
        val urlsSet = CopyOnWriteArraySet<String>()

        /**
         * Constructing VideoUrls does the whole round inside its init.
         */
        fun update() {
            VideoUrls()
        }

        inner class VideoUrls {
            init {


                val parts = pagehtml.split(";")
                for (part in parts) {
                    if (part.trim().isEmpty()) continue
                    try {
                        val candidate = part.trim()
                        if (!candidate.isEmpty()) {
                            URL(candidate)
                            videoUrlList.add(candidate)
                        }

                    } catch (t: Exception) {

                    }

                }

                // videoUrlList gains duplicates across rounds, but urlsSet keeps one copy of each
                // URL from all three sources.
                urlsSet.addAll(videoUrlList)
                urlsSet.addAll(catchedLinks)
                urlsSet.addAll(srcInsepector.inspectionUrlList)

                // Queues one lookup per known URL, including ones already resolved; getInfo
                // answers those from infos.
                for (v in urlsSet) {
                    if (stopped) break
                    getInfo(v)
                }

            }

            /**
             * Walks videoUrlList from index at by recursion, one frame per entry. It stores any
             * non-null info regardless of type.
             */
            private fun getInfoAt(at: Int) {

                if (at >= videoUrlList.size) {
                    return
                }

                try {

                    val info = videoUrlList[at].run { RemoteFileTools.info(this) }
                    if (info != null) {
                        infos[videoUrlList[at]] = info
                    }

                } catch (ex: Exception) {


                }

                getInfoAt(at + 1)
            }

            private fun getInfo(url: String) {

                asyncExec.run {
                    try {

                        // Cached info is reused and reposts nothing, so the script run it would
                        // post starts no further round. A null result means the URL is skipped
                        // without being stored.
                        val cached = infos.containsKey(url)
                        val info = (if (cached) infos[url] else RemoteFileTools.info(url))
                            ?: return@run

                        // Results of other types are not stored, so those URLs are looked up again
                        // on every round.
                        if (this@WebpageMediaLinks.isMediaType(info.type)) {
                            try {
                                // URLs found by the page source scan get the fixed name "Video".
                                if (srcInsepector.inspectionUrlList.contains(url)) {
                                    info.name = "Video"
                                }
                            } catch (exp: java.lang.Exception) { }

                            infos[url] = info
                            // Only a new result updates the badge and reinjects the script. The
                            // script calls consume, which starts another round, so rounds repeat
                            // until one adds nothing.
                            if (!cached) runOnUiThread {
                                discovering.updateBadge()
                                try {
                                    loadScript()
                                } catch (exp: java.lang.Exception) { }
                            }

                        }

                    } catch (exx: Exception) {

                    }
                }


            }

            /**
             * Builds one JSON object per URL that has media-typed info; a URL missing from infos
             * makes !! throw and is skipped.
             */
            private fun adddInfoOfMediaLinks(urlsSet: MutableSet<String>): List<String> {

                val jsons = mutableListOf<String>()

                for (m in urlsSet) {
                    try {

                        val info = infos[m]!!

                        val map = LinkedHashMap<String, Any>()

                        map["name"] = info.name
                        map["length"] = info.length
                        map["url"] = info.url
                        map["type"] = info.type

                        if (!info.type.startsWith("audio") &&
                                !info.type.startsWith("video") &&
                                !info.type.startsWith("octa")) continue

                        val jsonObject = JSONObject(map)
                        jsons.add(jsonObject.toString())
                    } catch (exp: java.lang.Exception) { }
                }

                return jsons
            }

            /**
             * Replaces pagehtml with the JSON array and stores it with an empty title;
             * onPageLoaded runs only if the array is non-empty.
             */
            private fun done() {

                val json = getInfoOfLinks(urlsSet)

                pagehtml = JSONArray(json).toString()

                sheet.put("wvurl.title.downit", "")
                sheet.put("wvurl.body.downit", pagehtml)
                runOnUiThread { if (json.size > 0) onPageLoaded() }
            }
        }

        /**
         * Holds this object's lock, so two calls never look up the same link together. Blank links
         * and links already in infos are skipped, and any non-null result is kept whatever its
         * type.
         */
        fun updateWith(link: String) {

            synchronized(this) {

                if (link.trim().isNotEmpty() && infos[link] == null) {
                    try {
                        val info = RemoteFileTools.info(link) ?: return
                        infos[link] = info
                    } catch (ex: Exception) {
                    }
                }
            }
        }

        /**
         * Example: urlsSet {a, b} with info only for a gives one object for a, with keys name,
         * length, url and type. Missing entries throw on !! and are skipped, and the output
         * follows urlsSet order.
         */
        private fun getInfoOfLinks(urlsSet: MutableSet<String>): List<String> {
            val jsons = mutableListOf<String>()

            for (m in urlsSet) {
                try {

                    val info = infos[m]!!

                    val map = LinkedHashMap<String, Any>()

                    map["name"] = info.name
                    map["length"] = info.length
                    map["url"] = info.url
                    map["type"] = info.type

                    val jsonObject = JSONObject(map)
                    jsons.add(jsonObject.toString())
                } catch (exp: java.lang.Exception) { }
            }

            return jsons
        }

        /**
         * Returns a JSON array string, "[]" when nothing has info yet, and "" if building it
         * throws.
         */
        fun buildJsonResult(): String {

            try {
                synchronized(this) {
                    val json = getInfoOfLinks(urlsSet)
                    return JSONArray(json).toString()
                }
            } catch (t: Exception) {
                return ""
            }

        }

        /**
         * Prefix test on the reported type: "video/mp4" and "audio/mpeg" pass, while "text/html"
         * does not.
         */
        fun isMediaType(type: String): Boolean {
            return type.startsWith("audio") || type.startsWith("video") || type.startsWith("octa")
        }
    }

    inner class PageSourceInspector {

        val inspectionUrlList =  CopyOnWriteArraySet<String>()

        /**
         * Fetches the page again over HTTP and scans the body; finding any link reinjects the
         * script so a new round picks it up.
         */
        fun inspect(url: String) {
            try {
                Http.getAsync(url) {
                    val found = this.inspectBody(it)
                    if (found > 0) runOnUiThread { loadScript() }
                }.start()

            } catch (exp: Exception) {

            }
        }

        fun inspectBody(body: String): Int {

            try {

                var fixedBody = body
                var found = 0

                while (true) {

                    val mp4Index = fixedBody.lastIndexOf(".mp4")

                    if (mp4Index < 0) break

                    // the URL ends at the nearest closing quote after ".mp4"
                    var quoteIndex = fixedBody.indexOf("'", mp4Index)
                    val doubleQuoteIndex = fixedBody.indexOf("\"", mp4Index)
                    // Picks whichever quote comes first after ".mp4", single or double.
                    if (doubleQuoteIndex >= 0 && (quoteIndex < 0 || quoteIndex >= doubleQuoteIndex)) quoteIndex = doubleQuoteIndex

                    // A ".mp4" with no closing quote after it ends the whole scan, so earlier
                    // links in the body are not reached.
                    if (quoteIndex > 0) {
                        val aUrlCandidat = fixedBody.substring(0, quoteIndex)

                        val httpIndex = aUrlCandidat.lastIndexOf("http")
                        // No "http" before the quote also stops the scan.
                        if (httpIndex < 0) break

                        val safeUrl = aUrlCandidat.substring(httpIndex)

                        try {
                            URL(safeUrl)
                            inspectionUrlList.add(safeUrl)
                            found++
                        } catch (exp: Exception) {
                            // bad url
                        }

                        // Cutting happens whether or not the URL parsed, so an invalid candidate
                        // cannot be scanned twice.
                        fixedBody = aUrlCandidat.substring(0, httpIndex)

                    } else {
                        break
                    }
                }

                return found

            } catch (exp: Exception) {
                // Any exception discards the count, but links already added stay in
                // inspectionUrlList.
                return 0
            }

        }
    }
}
