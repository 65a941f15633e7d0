/*
 * Checks the clipboard watcher end to end. Starting Main starts NotificationService, whose
 * foreground notification is checked; plain words on the clipboard then post nothing, while a
 * Facebook watch link posts a notification and a toast. The notification's tap intent is delivered
 * to the open Main, which must then request the watch page from the local web host.
 */
package me.altedor.downit;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ClipboardTest extends AppTest {

    @Test
    public void copiedLinkPostsNotificationWhoseTapStartsItsFlow() throws Exception {
        startMain(null);
        // Robolectric only records Main's start of the service, so the test builds the service
        // itself from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, NotificationService.class), started.getComponent());
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().get();
        // Main sends the start again each time it is created: still one listener
        service.onStartCommand(started, 0, 1);
        // A second start command with a different start id; the single toast counted below shows
        // it did not add a second listener.
        service.onStartCommand(started, 0, 2);

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_detector_title), foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_detector_text), foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ContextCompat.getColor(app, R.color.red), foreground.color);
        // The foreground notification's tap opens Main.
        assertEquals(Main.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some words"));
        shadowOf(Looper.getMainLooper()).idle();
        // Id 1 is where the link notification is posted; text that is not a link posts none.
        assertNull(shadowOf(notifications).getNotification(1));

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "http://www.facebook.com/watch/?v=1"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(1);
        // The custom content view is inflated into a throwaway parent so the source line it shows
        // can be read.
        TextView source = posted.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.download_url);
        assertEquals("from facebook", source.getText().toString());
        // Exactly one toast, so the two start commands above left one listener.
        assertEquals(1, ShadowToast.shownToastCount());

        // Delivers the notification's saved intent to the running Main, as a tap while Main is
        // open would.
        controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        waitFor(() -> web.requests.stream().anyMatch(r -> r.host.equals("www.facebook.com") && r.path.startsWith("/watch")));
    }
}
