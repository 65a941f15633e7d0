/*
 * Static Android helpers: dp/px conversion with the system display density, app version lookup,
 * API-level checks, window flags for drawing under system bars, DownloadManager lookups by id, and
 * reading a URL from the clipboard. Most lookups swallow exceptions and return a fallback ("", -1
 * or false) instead of throwing.
 */
package me.altedor.kt.tools;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import me.altedor.downit.ClipboardUrlDataListener;
import me.altedor.tools.Logger;

public class Tools {
    /**
     * Uses the system density, not a Context's, and truncates: 10 dp at density 2.75 gives 27.5,
     * then 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncates too: 27 px at density 2.75 gives 9.8, then 9, so a round trip through dpToPx can
     * lose a unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns an empty string if the package lookup throws.
     */
    public static String appVersion(Context context){
        try {
            return context.getPackageManager(). getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Returns -1 if the package lookup throws.
     */
    public static int appVersionCode(Context context){
        try {
            return context.getPackageManager(). getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignore) {
            return -1;
        }
    }

    public static boolean isApi29OrMore(Context context){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isApi21OrMore(Context context){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isApi28OrMore(Context context){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isApi26OrMore(Context context){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isKitKatAndMore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The flag is set only on KitKat or later, and any exception is ignored.
     */
    public static void transparentNavBarWindow(Window window) {
        try {
            if (Tools.isKitKatAndMore()) {
                window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Below API 28 nothing is changed. Otherwise it sets a translucent status bar and short-edges
     * cutout mode on the window's attributes object.
     */
    public static void enableEdgeToEdgeScreen(Window window){
        if(isApi28OrMore(window.getContext())){
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * Reads the local URI of the first matching row and keeps the part after the last '/',
     * trimmed: ".../Download/clip.mp4" gives "clip.mp4". The cursor is closed by
     * try-with-resources. A missing row, a null URI or any exception gives "".
     */
    public static String findNameOfDownload(long id, DownloadManager manager){
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);
            try (Cursor cursor = manager.query(q)) {
                cursor.moveToFirst();

                String downloadedFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                return downloadedFile.substring(downloadedFile.lastIndexOf("/") + 1).trim();
            }
        }catch(Exception ignore){
        }
        return "";
    }

    /**
     * True only for STATUS_SUCCESSFUL. A pending or failed download gives false, and so does an
     * unknown id, because reading an empty cursor throws.
     */
    public static boolean isDownloadFinished(long id, DownloadManager manager){
        try{
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);

            try (Cursor cursor = manager.query(q)) {
                cursor.moveToFirst();

                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            }
        }catch(Exception ignore){
            return false;
        }
    }

    public static String getTextFromClipData(Context context){
        // In logging state the testing URL is returned without touching the clipboard.
        if(Logger.isLoggingState())
            return Logger.getTestingUrl();

        String textHasUrl = "";
        try{
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard.hasPrimaryClip()) {
                // Only the first item of the primary clip is read. Its trimmed text is kept only
                // if ClipboardUrlDataListener.isUrl accepts it; null text throws and leaves "".
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                String urlStr = item.getText().toString().trim();
                if(ClipboardUrlDataListener.isUrl(urlStr))
                    textHasUrl = urlStr;
            }
        }catch(Exception ignore){}


        return textHasUrl;
    }
}
