/*
 * Checks the app's helper classes one at a time under Robolectric. Each test sets up its inputs
 * first: served pages, shadow settings or shadow request states. It then calls the helper and
 * reads back what the platform shadows recorded, such as started activities, posted notifications,
 * log items and DownloadManager requests. The tests share no state; each works only with the test
 * application and its own served files.
 */
package me.altedor.downit;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.altedor.kt.tools.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.altedor.kt.tools.Animate;
import me.altedor.kt.tools.AnimateType;
import me.altedor.tools.DownloadFile;
import me.altedor.tools.KeyVal;
import me.altedor.tools.ProxyHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryPartsTest extends AppTest {

    private static String row(String ip, int port, String country) {
        return "<tr><td class=\"lst\">" + ip + "</td><td class=\"lst\"><strong>" + port + "</strong></td>"
                + "<td class=\"lst\">HTTP</td><td class=\"lst\">" + country + "</td></tr>";
    }

    @Test
    public void proxyHttpReadsListedProxiesAndConnectsThroughOne() throws Exception {
        // two pages until three Russian or United proxies are listed; the first two do not answer
        serve("freevpn4you.net", "free-proxy.php?src=1", "<table>" + row("127.0.0.1", 1, "United States")
                + row("10.0.0.1", 8080, "Germany") + row("127.0.0.1", 2, "Russian Federation") + "</table>");
        // The second page's single United Kingdom row points at the local web server's own port,
        // so it is the entry that can actually carry a request.
        serve("freevpn4you.net", "free-proxy.php?src=31", "<table>" + row("127.0.0.1", web.getPort(), "United Kingdom") + "</table>");
        serve("proxied.example", "p.txt", "through");
        ProxyHttp proxies = new ProxyHttp();
        // The test expects three proxies: the United States and Russian Federation rows of the
        // first page and the United Kingdom row of the second. The Germany row does not count.
        assertEquals(3, proxies.availableProxies());
        // The connection is opened for a host that is served only by the local server, so the body
        // below can arrive only through the listed entry whose port is that server's.
        URLConnection c = proxies.openOnProxy("http://proxied.example/p.txt");
        try (InputStream in = c.getInputStream()) {
            // readAllBytes reads the whole body, and "through" is the exact text served for p.txt.
            assertEquals("through", new String(in.readAllBytes()));
        }

        // no page can be read: the list that served last stands in, and none are counted as fetched
        new File(sites, "freevpn4you.net").renameTo(new File(sites, "freevpn4you.net.off"));
        // A fresh instance reports zero, even though the earlier one counted three.
        assertEquals(0, new ProxyHttp().availableProxies());
    }

    @Test
    public void notificationKeepsItsFlagsAndTakesTheDefaultColourAndItsView() {
        RemoteViews view = new RemoteViews(app.getPackageName(), R.layout.toast_view);
        // The 7 passed here is the id used below to look the notification up in the shadow
        // NotificationManager. The 4095 passed here is 0xFFF, the value the colour check below
        // expects.
        new NotificationHelper(app, 7, "c", R.mipmap.ic_launcher, "t", "x", view, new Intent(), 4095,
                R.string.app_name, R.string.app_name).sendNotification();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // Masking keeps only these two bits, so other flags the helper sets do not affect the
        // check; both bits must be present.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR,
                n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR));
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB part is compared: 4095 is
        // 0x000FFF.
        assertEquals(0x000FFF, n.color & 0xFFFFFF);
        assertEquals(R.layout.toast_view, n.contentView.getLayoutId());
    }

    @Test
    public void scaleAnimationBuiltStoppedPlaysOnStart() {
        View view = new View(app);
        // Passing false builds the animation without playing it, which is why the scale is still 1
        // on the next line.
        Animate animate = new Animate(AnimateType.SCALE_IN, view, 200, false);
        assertEquals(1f, view.getScaleX(), 0f);
        animate.start();
        // Idling the main looper for 500 ms covers the 200 ms duration, so the animation has run
        // to its end when the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, view.getScaleX(), 0f);
    }

    @Test
    public void logSaverWritesEachSavedLineToTheLog() {
        // Clears earlier log items so only lines from the two save calls below are counted.
        ShadowLog.clear();
        LogSaver saver = new LogSaver();
        saver.save(Arrays.asList("a", "b"));
        saver.save(Collections.singletonList("c"));
        List<String> lines = new ArrayList<>();
        // Collects the messages logged under the tag "Main.Logger".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Main.Logger")) lines.add(item.msg);
        // Checks that all three lines arrived and that "a" comes before "c", so two separate save
        // calls keep their order. The list itself is the failure message.
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("a", "b", "c")) && lines.indexOf("a") < lines.indexOf("c"));
    }

    @Test
    public void mainExtensionAsksForOverlayPermissionAndOpensTool() throws Exception {
        Main main = startMain(null);
        // Set before the constructor runs, because the constructor is what checks the permission.
        ShadowSettings.setCanDrawOverlays(false);
        MainExtension extension = new MainExtension(main);
        // Building the extension alone starts the overlay permission settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, a second extension starts nothing.
        new MainExtension(main);
        assertNull(shadowOf(main).getNextStartedActivity());

        extension.showDialog();
        Intent tool = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadToolActivity.class.getName(), tool.getComponent().getClassName());
        // setup takes the started intent through create, start and resume, showing that
        // DownloadToolActivity can come up from it.
        Robolectric.buildActivity(DownloadToolActivity.class, tool).setup();
    }

    @Test
    public void failedDownloadIsListedAndEnqueuedAgain() throws Exception {
        DownloadFile file = new DownloadFile(app, "DownItApp");
        long failed = file.download("a.mp4", "http://files.example/a.mp4");
        long paused = file.download("b.mp4", "http://files.example/b.mp4");
        long done = file.download("c.mp4", "http://files.example/c.mp4");
        // The shadow of the app's DownloadManager. The statuses set below are set on its shadow
        // requests, not reported by a real download.
        ShadowDownloadManager dm = downloads(app);
        shadowOf(dm.getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(dm.getRequest(paused)).setStatus(DownloadManager.STATUS_PAUSED);
        shadowOf(dm.getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Only the failed and paused downloads are listed. Each key is the download id as a
        // string, and each value is its file name.
        List<KeyVal<String, String>> unfinished = DownloadFile.downloads(app);
        assertEquals(2, unfinished.size());
        for (KeyVal<String, String> d : unfinished)
            assertEquals(d.key.equals(failed + "") ? "a.mp4" : "b.mp4", d.value);
        assertTrue(DownloadFile.isDownloadFailedOrPaused(app, failed));
        assertTrue(DownloadFile.isDownloadFailedOrPaused(app, paused));
        assertFalse(DownloadFile.isDownloadFailedOrPaused(app, done));

        // The destination is read before the retry, because the retry removes the failed request.
        Uri destination = shadowOf(dm.getRequest(failed)).getDestination();
        DownloadFile.redownload(app, failed);
        DownloadFile.redownload(app, done);
        // Retrying the failed one replaces it, and retrying the finished one adds nothing. The
        // count therefore stays at three: ids 1 and 2, plus the new one.
        assertNull(dm.getRequest(failed));
        assertEquals(3, dm.getRequestCount());
        // Ids are handed out in order, so with 0, 1 and 2 already used, the re-enqueued download
        // gets done + 1, which is 3.
        DownloadManager.Request again = dm.getRequest(done + 1);
        assertEquals("http://files.example/a.mp4", shadowOf(again).getUri().toString());
        assertEquals(destination, shadowOf(again).getDestination());

        // one in the app's own downloads goes back there
        long own = new DownloadFile(app, "", false).download("d.mp4", "http://files.example/d.mp4");
        // Taken before the status change and the retry, so it can be compared with the destination
        // of the request that replaces it.
        destination = shadowOf(dm.getRequest(own)).getDestination();
        shadowOf(dm.getRequest(own)).setStatus(DownloadManager.STATUS_FAILED);
        DownloadFile.redownload(app, own);
        // The replacement again gets the next id, own + 1, and keeps the same destination.
        assertEquals(destination, shadowOf(dm.getRequest(own + 1)).getDestination());
    }
}
