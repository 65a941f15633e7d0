/*
 * Starts downloads through one DownloadFile built from the folder, description and public flag
 * given at construction. The two-argument download passes a known name straight through and
 * returns the id. The listener form looks up the name from the URL on a new background thread,
 * enqueues the download and reports name and id on that same thread.
 */
package me.altedor.tools;

import android.content.Context;

public class DownloadHandler {
    private Context context;
    private DownloadFile downloader;
    private String relativePath;

    public DownloadHandler(Context context, String relativePath) {
        this.context = context;
        this.relativePath = relativePath;
        downloader = new DownloadFile(context, relativePath);
    }

    public DownloadHandler(Context context, String relativePath, String description) {
        this.context = context;
        this.relativePath = relativePath;
        downloader = new DownloadFile(context, relativePath);
        downloader.setDescription(description);
    }

    public DownloadHandler(Context context, String relativePath, String description, boolean publicDownload) {
        this.context = context;
        this.relativePath = relativePath;
        downloader = new DownloadFile(context, relativePath, publicDownload);
        downloader.setDescription(description);
    }

    public interface OnGettingNameListener {
        void onGetName(String filename, long downloadId);
    }

    public void download(String url, OnGettingNameListener listener) {
        // Returns at once; the listener runs on the worker thread, not the caller's, so UI work
        // inside it needs its own hand-off.
        new DownloadTh(url, listener).start();
    }

    public long download(String filename, String url) {
        return downloader.download(filename, url);
    }

    private final class DownloadTh extends Thread {
        private String url;
        private OnGettingNameListener listener;

        private DownloadTh(String url, OnGettingNameListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                String filename = RemoteFileTools.filenameOfUrl(url);
                // A URL with no resolvable name still downloads, under the name "Unknown".
                if (filename == null) filename = "Unknown";
                long downloadId = download(filename, url);
                listener.onGetName(filename, downloadId);
            } catch (Exception ignored) {
                listener.onGetName(null, -1);
            }
        }
    }


}
