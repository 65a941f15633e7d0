/*
 * Looks up a video's title and stream URLs on a background daemon thread and passes them to a
 * listener, which is called on that worker thread. run() builds a YoutubeURLTranslator from url
 * and body, collects video URLs through buildVideoMap along with audio-only URLs, and reports the
 * result. On any exception it reports an empty result with a failure status instead. start() and
 * stop() share stopped and getThread, and a worker reports only while it is still getThread and
 * has not been stopped.
 */
package me.altedor.youtubeclient;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.altedor.downit.FeedbackKt;
import me.altedor.downit.Main;
import me.altedor.kt.tools.Tools;
import me.altedor.tools.RemoteFileTools;
import me.altedor.youtube.YoutubeURLTranslator;

public class YoutubeInfoGet {
    public static String TAG = "Main.MeteorD";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    private String url;
    private String body;
    private Main owner;
    private volatile Thread getThread;
    private YoutubeInfoGetListener listener;

    private volatile boolean stopped;

    /**@deprecated use YoutubeInfoGet(owner, url, body, listener) */
    @Deprecated
    public YoutubeInfoGet(String url, YoutubeInfoGetListener listener) {
        super();

        this.listener = listener;

        try {
            this.url = YoutubeLinks.watchUrlOf(url);
        } catch (Exception e) {
            this.url = url;
        }

    }

    /**@deprecated use YoutubeInfoGet(owner, url, body, listener) */
    @Deprecated
    public YoutubeInfoGet(String url, String body, YoutubeInfoGetListener listener) {
        this(url, listener);

        this.body = body;

    }

    /**
     * Only this constructor sets owner, which buildVideoMap needs for the device check and the
     * feedback calls.
     */
    public YoutubeInfoGet(Main owner, String url, String body, YoutubeInfoGetListener listener) {
        this(url, listener);

        this.body = body;
        this.owner = owner;

    }

    /**
     * Uses the translator's combined video URLs. Only when there are none does it fall back to
     * video-only streams that can be paired with audio, reporting a failed or empty fallback
     * through feedback and ignoring errors from sending it.
     */
    private Map<Integer, String> buildVideoMap(YoutubeURLTranslator ut) {
        Map<Integer, String> videoMap = ut.getVideoURLs();
        if (videoMap.size() <= 0) {
            try {
                // The fallback is skipped below API 21 or on low-RAM devices, and the empty map is
                // returned without feedback.
                if (!Tools.isApi21OrMore(owner) || owner.actMan.isLowRamDevice()) return videoMap;

                Map<Integer, String> muxableVideoMap = YoutubeLinks.buildMuxableVideoMap(ut);
                if (muxableVideoMap.size()!=0) {
                    videoMap.putAll(muxableVideoMap);
                    return videoMap;
                }
            } catch (Exception e) {
                try
                {
                    FeedbackKt.sendFeedBackMessage(owner, "failed check for muxables|", ut.getSourceURL() + "");
                }
                catch (Exception ex){}
                return videoMap;
            }

            try
            {
                FeedbackKt.sendFeedBackMessage(owner, "no muxable|", ut.getSourceURL() + "");
            }
            catch (Exception ex){}
        }

        return videoMap;
    }

    private void run() {
        try {
            YoutubeURLTranslator ut = new YoutubeURLTranslator(url, body, 0);

            Map<Integer, String> videoMap = buildVideoMap(ut);
            Map<Integer, String> audioMap = ut.getAudioOnlyURLs();

            // A thread that a later start() replaced reports nothing.
            if (!stopped && getThread == Thread.currentThread()) {
                listener.accept(new YoutubeInfoGetResult(ut.getTitle(), url, videoMap, audioMap));
            }
        } catch (Exception e) {
            if (!stopped && getThread == Thread.currentThread()) {
                YoutubeInfoGetResult result = new YoutubeInfoGetResult();
                // Listeners tell failure by status, which stays "200" on success; an
                // IllegalStateException supplies its message, and anything else becomes "404".
                result.status = (e instanceof IllegalStateException) ? e.getMessage() : "404";
                listener.accept(result);
            }
        }
    }

    private Map<Integer, RemoteFileTools.RemoteFileInfo> infoOfUrls(Map<Integer, String> givenUrls) {
        Map<Integer, RemoteFileTools.RemoteFileInfo> map = new ConcurrentHashMap<>();

        for (Map.Entry<Integer, String> entry : givenUrls.entrySet()) {
            if (stopped) break;

            try {
                RemoteFileTools.RemoteFileInfo finfo = RemoteFileTools.info(entry.getValue());
                map.put(entry.getKey(), finfo);

            } catch (Exception e) {
            }
        }

        return map;
    }

    /**
     * Each call replaces getThread, so an earlier worker that is still running fails the identity
     * check and its result is dropped.
     */
    public void start() {
        synchronized (this) {
            stopped = false;
            getThread = new Thread(this::run);
            getThread.setDaemon(true);
            getThread.start();
        }
    }

    /**
     * After this, no pending worker calls the listener, even if its work completes despite the
     * interrupt.
     */
    public void stop() {
        synchronized (this) {
            stopped = true;
            if (getThread!=null) getThread.interrupt();
            getThread = null;
        }
    }
}
