/*
 * Robolectric tests of the in-app players. The first test covers audio: audio picked from the
 * downloads list is handed to MediaPlayerService by a start intent, and a playlist of the audio
 * downloads is drawn above the list. A tap on a playlist row switches the service to that file,
 * and the stop button ends the service. The second test covers a video: it can be played as music
 * through the same service, or opened in VideoPlayer, which first stops that service. Started
 * services queue up in the shadow application. peekNextStartedService reads the head of the queue
 * and leaves it there, so the same intent can later build the service, while startedUri removes
 * and checks it.
 */
package me.altedor.downit;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import static me.altedor.downit.DownloadsListTest.click;
import static me.altedor.downit.DownloadsListTest.media;
import static me.altedor.downit.DownloadsListTest.row;
import static me.altedor.downit.DownloadsListTest.rows;
import static me.altedor.downit.DownloadsListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayersTest extends AppTest {

    private Uri typed(Main main, String name, String mime) {
        // The uri is the download's MediaStore uri. Its data source gets this MIME type in the
        // shadow retriever, so a METADATA_KEY_MIMETYPE lookup for it returns mime.
        Uri uri = media(main, name).getUri();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
        return uri;
    }

    /** The player's rows as "count name|", the playing (red) one marked with '*'. */
    private static String playlist(Main main) {
        StringBuilder out = new StringBuilder();
        // The playing row is the only one drawn in this color, so comparing text colors is how the
        // marker is found.
        int red = ContextCompat.getColor(main, R.color.red);
        for (View r : rows(main.findViewById(R.id.player_list))) {
            TextView name = r.findViewById(R.id.name);
            // Each row appends, for example, "1 first song.mp3*|", the star only when the name is
            // red.
            out.append(((TextView) r.findViewById(R.id.count)).getText()).append(' ').append(name.getText())
                    .append(name.getCurrentTextColor() == red ? "*" : "").append('|');
        }
        return out.toString();
    }

    private String startedUri() {
        // This removes the intent from the queue, so each call checks the next start in order.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MediaPlayerService.class), i.getComponent());
        return i.getStringExtra(DownItAudioPlayerKt.MEDIA_URI);
    }

    @Test
    public void audioPlaysInTheServiceWithItsPlaylistAndStops() throws Exception {
        long now = System.currentTimeMillis();
        placeDownload("first_song.mp3", 100, now);
        placeDownload("second.mp3", 200, now - 1000);
        // Twelve pictures give fourteen rows in all, enough to make the list scroll; position 13
        // is the last of them.
        for (int i = 0; i < 12; i++) placeDownload("pic" + i + ".png", 1, now - 2000 - i);
        List<MediaPlayer> players = new ArrayList<>();
        // Players are recorded in creation order: index 0 is the first file's player, and index 1
        // is the one made after the switch.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Every source reports a 600000 ms duration and no preparation delay, so prepare completes
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // the service hands the player a descriptor: the file behind it is told by its length
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // A 100-byte file becomes "length 100" and a 200-byte one "length 200", which lets the
            // asserts below tell the two songs apart.
            try { return "length " + new FileInputStream(fd).getChannel().size(); } catch (Exception e) { return "?"; }
        });
        Main main = startMain(null);
        // Anything started while Main was launching is dropped, so the next queued start is the
        // one the tap causes.
        shadowOf(app).clearStartedServices();
        Uri first = typed(main, "first_song.mp3", "audio/mpeg"), second = typed(main, "second.mp3", "audio/mpeg");

        row(main, "first song.mp3").performClick();
        settle();
        click(main.findViewById(R.id.sheet_container), R.id.open_with_downit_player);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(first.toString(), startedUri());
        // Only the two mp3 downloads appear, numbered from 1, and the one just opened is starred;
        // the twelve pictures are left out.
        assertEquals("1 first song.mp3*|2 second.mp3|", playlist(main));
        // the list's last row stays above the player: scrolled to the end, it can still be tapped
        RecyclerView list = main.findViewById(R.id.downloads_list);
        list.requestLayout();
        list.scrollToPosition(13);
        settle();
        View last = list.getLayoutManager().findViewByPosition(13);
        int[] row = new int[2], player = new int[2];
        last.getLocationInWindow(row);
        main.findViewById(R.id.player_list).getLocationInWindow(player);
        // The bottom edge of the last row must not reach below the top edge of the player list.
        assertTrue(row[1] + last.getHeight() + " > " + player[1], row[1] + last.getHeight() <= player[1]);
        // The service is built with the queued intent and gets startId 1, as the system would give
        // it.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        settle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // "length 100" shows that the descriptor given to the player is the first, 100-byte file.
        assertEquals(DataSource.toDataSource("length 100"), shadowOf(players.get(0)).getDataSource());

        // a tap on another row plays that file instead
        rows(main.findViewById(R.id.player_list)).get(1).performClick();
        settle();
        start = shadowOf(app).peekNextStartedService();
        // the playlist holds the audio collection's rows: the same file under its audio uri
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(second)).toString(), startedUri());
        assertEquals("1 first song.mp3|2 second.mp3*|", playlist(main));
        // This second command, with startId 2, should release the first player (END) before the
        // second one starts.
        service.withIntent(start).startCommand(0, 2);
        settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        assertEquals(DataSource.toDataSource("length 200"), shadowOf(players.get(1)).getDataSource());

        click(main.getWindow().getDecorView(), R.id.player_stop);
        assertEquals(new ComponentName(app, MediaPlayerService.class), shadowOf(app).getNextStoppedService().getComponent());
        // After stop the player list is gone from the activity.
        assertNull(main.findViewById(R.id.player_list));
        service.destroy();
        // Destroying the service releases the player that was still playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // restarted by the system after the process was killed, with no intent: it stops itself
        MediaPlayerService restarted = Robolectric.buildService(MediaPlayerService.class).create().get();
        // A null intent stands for a system restart without a pending intent; the service must
        // stop itself rather than play nothing.
        restarted.onStartCommand(null, 0, 3);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void videoPlaysAsMusicOrInTheVideoPlayerWithItsTitle() throws Exception {
        long now = System.currentTimeMillis();
        placeDownload("movie_night.mp4", 100, now);
        placeDownload("tune.mp3", 100, now - 1000);
        Main main = startMain(null);
        shadowOf(app).clearStartedServices();
        Uri video = typed(main, "movie_night.mp4", "video/mp4");
        View sheet = main.findViewById(R.id.sheet_container);

        row(main, "movie night.mp4").performClick();
        settle();
        // Play as music sends the video's own uri to the audio service, and the video then heads
        // the playlist.
        withText(sheet, main.getString(R.string.play_as_music_text)).performClick();
        settle();
        assertEquals(video.toString(), startedUri());
        assertEquals("1 movie night.mp4*|2 tune.mp3|", playlist(main));

        row(main, "movie night.mp4").performClick();
        settle();
        click(sheet, R.id.open_with_downit_player);
        // Opening the video in VideoPlayer first stops the audio service started above.
        assertEquals(new ComponentName(app, MediaPlayerService.class), shadowOf(app).getNextStoppedService().getComponent());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(main, VideoPlayer.class), open.getComponent());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, open).setup().get();
        // The title keeps the file name as stored, with underscores, while list rows show spaces.
        assertEquals("movie_night.mp4", ((TextView) player.findViewById(R.id.title)).getText().toString());
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(video.toString(), view.getVideoURIString());
        // START shows that playback begins as soon as the activity is set up.
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }
}
