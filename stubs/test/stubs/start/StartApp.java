// Stand-in for the Android launcher: starts the app's Main under Robolectric the way Android would (launcher
// intent, or ACTION_SEND text/plain with -Dstart.link), with the local web host and the media provider in place,
// lets it run, prints what the screen shows and writes a screenshot (-Dstart.png, default target/start.png; the top
// dialog, if one shows, beside it as start-dialog.png).
// Run: mvn -B -q test -Dtest=StartApp [-Dstart.link=URL] [-Dstart.sites=DIR] [-Dstart.seconds=N]
package stubs.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import me.altedor.downit.Main;
import stubs.media.MediaStoreProvider;
import stubs.webhost.WebHost;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String sites = System.getProperty("start.sites");
        WebHost host = new WebHost(sites != null ? new File(sites) : Files.createTempDirectory("sites").toFile(), 0);
        host.start();
        host.useAsProxy();
        MediaStoreProvider.register();
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // The permission is granted up front with no prompt, unlike Android, where the user is
        // asked at run time; -Dstart.grant=false leaves it denied.
        if (!"false".equals(System.getProperty("start.grant"))) app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unlike the launcher's intent, this one carries no CATEGORY_LAUNCHER and no
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("start.link");
        if (link != null && !link.isEmpty()) intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        Activity main = controller.get();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = main.getWindow().getDecorView();
        System.out.println("== screen of " + main.getClass().getSimpleName());
        print(root, "");
        android.app.Dialog top = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) {
                System.out.println("== dialog");
                print((top = d).getWindow().getDecorView(), "");
            }
        if (ShadowToast.shownToastCount() > 0) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = app.getNextStartedActivity()) != null) System.out.println("== started activity: " + started.getComponent() + " " + started.getExtras());
        ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < dm.getRequestCount(); i++) System.out.println("== download: " + shadowOf(dm.getRequest(i)).getUri());
        File png = new File(System.getProperty("start.png", "target/start.png"));
        screenshot(root, png);
        if (top != null) screenshot(top.getWindow().getDecorView(), new File(png.getPath().replace(".png", "-dialog.png")));
        // The activity is ended after start.seconds whatever its state, where Android keeps it
        // until the user leaves it.
        controller.pause().stop().destroy();
        host.stop();
    }

    private static void screenshot(View view, File png) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}
