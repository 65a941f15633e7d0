/*
 * Runs the app's main screen. It takes a link shared as text and routes it by kind to a request
 * task, a file-info dialog or a web view. It also lists downloaded files by kind or by favourite
 * folder. Links enter through handleIntent into handleLink, and pages read in web views come back
 * through onActivityResult, which reads their body and title from a private storage sheet. The
 * list is rebuilt by loadDownloads on resume, on tab changes, on each download-complete broadcast
 * and when the muxer reports merged files; watchMuxer polls that muxer every 500 ms on the main
 * thread's handler.
 */
package me.altedor.downit;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altedor.kt.tools.StorageList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import me.altedor.facebook.Facebook;
import me.altedor.kt.tools.AdsWindow;
import me.altedor.kt.tools.PrivateStorageSheet;
import me.altedor.kt.tools.SwitchButton;
import me.altedor.kt.tools.Tools;
import me.altedor.tools.Async;
import me.altedor.tools.BytesTools;
import me.altedor.tools.DownloadFile;
import me.altedor.tools.MutablePair;
import me.altedor.tools.RemoteFileTools;
import me.altedor.youtubeclient.YoutubeLinks;

public class Main extends MainInit {
    /**
     * Request codes for the web views opened here. onActivityResult tests them before the code
     * stored by showYoutubeWebView, so a caller passing 14 or 17 there gets the Facebook or
     * general branch instead of its consumer.
     */
    public static final int FACEBOOK_WEB_VIEW = 14;
    public static final int GENERAL_WEB_VIEW = 17;
    private static final String ADS_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Parallel to KIND_VIEWS: the view at index i selects the kind at index i, so both arrays must
     * keep the same length and order.
     */
    private static final int[] KINDS = {ExternalDownloadsProviderKt.NEW_DOWNLOADS, ExternalDownloadsProviderKt.VIDEO_DOWNLOADS,
            ExternalDownloadsProviderKt.AUDIO_DOWNLOADS, ExternalDownloadsProviderKt.IMAGE_DOWNLOADS, ExternalDownloadsProviderKt.OLD_DOWNLOADS};
    private static final int[] KIND_VIEWS = {R.id.main_kind_new, R.id.main_kind_video, R.id.main_kind_audio,
            R.id.main_kind_image, R.id.main_kind_old};

    public DownItAudioPlayer player;
    public FavoData favoData;
    protected BottomSheet bottomSheet;
    private AdsWindow ads;
    /**
     * The last link handled; showFBTask, showYoutubeWebView and the Facebook result branch all
     * reuse it.
     */
    private String link = "";
    /**
     * Set together with webViewRequestCode by showYoutubeWebView; only one pending consumer is
     * kept, so a later call replaces an earlier one.
     */
    private WebViewDataConsumer webViewConsumer;
    private int webViewRequestCode = -1;
    private int kind = ExternalDownloadsProviderKt.NEW_DOWNLOADS;
    /**
     * When not null, loadDownloads lists the files saved in this favourite folder instead of the
     * files of kind.
     */
    private String favoFolder = null;
    private RecyclerView downloadsList;
    private LinearLayoutManager layoutManager;
    private DownloadsWifiService wifiService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable muxWatch = this::watchMuxer;
    /**
     * Counts polls in a row that failed to read the muxer's progress; polling stops once it
     * reaches four.
     */
    private int muxIdle = 0;

    /**
     * On each DownloadManager completion it restarts muxer polling with a fresh idle count, then
     * reloads the list.
     */
    private final BroadcastReceiver downloadsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDashMuxer();
            muxIdle = 0;
            watchMuxer();
            loadDownloads();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favoData = new FavoData();
        player = new DownItAudioPlayer(this);
        bottomSheet = new BottomSheet(this, (ViewGroup) findViewById(R.id.sheet_container));
        downloadsList = findViewById(R.id.downloads_list);
        layoutManager = new LinearLayoutManager(this);
        downloadsList.setLayoutManager(layoutManager);
        // the player shows over the list's end: the list keeps its last rows above it
        findViewById(R.id.player_container).addOnLayoutChangeListener((v, left, top, right, bottom, l, t, r, b) ->
                downloadsList.setPadding(0, 0, 0, bottom - top));
        // Each kind tab also clears favoFolder, which leaves the favourite view.
        for (int i = 0; i < KINDS.length; i++) {
            final int k = KINDS[i];
            findViewById(KIND_VIEWS[i]).setOnClickListener(v -> {
                kind = k;
                favoFolder = null;
                loadDownloads();
            });
        }
        findViewById(R.id.main_kind_favo).setOnClickListener(v -> showFavoFolders());
        findViewById(R.id.main_wifi).setOnClickListener(v -> showWifiShare());

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 registration takes an export flag. The receiver is exported because the
        // completion broadcast comes from the system download manager, outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadsReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(downloadsReceiver, filter);

        // Failures starting the notification service or the ads are dropped, so the screen still
        // opens. If AdsWindow fails, ads stays null and the later ads.show() throws inside its own
        // catch.
        try {
            startService(new Intent(this, NotificationService.class));
        } catch (Exception e) {}
        try {
            ads = new AdsWindow(this, ADS_UNIT_ID);
            ads.load();
        } catch (Exception e) {}
        showUpdateNotice();
        // On recreation the saved state is non-null, so the launching intent is not handled a
        // second time.
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns this newest intent rather than the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        muxIdle = 0;
        watchMuxer();
        loadDownloads();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(downloadsReceiver);
        } catch (Exception e) {}
        // Removes a pending poll so it cannot run against this destroyed screen; stopWifiShare
        // then shuts the share server down.
        handler.removeCallbacks(muxWatch);
        stopWifiShare();
        super.onDestroy();
    }

    @Override
    protected boolean onConsumedBackKey() {
        // Back closes an open bottom sheet and reports the key as consumed; with no sheet shown it
        // returns false.
        if (!bottomSheet.isShow()) return false;
        bottomSheet.hide(() -> Unit.INSTANCE);
        return true;
    }

    /**
     * The notice appears only when the checker has already found an update, and tapping it hides
     * it.
     */
    private void showUpdateNotice() {
        try {
            UpdateChecker checker = new UpdateChecker(this);
            if (!checker.isUpdateAlreadyFound()) return;
            TextView notice = findViewById(R.id.main_update);
            notice.setText(getString(R.string.main_update_found, checker.getUpdateFoundUpdateInfo().getVersionName()));
            notice.setVisibility(View.VISIBLE);
            notice.setOnClickListener(v -> v.setVisibility(View.GONE));
        } catch (Exception e) {}
    }

    private void handleIntent(Intent intent) {
        try {
            // Only text/plain SEND intents are handled. The text is split on whitespace and only
            // the first word passing isUrl is used, so if a text holds two links, the second is
            // ignored.
            if (!Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) return;
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Sent by the clipboard notification: the link itself is read from the clipboard.
            if ("https://clipboard".equals(text)) text = Tools.getTextFromClipData(this);
            // A null text, whether from the extra or from the clipboard, throws here, and the
            // catch ends handling without a message.
            for (String word : text.trim().split("\\s+"))
                if (ClipboardUrlDataListener.isUrl(word)) {
                    handleLink(word);
                    return;
                }
        } catch (Exception e) {}
    }

    /**
     * Tries the link kinds in a fixed order: Youtube watch, Instagram, Facebook, a known download
     * extension, else a general web view. A link matching several kinds goes to the first. The
     * link is also kept in link and in UserUrlStateMonitorService.mInitialUrl.
     */
    private void handleLink(String url) {
        link = url;
        UserUrlStateMonitorService.mInitialUrl = url;
        // Only the fail and restricted end states leave the waiting view and show a toast; that
        // work is moved to the UI thread because it touches views.
        if (YoutubeLinks.isYoutubeWatchUrl(url)) YoutubeRequestTask.get2(this, url, state -> {
            if (state == YoutubeRequestTask.YOUTUBE_END_FAIL || state == YoutubeRequestTask.YOUTUBE_END_RESTRICTED)
                runOnUiThread(() -> {
                    backToMainView();
                    Toast.makeText(this, state == YoutubeRequestTask.YOUTUBE_END_FAIL ? R.string.main_youtube_fail
                            : R.string.main_youtube_restricted, Toast.LENGTH_LONG).show();
                });
        });
        else if (Facebook.isInstagram(url)) InstagramRequestTask.get(this, url);
        else if (Facebook.isFacebook(url)) FacebookRequestTask.get(this, url);
        else if (DownloadExtensions.hasDownloadExtension(url)) new PrepareDownloadDialog(this, () -> getFileInfo(url));
        else {
            Intent i = new Intent(this, UrlWebViewActivity3.class);
            i.putExtra(UrlWebViewActivityKt.WEB_VIEW_URL, url);
            // The page read there returns in onActivityResult under GENERAL_WEB_VIEW and is handed
            // to GeneralWebTask.
            startActivityForResult(i, GENERAL_WEB_VIEW);
        }
    }

    /**
     * Shows a cancellable loading dialog while InfoGetClient runs. With info it shows the download
     * info dialog; with null info it starts the download from the bare url.
     */
    private void getFileInfo(String url) {
        InfoGetClient client = new InfoGetClient(url, info -> runOnUiThread(() -> {
            backToMainView();
            if (info != null) showStackDownloadInfoDialog(info, null);
            else download(null, url, null);
        }));
        showLoadingDialog(client::stop);
        client.start();
    }

    private void showLoadingDialog(Runnable onCancel) {
        AppDialogParams params = new AppDialogParams(R.string.cancel_text);
        params.title = R.string.discover_resource_title;
        // The dialog's only button is cancel, so its done listener runs onCancel, which stops the
        // client or cancels the Async loader.
        showAlertDialog(R.layout.loading, params).setOnDoneListener((answer, v) -> onCancel.run());
    }

    /**
     * Async.cancel interrupts the loader's thread, so the task ends early only if it reacts to
     * interruption.
     */
    public void showAsyncLoadingDialog(Async loader) {
        showLoadingDialog(loader::cancel);
        loader.start();
    }

    /**
     * OK downloads by the info's name and url. With onBack the cancel button reads Back and runs
     * onBack; without it, cancelling just closes the dialog.
     */
    public void showStackDownloadInfoDialog(RemoteFileTools.RemoteFileInfo info, Runnable onBack) {
        AppDialogParams params = new AppDialogParams(R.string.download_text);
        params.title = R.string.main_download_info_title;
        AppDialog dialog = showOperationDialog(R.layout.main_download_info, params);
        ViewGroup container = (ViewGroup) dialog.getContent();
        DownloadInfoViewStateController controller = new DownloadInfoViewStateController(container, info.name);
        container.addView(controller.getView());
        controller.updateState(info.length);
        if (onBack != null) dialog.setCancelText(R.string.back_text);
        dialog.setOnDoneListener((answer, v) -> {
            if (answer == STATE_OK) download(info.name, info.url);
            else if (onBack != null) onBack.run();
        });
        // the file does not fit in the free space
        if (controller.getStorageState() == StorageState.STORAGE_HAVE_NO_SPACE) dialog.disable(STATE_OK);
    }

    /**
     * Posted to the UI thread so it can be called from any thread. It opens the last link in the
     * web view whose result returns under FACEBOOK_WEB_VIEW.
     */
    public void showFBTask() {
        runOnUiThread(() -> {
            backToMainView();
            Intent i = new Intent(this, UrlWebViewActivity.class);
            i.putExtra(UrlWebViewActivityKt.WEB_VIEW_URL, link);
            startActivityForResult(i, FACEBOOK_WEB_VIEW);
        });
    }

    /**
     * The web view's result is handed to consumer in onActivityResult when its request code
     * matches requestCode.
     */
    public void showYoutubeWebView(int requestCode, int rawRes, WebViewDataConsumer consumer) {
        webViewConsumer = consumer;
        webViewRequestCode = requestCode;
        Intent i = new Intent(this, UrlWebViewActivity2.class);
        i.putExtra(UrlWebViewActivityKt.WEB_VIEW_URL, link);
        i.putExtra(UrlWebViewActivityKt.WEB_VIEW_RAW, rawRes);
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are read. Body and title come from the WEB_VIEW_DATA storage
        // sheet and are empty when absent.
        if (resultCode != RESULT_OK) return;
        try {
            PrivateStorageSheet sheet = new PrivateStorageSheet(this, UrlWebViewActivityKt.WEB_VIEW_DATA);
            String body = sheet.get(UrlWebViewActivityKt.WEB_VIEW_BODY, "");
            String title = sheet.get(UrlWebViewActivityKt.WEB_VIEW_TITLE, "");
            if (requestCode == FACEBOOK_WEB_VIEW) FacebookRequestTask.getFromData(this, link, body, title);
            else if (requestCode == GENERAL_WEB_VIEW)
                new GeneralWebTask(this, body, info -> {
                    showStackDownloadInfoDialog(info, null);
                    return Unit.INSTANCE;
                });
            else if (requestCode == webViewRequestCode && webViewConsumer != null) webViewConsumer.consume(title, body);
        } catch (Exception e) {}
    }

    /**
     * Records the page each download came from, keyed by the refined name, for the item menu's
     * source entry. It then shows the loaded ad, if any.
     */
    @Override
    protected void onDownloadStart(String referer, String name, long id) {
        try {
            new LinksHistory(this).putLink(DownloadFile.refineNameFromUnAcceptables(name), referer);
        } catch (Exception e) {}
        try {
            ads.show();
        } catch (Exception e) {}
    }

    /** Shows the merging file and its percent while a muxer works, and lists the downloads after. */
    private void watchMuxer() {
        // Dropping any pending poll first stops calls from onResume and the receiver from starting
        // a second polling chain.
        handler.removeCallbacks(muxWatch);
        // Read once so that the checks and calls below all see the same muxer.
        DashDownloadsMuxer m = muxer;
        boolean working = m != null && !m.finished && !m.stop;
        TextView progress = findViewById(R.id.main_mux_progress);
        progress.setVisibility(View.GONE);
        // only a working muxer is asked: a finished one still answers with its last pair's progress
        if (working) try {
            DashDownloadsMuxer.MuxProgressHandler h = m.getCurrentMuxProgressHandler();
            progress.setText(getString(R.string.main_merging, h.getConnection().mediaName, (int) h.getProgress()));
            progress.setVisibility(View.VISIBLE);
            muxIdle = 0;
        } catch (Exception e) {
            // A failed read counts as idle. After four failures in a row, about two seconds at 500
            // ms, polling stops even while the muxer still works.
            muxIdle++;
        }
        // When polling ends, the list is reloaded only if the muxer's done count is above zero.
        if (working && muxIdle < 4) handler.postDelayed(muxWatch, 500);
        else if (m != null && m.getDoneCount() > 0) loadDownloads();
    }

    /**
     * Builds the list from the provider for kind, or from the favourite folder's names; an empty
     * folder gives an empty list without asking ExternalDownloads. The active tab turns red and
     * the others grey. Any failure leaves the current list as it is.
     */
    public void loadDownloads() {
        try {
            ExternalDownloadsProvider provider = new ExternalDownloadsProvider(this, getDownloadsRoot(), kind);
            List<ExternalDownloadsProvider.Media> media = provider.getMediaList();
            if (favoFolder != null) {
                List<String> names = favoData.getMediaOfFolder(favoFolder);
                media = names.isEmpty() ? new ArrayList<>() : new ExternalDownloads(this, getDownloadsRoot()).getMediaOf(names);
            }
            for (int i = 0; i < KINDS.length; i++)
                ((TextView) findViewById(KIND_VIEWS[i])).setTextColor(ContextCompat.getColor(this,
                        favoFolder == null && KINDS[i] == kind ? R.color.red : R.color.gray));
            ((TextView) findViewById(R.id.main_kind_favo)).setTextColor(ContextCompat.getColor(this,
                    favoFolder != null ? R.color.red : R.color.gray));
            // getAllFiles supplies the sizes that rows of the chosen kind may lack.
            showDownloads(media, provider.getAllFiles().getMediaMap());
        } catch (Exception e) {}
    }

    /** Rows of most kinds carry no size: it is taken from the all-files listing by name. */
    private void showDownloads(List<ExternalDownloadsProvider.Media> media, Map<String, ExternalDownloadsProvider.Media> all) {
        // Each load makes a new FilesThumbs and a new adapter, so scroll listeners from earlier
        // loads are dropped first.
        downloadsList.clearOnScrollListeners();
        FilesThumbs thumbs = new FilesThumbs(this, layoutManager, downloadsList, () -> {});
        downloadsList.setAdapter(new GeneralRecyclerViewAdapter<ViewGroup, ExternalDownloadsProvider.Media>(this,
                media.toArray(new ExternalDownloadsProvider.Media[0]), R.layout.main_download_item, binding -> {
            ExternalDownloadsProvider.Media item = binding.getItem();
            View row = binding.getView();
            // A row's own size wins if it is non-negative; otherwise the all-files entry of the
            // same name is used. For example, an own size of -1 with an all-files size of 1536
            // shows "1.5 KB". A name missing from the map keeps -1 and shows no size.
            long size = item.getSize() >= 0 || !all.containsKey(item.getName()) ? item.getSize() : all.get(item.getName()).getSize();
            ((TextView) row.findViewById(R.id.name)).setText(item.getName().replace("_", " "));
            ((TextView) row.findViewById(R.id.size)).setText(size >= 0 ? BytesTools.format(size) : "");
            thumbs.updateThumb((ImageView) row.findViewById(R.id.thumb), item, binding.getPosition());
            row.setOnClickListener(v -> new MediaLauncher(this, bottomSheet, item));
            row.findViewById(R.id.main_item_more).setOnClickListener(v -> showItemMenu(item));
            return Unit.INSTANCE;
        }));
        findViewById(R.id.empty_view).setVisibility(media.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the per-file menu in the bottom sheet. The source link entry is hidden when
     * LinksHistory has no link for the name.
     */
    private void showItemMenu(ExternalDownloadsProvider.Media media) {
        bottomSheet.show(container -> {
            View menu = getLayoutInflater().inflate(R.layout.main_item_menu, container, false);
            String source = new LinksHistory(this).getLink(media.getName());
            menu.findViewById(R.id.main_menu_link).setVisibility(source.isEmpty() ? View.GONE : View.VISIBLE);
            menu.findViewById(R.id.main_menu_link).setOnClickListener(v -> {
                bottomSheet.hide(() -> Unit.INSTANCE);
                openWebsite(source);
            });
            menu.findViewById(R.id.main_menu_info).setOnClickListener(v -> {
                bottomSheet.hide(() -> Unit.INSTANCE);
                Intent i = new Intent(this, FileMoreInfoActivity.class);
                i.putExtra(FileMoreInfoActivityKt.DOWNLOAD_FILE_PATH, media.getUri());
                startActivity(i);
            });
            menu.findViewById(R.id.main_menu_share).setOnClickListener(v -> {
                bottomSheet.hide(() -> Unit.INSTANCE);
                new FileExternalSender(this, "me.altedor.downit.fileprovider", R.string.app_chooser_title,
                        getDownloadsRoot().getPath()).send(media, launched -> {
                    if (!launched) Toast.makeText(this, R.string.no_launcher_found_text, Toast.LENGTH_LONG).show();
                    return Unit.INSTANCE;
                });
            });
            menu.findViewById(R.id.main_menu_delete).setOnClickListener(v -> {
                bottomSheet.hide(() -> Unit.INSTANCE);
                try {
                    // The provider is built with NEW_DOWNLOADS only to call delete. Even if
                    // deletion throws, the history entry is removed and the list reloaded.
                    new ExternalDownloadsProvider(this, getDownloadsRoot(), ExternalDownloadsProviderKt.NEW_DOWNLOADS)
                            .delete(Collections.singletonList(media));
                } catch (Exception e) {}
                new LinksHistory(this).delete(media.getName());
                loadDownloads();
            });
            // The favourites entry replaces the sheet's content with a FavoMediaEdit for this
            // file.
            menu.findViewById(R.id.main_menu_favo).setOnClickListener(v -> bottomSheet.show(c -> {
                new FavoMediaEdit(media.getName(), c, bottomSheet, favoData, () -> Unit.INSTANCE);
                return Unit.INSTANCE;
            }));
            container.addView(menu);
            return Unit.INSTANCE;
        });
    }

    /**
     * Lists each folder as a button that switches the list to that folder.
     */
    private void showFavoFolders() {
        bottomSheet.show(container -> {
            View view = getLayoutInflater().inflate(R.layout.main_favo_folders, container, false);
            view.setOnClickListener(v -> {});
            ViewGroup list = view.findViewById(R.id.main_favo_list);
            for (String folder : favoData.folderNames.getElements()) {
                TextView item = (TextView) getLayoutInflater().inflate(R.layout.main_favo_folder_item, list, false);
                item.setText(folder);
                item.setOnClickListener(v -> {
                    bottomSheet.hide(() -> Unit.INSTANCE);
                    favoFolder = folder;
                    loadDownloads();
                });
                list.addView(item);
            }
            view.findViewById(R.id.main_favo_add).setOnClickListener(v -> {
                // After commas become spaces and the ends are trimmed, an empty name adds nothing.
                String name = ((EditText) view.findViewById(R.id.main_favo_name)).getText().toString().replace(",", " ").trim();
                if (name.isEmpty()) return;
                favoData.folderNames.add(name);
                // Rebuilds the sheet so the new folder shows in the list.
                showFavoFolders();
            });
            container.addView(view);
            return Unit.INSTANCE;
        });
    }

    /**
     * The switch starts off. Turning it on starts sharing, and the switch flips back off if that
     * fails. The address line then shows the host address, or a not-connected message when the
     * switch is on but no service runs. The dialog's done listener stops sharing.
     */
    private void showWifiShare() {
        AppDialogParams params = new AppDialogParams(R.string.ok_text);
        params.title = R.string.wifi_share_title;
        AppDialog dialog = showAlertDialog(R.layout.wifi_share, params);
        TextView address = dialog.getContent().findViewById(R.id.wifi_address);
        new SwitchButton(getLayoutInflater(), (ViewGroup) dialog.getContent().findViewById(R.id.wifi_switch), false, (on, button) -> {
            if (!on) stopWifiShare();
            else if (!startWifiShare()) button.toggleState(false);
            address.setText(wifiService != null ? wifiService.getServiceHostAddress()
                    : getString(on ? R.string.wifi_not_connected : R.string.wifi_share_off));
            return Unit.INSTANCE;
        });
        dialog.setOnDoneListener((answer, v) -> stopWifiShare());
    }

    /**
     * Serves on a daemon Async thread. Returns false, leaving wifiService as it was, when the
     * service cannot be built.
     */
    private boolean startWifiShare() {
        try {
            DownloadsWifiService service = new DownloadsWifiService(this, getDownloadsRoot());
            wifiService = service;
            Async.run(service::serve);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Can be called with no service running; the field is null afterwards either way.
     */
    private void stopWifiShare() {
        try {
            if (wifiService != null) wifiService.shutdownService();
        } catch (Exception e) {}
        wifiService = null;
    }

    /** Favourite folders: their names, and for each folder the (encoded) names of its files. */
    public class FavoData {
        /**
         * All favourite data lives in this one private sheet.
         */
        private final PrivateStorageSheet sheet = new PrivateStorageSheet(Main.this, "me.altedor.downit.FAVO");
        public final StorageList folderNames = new StorageList("folders", sheet);

        /**
         * Each folder's file list is stored under "folder:" plus the URL-encoded folder name. A
         * new StorageList over the same sheet is made at each call.
         */
        private StorageList folder(String name) {
            return new StorageList("folder:" + Uri.encode(name), sheet);
        }

        /**
         * Scans every folder and compares the encoded file name, because the lists are stored per
         * folder, not per file.
         */
        public List<String> getFoldersOfMedia(String media) {
            List<String> folders = new ArrayList<>();
            for (String name : folderNames.getElements())
                if (folder(name).getElements().contains(Uri.encode(media))) folders.add(name);
            return folders;
        }

        /**
         * For each pair, true adds the encoded file name to the named folder and false removes it.
         */
        public void updateFavFolders(String media, List<MutablePair<String, Boolean>> states) {
            for (MutablePair<String, Boolean> state : states) {
                if (state.getSecond()) folder(state.getFirst()).add(Uri.encode(media));
                else folder(state.getFirst()).delete(new ArrayList<>(Collections.singletonList(Uri.encode(media))));
            }
        }

        /**
         * Names come back decoded, since updateFavFolders stored them encoded.
         */
        public List<String> getMediaOfFolder(String name) {
            List<String> media = new ArrayList<>();
            for (String item : folder(name).getElements()) media.add(Uri.decode(item));
            return media;
        }
    }
}
