/*
 * Tests Main's list of downloaded files: ordering by modification time, filtering by kind,
 * thumbnails, refresh when a download completes, the row sheet's open, info, share, source-link
 * and delete actions, and favourite folders. Files are placed directly in Download/DownItApp
 * before Main starts. Helpers lay out the RecyclerView at a fixed size so its rows exist, find
 * rows by their displayed name, and click through sheets, then settle the looper so animations end
 * before views are read. Opened and shared intents are read from the chooser that Robolectric
 * records as started.
 */
package me.altedor.downit;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.altedor.tools.BytesTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsListTest extends AppTest {

    /** Runs the main looper, with the sheets' animations, for a while. */
    static void settle() {
        // One second of looper time lets sheet animations complete before the test reads any
        // views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static List<View> rows(RecyclerView list) {
        // Measures and lays out the list at 1000 by 5000 px so RecyclerView creates rows for the
        // items; without a layout pass it has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> names(Main main) {
        List<String> names = new ArrayList<>();
        for (View row : rows(main.findViewById(R.id.downloads_list)))
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        return names;
    }

    static View row(Main main, String name) {
        // Displayed names differ from file names: an underscore shows as a space, so my_talk.mp3
        // is found as "my talk.mp3".
        for (View row : rows(main.findViewById(R.id.downloads_list)))
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) return row;
        throw new AssertionError("no row " + name);
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        settle();
    }

    static ExternalDownloadsProvider.Media media(Main main, String name) {
        RecyclerView list = main.findViewById(R.id.downloads_list);
        // Reads the adapter's data rather than the rows, so it returns the Media record whatever
        // is laid out.
        for (Object m : ((GeneralRecyclerViewAdapter<?, ?>) list.getAdapter()).getData())
            if (((ExternalDownloadsProvider.Media) m).getName().equals(name)) return (ExternalDownloadsProvider.Media) m;
        throw new AssertionError("no media " + name);
    }

    /** An app of the device that handles this action for any type, and for web links. */
    private void installHandler(String action) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName c = new ComponentName("other.app", "other.app." + action);
        // addActivityIfNotPresent keeps the call for the second action from replacing the
        // component added for the first.
        pm.addActivityIfNotPresent(c);
        // One filter takes any MIME type for shared or opened files, the other the https scheme
        // for web links; both need the default category to match implicit intents.
        IntentFilter any = new IntentFilter(action, "*/*"), web = new IntentFilter(action);
        web.addDataScheme("https");
        for (IntentFilter f : Arrays.asList(any, web)) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    /** The intent inside the chooser started last. */
    private Intent chosen() {
        // Each call takes the next recorded activity start, so calls must follow the order in
        // which the actions ran.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsDownloadsNewestFirstAndByKindAndRefreshesWhenADownloadFinishes() throws Exception {
        long now = System.currentTimeMillis();
        placeDownload("old_song.mp3", 300, now - 30000);
        placeDownload("clip.mp4", 2048, now - 20000);
        placeDownload("pic.png", 5, now - 10000);
        Main main = startMain(null);
        View screen = main.getWindow().getDecorView();
        // Newest first by modified time; the underscore in old_song.mp3 is shown as a space.
        assertEquals(Arrays.asList("pic.png", "clip.mp4", "old song.mp3"), names(main));
        assertEquals(BytesTools.format(2048), ((TextView) row(main, "clip.mp4").findViewById(R.id.size)).getText().toString());
        // the thumbnail is a frame of the file, drawn when it is read
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The frame is registered for the file's URI before the rows are rebound, so reading the
        // thumbnail finds it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, media(main, "clip.mp4").getUri()), 1000, frame);
        // Selecting the New tab rebinds the rows, which reads the frame registered above.
        click(screen, R.id.main_kind_new);
        waitFor(() -> ((BitmapDrawable) ((ImageView) row(main, "clip.mp4").findViewById(R.id.thumb)).getDrawable()).getBitmap().sameAs(frame));

        click(screen, R.id.main_kind_video);
        assertEquals(Arrays.asList("clip.mp4"), names(main));
        click(screen, R.id.main_kind_audio);
        assertEquals(Arrays.asList("old song.mp3"), names(main));
        click(screen, R.id.main_kind_image);
        assertEquals(Arrays.asList("pic.png"), names(main));

        click(screen, R.id.main_kind_new);
        placeDownload("fresh.mp4", 10, now);
        // The completion broadcast alone makes the list reread the folder; fresh.mp4 is the
        // newest, so it comes first.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
        assertEquals(Arrays.asList("fresh.mp4", "pic.png", "clip.mp4", "old song.mp3"), names(main));
    }

    @Test
    public void rowActionsOpenShowInfoShareOpenTheSourceLinkAndDelete() throws Exception {
        installHandler(Intent.ACTION_SEND);
        installHandler(Intent.ACTION_VIEW);
        Calendar date = Calendar.getInstance();
        date.set(2021, Calendar.MARCH, 15, 12, 0, 0);
        placeDownload("my_talk.mp3", 3000, date.getTimeInMillis());
        placeDownload("keep.png", 7, date.getTimeInMillis() - 1000);
        Main main = startMain(null);
        // Records the source link for my_talk.mp3, which is what later makes the link action
        // available for it.
        main.onDownloadStart("https://example.com/talks/1", "my_talk.mp3", 1);
        Uri uri = media(main, "my_talk.mp3").getUri();
        View sheet = main.findViewById(R.id.sheet_container);

        // a tap on a file of no media type opens it in another app
        row(main, "keep.png").performClick();
        Intent open = chosen();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(media(main, "keep.png").getUri(), open.getData());

        click(row(main, "my talk.mp3"), R.id.main_item_more);
        click(sheet, R.id.main_menu_info);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(main, FileMoreInfoActivity.class), info.getComponent());
        assertEquals(uri, info.getParcelableExtra(FileMoreInfoActivityKt.DOWNLOAD_FILE_PATH));
        // Builds the info activity from the recorded intent to check what it shows for the URI it
        // was given.
        FileMoreInfoActivity about = Robolectric.buildActivity(FileMoreInfoActivity.class, info).setup().get();
        assertEquals("my talk.mp3", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals(BytesTools.format(3000), ((TextView) about.findViewById(R.id.size)).getText().toString());
        assertEquals("Monday, March 15 2021", ((TextView) about.findViewById(R.id.date)).getText().toString());

        click(row(main, "my talk.mp3"), R.id.main_item_more);
        click(sheet, R.id.main_menu_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the source link is offered only for a file whose download was recorded
        click(row(main, "keep.png"), R.id.main_item_more);
        // keep.png has no recorded link, so its link entry is hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.main_menu_link).getVisibility());
        click(row(main, "my talk.mp3"), R.id.main_item_more);
        click(sheet, R.id.main_menu_link);
        Intent link = chosen();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.com/talks/1"), link.getData());

        click(row(main, "my talk.mp3"), R.id.main_item_more);
        click(sheet, R.id.main_menu_delete);
        // Delete removes the row, the file on disk and the recorded link; getLink gives "" when
        // none is stored.
        assertEquals(Arrays.asList("keep.png"), names(main));
        assertFalse(new File(MainInit.getDownloadsRoot(), "my_talk.mp3").exists());
        assertEquals("", new LinksHistory(main).getLink("my_talk.mp3"));
    }

    private static List<CheckBox> folderChecks(Main main, String file) {
        View sheet = main.findViewById(R.id.sheet_container);
        click(row(main, file), R.id.main_item_more);
        // Opens the favourites chooser for this file; each of its list rows carries one folder's
        // checkbox, in the order shown.
        click(sheet, R.id.main_menu_favo);
        List<CheckBox> checks = new ArrayList<>();
        for (View r : rows(sheet.findViewById(R.id.list_view))) checks.add(r.findViewById(R.id.check));
        return checks;
    }

    private static List<String> folder(Main main, String name) {
        click(main.getWindow().getDecorView(), R.id.main_kind_favo);
        // Opens the named folder from the favourites sheet; the names are sorted so only the
        // folder's contents are compared, not their order.
        withText(main.findViewById(R.id.sheet_container), name).performClick();
        settle();
        List<String> names = names(main);
        Collections.sort(names);
        return names;
    }

    @Test
    public void fileInTwoFavouriteFoldersIsCheckedInBothAndListedUnderEach() throws Exception {
        long now = System.currentTimeMillis();
        placeDownload("road trip.mp4", 10, now);
        placeDownload("other.mp4", 10, now - 1000);
        Main main = startMain(null);
        View sheet = main.findViewById(R.id.sheet_container);
        click(main.getWindow().getDecorView(), R.id.main_kind_favo);
        for (String name : Arrays.asList("Cars", "Best, ever")) {
            ((EditText) sheet.findViewById(R.id.main_favo_name)).setText(name);
            click(sheet, R.id.main_favo_add);
        }
        // A comma in a folder name is shown as a space, so "Best, ever" appears as "Best  ever".
        assertTrue(texts(sheet).containsAll(Arrays.asList("Best  ever", "Cars")));

        List<CheckBox> checks = folderChecks(main, "road trip.mp4");
        assertEquals(2, checks.size());
        for (CheckBox c : checks) c.setChecked(true);
        // done stores the checks; reopening the sheet shows what was saved.
        click(sheet, R.id.done);
        checks = folderChecks(main, "road trip.mp4");
        assertTrue(checks.get(0).isChecked() && checks.get(1).isChecked());
        click(sheet, R.id.done);
        checks = folderChecks(main, "other.mp4");
        assertFalse(checks.get(0).isChecked() || checks.get(1).isChecked());
        // Index 1 is the Cars folder, as its contents checked below show, so other.mp4 goes only
        // into Cars.
        checks.get(1).setChecked(true);
        click(sheet, R.id.done);

        assertEquals(Arrays.asList("other.mp4", "road trip.mp4"), folder(main, "Cars"));
        assertEquals(Arrays.asList("road trip.mp4"), folder(main, "Best  ever"));
        // a folder's files carry their lengths
        assertEquals(10, new ExternalDownloads(main, MainInit.getDownloadsRoot())
                .getMediaOf(Arrays.asList("road trip.mp4")).get(0).getSize());
    }
}
