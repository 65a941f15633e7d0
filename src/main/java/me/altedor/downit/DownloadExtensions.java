/*
 * Decides whether a URL ends in one of a fixed list of media, document, archive and executable
 * extensions. The list is rebuilt as a new array on every call, so get() hands out a new
 * fixed-size list each time.
 */
package me.altedor.downit;

import java.util.Arrays;
import java.util.List;

public class DownloadExtensions {

  public static List<String> get() {
    return Arrays.asList(getExtensionsArray());
  }

  public static boolean hasDownloadExtension(String url) {
    String extension = "";
    int index = url.lastIndexOf(".");
    if (index > 0) {
      index++;
      if (index < url.length()) {
        extension = url.substring(index);
        return isDownloadableExtension(extension);
      }
    }
    return false;
  }

  private static boolean isDownloadableExtension(String extension) {
    boolean result = false;
    // Trimming and lower-casing let "MP4 " match, since every list entry is lower case.
    extension = extension.trim().toLowerCase();
    for (String ext : getExtensionsArray()) {
      if (ext.equals(extension)) {
        result = true;
        break;
      }
    }
    return result;
  }

  private static String[] getExtensionsArray() {
    return new String[] {
      "mp4", "avi", "aac", "arc", "bin", "bz", "bz2", "csh", "doc", "docx", "epub",
      "odp", "odt", "oga", "ogv", "ogx", "pdf", "ppt", "pptx", "rar", "rtf",
      "sh", "tar", "tif", "tiff", "ts", "vsd", "wav", "weba", "webm",
      "zip", "3gp", "3g2", "7z", "msi", "exe", "ace", "aif", "arj", "asf", "gz", "gzip",
      "img", "iso", "lzh", "m4a", "m4v", "mkv", "mov","mp3", "mpa", "mpe", "mpeg", "mpg",
      "msu", "ogg", "ogv", "plj", "pps", "qt", "ra", "rm", "rmvb", "sea", "sit", "sitx",
      "wma", "wmv", "z","xls","xlsx","dmg"
    };
  }
}
