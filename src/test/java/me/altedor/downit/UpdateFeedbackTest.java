/*
 * Tests that a feedback reply carrying a version is stored by UpdateChecker and shown on Main as
 * an update notice only when it is newer than the installed version 109. A served file under sites
 * is the host's reply. web.requests records what the app sent, and feedbackRequest finds the
 * feedback call in it. The first reply names the installed version and the second names 110, and
 * each round waits for the stored update info to change before Main is started.
 */
package me.altedor.downit;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.webhost.WebHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class UpdateFeedbackTest extends AppTest {
    private static final String HOST = "www.feedback-host.example";
    private static final String PATH = "feedback/downit/downloads/FEEDBACK_KEY_PLACEHOLDER";

    @After
    public void dropReply() {
        // The served reply file is removed so that a later test does not get this test's reply
        // from the same host and path.
        new File(sites, HOST + "/" + PATH).delete();
    }

    private WebHost.Request feedbackRequest() {
        // The host records requests from its own threads, so the list is read under its lock; the
        // first request matching host and path wins, and null means none was sent.
        synchronized (web.requests) {
            for (WebHost.Request r : web.requests) if (r.host.equals(HOST) && r.path.equals("/" + PATH)) return r;
        }
        return null;
    }

    @Test
    public void feedbackReplyWithNewerVersionIsShownOnNextStart() throws Exception {
        // a reply naming the installed version (109): nothing shows
        serve(HOST, PATH, "{\"v\":109,\"n\":\"V4.58.9.6\",\"p\":true}");
        AtomicBoolean ended = new AtomicBoolean();
        // Creating Feedback sends the message, and the third argument flags completion so the wait
        // below can end.
        new Feedback(app, new Feedback.Message("a", "b"), () -> ended.set(true));
        waitFor(ended::get);
        // The reply is stored even though its version equals the installed one; only the notice is
        // withheld.
        assertEquals(109, new UpdateChecker(app).getUpdateFoundUpdateInfo().getVersionCode());
        startMain(null);
        assertNotEquals(View.VISIBLE, controller.get().findViewById(R.id.main_update).getVisibility());
        controller.pause().stop().destroy();

        serve(HOST, PATH, "{\"v\":110,\"n\":\"V4.59\",\"p\":true}");
        // Old requests are cleared so feedbackRequest finds this send and not the one above.
        web.requests.clear();
        FeedbackKt.sendFeedBackMessage(app, "no muxable|", "https://www.youtube.com/watch?v=abc");
        waitFor(() -> "V4.59".equals(new UpdateChecker(app).getUpdateFoundUpdateInfo().getVersionName()));
        // The leading "?" lets Uri.parse treat the stored query string as a query, so its
        // parameters can be read.
        Uri query = Uri.parse("?" + feedbackRequest().query);
        JSONObject sent = new JSONObject(query.getQueryParameter("url"));
        assertEquals("https://www.youtube.com/watch?v=abc", sent.getString("source"));
        // The message is sent as target with a "#log:" prefix, and the trailing "|" survives the
        // encoding.
        assertEquals("#log:no muxable|", sent.getString("target"));
        assertEquals("V4.58.9.6", sent.getString("app"));
        assertEquals(Build.MODEL, query.getQueryParameter("device_name"));
        assertEquals("api" + Build.VERSION.SDK_INT, query.getQueryParameter("android_version"));

        TextView notice = startMain(null).findViewById(R.id.main_update);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(app.getString(R.string.main_update_found, "V4.59"), notice.getText().toString());
    }
}
