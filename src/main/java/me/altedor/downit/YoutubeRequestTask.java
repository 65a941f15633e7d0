/*
 * Looks up the downloadable streams of one YouTube URL, lets the user pick a video or audio format
 * in a dialog, and hands the choice to the owner's download methods. get2 first runs the owner's
 * web view; its consumer stores the page text in body and passes its destination string on as the
 * title before the lookup starts. A "200" result that has streams, or restricted-content blocks
 * parsed from body, builds the list dialog on the UI thread. A MoreInfoHandler then fetches each
 * link's remote file info to show sizes, and once that succeeds the dialog becomes a two-step
 * Next/Download flow. The fields result, youtubeDownloadDialog and loadingMoreInfoThread carry
 * state between these steps, so result must be set before the list dialog is built.
 */
package me.altedor.downit;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.altedor.kt.tools.Tools;
import me.altedor.tools.BooleanStateConsumer;
import me.altedor.tools.BytesTools;
import me.altedor.tools.RemoteFileTools;
import me.altedor.tools.ThreadController;
import me.altedor.youtube.ItagType;
import me.altedor.youtube.YoutubeItags;
import me.altedor.youtube.YoutubeURLTranslator;
import me.altedor.youtubeclient.YoutubeInfoGet;
import me.altedor.youtubeclient.YoutubeInfoGetResult;
import me.altedor.youtubeclient.YoutubeLinks;

public final class YoutubeRequestTask
{

    /**
     * Receives one of the YOUTUBE_END_* codes; a single lookup can report twice, first
     * YOUTUBE_END_OK and later YOUTUBE_END_RESTRICTED if building the list dialog throws on the UI
     * thread.
     */
    public interface OnYoutubeInfoGetEnd {
        void onEnd(int state);
    }

    /**
     * Set in the lookup callback before the list dialog is built, then read by the list builders,
     * the download runnable and MoreInfoHandler.
     */
    private YoutubeInfoGetResult result;
    /**
     * Created inside linkViewsWithControls and started at the end of showYoutubeDownloadList; its
     * info maps supply the size labels and the storage check.
     */
    private MoreInfoHandler loadingMoreInfoThread;
    private OnYoutubeInfoGetEnd onEndListener;

    private String url;
    private LayoutInflater inf;


    private Main owner;

    /**
     * Page text from the web view; stays null on the get path, where body.indexOf in
     * getForRestricted throws and the catch makes it return false.
     */
    private String body;
    private void setBody(String in){
        body = in;
    }

    public static String TAG = "Main.MeteorD";
    public static final int
            YOUTUBE_END_FAIL = -1,
            YOUTUBE_END_OK = 0,
            YOUTUBE_END_RESTRICTED = -2,
            YOUTUBE_TOO_MANY_REQUESTS = -3;

    /**
     * Assigned by showYoutubeDownloadList; the Next/Download steps later replace its done listener
     * and button texts.
     */
    private MainInit.AppDialog youtubeDownloadDialog;

    public static void log(String x){
        Log.d(TAG, x);
    }
    /**
     * Starts the lookup directly, with no page body and a null title, so the name comes only from
     * the lookup result.
     */
    @Deprecated
    public static void get(Main caller, String url, OnYoutubeInfoGetEnd callback){
        YoutubeRequestTask task = new YoutubeRequestTask(caller, url, callback);
        task.startYoutubeDownload();
    }

    /**
     * Nothing is fetched here; the lookup starts only when the web view calls consume on the
     * returned consumer.
     */
    public static void get2(Main caller, String url, OnYoutubeInfoGetEnd callback){
        YoutubeRequestTask task = new YoutubeRequestTask(caller, url, callback);

        DataConsumer dc = new DataConsumer();
        dc.task = task;

        caller.showYoutubeWebView(16, R.raw.yi, dc);

    }
    private static class DataConsumer extends WebViewDataConsumer {
        YoutubeRequestTask task;
        @Override
        void consume(String dest, String data) {
            task.setBody(data);
            task.startYoutubeDownload(dest);
        }
    }

    private YoutubeRequestTask(Main owner_, String url_, OnYoutubeInfoGetEnd c) {
        this.owner = owner_;
        this.url = url_;
        // The inflater is captured once and reused by fillWith and linkViewsWithControls.
        this.inf = owner_.getLayoutInflater();
        this.onEndListener = c;
    }

    private void startYoutubeDownload() {
        startYoutubeDownload(null);
    }
    /**
     * Shows a loading dialog whose button stops the lookup, then runs YoutubeInfoGet and maps its
     * result to an end code.
     */
    private void startYoutubeDownload(String title) {
        MainInit.AppDialogParams params = new MainInit.AppDialogParams(R.string.cancel_text);
        params.title = R.string.discover_resource_title;
        MainInit.AppDialog d = owner.showAlertDialog(R.layout.loading, params);

        YoutubeInfoGet infoGet = new YoutubeInfoGet(owner, url, body, res -> {
            if (res != null && "200".equals(res.status)) {
                // Plus signs in the title become spaces, e.g. "My+Clip" becomes "My Clip"; with a
                // null title the name from the lookup is kept.
                res.name = title != null ? title.replace("+", " ") : res.name;
                YoutubeRequestTask.this.result = res;

                // Because of short-circuit evaluation, getForRestricted runs only when both maps
                // are empty, and it fills those maps itself.
                if (res.videoMap.size() > 0 || res.audioMap.size() > 0 || getForRestricted())
                {
                    // The dialog is posted to the UI thread and YOUTUBE_END_OK is reported right
                    // away, without waiting for it to be built.
                    owner.runOnUiThread(() -> {
                        try{
                            showYoutubeDownloadList();
                        }catch(Exception er){ onEndListener.onEnd(YOUTUBE_END_RESTRICTED); }
                    });

                    onEndListener.onEnd(YOUTUBE_END_OK);
                } else {
                    onEndListener.onEnd(YOUTUBE_END_RESTRICTED);
                }
            } else if(res != null && "429".equals(res.status)) {
                onEndListener.onEnd(YOUTUBE_END_FAIL);
            } else {
                onEndListener.onEnd(YOUTUBE_END_FAIL);
            }
        });
        d.setOnDoneListener((btn, v)->{
            infoGet.stop();
        });

        infoGet.start();
    }

    public static String GENERAL_YOUTUBE_MEDIA_TITLE = "mediaplayback.mp4";

    /**
     * Reads marker-delimited blocks from body into the result maps and returns true once the
     * marker is found after index 0, even if no block parses; it returns false when the marker is
     * absent, sits at index 0, or any step throws.
     */
    private boolean getForRestricted() {
        try{
            int start = body.indexOf("COM.ALTEDOR.DOWNIT.youtube_RESTRICTED_CONTENT");
            if(start > 0){
                // skip past the marker itself (45 characters)
                start += 45;
                // After the first marker is skipped, splitting on the marker gives one block per
                // entry; each block is read as type, itag and link on separate lines, e.g.
                // "AUDIO\n5\nlink" puts link under key 5 in audioMap.
                String[] blocks = body.substring(start)
                        .trim()
                        .split("COM.ALTEDOR.DOWNIT.youtube_RESTRICTED_CONTENT");

                // Video-only candidates gather here; only the muxable subset chosen below reaches
                // result.videoMap.
                Map<Integer, String> videoList = new ConcurrentHashMap<>();

                for(String block : blocks){
                    block = block.trim();
                    if(block.startsWith("AUDIO")){
                        String[] lines = block.split("\n");
                        result.audioMap.put(Integer.valueOf(lines[1]), lines[2]);
                    } else if(block.startsWith("VIDEO") &&
                             Tools.isApi21OrMore(owner)){
                        String[] lines = block.split("\n");
                        videoList.put(Integer.valueOf(lines[1]), lines[2]);
                    }
                }

                try {
                    // The name falls back from the existing name to a title parsed from body, then
                    // to GENERAL_YOUTUBE_MEDIA_TITLE if it is still null or blank.
                    result.name = result.name != null ? result.name : YoutubeURLTranslator.titleOf(body);
                }catch(Exception e){}

                try{
                    if(result.name == null || result.name.trim().isEmpty())
                        result.name = GENERAL_YOUTUBE_MEDIA_TITLE;
                }catch(Exception e){}

                try{
                    // Itags that YoutubeItags reports as already muxed are tried first; only if
                    // none are found is a muxable map built by pairing the videos with audioMap.
                    Map<Integer, String> muxable = YoutubeItags.getMuxedVideoFrom(videoList);

                    if(muxable.size() <= 0){
                        muxable = YoutubeLinks.buildMuxableVideoMap(videoList, result.audioMap);
                    }
                    if(muxable.size() > 0){
                        result.videoMap.putAll(muxable);
                    }else {
                        // Even with no muxable video the method still returns true, so the dialog
                        // opens with audio only and a feedback message is sent.
                        FeedbackKt.sendFeedBackMessage(owner, "no muxabled on restricted|" + result.name, url);
                    }
                }catch(Exception e){
                    FeedbackKt.sendFeedBackMessage(owner, "fail get vid restricted|" + result.name, url);
                }

                return true;
            }
        }catch(Exception e){}
        return false;
    }

    /**
     * Builds the format dialog from result; linkViewsWithControls creates loadingMoreInfoThread,
     * so it must run before the start call at the end.
     */
    private void showYoutubeDownloadList() {
        MainInit.AppDialogParams params = new MainInit.AppDialogParams(R.string.download_text);
        params.height = 1222;
        params.title = R.string.youtube_download_text;

        youtubeDownloadDialog = owner.showOperationDialog(R.layout.youtube_downloads_wrapper, params);
        View content = youtubeDownloadDialog.getContent();

        ((TextView)content.findViewById(R.id.name)).setText(result.name != null ? result.name.trim() : "");
        ViewGroup root = (ViewGroup) content;
        Runnable download = linkViewsWithControls(root, result);

        // This first listener applies while sizes are loading: it stops the size fetch and, on OK,
        // downloads at once unless the fetch has already finished; after a successful fetch the
        // two-step listener replaces it.
        youtubeDownloadDialog.setOnDoneListener((btn, v) -> {
            if(loadingMoreInfoThread != null){
                loadingMoreInfoThread.stop();
            }
            if((loadingMoreInfoThread == null || !loadingMoreInfoThread.isDone()) && btn == MainInit.STATE_OK)
                download.run();
        });
        loadingMoreInfoThread.start();
    }


    /**
     * Adds the video list and then the audio list to root, checks video when both exist, and makes
     * a radio button unclickable when its list is empty; it returns the download runnable and
     * creates the size-loading handler.
     */
    private Runnable linkViewsWithControls(ViewGroup root, YoutubeInfoGetResult result) {
        Map<Integer, String> videoList = result.videoMap;
        Map<Integer, String> audioList = result.audioMap;

        View video = fillWith(root, videoList, ItagType.VIDEO);
        RadioButton rbVideo = root.findViewById(R.id.video);
        if(video != null){
            root.addView(video);
            rbVideo.setChecked(true);
            video.setVisibility(View.VISIBLE);
        } else {
            rbVideo.setClickable(false);
        }

        View audio = fillWith(root, audioList, ItagType.AUDIO);
        RadioButton rbAudio = root.findViewById(R.id.audio);
        if(audio != null) {
            root.addView(audio);

            if(video == null){
                rbAudio.setChecked(true);
                audio.setVisibility(View.VISIBLE);
            }
        }else{
            rbAudio.setClickable(false);
        }

        // Each radio listener shows its own list and hides the other one.
        rbAudio.setOnCheckedChangeListener((btn, checked)->{
            if(checked){
                if(video != null)video.setVisibility(View.GONE);
                if(audio != null)audio.setVisibility(View.VISIBLE);
            }
        });

        rbVideo.setOnCheckedChangeListener((btn, checked)->{
            if(checked){
                if(audio != null)audio.setVisibility(View.GONE);
                if(video != null)video.setVisibility(View.VISIBLE);
            }
        });

        // The loading indicator is added last and is removed by moreInfoViewListener once its exit
        // animation ends.
        View loadingMoreInfo = inf.inflate(R.layout.youtube_loading_more_info_view, root, false);
        root.addView(loadingMoreInfo);

        Runnable dnlRunnable = getDownloadRunnable(rbVideo, video, audio, result);

        // On success the dialog switches to the Next/Download flow; on either outcome the loading
        // indicator is updated.
        loadingMoreInfoThread = new MoreInfoHandler((loaded)->{
            if(loaded){
                BooleanStateConsumer onNext = getOnNextAction(root, rbVideo, video, audio);
                setNewOnDoneListenerToDialog(onNext, dnlRunnable);
            }
            moreInfoViewListener(loaded, root, loadingMoreInfo, video, audio);
        });

        return dnlRunnable;
    }

    /**
     * Removes child index 1 of the loading view, sets the state text and, on success only, appends
     * sizes to the radio labels; the view slides down after 1200 ms on success or 5000 ms on
     * failure and is then removed.
     */
    private void moreInfoViewListener(boolean loaded, ViewGroup root, View loadingMoreInfo, View video, View audio) {
        ((ViewGroup)loadingMoreInfo).removeViewAt(1);
        TextView state = loadingMoreInfo.findViewById(R.id.state);

        if(loaded) {
            state.setText(R.string.youtube_loading_more_info_done);

            if(video != null){
                RadioGroup rg = video.findViewById(R.id.group);
                loadMoreInfoToViews(rg, loadingMoreInfoThread.videoInfoMap);
            }
            if(audio != null) {
                RadioGroup rg = audio.findViewById(R.id.group);
                loadMoreInfoToViews(rg, loadingMoreInfoThread.audioInfoMap);
            }
        }else{
            state.setText(R.string.youtube_loading_more_info_fail);
        }

        state.setTranslationX(-400);

        state.animate()
                .setDuration(200)
                .translationX(0)
                .start();

        loadingMoreInfo.animate()
                .setStartDelay(loaded ? 1200 : 5000)
                .setDuration(400)
                .translationY(400)
                .withEndAction(()->root.removeView(loadingMoreInfo))
                .start();
    }

    /**
     * Each radio button's id is its itag, set in fillWith, so it is used as the key into the info
     * map.
     */
    private void loadMoreInfoToViews(RadioGroup group, Map<Integer, RemoteFileTools.RemoteFileInfo> moreInfoMap) {
        int cnt = group.getChildCount();
        for( int i = 0;i < cnt; i++){
            RadioButton rb = (RadioButton)group.getChildAt(i);

            rb.setTranslationX(-400);
            RemoteFileTools.RemoteFileInfo info = moreInfoMap.get(rb.getId());
            rb.setText(rb.getText() + buildFormatedLengthView(info.length));

            // Staggered slide-in: the button at index 2 animates for 200 + 2*100 = 400 ms.
            rb.animate()
                    .setDuration(200 + i*100)
                    .translationX(0)
                    .start();
        }
    }

    /**
     * Two-step flow: the first OK shows the size and storage report and turns the buttons into
     * Download/Back; the second OK hides the dialog and downloads, while Back hides the report and
     * reinstalls this step.
     */
    private void setNewOnDoneListenerToDialog(BooleanStateConsumer onNext, Runnable download) {
        // Auto-hide is turned off so the dialog stays open between the steps; each branch hides it
        // explicitly.
        youtubeDownloadDialog.setAutoHideOnAction(false);

        animateDialogControls(R.string.next_text, R.string.cancel_text);

        MainInit.OnDoneListener nextStepListener = (act, v) -> {
            if(act == MainInit.STATE_OK) {
                animateDialogControls(R.string.download_text, R.string.back_text);

                youtubeDownloadDialog.setOnDoneListener((act1, v1) -> {
                    // The listener is cleared before acting; the Back path then installs a fresh
                    // first-step listener.
                    youtubeDownloadDialog.setOnDoneListener(null);
                    if(act1 == MainInit.STATE_OK) {
                        youtubeDownloadDialog.hide(false);
                        download.run();
                    } else{
                        onNext.accept(false);
                        setNewOnDoneListenerToDialog(onNext, download);
                    }
                });
                onNext.accept(true);
            } else {
                // Cancel on the first step only hides the dialog.
                youtubeDownloadDialog.hide(false);
            }
        };

       youtubeDownloadDialog.setOnDoneListener(nextStepListener);
    }

    /**
     * The buttons slide down 200 over 200 ms, their texts change while they are out of view, and
     * then they slide back.
     */
    private void animateDialogControls(int okText, int cancelText) {
        youtubeDownloadDialog.animateControls()
                .setStartDelay(0)
                .setDuration(200)
                .translationY(200)
                .withEndAction(()-> {
                    youtubeDownloadDialog.setOkText(okText);
                    youtubeDownloadDialog.setCancelText(cancelText);
                    youtubeDownloadDialog.animateControls()
                            .setDuration(200)
                            .translationY(0)
                            .start();
                }).start();
    }

    /**
     * The runnable reads the checked radio buttons when it runs, not when it is created, so later
     * changes in the list are honoured.
     */
    private Runnable getDownloadRunnable(RadioButton rbVideo, View video, View audio, YoutubeInfoGetResult result) {
        Map<Integer, String> videoList = result.videoMap;
        Map<Integer, String> audioList = result.audioMap;

        return () -> {
            try{
                int itag;
                String link;
                if(rbVideo.isChecked()){
                    RadioGroup rg = video.findViewById(R.id.group);
                    itag = rg.getCheckedRadioButtonId();
                    link = videoList.get(itag);
                } else {
                    RadioGroup rg = audio.findViewById(R.id.group);
                    itag = rg.getCheckedRadioButtonId();
                    link = audioList.get(itag);
                }

                // The file name is the media name followed by the extension YoutubeLinks gives for
                // the chosen itag.
                String settleName = result.name + YoutubeLinks.extensionOf(itag);

                // Video-only itags go through dashDownload, together with an audio link that
                // YoutubeItags picks for the itag's video category; all other itags use a plain
                // download.
                if(YoutubeItags.isVideoOnlyItag(itag)) {

                    String audioLink = audioList.get(YoutubeItags.getAudioItagOfVideoFrom(
                            YoutubeItags.getVideoCategoryOfItag(itag), audioList));
                    String videoLink = videoList.get(itag);
                    owner.dashDownload(videoLink, audioLink, settleName, YoutubeLinks.extensionOf(itag));
                } else{
                    owner.download(settleName, link);
                }
            } catch(Exception e) {
                Toast.makeText(owner.getApplicationContext(), "fail to start download", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private BooleanStateConsumer getOnNextAction(ViewGroup dlist, RadioButton radioVideo, View videoView, View audioView) {
        return new OnNextActionImp(dlist, radioVideo, videoView, audioView);
    }


    /**
     * Swaps the format lists for a size and storage report; previous records the shown state, so
     * repeated calls with the same value do nothing.
     */
    private class OnNextActionImp implements BooleanStateConsumer
    {
        private ViewGroup dlist;
        private RadioButton radioVideo;
        private View videoView, audioView;
        private View reportVew;
        private boolean previous;
        public OnNextActionImp(ViewGroup dlist, RadioButton rbVideo, View video, View audio) {
            this.radioVideo = rbVideo;
            this.dlist = dlist;
            this.videoView = video;
            this.audioView = audio;
        }
        @Override
        public void accept(boolean active) {
            if(active){
                if(!previous)
                    show();
                previous = true;
            }else{
                if(previous)
                    hide();
                previous = false;
            }
        }
        private void hideContainerOldContent() {
            // Hides child index 1 of the container, the parent of the video radio button and both
            // lists.
            dlist.getChildAt(1).setVisibility(View.GONE);

            ((ViewGroup)radioVideo.getParent()).setVisibility(View.GONE);

            if(videoView != null){
                videoView.setVisibility(View.GONE);
            }

            if(audioView != null){
                audioView.setVisibility(View.GONE);
            }
        }
        private void showContainerOldContent() {
            // Restores only the list that matches the checked radio button and drops the report
            // view.
            dlist.getChildAt(1).setVisibility(View.VISIBLE);

            ((ViewGroup)radioVideo.getParent()).setVisibility(View.VISIBLE);

            if(radioVideo.isChecked()){
                if(videoView != null){
                    videoView.setVisibility(View.VISIBLE);
                }
            }else {
                if (audioView != null) {
                    audioView.setVisibility(View.VISIBLE);
                }
            }

            if(reportVew != null){
                dlist.removeView(reportVew);
            }

            reportVew = null;
        }
        /**
         * The report size comes from the handler's info map for the checked itag; if storage is
         * short, OK is disabled. Any exception is swallowed and leaves the report at its -400
         * offset.
         */
        private void show() {

            hideContainerOldContent();

            final DownloadInfoViewStateController c = new DownloadInfoViewStateController(dlist);
            reportVew = c.getView();
            reportVew.setTranslationX(-400);

            dlist.addView(reportVew);

            try{
                RemoteFileTools.RemoteFileInfo fileInfo;
                if(radioVideo.isChecked()){
                    RadioGroup rg = videoView.findViewById(R.id.group);
                    int itag = rg.getCheckedRadioButtonId();
                    fileInfo = loadingMoreInfoThread.videoInfoMap.get(itag);
                } else {
                    RadioGroup rg = audioView.findViewById(R.id.group);
                    int itag = rg.getCheckedRadioButtonId();
                    fileInfo = loadingMoreInfoThread.audioInfoMap.get(itag);
                }

                c.updateState(fileInfo.length);

                // not enough storage left: disable the OK action
                if(c.getStorageState() == StorageState.STORAGE_HAVE_NO_SPACE){
                    youtubeDownloadDialog.disable(MainInit.STATE_OK);
                }

                reportVew.animate()
                        .setDuration(200)
                        .translationX(0)
                        .start();
            }catch(Exception e){}
        }
        /**
         * The old content is restored only after the slide-out ends, in the end action.
         */
        private void hide() {
            if(reportVew == null)return;
            reportVew.animate()
                    .setDuration(200)
                    .translationX(-400)
                    .withEndAction(() -> showContainerOldContent())
                    .start();
        }
    }



    /**
     * Inflates one radio button per map entry, in the map's iteration order, with the itag as its
     * id. The preferred itag is checked, or the first button if the preference is negative, e.g.
     * keys {5, 7} with preference -1 check 5; an empty map returns null.
     */
    private View fillWith(ViewGroup target, Map<Integer, String> map, ItagType fillType)
    {
        ViewGroup list = (ViewGroup) inf.inflate(R.layout.youtube_downloads_list, target, false);
        ViewGroup rg = list.findViewById(R.id.group);

        int preferable;
        if(fillType == ItagType.VIDEO){
            preferable = YoutubeLinks.findPreferableVideoChoice(map);
        } else {
            preferable = YoutubeLinks.findPreferableAudioChoice(map);
        }

        int itemc = 0;
        for(Map.Entry<Integer, String> entry: map.entrySet()){
            int key = entry.getKey();
            String label;
            if(fillType == ItagType.VIDEO){
                label = YoutubeLinks.descriptionOfVideoItag(key);
            } else {
                label = YoutubeLinks.descriptionOfAudioItag(key);
            }

            View item = inf.inflate(R.layout.youtube_download_item, rg, false);
            item.setId(key);
            ((TextView)item).setText(label);

            if(key == preferable){
                ((RadioButton)item).setChecked(true);
            }

            rg.addView(item);

            itemc++;
        }

        if(itemc > 0){
            if(preferable < 0){
                ((RadioButton)rg.getChildAt(0)).setChecked(true);
            }
            return list;
        }
        return null;
    }


    /**
     * In run, every video link and then every audio link is queried through RemoteFileTools.info;
     * isDone is set and onDone(true) is posted to the UI thread, while any exception posts
     * onDone(false) instead.
     */
    private final class MoreInfoHandler extends ThreadController
    {
        private BooleanStateConsumer onDone;
        private MoreInfoHandler(BooleanStateConsumer onDone){
            this.onDone = onDone;
        }

        /**
         * Filled in run and read by the UI callbacks, keyed by the same itags as the result maps.
         */
        private Map<Integer, RemoteFileTools.RemoteFileInfo> videoInfoMap = new ConcurrentHashMap<>();
        private Map<Integer, RemoteFileTools.RemoteFileInfo> audioInfoMap = new ConcurrentHashMap<>();

        /**
         * Set before the success callback is posted; the first dialog listener reads it through
         * isDone() to choose between downloading at once and the two-step flow.
         */
        private boolean isDone = false;

        @Override
        protected void run()
        {
            try {
                infoOf(result.videoMap,videoInfoMap);
                infoOf(result.audioMap, audioInfoMap);
                isDone = true;
                synchronized(this){
                    if(onDone != null){
                        owner.runOnUiThread(() -> onDone.accept(true));
                    }
                }
            } catch(Exception e) {
                if(onDone != null){
                    owner.runOnUiThread(() -> onDone.accept(false));
                }
            }
        }

        public synchronized boolean isDone() {
            return isDone;
        }

        /**
         * Lookups run one after another, and the first failure stops the rest and reaches run's
         * catch.
         */
        private void infoOf(Map<Integer, String> in, Map<Integer, RemoteFileTools.RemoteFileInfo> out) {
            for(Map.Entry<Integer, String> entry : in.entrySet()){
                RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(entry.getValue());
                out.put(entry.getKey(), info);
            }
        }
    }

    /**
     * Builds the suffix appended to each radio label: " - " followed by the size as BytesTools
     * formats it.
     */
    private String buildFormatedLengthView(long length){
        return " - " + BytesTools.format(length);
    }
}
