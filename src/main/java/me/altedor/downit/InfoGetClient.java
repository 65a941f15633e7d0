/*
 * Looks up remote file info for one URL on a ThreadController worker and hands the result to the
 * listener.
 */
package me.altedor.downit;

import me.altedor.tools.InfoGetListener;
import me.altedor.tools.RemoteFileTools;
import me.altedor.tools.ThreadController;

public class InfoGetClient extends ThreadController {


    private InfoGetListener<RemoteFileTools.RemoteFileInfo> listener;
    private String url;

    public InfoGetClient(String url, InfoGetListener<RemoteFileTools.RemoteFileInfo> listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void run() {
        try {
            RemoteFileTools.RemoteFileInfo info = RemoteFileTools.info(url);
            // stopped: the listener hears nothing
            if (Thread.currentThread().isInterrupted()) return;
            listener.onGet(info);
        } catch (Exception e) {
            // Any failure reaches the listener as null. The interrupt check is skipped on this
            // path, so a stopped worker whose lookup throws still reports null.
            listener.onGet(null);
        }
    }


}
