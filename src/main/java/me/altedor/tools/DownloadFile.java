/*
 * Queues downloads with Android's DownloadManager and records them in a PrivateStorageSheet, so
 * later calls can list unfinished downloads and requeue failed ones. An instance holds a folder
 * relative to the public downloads directory or the app's own downloads directory. download cleans
 * the file name, enqueues the request and stores the returned id with the cleaned name. The static
 * methods read status back by id, and redownload rebuilds a failed download's folder and name and
 * enqueues it again through a new instance.
 */
package me.altedor.tools;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.altedor.kt.tools.PrivateStorageSheet;
import me.altedor.kt.tools.Tools;

public class DownloadFile {
    public static String TAG = "Main.MeteorD";

    public static void log(String data) {
        Log.d(TAG, data);
    }

    private Context context;
    /**
     * Shared by all instances and fetched lazily on the first download call.
     */
    private static DownloadManager manager;
    private String relativeDownloadPath;
    private String description;
    /**
     * True puts files under the public downloads directory, false under the app's external files
     * downloads directory.
     */
    private boolean publicDownload = true;
    private PrivateStorageSheet sheet;

    public DownloadFile(Context context, String relativeDownloadPath) {
        this.context = context;
        this.relativeDownloadPath = relativeDownloadPath;
        sheet = DownloadFile.getSheet(context);
    }

    public DownloadFile(Context context, String relativeDownloadPath, boolean publicDownload) {
        this.context = context;
        this.relativeDownloadPath = relativeDownloadPath;
        sheet = DownloadFile.getSheet(context);
        this.publicDownload = publicDownload;
    }

    /**
     * Every call opens the same named sheet, so instances and static methods read one shared
     * record.
     */
    private static PrivateStorageSheet getSheet(Context context) {
        return new PrivateStorageSheet(context, "me.altedor.tools.down_file");
    }

    /**
     * Keeps the id set under "downloads" plus, for each id, the cleaned file name under the id's
     * text.
     */
    private void updateSheet(long id, String fn) {
        Set<String> set = sheet.getSetOrEmpty("downloads");
        set.add(id + "");
        sheet.put("downloads", set);
        sheet.put(id + "", fn);
    }

    /**
     * Returns id and name pairs for each recorded download whose status is anything but
     * successful. An id whose parse or query throws is skipped but stays in the sheet.
     */
    public static List<KeyVal<String, String>> downloads(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        PrivateStorageSheet sheet = DownloadFile.getSheet(context);
        List<KeyVal<String, String>> result = new ArrayList<>();
        for (String id : sheet.getSetOrEmpty("downloads")) {
            try {
                long longId = Long.valueOf(id);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(longId);
                int status;
                try (Cursor cursor = downloadManager.query(query)) {
                    // The result of moveToFirst is not checked; when no row exists, getInt throws
                    // and the outer catch drops the id.
                    cursor.moveToFirst();
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    result.add(new KeyVal<>(id, sheet.get(id)));
                }
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    /**
     * Nothing is caught here, so an id with no row throws instead of returning false.
     */
    public static boolean isDownloadFailedOrPaused(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        int status;
        try (Cursor cursor = downloadManager.query(query)) {
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        return status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED;
    }

    /**
     * Unless the status is failed, the method only closes the cursor.
     */
    public static void redownload(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        cursor.moveToFirst();
        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

        if (cursor.getInt(statusIndex) == DownloadManager.STATUS_FAILED){
            String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // A download that failed before its file was made has no local URI: its title names
            // it, and it goes to the public downloads.
            String filename = path == null ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                    : new File(path).getName();
            // Both directories become URIs so the old file's folder can be tested against them by
            // prefix.
            URI publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toURI();
            URI privateDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toURI();
            // Resolving "." strips the file name and leaves the folder with a trailing slash.
            URI folder = path == null ? publicDir : URI.create(path).resolve(".");
            // A folder outside the app's own downloads is under the public ones.
            boolean publicDownload = privateDir.relativize(folder).isAbsolute();
            // The relative path recreates the same subfolder under the chosen base; for a
            // title-named download it is empty.
            path = (publicDownload ? publicDir : privateDir).relativize(folder).getPath();
            String remoteUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

            // All columns are read before the cursor closes, and the old entry is removed before
            // the new request gets its own id and sheet entry.
            cursor.close();
            downloadManager.remove(id);
            new DownloadFile(context, path, publicDownload).download(filename, remoteUrl);
        } else cursor.close();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the DownloadManager id, or -1 when anything throws, for example a url the Request
     * constructor rejects because it is not http or https.
     */
    public long download(String filename, String url) {
        try {
            if (manager == null) manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String refinedName = refineNameFromUnAcceptables(filename);
            // The cleaned name is placed under the relative folder, while the notification title
            // keeps the original name.
            String path = new File(new File(relativeDownloadPath), refinedName).getPath();
            request = publicDownload ? request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path)
                    : request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, path);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle(filename);
            request.setDescription(description == null ? "" : description);

            long id = manager.enqueue(request);
            // Records the cleaned name, so downloads() reports the name used on disk.
            updateSheet(id, refinedName);
            return id;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Falls back to plain character replacement if the length capping throws.
     */
    public static String refineNameFromUnAcceptables (String filename) {
        try {
            return partialNameRefine(filename);
        } catch (Exception ignored){
            return replaceInvalidChars(filename);
        }
    }

    /**
     * Each listed sequence becomes "_" in turn, so "my file?.txt" gives "my_file_.txt" and "a..b"
     * gives "a_b". Single dots stay, so extensions survive.
     */
    public static String replaceInvalidChars(String filename){
        String[] unaccept = {"\\", "/", "|", "&", "?", "*", ",", "-", " ", ":", ";", "#", "..", "[", "]", "<", ">", "+", "\"", "'", "\n", "\t", "\r"};
        for (int i = 0; i < unaccept.length; i++) {
            filename = filename.replace(unaccept[i], "_");
        }
        return filename;
    }

    private static String partialNameRefine (String filename){
        String result = replaceInvalidChars(filename);
        // Names over 64 characters keep an extension of up to 8 characters. With "pdf", the first
        // 61 characters lose their dots and ".pdf" is appended, for at most 65. With no usable
        // extension, the first 64 characters are kept without dots.
        if (result.length() > 64){
            String extension = Strings.pickExtensionOfUri(result);
            int extensionLength = extension == null ? Integer.MAX_VALUE : extension.length();
            boolean includeExtension = extensionLength <= 8;
            result = result.substring(0, includeExtension ? 64 - extensionLength : 64).replace(".", "");
            result += includeExtension ? "." +  extension : "";
            return result;
        } else return result;
    }

    private static String newFileIfExist (String filename){
        File file = new File(filename);

        if (file.exists()){
            String extension = filename.lastIndexOf(".") > 0 ? filename.substring(filename.lastIndexOf(".")) : "";
            String name = extension.isEmpty() ? filename : filename.substring(0, filename.lastIndexOf("."));
            long counter = 0;
            int lastUnderscore = name.lastIndexOf("_") + 1;
            if (lastUnderscore > 0) try {
                String numberPart = name.substring(lastUnderscore).trim();
                if (!numberPart.isEmpty()) counter = Long.valueOf(numberPart);
            } catch (Exception ignored){}
            filename = name + "_" + (counter + 1) + extension;
        }

        return filename;
    }

    public static boolean isDownloadFinished(long id, DownloadManager manager) {
        return Tools.isDownloadFinished(id, manager);
    }

}
