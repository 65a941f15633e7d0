/*
 * Tests the YouTube flow from a shared watch link to a queued download. openWatchPage starts Main
 * with the link and checks that it opened UrlWebViewActivity2. It then calls the page's JavaScript
 * interface by reflection (title, optional failNormalFormats, add per itag/url pair, done) and
 * passes the page's result back to Main. stream serves a file of the given size for each itag, so
 * the sizes shown in the format dialog can be checked. The tests cover the format choice and
 * confirmation, a page with no streams, and a restricted page.
 */
package me.altedor.downit;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class YoutubeFlowTest extends AppTest {

    /** Shares the watch link, plays the page side through "bjs" (title, then itag/url pairs) and hands the result to Main. */
    static Main openWatchPage(AppTest test, String watch, String title, boolean restricted, String... itagUrls) throws Exception {
        Main main = test.startMain(watch);
        // Main must have launched the page for a result, carrying the watch link.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(UrlWebViewActivity2.class.getName(), started.getComponent().getClassName());
        assertEquals(watch, started.getStringExtra(UrlWebViewActivityKt.WEB_VIEW_URL));
        UrlWebViewActivity2 page = Robolectric.buildActivity(UrlWebViewActivity2.class, started).setup().get();
        // The object registered under BASE_IFACE_KEY is the one the page script calls.
        Object bjs = shadowOf(page.getWebView()).getJavascriptInterface(UrlWebViewActivity2Kt.BASE_IFACE_KEY);
        // The title is passed as a quoted JSON string literal.
        call(bjs, "title", "\"" + title + "\"");
        if (restricted) call(bjs, "failNormalFormats", "\"\"");
        // itagUrls holds itag and url in turns, so an odd count would overrun the array.
        for (int i = 0; i < itagUrls.length; i += 2) call(bjs, "add", itagUrls[i], itagUrls[i + 1]);
        call(bjs, "done");
        waitFor(page::isFinishing);
        // The page's result code and intent are fed back to Main as its activity result.
        shadowOf(main).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return main;
    }

    private static void call(Object target, String name, String... args) throws Exception {
        // The first declared method with a matching name and argument count is invoked; all
        // arguments are strings.
        for (Method m : target.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The cast makes each string a separate argument instead of one array argument.
                m.invoke(target, (Object[]) args);
                return;
            }
        // Reached only when no method matched.
        fail("no bjs." + name);
    }

    static View dialog(Main main) {
        return ((ViewGroup) main.findViewById(R.id.main_view)).getChildAt(5);
    }

    /** The URL of the request with this id (ShadowDownloadManager counts from 0). */
    static String url(Main main, long id) {
        return shadowOf(downloads(main).getRequest(id)).getUri().toString();
    }

    static String stream(String host, int itag, int size) throws Exception {
        // The body is size zero bytes, and the returned URL names the itag twice, in the path and
        // in the query.
        serve(host, "videoplayback_" + itag, new byte[size]);
        return "https://" + host + "/videoplayback_" + itag + "?itag=" + itag;
    }

    @Test
    public void watchLinkListsFormatsWithSizesAndDownloadsTheChosenOne() throws Exception {
        String host = "rr1---sn-flow.googlevideo.com";
        Main main = openWatchPage(this, "https://www.youtube.com/watch?v=flow1", "My Clip", false,
                "18", stream(host, 18, 300), "22", stream(host, 22, 700),
                "137", stream(host, 137, 900), "140", stream(host, 140, 500));

        // muxed streams come first: the video-only one is not offered beside them
        waitFor(() -> screen(main).contains("MP4 720 HD - 700 B"));
        List<String> shown = texts(dialog(main));
        assertTrue(shown.toString(), shown.contains("My Clip") && shown.contains("MP4 360 - 300 B"));
        // Itag 137 is video-only, so no 1080 entry is listed beside the muxed 360 and 720 ones.
        assertTrue(shown.toString(), shown.stream().noneMatch(t -> t.startsWith("MP4 1080")));
        dialog(main).findViewById(R.id.audio).performClick();
        // The audio tab lists itag 140 as M4A 128kbps with its 500-byte size.
        assertTrue(texts(dialog(main)).contains("M4A 128kbps - 500 B"));
        dialog(main).findViewById(R.id.video).performClick();
        // Format rows use the itag as their view id, so 18 picks the 360 stream.
        dialog(main).findViewById(18).performClick();

        dialog(main).findViewById(R.id.ok).performClick();
        // The main looper is idled so the confirmation screen is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        shown = texts(dialog(main));
        assertTrue(shown.toString(), shown.contains("My Clip") && !shown.contains("MP4 360 - 300 B"));
        // Each value sits right after its label in the text list, so the size follows size_text.
        assertEquals("300 B", shown.get(shown.indexOf(main.getString(R.string.size_text)) + 1));
        // The free space is any formatted size, such as "1.5 GB" or "300 B".
        assertTrue(shown.get(shown.indexOf(main.getString(R.string.available_space_text)) + 1).matches("[0-9.]+ [KMGT]?B"));
        // Nothing is queued until the confirmation's own OK.
        assertEquals(0, downloads(main).getRequestCount());

        dialog(main).findViewById(R.id.ok).performClick();
        waitFor(() -> downloads(main).getRequestCount() == 1);
        // The download URL keeps the chosen stream's URL and has more parameters after "itag=18&".
        assertTrue(url(main, 0).startsWith("https://" + host + "/videoplayback_18?itag=18&"));
        // The request title is the page title plus the format's extension.
        assertEquals("My Clip.mp4", shadowOf(downloads(main).getRequest(0)).getTitle().toString());
    }

    @Test
    public void pageWithoutStreamsClosesTheLoadingDialogAndTells() throws Exception {
        Main main = openWatchPage(this, "https://www.youtube.com/watch?v=empty1", "Nothing", false);
        ViewGroup mainView = main.findViewById(R.id.main_view);
        assertTrue(texts(dialog(main)).contains(main.getString(R.string.discover_resource_title)));
        waitFor(() -> main.getString(R.string.main_youtube_restricted).equals(ShadowToast.getTextOfLatestToast()));
        // Four children means the loading dialog was removed from main_view after the toast.
        assertEquals(4, mainView.getChildCount());
        assertEquals(0, downloads(main).getRequestCount());
    }

    @Test
    public void restrictedStreamsAreListedToo() throws Exception {
        Main main = openWatchPage(this, "https://www.youtube.com/watch?v=flow2", "Kept", true,
                "18", stream("rr2---sn-flow.googlevideo.com", 18, 300));
        // With failNormalFormats called first, the added stream still reaches the format list.
        waitFor(() -> screen(main).contains("MP4 360 - 300 B"));
    }
}
