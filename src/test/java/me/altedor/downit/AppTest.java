/*
 * Provides the shared base for the app's Robolectric tests. Before each test it makes sure one
 * local web host is running over a temporary site folder, clears the host's request log, registers
 * the media provider and grants storage write permission; after each test it winds down any Main
 * the test started. Subclasses put files on the host with serve and into the download folder with
 * placeDownload, start Main through startMain so closeMain can find its controller, then poll with
 * waitFor and read the window through texts, withText and screen.
 */
package me.altedor.downit;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreProvider;
import stubs.webhost.WebHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the local web host (one per JVM, as the JVM's proxy), the media provider, Main's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the host and its folder outlive each test instance; null until the first
     * setUpHost, and every later test reuses them.
     */
    protected static WebHost web;
    protected static File sites;
    protected Application app;
    protected ActivityController<Main> controller;

    @Before
    public void setUpHost() throws Exception {
        // Only the first test in the JVM creates the folder and starts the host, so the proxy
        // setting is also made just once.
        if (web == null) {
            sites = Files.createTempDirectory("sites").toFile();
            web = new WebHost(sites, 0);
            web.start();
            web.useAsProxy();
        }
        // The host persists across tests, so its recorded requests are cleared here; otherwise one
        // test's requests could satisfy another test's waitFor.
        web.requests.clear();
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.register();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closeMain() {
        // Runs only when the test called startMain; a RuntimeException while tearing Main down is
        // swallowed so it does not replace the test's own result.
        if (controller != null) try { controller.pause().stop().destroy(); } catch (RuntimeException e) { }
    }

    /** Puts a file on the web host at http(s)://host/path. */
    protected static File serve(String host, String path, byte[] data) throws Exception {
        // The host name becomes a subfolder of sites, so serve("a.com", "x/y", data) writes
        // sites/a.com/x/y, with the parent folders created first.
        File f = new File(sites, host + "/" + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    protected static File serve(String host, String path, String text) throws Exception {
        return serve(host, path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Puts a file into Download/DownItApp, modified at the given time. */
    protected static File placeDownload(String name, int size, long modified) throws Exception {
        File dir = new File(MediaStoreProvider.root(), "Download/DownItApp");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
        // Set after the write, since writing stamps the current time; the tests order files by
        // this value.
        f.setLastModified(modified);
        return f;
    }

    protected Main startMain(String sharedText) {
        // With no text, Main starts as a plain launch; otherwise it receives a text/plain share
        // carrying the text.
        Intent intent = sharedText == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText);
        // setup drives Main through create, start and resume, and the kept controller is what
        // closeMain later ends.
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (background threads work meanwhile). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of real time; each pass idles the main looper, checks the
        // condition, then sleeps 50 ms so worker threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Invisible and gone views are skipped along with all their children, so only what the
        // user could see is collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // Texts are collected depth-first in child order; empty TextViews add nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The visible view showing exactly this text, or null. */
    protected static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against the CharSequence, so styled text matches by its
        // characters alone.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static String screen(Main main) {
        // Joins every visible text of the window, one per line, so tests can check the whole
        // screen with contains.
        return String.join("\n", texts(main.getWindow().getDecorView()));
    }

    protected static ShadowDownloadManager downloads(Context c) {
        // The shadow exposes the requests Main enqueued and lets tests set their status.
        return shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
