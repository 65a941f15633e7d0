/*
 * Serves as a base activity that shows in-layout dialogs over a main view, holds downloads back
 * until the storage permission is granted, opens finished files in other apps and merges video and
 * audio streams that were downloaded separately. addContent inflates a dialog into main_view,
 * backToMainView removes it, and AppDialogImp routes button taps to an OnDoneListener. A paired
 * download starts two DownloadManager jobs through downloadNow, and DashDownloads records each
 * file, its partner and a state in a PrivateStorageSheet. DashDownloadsMuxer takes a snapshot of
 * the pairs whose two jobs have finished. On an Async thread it muxes each pair with
 * MediaExtractor and MediaMuxer through a queue that a MuxHelper writer thread drains, copies the
 * result to public storage, and moves the stored state from processing through copytost to done,
 * or to failed. onCreate must run first: it sets the static download root and the DashDownloads
 * instance that every muxer reads.
 */
package me.altedor.downit;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.altedor.kt.tools.DialogHelper3;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListMap;

import kotlin.Unit;

import me.altedor.kt.tools.PrivateStorageSheet;
import me.altedor.kt.tools.Tools;
import me.altedor.tools.Async;
import me.altedor.tools.BytesTools;
import me.altedor.tools.DownloadFile;
import me.altedor.tools.DownloadHandler;

/**
 * Subclasses can hook the back key through onConsumedBackKey and hear about started downloads
 * through onDownloadStart(referer, name, id), which this class leaves empty.
 */
public class MainInit  extends AppCompatActivity{
    /**
     * Created in onCreate; getMuxer and each DashDownloadsMuxer constructor read it, so no muxer
     * can be built before onCreate has run.
     */
    protected DashDownloads dashDownloads;
    public static final double COPY_PROGRESS_PERCENT=25.0;
    /**
     * MuxHelper.getProgress maps written bytes onto 0..75, and CopyingProgressListener starts at
     * 75 for the copy phase; for example, 30 MB written out of 60 MB gives (30/60)*75 = 37 after
     * the int cast.
     */
    public static final double MUXING_PROGRESS_PERCENT=75.0;
    public static final int STATE_CANCEL = -1;
    /**
     * These two values act both as the result passed to OnDoneListener and as the button selector
     * for animate, disable and enable.
     */
    public static final int STATE_OK = 0;
    public static final int MAX_WIDTH = 1445;
    /**
     * AppDialogImp only tests params.height for equality with this value and then switches the
     * dialog to MATCH_PARENT height, so it works as a marker rather than as a size.
     */
    public static final int MAX_HEIGHT = 1222;
    public static final int ALERT_DIALOG = -100;
    /**
     * The dialog type picks the layout, and only OPERATION_DIALOG gets a cancel button looked up.
     */
    public static final int OPERATION_DIALOG = -200;
    public static final long ANIMATION_TIME = 150L;
    protected DownloadManager manager;
    private LayoutInflater inf;
    private ViewGroup mainView;
    private AppDialogImp appdialog;
    /**
     * True from the moment addContent attaches a dialog until backToMainView removes it; back()
     * uses it to choose between closing the dialog and finishing the activity.
     */
    private boolean isContentWasAdded = false;
    private StoragePermisionDialog permisionDialogWrapper;
    public static String TAG = "Main.MeteorD";
    protected DashDownloadsMuxer muxer;
    public ActivityManager actMan;
    /**
     * Static and set by initDownloadsRoot during onCreate; getDownloadsRoot, getDownloadsStorage
     * and isRootDirIsExternal depend on it having been set.
     */
    private static File downloadRootDir;
    /**
     * Shared by all instances; the null check in addOnClipboardDataChanged makes only the first
     * caller register a listener.
     */
    private static ClipboardManager clipMan;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /** The application whose first muxer cleared the pair states a killed process left. */
    private static Context muxStatesCheckedIn;
    /**
     * A retry of a download that was blocked for lack of permission; onRequestPermissionsResult
     * runs it after a grant.
     */
    private Runnable holdedTask;

    public static void log(String m) {
        Log.d(TAG, m);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop() sets the flag that the muxing loops poll and cancels its Async; any exception
        // from it is dropped so destruction goes on.
        try {
            if (muxer != null) muxer.stop();
        } catch (Exception e) {}
        muxer = null;
        // Only the activity that registered the clipboard listener holds it.
        if (clipListener != null) {
            clipMan.removePrimaryClipChangedListener(clipListener);
            clipMan = null;
        }
    }

    /**
     * A DashDownloadsMuxer can be started only once (start throws when async is already set), so a
     * missing, finished or stopped muxer is replaced by a new one whose constructor takes a fresh
     * snapshot of finished pairs.
     */
    protected void updateDashMuxer(){
        synchronized (this) {
            try {
                if (muxer == null || muxer.finished || muxer.stop) {
                    muxer = dashDownloads.getMuxer();
                    muxer.start();
                }
            } catch (Exception e) {
                // If the check or the first start threw, for example because dashDownloads is not
                // yet set, the build is tried once more and a second failure is dropped.
                try {
                    muxer = dashDownloads.getMuxer();
                    muxer.start();
                } catch (Exception exit) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate; getVideoConnections hands it to
        // DownloadFile.isDownloadFinished to test whether each half of a pair has completed.
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        permisionDialogWrapper = new StoragePermisionDialog();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must run before any download or static storage getter, because those read the static
        // root that this sets.
        initDownloadsRoot();
        mainView = (ViewGroup) findViewById(R.id.main_view);
        inf = LayoutInflater.from(this);
        dashDownloads = new DashDownloads();
        actMan = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // A muxer starts here only on API 21 or later and not on low-RAM devices; if
        // isLowRamDevice throws, the catch starts it anyway.
        if (Tools.isApi21OrMore(this)) {
            try {
                if (!actMan.isLowRamDevice()){//heavy work for low ram device // trigger muxer conditional start
                    muxer = dashDownloads.getMuxer();
                    muxer.start();
                }
            } catch (Exception e) {
                //start muxer even if we cant determine low capability of ram
                muxer = dashDownloads.getMuxer();
                muxer.start();
            }
        }
    }

    /**
     * Only one dialog is shown at a time: an existing one is removed first, and backToMainView
     * reports STATE_CANCEL to its listener unless that listener has already been told. The dim
     * layer and the wrapper go in as the top two children of main_view.
     */
    public synchronized AppDialog addContent(int type,
                                             int contentLayoutId,
                                             AppDialogParams params) {
        if (isContentWasAdded) backToMainView();

        View alpha = inf.inflate(R.layout.alpha, mainView, false);
        // The empty listener swallows taps on the dim layer so they never reach the views beneath
        // it.
        alpha.setOnClickListener((v) -> {//consume clicks on the dimmed background
        });

        int alertLayout=0;
        if(type==ALERT_DIALOG)alertLayout=R.layout.dialog_view_alert;
        else alertLayout=R.layout.dialog_view_operation;

        ViewGroup contentWrapper =
                (ViewGroup) inf.inflate(R.layout.content_wrapper, mainView, false);

        // The dialog frame sits in the wrapper, and the caller's content layout is inflated into
        // the frame's R.id.content, which is the view that getContent returns.
        View dialogView = inf.inflate(alertLayout, contentWrapper, false);

        contentWrapper.addView(dialogView);

        ViewGroup wrapper = (ViewGroup) dialogView.findViewById(R.id.content);
        View contentView = inf.inflate(contentLayoutId, wrapper, false);
        wrapper.addView(contentView);
        mainView.addView(alpha);
        mainView.addView(contentWrapper);
        isContentWasAdded = true;

        // Animates both scales to 1 over ANIMATION_TIME; the result is only visible if the dialog
        // layout starts at a smaller scale.
        dialogView.animate()
                .setDuration(ANIMATION_TIME)
                .scaleX(1F)
                .scaleY(1F)
                .start();

        // Kept so that backToMainView can cancel this dialog when another dialog or the back key
        // removes it.
        appdialog=new AppDialogImp(contentView,dialogView,type,params);
        return appdialog;
    }

    /**
     * Any failure while building or showing the permission dialog is swallowed.
     */
    protected void showStoragePermisionDialog(){try{permisionDialogWrapper.show();}catch(Exception e){}return;}

    /**
     * Holds at most one permission dialog: show does nothing while one exists, and hide dismisses
     * it and clears the reference so a later show builds a fresh one.
     */
    private class StoragePermisionDialog{
        private DialogHelper3 permisionDialog =null;void show(){
            if(permisionDialog!=null){return;}permisionDialog=new DialogHelper3
                    (MainInit.this,R.layout.storage_permission_dialog2,(view,dialog)->{
                        // The grant or denial comes back through onRequestPermissionsResult, which
                        // hides this dialog on a grant and opens the app settings on a denial.
                        view.findViewById(R.id.ok).setOnClickListener((v1)->requestStoragePermission());
                        view.findViewById(R.id.cancel).setOnClickListener((v1)->{try{hide();}catch(Exception e){}});
                        // After a grant, hide() dismisses the dialog without ending the activity
                        // because haveStoragePermission then returns true.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){@Override public void onDismiss(DialogInterface d){
                            /*dialog closed while the storage permission is still missing*/if(!haveStoragePermission()){MainInit.this.finish();}}});
                        // The builder is a Kotlin function type, so the Java lambda has to return
                        // Unit.INSTANCE.
                        return Unit.INSTANCE;});permisionDialog.show();}void hide(){try{permisionDialog.dismiss(false);permisionDialog=null;}catch(Exception e){}return;}}

    /**
     * Removes children from the top down to index 4 so that the remaining indices stay valid while
     * it removes; with 6 children it removes index 5 and then 4. The dialog layers only land at
     * index 4 or above while the main layout itself holds four children. It then cancels the
     * stored dialog, which reports STATE_CANCEL only if nothing was reported before.
     */
    public synchronized void backToMainView() {
        int count = mainView.getChildCount();
        for (int i = count - 1; i > 3; i--)
            mainView.removeViewAt(i);
        isContentWasAdded = false;
        if (appdialog != null) {
            appdialog.cancel();
            appdialog = null;
        }
    }

    private synchronized void back() {
            if(isContentWasAdded)backToMainView();
            else finish();
    }

    /**
     * Subclasses return true to take over the back key; the default lets back() close a dialog or
     * finish the activity.
     */
    protected boolean onConsumedBackKey(){return false;}//for sub classes

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The back key is always reported as handled, whether or not a subclass took it;
                // other keys fall through to super.
                if(!onConsumedBackKey())back();return true;
            }}return super.onKeyDown(keyCode, event);}

    public interface OnDoneListener {
        /**
         * @param answer STATE_CANCEL (-1) or STATE_OK (0)*/
        void onDone(int answer, View content);
    }

    /**
     * The overloads that pass null params keep the layout's own title, button text and height.
     */
    public AppDialog showAlertDialog(int contentLayout, AppDialogParams params) {
        return addContent(ALERT_DIALOG, contentLayout, params);}

    public AppDialog showAlertDialog(int contentLayout) {
        return addContent(ALERT_DIALOG, contentLayout, null);}

    public AppDialog showOperationDialog(int contentLayout) {
        return addContent(OPERATION_DIALOG, contentLayout, null);
    }

    public AppDialog showOperationDialog(int contentLayout, AppDialogParams params) {
        return addContent(OPERATION_DIALOG, contentLayout, params);}

    /**
     * Builds an alert with ok_text on its button and the given title, with no listener attached.
     */
    public void showAlert(int titleRes, int dialogLayout) {
        AppDialogParams params = new AppDialogParams(R.string.ok_text);
        params.title = titleRes;
        showAlertDialog(dialogLayout, params);
    }

    protected void showInvalidExternalStorageDialog() {
        AppDialogParams params = new AppDialogParams(R.string.ok_text);
        params.title = R.string.invalid_external_storage_title;
        showAlertDialog(R.layout.invalid_external_storage_dialog, params);
    }

    public MainInit getAppInit(){return this;}

    /**
     * Wraps one shown dialog. The done flag keeps okAction, cancelAction and cancel from reporting
     * a second time, and setOnDoneListener clears it for a new round.
     */
    public class AppDialogImp implements AppDialog {
        private View content;
        private View dialogView;
        private View controlsBox;
        private OnDoneListener ondone;
        private boolean done=false;
        /**
         * When false, ok and cancel report to the listener but leave the dialog showing, and the
         * caller must remove it, for example with hide.
         */
        private boolean enableAutoHide=true;
        private TextView okView;
        private TextView cancelView;
        private int type;

        private AppDialogImp(View content,
                             View dialogView,
                             int type,
                             AppDialogParams params) {
            this.content = content;
            this.dialogView = dialogView;
            this.type = type;
            okView = (TextView) dialogView.findViewById(R.id.ok);
            // Alert dialogs leave cancelView null; setCancelText, disable and enable check for
            // that, while animate(STATE_CANCEL) needs an operation dialog.
            if (this.type == OPERATION_DIALOG)
                cancelView = (TextView) dialogView.findViewById(R.id.cancel);

            if (params != null) {
                if (params.height == MAX_HEIGHT) {
                    ViewGroup.LayoutParams lParams = dialogView.getLayoutParams();
                    lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    dialogView.setLayoutParams(lParams);
                }

                // A zero resource id means unset, so the layout's own text stays.
                if (params.okText != 0)
                    okView.setText(params.okText);

                if (params.title != 0) {
                    TextView titleText = (TextView) dialogView.findViewById(R.id.title);
                    titleText.setText(params.title);
                }
            }

            // Until a listener is set, both buttons only close the dialog.
            defaultControllsAction();
        }

        private void defaultControllsAction(){
            okView.setOnClickListener((v)->defaultAction(v));
            if(cancelView!=null)cancelView.setOnClickListener((a)->defaultAction(a));
        }

        /**
         * Closes the dialog; the cancel() that backToMainView calls then finds no listener and
         * reports nothing.
         */
        private void defaultAction(View v){
            backToMainView();
        }

        private void disableAction(View v){}

        @Override
        public void setOnDoneListener(OnDoneListener ondone) {
            this.ondone = ondone;
            done = false;
            if(ondone == null){
                okView.setOnClickListener((v)->disableAction(v));
                if(cancelView!=null)cancelView.setOnClickListener((v)->disableAction(v));
                return;
            }
            okView.setOnClickListener((v)->okAction(v));
            enableColoring(okView);
            if(type==OPERATION_DIALOG){
                cancelView.setOnClickListener((a)->cancelAction(a));
                enableColoring(cancelView);
            }
        }

        /**
         * done is set before backToMainView, so the cancel() it triggers sees done and does not
         * send a second STATE_CANCEL ahead of this report. The dialog is removed first and the
         * listener is told afterwards.
         */
        private void okAction(View v){
            if(done)return;
            done=true;
            if(enableAutoHide)backToMainView();
            ondone.onDone(type == OPERATION_DIALOG ? STATE_OK : STATE_CANCEL, content);
        }

        private void cancelAction(View v){
            if(done)return;
            done=true;
            if(enableAutoHide)backToMainView();
            ondone.onDone(STATE_CANCEL, content);
        }

        @Override
        public View getContent() {
            return content;
        }

        /**
         * Reached only through backToMainView when the dialog is removed by another path, such as
         * a new dialog or the back key; it tells the listener STATE_CANCEL at most once.
         */
        private synchronized void cancel(){
            if (ondone == null||done) return;
            done = true;
            ondone.onDone(STATE_CANCEL, content);
        }

        @Override
        public ViewPropertyAnimator animate(int button) {
            switch (button) {
                case STATE_OK:
                    return okView.animate();
                case STATE_CANCEL:
                    return cancelView.animate();
            }
            // Any value other than STATE_OK or STATE_CANCEL throws IllegalArgumentException.
            throw new IllegalArgumentException();
        }

        @Override
        public ViewPropertyAnimator animateControls() {
            // The R.id.controls view is looked up on first use and then cached.
            if (controlsBox == null)
                controlsBox = dialogView.findViewById(R.id.controls);
            return controlsBox.animate();

        }

        @Override
        public void setOkText(int textRes) {
            okView.setText(textRes);
        }

        @Override
        public void setCancelText(int textRes) {
            if (cancelView != null)
                cancelView.setText(textRes);
        }

        @Override
        public void hide(boolean notifyListener) {
            done = true;
            backToMainView();
            if(!notifyListener)return;
            if (ondone != null)
                ondone.onDone(STATE_CANCEL, content);
        }

        @Override
        public void setAutoHideOnAction(boolean enable) {
            enableAutoHide = enable;
        }

        private void enableColoring(TextView v){v.setTextColor(Color.parseColor("#FF3342"));}

        private void disableColoring(TextView v){v.setTextColor(Color.parseColor("#808080"));}

        @Override
        public void disable(int button) {
            switch (button) {
                case STATE_OK:
                    okView.setOnClickListener((v)->disableAction(v));
                    disableColoring(okView);
                    break;
                case STATE_CANCEL:
                    if (cancelView != null){
                        cancelView.setOnClickListener((v)->disableAction(v));
                        disableColoring(cancelView);
                    }
                    break;
            }

        }

        @Override
        public void enable(int button) {
            switch (button) {
                case STATE_OK:
                    if(ondone!=null)okView.setOnClickListener((v)->okAction(v));
                    else okView.setOnClickListener((v)->defaultAction(v));
                    enableColoring(okView);
                    break;
                case STATE_CANCEL:
                    // Alert dialogs have no cancel button, so there is nothing to enable.
                    if (cancelView == null)return;
                    if(ondone!=null)cancelView.setOnClickListener((v)->cancelAction(v));
                    else cancelView.setOnClickListener((v)->defaultAction(v));
                    enableColoring(cancelView);
                    break;
            }
        }

    }

    /**
     * Every button argument is STATE_OK or STATE_CANCEL.
     */
    public interface AppDialog {
        void setOnDoneListener(OnDoneListener ondone);

        ViewPropertyAnimator animate(int button);

        ViewPropertyAnimator animateControls();

        void setOkText(int textRes);

        void setCancelText(int textRes);

        void hide(boolean notifyListener);

        View getContent();

        void setAutoHideOnAction(boolean enable);

        void disable(int button);

        void enable(int buttom);
    }

    /**
     * Zero in any field means unset; height has an effect only when it equals MAX_HEIGHT.
     */
    public static class AppDialogParams {
        public AppDialogParams(int okTextRes) {
            okText = okTextRes;
        }

        public AppDialogParams(int okTextRes, int height, int width) {
            okText = okTextRes;
            this.height = height;
            this.width = width;
        }

        public int okText = 0;
        public int title = 0;
        public int height;
        public int width;
    }

    /**
     * The check resolves the raw intent, not the chooser, and returns false without starting
     * anything when no installed app handles it.
     */
    public boolean launchIntentActivity(Intent intent) {
        Intent chooserIntent = Intent.createChooser(
                intent, getResources().getString(R.string.app_chooser_title)
        );
        if (!(intent.resolveActivity(getPackageManager()) == null)) {
            startActivity(chooserIntent);
            return true;
        }
        return false;
    }

    /**
     * Opens this package's details page in the system settings, where the user can grant a
     * permission that was denied.
     */
    public void showAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        launchIntentActivity(intent);
    }

    /**
     * Points the root at a DownItApp folder inside the public Downloads directory and creates it
     * if needed; the result of mkdirs is not checked.
     */
    private File initDownloadsRoot() {
        downloadRootDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        downloadRootDir = new File(downloadRootDir.getAbsolutePath() + "/DownItApp");
        downloadRootDir.mkdirs();

        return downloadRootDir;
    }

    public static File getDownloadsRoot() {
        return downloadRootDir;
    }

    /**
     * Goes two levels above the root; for a root of /storage/emulated/0/Download/DownItApp this
     * gives /storage/emulated/0.
     */
    public static File getDownloadsStorage() {
        return getDownloadsRoot().getParentFile().getParentFile();
    }

    /**
     * Treats the root as external only when its path begins with /storage/sdcard.
     */
    public static boolean isRootDirIsExternal() {
        return downloadRootDir.getPath().startsWith("/storage/sdcard");
    }

    public static boolean isUsableExternalStorage() {
        return isExternalStorageReadable() && isExternalStorageWritable();
    }

    public static boolean isExternalStorageWritable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Reading also works on a volume mounted read-only, but writing needs MEDIA_MOUNTED.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first result is checked, since requestStoragePermission asks for one permission. On
     * a grant the held download is retried before the dialog is hidden; a denial or an empty
     * result opens the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (holdedTask != null) holdedTask.run();
             permisionDialogWrapper.hide();
        } else showAppSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!haveStoragePermission()) permisionDialogWrapper.show();
        else permisionDialogWrapper.hide();

        synchronized (this) {
            if (Tools.isApi21OrMore(this)) {
                try {
                    // Restarts a muxer that has finished or stopped so pairs that finished
                    // downloading meanwhile get merged; when onCreate left muxer null, the
                    // dereference throws and the catch leaves it null.
                    if (!actMan.isLowRamDevice()) {//heavy work for low ram device // trigger muxer conditional start
                        if (muxer.finished || muxer.stop) {
                            muxer = dashDownloads.getMuxer();
                            muxer.start();
                        }
                    }
                } catch (Exception e) {}
            }
        }

    }

    /**
     * Below Android M the permission is granted at install time, so this returns true.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public void requestStoragePermission() {
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String[] ps = {perm};
        // The request code 1 is not read back; onRequestPermissionsResult handles every result the
        // same way.
        ActivityCompat.requestPermissions(this, ps, 1);
    }

    public void dashDownload(String videoUrl, String audioUrl, String name, String extension) {
        dashDownloads.download(videoUrl, audioUrl, name, extension);
    }

    public void download(String url,Runnable holdedTask) {
        download(null,url,holdedTask);
    }

    public void download(String url, String srcUrl) {
        download(url,srcUrl,null);
    }

    /**
     * Returns the DownloadManager id, or -1 when the root is on external storage that is not
     * usable. Without permission it shows the dialog and throws IllegalStateException, which
     * DashDownloads.download catches so that it can roll back.
     */
    public long downloadNow(String name,String srcUrl){
        String referer = UserUrlStateMonitorService.mInitialUrl;
        if (isRootDirIsExternal() && !isUsableExternalStorage()) {
            showInvalidExternalStorageDialog();
            return -1;
        }

        if (!haveStoragePermission()) {
            showStoragePermisionDialog();
            throw new IllegalStateException();
        }

        Toast.makeText(this, R.string.prepare_download, Toast.LENGTH_LONG).show();
        DownloadHandler downloadHandler = new DownloadHandler(this, "", "download via DownIt app", false);
        long id = downloadHandler.download(name,srcUrl);
        onDownloadStart(referer, name, id);
        return id;
    }

    /**
     * Without permission, a retry with the same arguments is stored for onRequestPermissionsResult
     * and the method returns. With a null url the handler works out the name from srcUrl and calls
     * back; a null name runs the caller's holdedTask instead, and otherwise the callback moves to
     * the UI thread before calling onDownloadStart.
     */
    public void download(String url,String srcUrl,Runnable holdedTask) {
        String referer = UserUrlStateMonitorService.mInitialUrl;
        if (isRootDirIsExternal() && !isUsableExternalStorage()) {
            showInvalidExternalStorageDialog();
            return;
        }

        if (!haveStoragePermission()) {
            this.holdedTask=()->download(url,srcUrl,holdedTask);
            showStoragePermisionDialog();
            return;
        }

        Toast.makeText(this, R.string.prepare_download, Toast.LENGTH_LONG).show();
        DownloadHandler downloadHandler =
                new DownloadHandler(this, "DownItApp", "download via DownIt app");
        if(url==null)downloadHandler.download(srcUrl,(name,id)->{
            if(name==null&&holdedTask!=null){
                holdedTask.run();return;}
            runOnUiThread(()->{onDownloadStart(referer, name, id);
        });});
        else {
        long id = downloadHandler.download(url, srcUrl);
        onDownloadStart(referer, url, id);}
    }

    /**
     * Hook for subclasses; the referer is the value UserUrlStateMonitorService.mInitialUrl held
     * when the download was requested.
     */
    protected void onDownloadStart(String referer, String name, long id) {}

    @Deprecated
    protected void onDownloadStart(String url, long id) {}

    @Deprecated
    protected void onDownloadStart() {}

    private void showNoLauncherExist() {
        Toast.makeText(this, R.string.no_launcher_found_text, Toast.LENGTH_LONG).show();
    }

    /**
     * Guesses the MIME type from the file name and builds the path under the download root; any
     * failure is dropped without telling the user.
     */
    public void openFileInDefaultApp(ExternalDownloadsProvider.Media media) {
        try {
            String mime = getMimeTypeOf(media.getName());
            String path = MainInit.getDownloadsRoot().getPath() + "/" + media.getName();
            FileExternalOpen.open(this, path, mime,media);
        } catch (Exception e) {}
    }

    private static class FileExternalOpen {
        public static void open(MainInit appInit, String filePath, String mime,
                                ExternalDownloadsProvider.Media media) {
            // The empty if body means only the no-handler case gets the toast.
            if (appInit.launchIntentActivity(buildIntent(appInit, filePath, mime, media)));
            else appInit.showNoLauncherExist();
        }

        /**
         * From API 29 the media's own content Uri is used; earlier versions wrap the file through
         * the FileProvider under this fixed authority. A MIME type read from the media by
         * MediaMetadataRetriever replaces the guess from the extension, and a read failure keeps
         * the guess.
         */
        private static Intent buildIntent(Context context,
                                          String filePath,
                                          String mime,
                                          ExternalDownloadsProvider.Media media) {
            Uri uri;
            if (Tools.isApi29OrMore(context)) uri = media.getUri();
            else {
                File file = new File(filePath);
                uri = FileProvider.getUriForFile(context, "me.altedor.downit.fileprovider",file);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                String extracted = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (extracted != null && !extracted.isEmpty()) mime = extracted;
            } catch (Exception e) {}
            try { retriever.release(); } catch (Exception e) {}

            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            return intent;
        }

        private static Intent buildNewIntent(String filePath, String mime) {

            Uri uri = Uri.parse(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            return intent;
        }
    }

    private String getMimeTypeOf(String fileName) {
        try{
        String mime = null;
        try {
            int i = fileName.lastIndexOf(".");
            if (!(i > 0 && i + 1 < fileName.length())) throw new Exception();
            String extension = fileName.substring(i + 1).toLowerCase();
            if (extension.equals("aac") || extension.equals("oga") || extension.equals("opus"))
                mime = "audio/*";
            else mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(mime==null)throw new Exception();
        } catch (Exception e) {}
        if (mime == null) mime ="*/*";
        return mime;} catch (Exception e) {return "*/*";}
    }

    /**
     * Deletes only the direct entries of the folder; File.delete fails on a non-empty subfolder,
     * so such a folder stays. A missing folder lists as null and nothing happens.
     */
    @Deprecated
    public void clearAllFilesUnderDir(String dir) {
        File downloadDir = new File(dir);
        String[] files = downloadDir.list();
        deleteFilesUnderDownload(dir, files);
    }

    @Deprecated
    private void deleteFilesUnderDownload(String dir,String[] files){
        if (files != null) for (String name : files) {
            File file=new File(dir + "/" + name);
            file.delete();
        }
    }

    @Deprecated
    public void clearAllDownloads() {
        String dir = getDownloadsRoot().getPath();
        clearAllFilesUnderDir(dir);
    }

    @Deprecated
    public void clearSelectedDownloads(String[] list) {
        String dir= getDownloadsRoot().getPath();
        deleteFilesUnderDownload(dir,list);
    }

    /**
     * Counts every entry in the root, folders included, and returns 0 when the listing is null,
     * for example when the folder is missing.
     */
    public int getDownloadsCount() {
        String[] list = getDownloadsRoot().list();
        if(list!=null)return list.length;
        return 0;
    }

    public interface OnClipboardDataChanged {
        void onChange(ClipData data);
    }

    public void addOnClipboardDataChanged(OnClipboardDataChanged onclip) {
        try {
            // The manager and its change listener are static and registered once, until the
            // activity that registered them is destroyed. Only the listener passed then receives
            // later changes, and every caller gets the current clip once.
            if (clipMan == null) {
                clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The lambda reads the static clipMan each time the clip changes, not the value it
                // had at registration.
                clipListener = () -> onclip.onChange(clipMan.getPrimaryClip());
                clipMan.addPrimaryClipChangedListener(clipListener);
            }
            onclip.onChange(clipMan.getPrimaryClip());
        } catch (Exception e) {}
    }

    protected void openWebsite(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            i.setData(uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // A null or malformed url, or no app that can open it, ends in the same no-launcher
            // toast.
            if (!launchIntentActivity(i)) showNoLauncherExist();
        } catch (Exception e) {showNoLauncherExist();}
    }

    public interface OnFileNameChangeListener{
        void onChange(String newName);}

    /**
     * Progress starts at 75 and each report sets it to 75 plus the given percent instead of adding
     * to it, so a report of 10 gives 85.
     */
    public class CopyingProgressListener{DashDownloadsConnection con;void
        onCopyProgressChanged(Double percent){progress=MUXING_PROGRESS_PERCENT+percent;}
        double progress=MUXING_PROGRESS_PERCENT+0.0D;CopyingProgressListener(
                DashDownloadsConnection connection){this.con=connection;}}

    @SuppressWarnings("Duplicates")
    class DashDownloads{
        /**
         * The two file names are millisecond timestamps, with audio one past video, so a clock
         * reading T gives files T and T+1. Each started job is recorded with its partner's name so
         * that either file can find the other.
         */
        private PrivateStorageSheet dashDownloadsSheet=new PrivateStorageSheet(MainInit.this.getApplicationContext(),
                "me.altedor.DASH_DOWNLOADS");void download(String videoUrl,String
                audioUrl,String name,String extension){String videoName=""+Calendar.
                        getInstance().getTimeInMillis(),audioName=""+(Calendar.getInstance().
                        getTimeInMillis()+1L);long videoId=-1L,audioId=-1L;try{videoId=
                        downloadNow(videoName,videoUrl);if(videoId<0){
                        // If the video job does not start, nothing has been queued or stored, so
                        // the method simply returns.
                        Toast.makeText(MainInit.this.getApplicationContext(), "fail to start download", Toast.LENGTH_SHORT).show();return;}
                        // If the audio job does not start, the exception sends control to the
                        // rollback below so the video job is not left without a partner.
                        audioId=downloadNow(audioName,audioUrl);if
                        (audioId<0){Toast.makeText(MainInit.this.getApplicationContext(), "fail to start download", Toast.LENGTH_SHORT).show();throw new
                        IllegalArgumentException();}
                    /*store*/dashDownloadsSheet.put("task:"+videoName,"video;"+audioName+";"+name+";"+extension+";"+
                            videoId);dashDownloadsSheet.put("task:"+audioName,"audio;"+videoName+";"+name+";"+extension+";"+
                            audioId);}catch(Exception e){
                            // The rollback removes whichever jobs started so no unpaired file
                            // stays queued; videoId is still -1 when the first downloadNow threw.
                            try{
                            DownloadManager manager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);try{manager.remove(videoId);
                            }catch(Exception e2){}if(audioId > 0)manager.remove(audioId);}catch(Exception ee){}}}void markAsDone(
                            DashDownloadsConnection dc){synchronized(getApplicationContext()){dashDownloadsSheet.put("state:"+dc.media1.getName(),"done");}
                        // Every state read and write locks the application context, the same
                        // monitor the muxer constructor uses, so muxers in one process see each
                        // state change whole.
                        return;}void markAsProcessing(DashDownloadsConnection dc){synchronized(getApplicationContext()){dashDownloadsSheet.put("state:"
                        +dc.media1.getName(),"processing");}return;}boolean isProcessing(DashDownloadsConnection dc){String state;synchronized(getApplicationContext()){state=dashDownloadsSheet
                        .get("state:"+dc.media1.getName(),"");if(state.isEmpty())return false;return state.equals("processing");}}boolean isDone(
                            DashDownloadsConnection dc){String state;synchronized(getApplicationContext()){state=dashDownloadsSheet.get("state:"+dc.media1.getName(),"");if
                    (state.isEmpty())return false;return state.equals("done");}}void markAsFailed(DashDownloadsConnection dc){
                        synchronized(getApplicationContext()){dashDownloadsSheet.put("state:"+dc.media1.getName(),"failed");}
                        // markASCancelled writes an empty state, which every is* check treats as
                        // no state, so the pair can be muxed again.
                        return;}boolean isFailed(DashDownloadsConnection dc){String state;synchronized(getApplicationContext()){
                    state=dashDownloadsSheet.get("state:"+dc.media1.getName(),"");if(state.isEmpty())return false;return state.equals("failed");}
                }void markASCancelled(DashDownloadsConnection dc){synchronized(getApplicationContext()){dashDownloadsSheet
                .put("state:"+dc.media1.getName(),"");}return;}boolean isCopyToStorage(DashDownloadsConnection dc){String state;synchronized(getApplicationContext()){
                        // Only one copy record exists; each store overwrites the last, and the
                        // temp name must not contain "/" because the record is split on it.
                        state=dashDownloadsSheet.get("state:"+dc.media1.getName(),"");if(state.isEmpty())return false;return state
                                .equals("copytost");}}void markAsCopyToStorage(DashDownloadsConnection dc){synchronized(getApplicationContext()){dashDownloadsSheet
                        .put("state:"+dc.media1.getName(),"copytost");}return;}void storeCopyToStorageTempName(String tempName,DashDownloadsConnection dc,long original)
                        {synchronized(getApplicationContext()){String n="";if(dc.media1!=null)n=dc.media1.getName();
                        else if(dc.media2!=null)n=dc.media2.getName();dashDownloadsSheet.put("tempname:",tempName+
            "/"+n+"/"+original);return;}}TempName getCopyToStorageTempName(){TempName ret;ret=new TempName();
            // A record with fewer than three parts leaves the defaults: empty name, null
            // connection and length -1. For example tmp1/1234/5000 gives name tmp1, the connection
            // for file 1234 and length 5000; a bad number is caught and leaves the fields set so
            // far.
            String tempName=dashDownloadsSheet.get("tempname:",""),fileName;String[] parts;try{
                    parts=tempName.split("/");if(parts.length>2){/*tempName*/ret.name=parts[0];fileName=parts[1];
                ret.connection=getConnection(fileName);ret.length=Long.valueOf(parts[2].trim());}}catch(Exception e){}return ret;}
            /**
             * Kept under its own key, apart from the copy record, and in the same temp/file/length
             * form.
             */
            void storeProcessingTempName(String tempName, DashDownloadsConnection dc, long original) {
                synchronized (getApplicationContext()) {
                    String n = "";
                    if (dc.media1 != null) n = dc.media1.getName();
                    else if (dc.media2 != null) n = dc.media2.getName();
                    dashDownloadsSheet.put("processname:", tempName + "/" + n + "/" + original);
                    return;
                }
            }

            TempName getProcessingTempName() {
                TempName ret;
                ret = new TempName();
                String tempName = dashDownloadsSheet.get("processname:", ""), fileName;
                String[] parts;
                try {
                    parts = tempName.split("/");
                    if (parts.length > 2) {/*tempName*/
                        ret.name = parts[0];
                        fileName = parts[1];
                        ret.connection = getConnection(fileName);
                        ret.length = Long.valueOf(parts[2].trim());
                    }
                } catch (Exception e) {}
                return ret;
            }

        /**
         * Scans the app-specific Downloads folder and keeps only video records whose own job and
         * partner job have both finished. A file with no record makes getConnection return null,
         * and the exception that follows skips it; audio files are skipped by their type.
         */
        List<DashDownloadsConnection> getVideoConnections() {List<File> list;DashDownloadsConnection connection;DashDownloadsConnection partner;List<DashDownloadsConnection>result;
                list=downloads();result=new ArrayList<DashDownloadsConnection>();for(File item:list){try{connection=
                getConnection(item.getName());
                if(!connection.type.equals("video"))continue;if(!DownloadFile.
                        isDownloadFinished(connection.downloadId,manager))continue;partner=getConnection(connection.media2.getName());
                        if(!DownloadFile.isDownloadFinished(partner.downloadId,manager))continue;result.add(connection);}catch(
                                Exception e){continue;}}return result;} List<DashDownloadsConnection> getNotDoneConnections(){
                List<DashDownloadsConnection>result;List<DashDownloadsConnection>videoConnections;synchronized(getApplicationContext()){
                    result=new ArrayList<DashDownloadsConnection>();videoConnections=getVideoConnections();for(DashDownloadsConnection item:videoConnections){
							if(isDone(item))continue;else if(isFailed(item))continue;result.add(item);}}return result;}
                    /**
                     * A missing folder or a null listing gives an empty list rather than null.
                     */
                    List<File> downloads(){try{File[]files=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();if(files==null)
        return new ArrayList<File>();return Arrays.asList(files);}catch(Exception e){
        // Returns null for an unknown name or a malformed record. media1 is the named file itself
        // and media2 its partner, so for a video record media1 is the video.
        return new ArrayList<File>();}}DashDownloadsConnection getConnection(String
        taskName){try {String cont=dashDownloadsSheet.get("task:"+taskName,"");

        if(cont.isEmpty())return null;

        String[]line=cont.split(";");return
         new DashDownloadsConnection(
            Long.valueOf
                    (line[4]),line[0],new File(getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS),taskName),
            new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),line[1]),line[2],line[3]);}catch (Exception e){}return null;}

        /**
         * Each call makes a new muxer whose constructor snapshots the finished pairs at that
         * moment.
         */
        DashDownloadsMuxer getMuxer(){return new DashDownloadsMuxer();}class TempName{DashDownloadsConnection
                connection=null;String name="";long length=-1;}}
                /**
                 * Holds one record: downloadId belongs to media1, and mediaName and extension name
                 * the output file.
                 */
                class DashDownloadsConnection{String mediaName,type,extension;long downloadId=0;File media1,media2;
				DashDownloadsConnection(long id,String type,File media1,File media2,String name,String extension)
				{this.downloadId=id;this.type=type;this.media1=media1;this.media2=media2;this.mediaName=name;this.extension=
                            extension;}}

    /**
     * Runs one pass over its snapshot of pairs on a single Async thread; start can be called only
     * once, and stop sets a flag that the loops poll between samples and between pairs.
     */
    class DashDownloadsMuxer{

        Async async=null;
        boolean stop=false;
        /**
         * Set only when the pass reaches the end of the list; a pass that stops early or fails
         * leaves it false, which updateDashMuxer and onResume also treat as a reason to replace
         * the muxer.
         */
        boolean finished=false;
        boolean wasHasInProgress;
        private int doneCount=0;
        final List<DashDownloadsConnection> connections;
        /** copy or muxing */
        MuxHelper helper = null;
        CopyingProgressListener copyHelper = null;
        DashDownloadsMuxer(){
            // Fixed at construction; pairs that finish downloading later need a new muxer.
            connections=dashDownloads.getVideoConnections();
            wasHasInProgress=false;
            // A pair left muxing or copying by a process that was killed has no owner left: the
            // first muxer of a process clears it for a new mux, or marks it failed so that the
            // finished output is copied again.
            synchronized(getApplicationContext()){if(muxStatesCheckedIn!=getApplicationContext()){muxStatesCheckedIn=getApplicationContext();
                for(DashDownloadsConnection con:connections){if(dashDownloads.isProcessing(con))dashDownloads.markASCancelled(con);
                    else if(dashDownloads.isCopyToStorage(con))dashDownloads.markAsFailed(con);}}}}

        /**
         * Returns a handler that reads the live helper and copyHelper each time it is asked.
         */
        public MuxProgressHandler getCurrentMuxProgressHandler() {
            return new MuxProgressHandler();
        }

        /**
         * True when any pair in the snapshot is stored as processing, which in this process means
         * another muxer is working on it.
         */
        public boolean hasAlreadyInProgress(){
            try {
                for (DashDownloadsConnection con : connections) {
                    if (dashDownloads.isProcessing(con)) {wasHasInProgress=true;
                    return true;}
                }
            }catch (Exception e){}
            return false;
        }

        /**
         * Counts the pairs this pass finished or failed, plus pairs it waited on that another
         * muxer finished.
         */
        public synchronized int getDoneCount(){
            return doneCount;
        }

        void showFailedToDownload(DashDownloadsConnection con){
            Toast.makeText(MainInit.this.getApplicationContext(),
                    "failed to complete "+con.mediaName, Toast.LENGTH_LONG).show();
        }

        /*waits for a pair that another muxer of this process is processing*/
        private boolean waitForProccessing(File outputDir,DashDownloadsConnection con){boolean isProcess=false;
            try{if(dashDownloads.isProcessing(con)){isProcess=true;
                    copyHelper=null;helper=null;while(dashDownloads.isProcessing(con)&&!stop){try{SystemClock.sleep(650L);}catch(Exception e){}}
			}}catch(Exception e){}return isProcess;} private boolean waitForCopyToStrorage(DashDownloadsConnection con)
            {boolean isCopyToStorage=false;try{if(dashDownloads.isCopyToStorage(con)){isCopyToStorage=true;try{copyHelper=null;helper=null;while(dashDownloads.isCopyToStorage(con)&&!stop){
                    try{SystemClock.sleep(650L);}catch(Exception e){}}}catch
                    (Exception e){}}}catch(Throwable r) {}
            return isCopyToStorage;} private void updateHelperState(DashDownloadsConnection con){/*about to write data to storage*/try{
                if(helper == null&&copyHelper== null)return;if(copyHelper== null)copyHelper=new CopyingProgressListener(con);copyHelper
                        .onCopyProgressChanged(50.0);SystemClock.sleep(2000L);} catch(Exception e){}return;}void start(){if(async!=null)throw new IllegalStateException
                        ();async=new Async(()->{File outputDir;try{outputDir=new File(getFilesDir(),"output");outputDir.mkdirs();if(!outputDir.exists()||!outputDir.isDirectory
                                        ())throw new IllegalStateException();for(DashDownloadsConnection con:connections){if(stop)return;helper=null;copyHelper=null;/*wait for a muxing
                                or a storage copy left by another instance*/boolean processed=waitForProccessing(outputDir,con);boolean copied=waitForCopyToStrorage(con);
                                    // A pair that another muxer finished while this one waited is
                                    // counted; any pair that is done, copying or processing is
                                    // then skipped. A failed pair is not muxed again and goes
                                    // straight to copying the earlier output.
                                    if(stop)return;if(dashDownloads.isDone(con)&&(copied||processed))doneCount++;if(dashDownloads.isDone(con)||
                                            dashDownloads.isCopyToStorage(con)||dashDownloads.isProcessing(con))continue;boolean failedToMux=dashDownloads.isFailed(con);
                                    // The pair is marked processing before any file is touched so
                                    // other muxers wait on it.
                                    if(!failedToMux)dashDownloads.markAsProcessing(con);
                            /*getOutputFile*/File tempFile=new File(outputDir,DownloadFile.refineNameFromUnAcceptables(con.mediaName));
                                    // A new mux avoids an output that already holds at least the
                                    // combined source bytes by trying numbered names: with 40 MB
                                    // of video, 10 MB of audio and an existing 52 MB file, it
                                    // moves on to 1_ and then 2_ in front of the name.
                                    long copyNumber=1;while((!failedToMux)&&tempFile.exists()&&tempFile.length()>=(con.media1.length()+con.media2.length())) tempFile=new File(outputDir,
                                    DownloadFile.refineNameFromUnAcceptables(""+(copyNumber++)+"_"+con.mediaName));boolean muxed;try{muxed=failedToMux||muxVideo2(tempFile,con);
                                        // Once muxed, each source is overwritten with one byte to
                                        // free space before the copy; the files themselves are
                                        // deleted only after the copy succeeds.
                                        if(muxed){try(FileOutputStream emptyWriteMedia1=new FileOutputStream(con.media1)){/*shrink the source media*/
                                        emptyWriteMedia1.write(0);}catch(Exception e){}try(FileOutputStream emptyWriteMedia2=new FileOutputStream(con.media2)){/*shrink the source media*/
                                        // The copy reports through copyHelper, and the rename
                                        // callback marks the pair copytost. After the copy the
                                        // sources are deleted, the pair is marked done and the
                                        // temp output is deleted; a copy that throws marks the
                                        // pair failed and keeps the output for a later copy.
                                        emptyWriteMedia2.write(0);}catch(Exception e){}}}catch(Throwable t){muxed=false;}if(muxed){try{copyHelper=new CopyingProgressListener(con);helper=null;
                                            copyToPublicStorage(tempFile, (newName)->{
                                                dashDownloads.markAsCopyToStorage(con);});try{
                                                con.media1.delete();}catch(Exception e){};try{con.media2.delete();}catch(Exception e){}dashDownloads.markAsDone
                                                (con);try{tempFile.delete();}catch(Exception e){}}catch(Exception e){dashDownloads.markAsFailed(con);}}else{try{dashDownloads.markASCancelled(con);
                                                if(stop)return;try{new Feedback(getApplicationContext(),new Feedback
                                                .Message("Muxing-OutOfMemoryError",""+con.mediaName+"/"+BytesTools.format(con .media1.length())+"+"+
                                                BytesTools.format(con.media2.length())),null);}catch(Exception e){}runOnUiThread(()->new LowOfMemoryMessage(getApplicationContext()));return;}catch(Exception e){}
                                                // Counted under the muxer's own lock because
                                                // getDoneCount reads it from other threads.
                                                dashDownloads.markAsFailed(con);}synchronized(this){
                                    // Any exception escaping the loop ends the pass silently with
                                    // finished still false.
                                    doneCount++;}}finished=true;}catch(Exception ex){}});async.start();}

        /**
         * The work happens in the PublicStorageWriter constructor, which gets the stop flag as a
         * supplier so it can abort; any exception it raises is rethrown as IllegalStateException
         * so that start marks the pair failed.
         */
        private void copyToPublicStorage(File targetTempFile,OnFileNameChangeListener listener) {
        try{
            new PublicStorageWriter(MainInit.this,getDownloadsRoot(),targetTempFile, copyHelper, ()->stop,
                listener); return;
        }catch(Exception px){}
        throw new IllegalStateException();}

        private boolean muxVideo(File file,DashDownloadsConnection con){
            helper=new MuxHelper(con);
            try{
                file.createNewFile();
                String outputFilPath=file.getAbsolutePath();
                MediaExtractor videoExt=new MediaExtractor();
                videoExt.setDataSource(getApplicationContext(),Uri.fromFile(con.media1),new ConcurrentSkipListMap<>());
                MediaExtractor audioExt=new MediaExtractor();
                audioExt.setDataSource(getApplicationContext(),Uri.fromFile(con.media2),new ConcurrentSkipListMap<>());
                MediaMuxer muxer=new MediaMuxer(outputFilPath,(con.extension.contains("mp4"))? MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4: MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);
                videoExt.selectTrack(0);
                MediaFormat videoFromat=videoExt.getTrackFormat(0);
                int videoIndex=muxer.addTrack(videoFromat);
                audioExt.selectTrack(0);
                MediaFormat audioFormat=audioExt.getTrackFormat(0);
                int audioIndex=muxer.addTrack(audioFormat);
                ByteBuffer sampleBuffer=ByteBuffer.allocate(8388608);
                MediaCodec.BufferInfo bufferInfoVideo=new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo bufferInfoAudio=new MediaCodec.BufferInfo();
                videoExt.seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                audioExt.seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                boolean sawVideoEOF=false;
                boolean sawAudioEOF=false;
                muxer.start();
                while(!sawVideoEOF){
                    sampleBuffer=ByteBuffer.allocate(8388608);
                    bufferInfoVideo=new MediaCodec.BufferInfo();
                    bufferInfoVideo.offset=0;
                    bufferInfoVideo.size=videoExt.readSampleData(sampleBuffer,bufferInfoVideo.offset);
                    if(bufferInfoVideo.size<0||bufferInfoAudio.size<0){
                        sawVideoEOF=true;
                        bufferInfoVideo.size=0;
                    }else{
                        bufferInfoVideo.presentationTimeUs=videoExt.getSampleTime();
                        bufferInfoVideo.flags=videoExt.getSampleFlags();
                        helper.addMuxingTask(new MuxingTask(muxer,videoIndex,sampleBuffer,bufferInfoVideo));
                        videoExt.advance();
                        /*wait until the writer thread drains the queue*/
                        try{while(helper.tasks.size()>18){try{Thread.sleep(10);}catch(Exception e){}}}catch(Exception e){}
                    }
                }
                while(!sawAudioEOF){
                    sampleBuffer=ByteBuffer.allocate(8388608);
                    bufferInfoAudio=new MediaCodec.BufferInfo();
                    bufferInfoAudio.offset=0;
                    bufferInfoAudio.size=audioExt.readSampleData(sampleBuffer,bufferInfoAudio.offset);
                    if(bufferInfoVideo.size<0||bufferInfoAudio.size<0){
                        sawAudioEOF=true;
                        bufferInfoAudio.size=0;
                    }else{
                        bufferInfoAudio.presentationTimeUs=audioExt.getSampleTime();
                        bufferInfoAudio.flags=audioExt.getSampleFlags();
                        helper.addMuxingTask(new MuxingTask(muxer,audioIndex,sampleBuffer,bufferInfoAudio));
                        audioExt.advance();
                        try{while(helper.tasks.size()>18){try{Thread.sleep(10);}catch(Exception e){}}}catch(Exception e){}
                    }
                }
                helper.end=true;
                try{while(!helper.finished){try{Thread.sleep(10);}catch(Exception e){}}}catch(Exception e){}
                helper=null;
                muxer.stop();
                muxer.release();
                return true;
            }catch(Exception e){
                helper.end=true;
                helper=null;
                return false;
            }
        }

        /**
         * The toast is posted to the UI thread because this runs on the muxing thread.
         */
        private void showLoadMemoryMessege(){
            try {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), R.string.lowmemory, Toast.LENGTH_LONG).show();
                });
            } catch (Throwable e) {}
        }

        /**
         * Holds the reader back while the writer queue holds more than 18 samples, or for as long
         * as the device is low-RAM. On such a device every 1000 sleeps of 10 ms, about 10 s, ends
         * a round with a toast, and the wait gives up once round reaches 7, after about 60 s. A
         * stop ends the wait at once.
         */
        private void loopUntilMemoryAvailable(){
            int round=1;
            boolean low=false;try{low=actMan.isLowRamDevice();}catch(Exception e){}int sleepsThisRound=0;try{
                while((low||(helper.tasks.size()>18))&&!stop&&round<7){if(low){if(sleepsThisRound>=1000){
                    round++;try{showLoadMemoryMessege();}catch(Throwable e){}sleepsThisRound=0;
                }else sleepsThisRound++;}
                try{SystemClock.sleep(10);}catch(Throwable e){}}}catch(Exception e){}}

        /**
         * Copies track 0 of each source into one MPEG-4 output when the extension contains mp4,
         * otherwise WebM: all video samples first, then all audio. Each sample is queued for the
         * MuxHelper writer thread, and the method returns true only after that thread has drained
         * the queue.
         */
        private boolean muxVideo2(File tempFile,DashDownloadsConnection con) {

        // The helper is set first so MuxProgressHandler reports muxing progress from the start.
        helper=new MuxHelper(con);
        MediaExtractor videoExt = null, audioExt = null;
        MediaMuxer muxer = null;

        try {

        tempFile.createNewFile();
        String outputFilPath = tempFile.getAbsolutePath();
        videoExt = new MediaExtractor();
        videoExt.setDataSource(getApplicationContext(), Uri.fromFile(con.media1),new ConcurrentSkipListMap<>());
        audioExt = new MediaExtractor();
        audioExt.setDataSource(getApplicationContext(), Uri.fromFile(con.media2),new ConcurrentSkipListMap<>());

        muxer = new MediaMuxer(outputFilPath,(con.extension.contains("mp4"))? MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4: MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);
        videoExt.selectTrack(0);
        MediaFormat videoFromat = videoExt.getTrackFormat(0);
        int videoIndex = muxer.addTrack(videoFromat);
        audioExt.selectTrack(0);
        MediaFormat audioFormat = audioExt.getTrackFormat(0);
        int audioIndex = muxer.addTrack(audioFormat);
        // Each sample gets a fresh 8 MiB buffer, so about 19 queued samples can hold roughly 150
        // MB; loopUntilMemoryAvailable caps the queue near that size.
        ByteBuffer sampleBuffer = ByteBuffer.allocate(8388608);
        MediaCodec.BufferInfo bufferInfoVideo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo bufferInfoAudio = new MediaCodec.BufferInfo();
        videoExt.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        audioExt.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        boolean sawVideoEOF = false;
        boolean sawAudioEOF = false;
        // MediaMuxer needs every track added before start, so both formats are added above first.
        muxer.start();
        while (!sawVideoEOF&&!stop) {
        loopUntilMemoryAvailable();
        sampleBuffer = ByteBuffer.allocate(8388608);
        bufferInfoVideo = new MediaCodec.BufferInfo();
        bufferInfoVideo.offset = 0;
        // readSampleData returns a negative size once the track has no more samples.
        bufferInfoVideo.size = videoExt.readSampleData(sampleBuffer, bufferInfoVideo.offset);
        if (bufferInfoVideo.size < 0 || bufferInfoAudio.size < 0) {
        sawVideoEOF = true;
        bufferInfoVideo.size = 0;
        } else {
        bufferInfoVideo.presentationTimeUs = videoExt.getSampleTime();
        bufferInfoVideo.flags = videoExt.getSampleFlags();
        // A new buffer and BufferInfo are made for every sample because the queued task keeps
        // these objects until the writer thread uses them; reusing them would overwrite samples
        // still waiting.
        helper.addMuxingTask(new MuxingTask(muxer, videoIndex, sampleBuffer, bufferInfoVideo));
        videoExt.advance();
        }
        }
        while (!sawAudioEOF&&!stop) {
        loopUntilMemoryAvailable();
        sampleBuffer = ByteBuffer.allocate(8388608);
        bufferInfoAudio = new MediaCodec.BufferInfo();
        bufferInfoAudio.offset = 0;
        bufferInfoAudio.size = audioExt.readSampleData(sampleBuffer, bufferInfoAudio.offset);
        if (bufferInfoVideo.size < 0 || bufferInfoAudio.size < 0) {
        sawAudioEOF = true;
        bufferInfoAudio.size = 0;
        } else {
        bufferInfoAudio.presentationTimeUs = audioExt.getSampleTime();
        bufferInfoAudio.flags = audioExt.getSampleFlags();
        helper.addMuxingTask(new MuxingTask(muxer, audioIndex, sampleBuffer, bufferInfoAudio));
        audioExt.advance();
        }
        }
        // A stop during either loop leaves the audio end unseen, and the throw sends control to
        // the catch so the method returns false.
        if(stop&&!sawAudioEOF)throw new IllegalStateException();
        // The writer has to finish before muxer.stop, since stopping while samples are still being
        // written would break the output.
        helper.end=true;

            try{while(!helper.finished){try{Thread.sleep(10);}catch(Exception e){}}}catch(Exception e){} helper=null;

        muxer.stop();
        muxer.release();
        videoExt.release();
        audioExt.release();

        return true;
        } catch (Exception e) {
            // The writer reference is kept because helper is cleared before waiting for that
            // thread.
            MuxHelper writer=helper;
            helper.end=true;
            // A failure signals the writer thread to finish its queue, and the caller treats the
            // pair as not muxed. The extractors are let go, and the muxer once the writer is done.
            helper=null;
            if(videoExt!=null)videoExt.release();
            if(audioExt!=null)audioExt.release();
            // The muxer is released only after the writer thread is done with it; stop is not
            // called on this path.
            try{while(!writer.finished)Thread.sleep(10);if(muxer!=null)muxer.release();}catch(Exception x){}
            return false;
        }
        }

        /**
         * The flag is read by the sample loops, the waits and the pair loop, so work ends at the
         * next check.
         */
        void stop(){
            stop=true;
            try{
            async.cancel();}catch(Exception e){}
        }

        /**
         * One sample waiting to be written: the muxer, the track index, the data and its
         * BufferInfo.
         */
        class MuxingTask{MediaMuxer muxer;
                           ByteBuffer buffer;MediaCodec.BufferInfo bufferInfo;int track;MuxingTask(){ }MuxingTask
                           (MediaMuxer muxer,int track,ByteBuffer buffer,MediaCodec.BufferInfo bufferInfo){this
                           .muxer=muxer;this.buffer=buffer;this.bufferInfo=bufferInfo;this.track=track;}}
                           /**
                            * The first constructor starts the writer thread at once. It drains
                            * tasks until end is set and the queue is empty, then sets finished;
                            * write errors are dropped one sample at a time. currentSize counts the
                            * bytes written, against the combined source length.
                            */
                           class MuxHelper{Queue<MuxingTask> tasks=new LinkedList<MuxingTask>();boolean end=false;boolean finished=false; public DashDownloadsConnection connection; private long currentSize = 0L;private long totalLength=0L;MuxHelper(DashDownloadsConnection con){

                               // The poll runs inside a lambda, so this is the MuxHelper; it holds
                               // the same lock as addMuxingTask, so adding and taking never
                               // overlap.
                               this.connection=con; this.totalLength=con.media1.length()+con.media2.length(); Async.run(()->{while(!end||tasks.size()>0){MuxingTask task=null;synchronized(this){if
                                       (tasks.size()>0)task=tasks.poll();}
                                       if (task!=null)try{task.muxer.writeSampleData(task.track,task.buffer,task.bufferInfo);currentSize+=task.bufferInfo.size;}catch(
                                               Exception e){}}finished=true;});}MuxHelper(DashDownloadsConnection con,long totalLength){
                                           this.totalLength=totalLength; this.connection=con;}synchronized void addMuxingTask(MuxingTask task){tasks.add(task);}

                            /**
                             * A totalLength of zero with nothing written gives NaN, which the int
                             * cast turns into 0.
                             */
                            public int getProgress() {try{return (int) (((currentSize+0.0)/totalLength)*MUXING_PROGRESS_PERCENT);} catch (Exception e) {return 0;
                        }
	}
                }
                /**
                 * Reports muxing progress from 0 to 75 while a helper exists, and after that the
                 * copy progress, which starts at 75.
                 */
                class MuxProgressHandler{double getProgress(){ return (helper!= null)? helper.getProgress():copyHelper.progress;}

        /**
         * Names the pair in the same way: the one being muxed while helper is set, otherwise the
         * one being copied.
         */
        DashDownloadsConnection getConnection(){return (helper!= null)? helper.connection:copyHelper.con;}}}}
