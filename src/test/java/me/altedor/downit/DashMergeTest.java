/*
 * Tests downloading a video stream and an audio stream as two DownloadManager parts that Main
 * merges into one file in Download/DownItApp. The tests mark a part done by writing its
 * destination file and setting its request status, register its bytes as a media track with
 * ShadowMediaExtractor, then broadcast ACTION_DOWNLOAD_COMPLETE; the merged file's bytes are the
 * video track followed by the audio track. Progress of a pair is read from the DASH_DOWNLOADS
 * sheet under state:<video part name>, and task:<part name> records tie each part to its partner,
 * output name, extension and download id.
 */
package me.altedor.downit;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class DashMergeTest extends AppTest {

    /** The request's's part file, written as if downloaded, and marked successful. */
    private File finishPart(Main main, long id, String data) throws Exception {
        // Ids follow enqueue order from 0, which callers rely on by passing 0 and 1 for the first
        // pair and 2 and 3 for the second.
        DownloadManager.Request request = downloads(main).getRequest(id);
        // The destination is the part file Main asked DownloadManager to write; no real download
        // runs, so the test writes it itself.
        File part = new File(shadowOf(request).getDestination().getPath());
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // Set after writing, so a completion check never finds a successful request without its
        // file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return part;
    }

    private static void track(File part, MediaFormat format) {
        // The extractor shadow serves the file's whole content as the track's sample data, keyed
        // by the file's URI, so the merge reads back exactly these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.fromFile(part).toString()), format, read(part));
    }

    private static byte[] read(File f) {
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private String state(File videoPart) {
        // Gives "" when no state is stored, as after a failed merge clears it.
        return new PrivateStorageSheet(app, "me.altedor.DASH_DOWNLOADS").get("state:" + videoPart.getName(), "");
    }

    /** Runs the main looper's clock along with real time, as on a device, until the condition holds. */
    private static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Advances the looper clock 50 ms on each poll, so delayed main-thread work comes due
            // as real time passes; plain waitFor only runs what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void videoOnlyChoiceDownloadsBothPartsAndMergesThemIntoTheDownloadFolder() throws Exception {
        String host = "rr1---sn-merge.googlevideo.com";
        // Offers itag 137 as video and 251 and 140 as audio, with sizes of 900, 400 and 500 bytes.
        Main main = YoutubeFlowTest.openWatchPage(this, "https://www.youtube.com/watch?v=merge1", "Clip", false,
                "137", YoutubeFlowTest.stream(host, 137, 900), "251", YoutubeFlowTest.stream(host, 251, 400),
                "140", YoutubeFlowTest.stream(host, 140, 500));
        waitFor(() -> screen(main).contains("MP4 1080 HD - 900 B"));
        // OK is tapped twice with the looper run between the taps; only after both does the test
        // expect two enqueued parts.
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
        // Waits 2.5 s of real time with the clock running, so any timed work triggered by the
        // video part alone gets its chance before the audio part finishes.
        long until = System.currentTimeMillis() + 2500;
        waitWithClock(() -> System.currentTimeMillis() > until);
        File audio = finishPart(main, 1, "AUDIO");
        track(audio, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // the list gains the merged file, and the progress line goes once the muxer has finished
        waitWithClock(() -> screen(main).contains("Clip.mp4") && !screen(main).contains("Merging"));
        assertEquals("done", state(video));
        File merged = new File(MediaStoreProvider.root(), "Download/DownItApp/Clip.mp4");
        // Merged bytes are the video sample followed by the audio sample.
        assertArrayEquals("VIDEO-SAMPLEAUDIO".getBytes(StandardCharsets.UTF_8), read(merged));
        // Both part files are removed after a successful merge.
        assertFalse(video.exists() || audio.exists());

        // a pair whose parts cannot be read: its state is cleared for a later try, the user is told
        waitFor(() -> main.muxer.finished);
        // Starts a second pair directly, which takes request ids 2 and 3.
        main.dashDownload("https://" + host + "/videoplayback_137?itag=137", "https://" + host + "/videoplayback_140?itag=140",
                "Broken.mp4", ".mp4");
        // No tracks are registered for these parts, so they cannot be read as media.
        File brokenVideo = finishPart(main, 2, "BAD"), brokenAudio = finishPart(main, 3, "BAD");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The failure is reported as a toast with the lowmemory string.
        waitFor(() -> main.getString(R.string.lowmemory).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", state(brokenVideo));
        // Both 3-byte parts stay in place, and nothing is written to the download folder.
        assertTrue(brokenVideo.length() == 3 && brokenAudio.length() == 3);
        assertFalse(new File(MediaStoreProvider.root(), "Download/DownItApp/Broken.mp4").exists());
    }

    @Test
    public void pairLeftMergingByAKilledProcessIsMergedOnTheNextStart() throws Exception {
        // what a process killed while merging leaves: both parts downloaded, their records, the pair's state
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The parts are named 500 and 501 because the state and task keys are built from the part
        // file name.
        File video = new File(dir, "500"), audio = new File(dir, "501");
        dir.mkdirs();
        Files.write(video.toPath(), "KEPT-VIDEO".getBytes(StandardCharsets.UTF_8));
        Files.write(audio.toPath(), "KEPT-AUDIO".getBytes(StandardCharsets.UTF_8));
        track(video, MediaFormat.createVideoFormat("video/avc", 64, 48));
        track(audio, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        PrivateStorageSheet sheet = new PrivateStorageSheet(app, "me.altedor.DASH_DOWNLOADS");
        for (File part : new File[]{video, audio}) {
            long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://parts.example/" + part.getName())));
            shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Task value: kind, partner part name, output name, extension and download id,
            // separated by ';'.
            sheet.put("task:" + part.getName(), (part == video ? "video;501" : "audio;500") + ";Kept.mp4;.mp4;" + id);
        }
        // State is keyed by the video part; processing is what an interrupted merge leaves behind.
        sheet.put("state:500", "processing");

        // Starting Main alone must resume the pair, with no completion broadcast sent.
        startMain(null);
        waitFor(() -> "done".equals(state(video)));
        assertArrayEquals("KEPT-VIDEOKEPT-AUDIO".getBytes(StandardCharsets.UTF_8),
                read(new File(MediaStoreProvider.root(), "Download/DownItApp/Kept.mp4")));
    }

    @Test
    public void copyBelowApi29ToAFolderThatCannotBeWrittenFails() throws Exception {
        Main main = startMain(null);
        File merged = new File(main.getFilesDir(), "Merged.mp4");
        Files.write(merged.toPath(), new byte[10]);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 9 so the writer takes its pre-API-29 path, and it is
        // restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // The target folder does not exist, so the constructor, which performs the copy, must
            // throw IOException.
            new PublicStorageWriter(main, new File(main.getFilesDir(), "missing"), merged,
                    main.new CopyingProgressListener(null), () -> false, name -> { });
            fail("the copy reported success");
        } catch (IOException expected) {
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
