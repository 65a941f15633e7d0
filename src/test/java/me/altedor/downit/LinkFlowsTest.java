/*
 * Drives whole shared-link flows through Main and checks the DownloadManager request each flow
 * ends in. A test serves files and pages, then starts Main with shared text and clicks through the
 * dialogs Main shows inside its main view: prepare, loading, quality or media choice, then file
 * size. For pages that Main hands to a web view activity, the test builds that activity from the
 * intent Main started for result. It then calls the page's JavaScript interface the way a script
 * would, and hands the activity's result back to Main by hand. Most waits poll the main looper,
 * because the fetches run off the main thread.
 */
package me.altedor.downit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkFlowsTest extends AppTest {

    @Test
    public void directFileLinkIsSizedThenDownloaded() throws Exception {
        // 3000 bytes is 3000 / 1024 ≈ 2.93 KB, the size the size dialog must show.
        serve("files.flow1", "media/clip.mp4", new byte[3000]);
        Main main = startMain("see https://files.flow1/media/clip.mp4");
        // The link found in the shared text first gets a standalone AlertDialog. Pressing its ok
        // starts the fetch, which shows the loading text inside the main view.
        Dialog prepare = ShadowDialog.getLatestDialog();
        assertTrue(prepare instanceof AlertDialog && prepare.isShowing());
        prepare.findViewById(R.id.ok).performClick();
        assertTrue(texts(dialog(main)).contains(main.getString(R.string.loading_text)));
        downloadFromSizeDialog(main, "clip.mp4", "2.93 KB");
        // A plain file link keeps its own name both as the title and as the file.
        assertDownload("https://files.flow1/media/clip.mp4", "clip.mp4", "clip.mp4");
    }

    @Test
    public void facebookPageOffersQualitiesThenDownloadsChosen() throws Exception {
        // The page's script holds JSON with escaped slashes; the flow must turn these into plain
        // URLs.
        serve("www.facebook.com", "watch/flow2", "<html><head><title>Cat clip</title></head><body><script>"
                + "var v = {\"hd_src\":\"https:\\/\\/video.flow2\\/hd.mp4\",\"sd_src\":\"https:\\/\\/video.flow2\\/sd.mp4\","
                + "\"audio\":[{\"url\":\"https:\\/\\/video.flow2\\/a.mp4\"}]};</script></body></html>");
        serve("video.flow2", "hd.mp4", new byte[5000]);
        serve("video.flow2", "sd.mp4", new byte[2000]);
        serve("video.flow2", "a.mp4", new byte[1000]);
        Main main = startMain("https://www.facebook.com/watch/flow2");
        // Sizes are shown in units of 1024 bytes to two decimals: 2000 bytes gives 1.95 KB and
        // 5000 gives 4.88 KB. The 1000 byte audio stays under 1024, so it is shown as "1000 B".
        View sd = choice(main, "Cat clip", "Standard Quality ( 1.95 KB )");
        assertTrue(texts(dialog(main)).containsAll(Arrays.asList("High Quality ( 4.88 KB )", "Music Only ( 1000 B )")));
        sd.performClick();
        // The page title with ".mp4" added becomes the file name.
        downloadFromSizeDialog(main, "Cat clip.mp4", "1.95 KB");
        // The title keeps its space, while the saved file has each space replaced by an
        // underscore: "Cat clip.mp4" becomes "Cat_clip.mp4".
        assertDownload("https://video.flow2/sd.mp4", "Cat clip.mp4", "Cat_clip.mp4");
    }

    @Test
    public void facebookPageWithoutLinksFallsBackToWebView() throws Exception {
        serve("m.facebook.com", "story/flow2b", "<html><title>Nothing</title><body>log in</body></html>");
        serve("video.flow2b", "sd.mp4", new byte[4096]);
        // The page has no video links, so Main starts UrlWebViewActivity for a result instead of
        // showing choices.
        Main main = startMain("https://m.facebook.com/story/flow2b");
        ShadowActivity.IntentForResult started = nextStarted(main);
        assertEquals(UrlWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<UrlWebViewActivity> web = Robolectric.buildActivity(UrlWebViewActivity.class, started.intent).setup();
        try {
            assertEquals("https://m.facebook.com/story/flow2b", shadowOf(web.get().webView).getLastLoadedUrl());
            // The interface object the activity registered on its WebView under the name "wi".
            Object wi = shadowOf(web.get().webView).getJavascriptInterface("wi");
            // The markup carries the title in og:title and the video URL inside a data-store
            // attribute, encoded with &quot; and &amp;. The flow must decode this to the URL with
            // "&y=2" that the final assertion expects.
            js(wi, "consume", "<head><meta property=\"og:title\" content=\"Dog clip\"></head><div data-store=\"{&quot;video&quot;:"
                    + "&quot;https:\\/\\/video.flow2b\\/sd.mp4?x=1&amp;y=2&quot;,&quot;n&quot;:1}\"></div>");
            // The og:title in the consumed markup wins over this reported title, since the choice
            // below shows "Dog clip".
            js(wi, "title", "page");
            js(wi, "done");
            // settle is used because the download button appears only after an animation. The
            // click goes to the text's parent, the clickable row.
            View download = settle(() -> withText(web.get().container, main.getString(R.string.download_text)));
            ((View) download.getParent()).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());
            // The activities are built separately, so Main only sees the result when it is passed
            // back here.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(web.get()).getResultIntent());
        } finally {
            // In finally, so the web activity is torn down even when an assertion fails.
            web.pause().stop().destroy();
        }
        choice(main, "Dog clip", "Standard Quality ( 4 KB )").performClick();
        downloadFromSizeDialog(main, "Dog clip.mp4", "4 KB");
        assertDownload("https://video.flow2b/sd.mp4?x=1&y=2", "Dog clip.mp4", "Dog_clip.mp4");
    }

    @Test
    public void instagramPostOffersVideoAndImages() throws Exception {
        serve("www.instagram.com", "p/flow3/index.html", "<html><title>Ann on Instagram: sunset</title><script>"
                + "window.d = {\"is_video\":true,\"video_url\":\"https:\\/\\/cdn.flow3\\/v.mp4\",\"display_url\":\"https:\\/\\/cdn.flow3\\/i1.jpg\","
                + "\"display_resources\":[{\"src\":\"https:\\/\\/cdn.flow3\\/i1.jpg\",\"config_width\":640},"
                + "{\"src\":\"https:\\/\\/cdn.flow3\\/i2.jpg\",\"config_width\":1080}]};</script></html>");
        serve("cdn.flow3", "v.mp4", new byte[3072]);
        serve("cdn.flow3", "i1.jpg", new byte[1024]);
        serve("cdn.flow3", "i2.jpg", new byte[2048]);
        Main main = startMain("https://www.instagram.com/p/flow3/");
        // The title "Ann on Instagram: sunset" loses "on Instagram:" but not the spaces around it,
        // leaving two spaces in "Ann  sunset".
        View image2 = choice(main, "Ann  sunset", "Image 2 ( 2 KB )");
        // 1024 bytes gives 1 KB and 3072 bytes gives 3 KB.
        assertTrue(texts(dialog(main)).containsAll(Arrays.asList("Video ( 3 KB )", "Image 1 ( 1 KB )")));
        image2.performClick();
        // Going back from the size dialog must return to the choice list, and choosing again must
        // still work.
        waitFor(() -> dialog(main).findViewById(R.id.filename) != null);
        withText(dialog(main), main.getString(R.string.back_text)).performClick();
        choice(main, "Ann  sunset", "Image 2 ( 2 KB )").performClick();
        downloadFromSizeDialog(main, "Ann  sunset.jpg", "2 KB");
        // Each of the two spaces becomes an underscore in the saved file name.
        assertDownload("https://cdn.flow3/i2.jpg", "Ann  sunset.jpg", "Ann__sunset.jpg");
    }

    @Test
    public void otherPageDiscoversMediaThenDownloadsPicked() throws Exception {
        serve("media.flow4", "a.mp4", new byte[1024]);
        serve("media.flow4", "b.mp3", new byte[5120]);
        serve("media.flow4", "page.html", "<html></html>");
        // This host matches neither Facebook nor Instagram, so Main hands the page to
        // UrlWebViewActivity3.
        Main main = startMain("https://pages.flow4/show");
        ShadowActivity.IntentForResult started = nextStarted(main);
        ActivityController<UrlWebViewActivity3> web = Robolectric.buildActivity(UrlWebViewActivity3.class, started.intent).setup();
        try {
            assertEquals("https://pages.flow4/show", shadowOf(web.get().webView).getLastLoadedUrl());
            // the user switches away for a moment before the page reports its media
            web.pause().stop().restart().resume();
            Object wi = shadowOf(web.get().webView).getJavascriptInterface("wi");
            // The interface receives media as a semicolon-separated list with a trailing
            // semicolon. page.html is served as a web page, so only the two media files are
            // counted as found.
            String media = "https://media.flow4/a.mp4;https://media.flow4/b.mp3;https://media.flow4/page.html;";
            js(wi, "consume", media);
            TextView found = web.get().findViewById(R.id.found);
            waitFor(() -> "2".contentEquals(found.getText()));
            // the script run that the new media posted reports them again: known media post no further run
            web.get().webView.loadUrl("about:blank");
            js(wi, "consume", media);
            // split with -1 keeps empty trailing parts, so a length of 3 means page.html has been
            // requested exactly twice.
            waitFor(() -> AppTest.web.requests.toString().split("flow4/page.html", -1).length == 3);
            // Gives background work about a second while draining the main looper, so any further
            // page load would have happened before the check below.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("about:blank", shadowOf(web.get().webView).getLastLoadedUrl());
            ((View) found.getParent()).performClick();
            web.get().findViewById(R.id.download).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(web.get()).getResultIntent());
        } finally {
            web.pause().stop().destroy();
        }
        View list = dialog(main);
        // Each entry shows a name, a size and a content type. 5120 bytes is 5 KB.
        assertTrue(texts(list).containsAll(Arrays.asList("a.mp4", "1 KB", "video/mp4", "b.mp3", "5 KB", "audio/mpeg")));
        assertNull(withText(list, "page.html"));
        ((View) withText(list, "b.mp3").getParent()).performClick();
        downloadFromSizeDialog(main, "b.mp3", "5 KB");
        assertDownload("https://media.flow4/b.mp3", "b.mp3", "b.mp3");
    }

    @Test
    public void otherPageWithoutMediaShowsNoDownloadsMessage() throws Exception {
        Main main = startMain("https://pages.flow4b/empty");
        ActivityController<UrlWebViewActivity3> web = Robolectric.buildActivity(UrlWebViewActivity3.class, nextStarted(main).intent).setup();
        try {
            // An empty string reports no media at all.
            js(shadowOf(web.get().webView).getJavascriptInterface("wi"), "consume", "");
            ((View) web.get().findViewById(R.id.found).getParent()).performClick();
            String none = main.getString(R.string.no_discovered_downloads);
            assertTrue(texts(web.get().container).contains(none));
            web.get().findViewById(R.id.download).performClick();
            // Download with nothing found only shows the same message as a toast and cancels the
            // result.
            assertEquals(none, ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(web.get()).getResultCode());
        } finally {
            web.pause().stop().destroy();
        }
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheFetch() throws Exception {
        serve("files.flow5", "big.zip", new byte[100]);
        serve("www.facebook.com", "watch/flow5", "<title>T</title>{\"hd_src\":\"https://v.flow5/h.mp4\","
                + "\"sd_src\":\"https://v.flow5/s.mp4\",\"audio\":[]}");
        // The first fetch is started by accepting the prepare dialog. The next line presses the
        // loading dialog's ok, which stops that fetch.
        Main main = startMain("https://files.flow5/big.zip");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        dialog(main).findViewById(R.id.ok).performClick();
        // A second shared link arrives while Main is running. Its loading dialog is stopped the
        // same way.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.facebook.com/watch/flow5"));
        assertTrue(texts(dialog(main)).contains(main.getString(R.string.loading_text)));
        dialog(main).findViewById(R.id.ok).performClick();
        // Waits until both links have actually reached the server, so the check below covers
        // fetches that had already begun.
        waitFor(() -> web.requests.toString().contains("files.flow5/big.zip") && web.requests.toString().contains("watch/flow5"));
        // Lets the stopped background work finish and post back for about a second before the
        // checks.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Compares the dialog's texts rather than the view, so a failure shows which dialog is
        // still up.
        assertNull(dialog(main) == null ? null : texts(dialog(main)).toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, downloads(app).getRequestCount());
    }

    private static View dialog(Main main) {
        ViewGroup mainView = main.findViewById(R.id.main_view);
        // Gives the main view's sixth child when there is one, and null otherwise; the helpers
        // below treat null as no dialog shown.
        return mainView.getChildCount() > 5 ? mainView.getChildAt(5) : null;
    }

    /** Waits for the multi-link dialog with the name and the item showing that text; gives the item. */
    private static View choice(Main main, String name, String item) throws Exception {
        // Waits for the item rather than the dialog alone, because the choice list can show before
        // its sizes are filled in.
        waitFor(() -> dialog(main) != null && withText(dialog(main), item) != null);
        assertTrue(texts(dialog(main)).contains(name));
        return withText(dialog(main), item);
    }

    private static String value(View dialog, int row) {
        // Reads the value text inside the size dialog row with the given id.
        return ((TextView) dialog.findViewById(row).findViewById(R.id.value)).getText().toString();
    }

    private static void downloadFromSizeDialog(Main main, String name, String size) throws Exception {
        waitFor(() -> dialog(main) != null && dialog(main).findViewById(R.id.filename) != null);
        View d = dialog(main);
        assertEquals(name, value(d, R.id.filename));
        assertEquals(size, value(d, R.id.length));
        // The free space must be a number with an optional unit prefix, such as "12.5 GB" or "900
        // B".
        assertTrue(value(d, R.id.available).matches("[\\d.]+ [KMGT]?B"));
        d.findViewById(R.id.ok).performClick();
    }

    /** The one DownloadManager request (ids count from 0): its URL, title and file in Download/DownItApp. */
    private void assertDownload(String url, String title, String file) {
        assertEquals(1, downloads(app).getRequestCount());
        // Id 0 is the single request a flow makes in a fresh test.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(app).getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals(title, request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/DownItApp/" + file));
    }

    private static ShadowActivity.IntentForResult nextStarted(Main main) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the entry it took.
        // getNextStartedActivityForResult removes the entry, so it cannot be read twice.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Like waitFor, letting animations run too; gives the view found. */
    private static View settle(Supplier<View> find) {
        View found = find.get();
        // Runs up to 50 rounds of 100 ms, giving at most five seconds of main-looper time.
        for (int i = 0; i < 50 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            found = find.get();
        }
        assertNotNull(found);
        return found;
    }

    /** Calls a method of a page's JavaScript interface object, as the page's script would. */
    private static void js(Object wi, String method, String... args) throws Exception {
        // Every argument is a String, so the method is looked up by that many String parameters.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = wi.getClass().getDeclaredMethod(method, types);
        // Allows calling a method whose class or method is not public.
        m.setAccessible(true);
        m.invoke(wi, (Object[]) args);
    }
}
