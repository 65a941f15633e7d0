package me.altedor.tools;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteFileTools {

    public static class RemoteFileInfo {
        public final String url;
        public String name;
        public final long length;
        public String type = "";

        public RemoteFileInfo(String url, String name, long length) {
            this.url = url;
            this.name = name;
            this.length = length;
        }
    }

    /**
     * Asks the server with HEAD, else with the headers of a GET. The name comes from
     * Content-Disposition or the url's last path part; length is -1 when unknown. Null on failure.
     */
    public static RemoteFileInfo info(String url) {
        RemoteFileInfo info = info(url, "HEAD");
        return info != null ? info : info(url, "GET");
    }

    public static String filenameOfUrl(String url) {
        RemoteFileInfo info = info(url);
        return info == null ? null : info.name;
    }

    /**
     * An Async, not yet started, handing consumer a map url -> info of the urls found. A cancelled
     * one stops between urls and hands nothing.
     */
    public static Async asyncInfo(List<String> urls, ObjectConsumer<Map<String, RemoteFileInfo>> consumer) {
        return new Async(() -> {
            Map<String, RemoteFileInfo> infos = new HashMap<>();
            for (String url : urls) {
                if (Thread.currentThread().isInterrupted()) return;
                RemoteFileInfo info = info(url);
                if (info != null) infos.put(url, info);
            }
            consumer.accept(infos);
        });
    }

    private static RemoteFileInfo info(String url, String method) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            if (con.getResponseCode() >= 400) return null;
            String name = nameOfDisposition(con.getHeaderField("Content-Disposition"));
            RemoteFileInfo info = new RemoteFileInfo(url, name != null ? name : Uri.parse(url).getLastPathSegment(),
                    con.getContentLengthLong());
            if (con.getContentType() != null) info.type = con.getContentType();
            return info;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String nameOfDisposition(String disposition) {
        if (disposition == null) return null;
        Matcher m = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(disposition);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }
}
