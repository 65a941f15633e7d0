package me.altedor.downit;

import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.altedor.kt.tools.PrivateStorageSheet;
import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashMergeTest extends AppTest {

    /** The request's's part file, written as if downloaded, and marked successful. */
    private File finishPart(Main main, long id, String data) throws Exception {
        DownloadManager.Request request = downloads(main).getRequest(id);
        File part = new File(shadowOf(request).getDestination().getPath());
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), data.getBytes(StandardCharsets.UTF_8));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return part;
    }

    private static void track(File part, MediaFormat format) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.fromFile(part).toString()), format, read(part));
    }

    private static byte[] read(File f) {
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private String state(File videoPart) {
        return new PrivateStorageSheet(app, "me.altedor.DASH_DOWNLOADS").get("state:" + videoPart.getName(), "");
    }

    /** Runs the main looper's clock along with real time, as on a device, until the condition holds. */
    private static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void videoOnlyChoiceDownloadsBothPartsAndMergesThemIntoTheDownloadFolder() throws Exception {
        String host = "rr1---sn-merge.googlevideo.com";
        Main main = YoutubeFlowTest.openWatchPage(this, "https://www.youtube.com/watch?v=merge1", "Clip",
                "137", YoutubeFlowTest.stream(host, 137, 900), "251", YoutubeFlowTest.stream(host, 251, 400),
                "140", YoutubeFlowTest.stream(host, 140, 500));
        waitFor(() -> screen(main).contains("MP4 1080 HD - 900 B"));
        YoutubeFlowTest.dialog(main).findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        YoutubeFlowTest.dialog(main).findViewById(R.id.ok).performClick();
        waitFor(() -> downloads(main).getRequestCount() == 2);
        // the mp4 video goes with the mp4 audio, not the webm one of higher bitrate
        assertTrue(YoutubeFlowTest.url(main, 0).startsWith("https://" + host + "/videoplayback_137?"));
        assertTrue(YoutubeFlowTest.url(main, 1).startsWith("https://" + host + "/videoplayback_140?"));

        // each part's completion is broadcast on its own, with Main open and its clock running
        File video = finishPart(main, 0, "VIDEO-SAMPLE");
        track(video, MediaFormat.createVideoFormat("video/avc", 64, 48));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        long until = System.currentTimeMillis() + 2500;
        waitWithClock(() -> System.currentTimeMillis() > until);
        File audio = finishPart(main, 1, "AUDIO");
        track(audio, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // the list gains the merged file, and the progress line goes once the muxer has finished
        waitWithClock(() -> screen(main).contains("Clip.mp4") && !screen(main).contains("Merging"));
        assertEquals("done", state(video));
        File merged = new File(MediaStoreProvider.root(), "Download/DownItApp/Clip.mp4");
        assertArrayEquals("VIDEO-SAMPLEAUDIO".getBytes(StandardCharsets.UTF_8), read(merged));
        assertFalse(video.exists() || audio.exists());

        // a pair whose parts cannot be read: its state is cleared for a later try, the user is told
        waitFor(() -> main.muxer.finished);
        main.dashDownload("https://" + host + "/videoplayback_137?itag=137", "https://" + host + "/videoplayback_140?itag=140",
                "Broken.mp4", ".mp4");
        File brokenVideo = finishPart(main, 2, "BAD"), brokenAudio = finishPart(main, 3, "BAD");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> main.getString(R.string.lowmemory).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", state(brokenVideo));
        assertTrue(brokenVideo.length() == 3 && brokenAudio.length() == 3);
        assertFalse(new File(MediaStoreProvider.root(), "Download/DownItApp/Broken.mp4").exists());
    }
}
