/*
 * Serves the files of a downloads directory to browsers on the local Wi-Fi network through a
 * DirServer. The constructor refuses to run without Wi-Fi and builds a media provider for the
 * directory. It wires DirServerListenerImp as both the server's state listener and its response
 * builder. Requests for "/" get an HTML index built from a raw template, "/font.otf" gets a
 * bundled font, and any other path is looked up as a file. That lookup goes either straight to the
 * directory or, when Tools.isApi29OrMore is true, through the provider's content URIs. serve()
 * runs the server loop and shutdownService() stops it.
 */
package me.altedor.downit;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.altedor.kt.tools.Tools;
import me.altedor.tools.BytesTools;
import me.altedor.tools.DirServer;
import me.altedor.tools.Element;
import me.altedor.tools.WifiWrapper;

public class DownloadsWifiService {

  public static String TAG = "Main.Net";

  public static void log(String text) {
    Log.d(TAG, text);
  }

  private WifiWrapper wifi;

  private DirServer server;
  private File dir;
  private ExternalDownloadsProvider.AllMediaProvider provider;

  private Context context;

  public DownloadsWifiService(Context context, File dir) {
    wifi = new WifiWrapper(context);
    // Throws IllegalStateException when Wi-Fi is not connected, so callers must check connectivity
    // before constructing.
    if (!wifi.isWifiConnected()) {
      throw new IllegalStateException();
    }

    DirServerListenerImp serverListener = new DirServerListenerImp();
    server = new DirServer(serverListener, serverListener);
    this.dir = dir;
    // The index page and the file routes both read media from this single provider.
    provider = new ExternalDownloadsProvider(context, dir, -1).getAllFiles();
    this.context = context;
  }

  /**
   * getWifiIpAddressString
   *
   * @return ipaddress string or "0"
   */
  public String getWifiIpAddressString() {
    return wifi.getWifiIpAddressString();
  }

  /**
   * isServiceReachable
   *
   * @return whether Wi-Fi is connected
   */
  public boolean isServiceReachable() {
    return wifi.isWifiConnected();
  }

  /**
   * getServicePort
   *
   * @return service port
   */
  public int getServicePort() {
    return server.getPort();
  }

  /**
   * getServiceHostAddress
   *
   * @return ipaddress:port, or an empty string if there is no address
   */
  public String getServiceHostAddress() {
    String ipaddress = getWifiIpAddressString();
    String hostAddress = "";
    if ("0".equals(ipaddress)) return hostAddress;
    hostAddress = ipaddress + ":" + getServicePort();
    return hostAddress;
  }

  public void serve() {
    server.loop();
  }

  public void shutdownService() {
    server.shutdown();
  }

  /**
   * One row of the index page: display name, size, MIME type and the URL path a browser requests
   * to fetch the file.
   */
  private static class DownloadItem {
    public String name;

    public long size;

    public String urlpath;

    public String mime;

    DownloadItem() {}

    DownloadItem(String name, long size, String mime) {
      this.name = name;
      // With no extracted MIME type, the lower-cased extension is used instead, so the page can
      // show "type: mp4".
      this.mime = mime != null ? mime : extension();
      try {
        // The path is "/" plus the URL-encoded name; "my file.mp4" becomes "/my%20file.mp4". The
        // resource routes reverse this when the request arrives.
        this.urlpath = "/" + Uri.encode(name);
      } catch (Exception e) {
        throw new IllegalStateException();
      }
      this.size = size;
    }

    public String path() {
      return urlpath;
    }

    public String formatName() {
      return formatNameImp(name);
    }

    /**
     * Drops the last extension and turns runs of underscores into single spaces, leaving a
     * trailing space. For example, "my_video__clip.mp4" becomes "my video clip ". A name whose
     * only dot is at index 0 keeps it.
     */
    private String formatNameImp(String raw) {
      try {
        int dotIndex = raw.lastIndexOf(".");
        String stripedRaw = dotIndex > 0 ? raw.substring(0, dotIndex) : raw;
        String[] chunks = stripedRaw.split("_");
        String name = "";
        for (String str : chunks) {
          str = str.trim();
          if (str.length() > 0) {
            name += str + " ";
          }
        }
        return name;
      } catch (Exception e) {
        return raw;
      }
    }

    public String formatSize() {
      try {
        return BytesTools.format(size).toLowerCase();
      } catch (Exception e) {
        return "Unkown";
      }
    }

    public String extension() {
      try {
        int dotIndex = name.lastIndexOf(".");
        // A name with no dot past index 0 gives "Unkown".
        return dotIndex > 0 ? name.substring(dotIndex + 1).toLowerCase() : "Unkown";
      } catch (Exception e) {
        return "Unkown";
      }
    }

    public String getMimeType() {
      return mime;
    }
  }

  /**
   * Keeps the page text with its UTF-8 byte length, which index() sends as content-length; for
   * non-ASCII names this differs from the character count.
   */
  private static class IndexHtml {

    private String html;

    private int length;

    private IndexHtml(String rawHtml) {
      try {
        html = rawHtml;
        byte[] bytes = html.getBytes("UTF-8");
        length = bytes.length;
      } catch (Exception e) {
        throw new RuntimeException();
      }
    }

    @Override
    public String toString() {
      return html;
    }

    public int bytesLength() {
      return length;
    }
  }

  private static class IndexHtmlBuilder {

    /**
     * Builds a link opening in a new tab to item.path(), holding name, type and size divs styled
     * by the page's CSS classes.
     */
    private static Element fileView(DownloadItem item) {
      Element nameView = new Element("div", item.formatName());
      nameView.addCssClass("nm");
      Element typeView = new Element("div", "type: " + item.getMimeType());
      typeView.addCssClass("dt");
      Element sizeView = new Element("div", "size: " + item.formatSize());
      sizeView.addCssClass("dt");

      List<Element> data = Arrays.asList(nameView, typeView, sizeView);

      Element file = new Element("a", data);
      file.addAttribute("href", item.path());
      file.addAttribute("target", "_blank");
      file.addCssClass("item");

      return file;
    }

    public static IndexHtml build(Context context, List<DownloadItem> items) {
      List<Element> fileViews = new ArrayList<>();
      // An item whose view fails to build is left out of the page, while {downloads_count} is
      // still filled with items.size().
      for (DownloadItem item : items) {
        try {
          fileViews.add(fileView(item));
        } catch (Exception e) {
        }
      }
      Element root = new Element("div", fileViews);
      String html = fillIndexHtml(context, root.toString(), items.size());
      return new IndexHtml(html);
    }

    private static String fillIndexHtml(Context context, String holder, int count) {
      String html = rawIndexHtml(context);
      // The template must contain the {content_place_holder} and {downloads_count} markers for the
      // list and count to appear.
      return html.replace("{content_place_holder}", holder)
          .replace("{downloads_count}", String.valueOf(count));
    }

    private static String rawIndexHtml(Context context) {
      return stringOfRaw(context, R.raw.index, true);
    }

    /**
     * Reads the raw resource line by line. With linefilter, each line is trimmed and the lines are
     * joined with no separator, collapsing the template onto one line. Any failure becomes
     * IllegalStateException.
     */
    private static String stringOfRaw(Context context, int resId, boolean linefilter) {
      try {
        BufferedReader br =
            new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)));
        String line;
        String data = "";
        try {
          while ((line = br.readLine()) != null) {
            data += linefilter ? line.trim() : line;
          }
        } finally {
          br.close();
        }
        return data;
      } catch (Exception e) {
        throw new IllegalStateException();
      }
    }
  }

  /**
   * A non-static inner class, so it can read the service's context, dir and provider while
   * answering requests.
   */
  private class DirServerListenerImp
      implements DirServer.DirServerStateListener, DirServer.ResponseDataBuilder {

    @Override
    public void onInit(DirServer server) {}

    @Override
    public DirServer.ResponseData buildResponse(DirServer.RequestData requestData) {
      return route(requestData);
    }

    private DirServer.ResponseData route(DirServer.RequestData req) {
      // Paths are matched exactly. Everything else goes to resource(), which answers with empty
      // headers and an empty body when the file cannot be served.
      switch (req.path) {
        case "/":
          return index(req);
        case "/font.otf":
          return fontGet(req);
        default:
          return resource(req);
      }
    }

    private DirServer.ResponseData index(DirServer.RequestData req) {
      // The index is rebuilt on every request for "/".
      IndexHtml html = getIndexHtml();
      Map<String, String> headers = new ConcurrentHashMap<>();
      headers.put("content-type", "text/html");
      headers.put("content-length", html.bytesLength() + "");
      return new DirServer.ResponseData(headers, html.toString());
    }

    private IndexHtml getIndexHtml() {
      List<DownloadItem> itemList = new ArrayList<>();
      // When Tools.isApi29OrMore is false, sizes come from the files in dir. Otherwise, sizes come
      // from the provider and metadata is read through each media's content URI.
      if (!Tools.isApi29OrMore(context)) {
        itemList = getDownloadItemsOfFiles();
      } else {
        List<ExternalDownloadsProvider.Media> mediaList = provider.getMediaList();
        for (ExternalDownloadsProvider.Media media : mediaList) {
          String mime = null;
          // Each item gets its own retriever, released in a separate try. A failed extraction or
          // release leaves mime null, and the item is still listed.
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          try {
            retriever.setDataSource(context, media.getUri());
            mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
          } catch (Exception e) {
          }
          try { retriever.release(); } catch (Exception e) { }
          try {
            // Names are URL-decoded for display, matching the encoding DownloadItem applies to
            // build its path.
            itemList.add(new DownloadItem(Uri.decode(media.getName()), media.getSize(), mime));
          } catch (Exception e) {
          }
        }
      }
      return IndexHtmlBuilder.build(context, itemList);
    }

    private List<DownloadItem> getDownloadItemsOfFiles() {
      List<DownloadItem> items = new ArrayList<>();
      List<ExternalDownloadsProvider.Media> mediaList = provider.getMediaList();
      for (ExternalDownloadsProvider.Media media : mediaList) {
        try {
          File file = new File(dir, media.getName());
          String mime = null;
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          try {
            retriever.setDataSource(file.getAbsolutePath());
            mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
          } catch (Exception e) {
          }
          try { retriever.release(); } catch (Exception e) { }
          // The size is the file's length on disk under the provider's raw name, not the decoded
          // name.
          items.add(new DownloadItem(Uri.decode(media.getName()), file.length(), mime));
        } catch (Exception e) {
        }
      }
      return items;
    }

    private DirServer.ResponseData resource(DirServer.RequestData req) {
      try {
        if (!Tools.isApi29OrMore(context)) {
          return getResponceOfFiles(req);
        } else {
          return getResponceOfMedia(req);
        }
      } catch (Exception e) {
        return new DirServer.ResponseData(new ConcurrentHashMap<>(), "");
      }
    }

    private DirServer.ResponseData getResponceOfFiles(DirServer.RequestData req) {
      Map<String, String> headers = new ConcurrentHashMap<>();

      // The loop runs for i = 1 and 2. The first pass URL-encodes the name without its leading
      // slash. The second pass throws IllegalStateException if dir has no file with that encoded
      // name, which resource() turns into an empty response.
      String filename = req.path.replaceFirst("/", "");
      int count = 3;
      for (int i = 1; i < count; i++) {
        if (i == 1) {
          try {
            filename = Uri.encode(filename);
          } catch (Exception e) {
          }
        }
        File file = new File(dir, filename);
        if (!file.exists() && i == count - 1) {
          throw new IllegalStateException();
        }
      }

      File file = new File(dir, filename);

      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        // The download name in the header is the encoded file name.
        headers.put("content-disposition", "attachment; filename=\"" + filename + "\"");
        headers.put("content-length", String.valueOf(file.length()));

        // If metadata extraction fails, content-type is left out. The disposition and length
        // already put stay, and the file is still returned.
        retriever.setDataSource(file.getAbsolutePath());
        headers.put(
            "content-type", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
      } catch (Exception e) {
      }
      try { retriever.release(); } catch (Exception e) { }

      return new DirServer.ResponseData(headers, file);
    }

    private DirServer.ResponseData getResponceOfMedia(DirServer.RequestData req) {

      Map<String, String> headers = new ConcurrentHashMap<>();

      ExternalDownloadsProvider.Media media = null;
      String filename = req.path;

      // Makes up to two lookups that share one headers map. The first strips a slash and
      // URL-decodes. The second strips another slash from the decoded name, without decoding
      // again, and overwrites any headers from the first.
      for (int i = 1; i < 3; i++) {
        filename = filename.replaceFirst("/", "");
        if (i == 1) {
          try {
            filename = Uri.decode(filename);
          } catch (Exception e) {
          }
        }
        // The provider's media map is keyed by name. A miss leaves media null, so the header steps
        // and the stream opening below both fail quietly and the loop tries again.
        media = provider.getMediaMap().get(filename);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          headers.put("content-disposition", "attachment; filename=\"" + filename + "\"");
          headers.put("content-length", String.valueOf(media.getSize()));

          retriever.setDataSource(context, media.getUri());

          String mime =
              retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
          headers.put("content-type", mime);
        } catch (Exception e) {
        }
        try { retriever.release(); } catch (Exception e) { }

        try {
          Uri uri = media.getUri();
          ContentResolver resolver = context.getContentResolver();
          InputStream inpuStream = resolver.openInputStream(uri);
          return new DirServer.ResponseData(headers, inpuStream);
        } catch (Exception e) {
        }
      }

      // Reached when neither lookup yields an openable stream; resource() catches this and sends
      // an empty response.
      throw new IllegalStateException();
    }

    /**
     * Sends the bundled font with no headers at all, or an empty body if the resource cannot be
     * opened.
     */
    private DirServer.ResponseData fontGet(DirServer.RequestData req) {
      Map<String, String> headers = new ConcurrentHashMap<>();
      try {
        InputStream ins =
            context.getResources().openRawResource(R.raw.source_sans_pro_semibold);
        return new DirServer.ResponseData(headers, ins);
      } catch (Exception e) {
      }
      return new DirServer.ResponseData(headers, "");
    }
  }
}
