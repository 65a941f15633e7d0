/*
 * Static helpers for YouTube watch links and itag-keyed stream maps. The link checks match each of
 * six http/https prefixes joined to a list of hosts, and watchUrlOf turns short or shorts links
 * into a standard watch URL, throwing IllegalArgumentException for anything unrecognized. Itag
 * descriptions and extensions read tables that YoutubeItags builds lazily, cached in static
 * fields. The preference helpers return the first itag from a fixed list that is present in a map.
 */
package me.altedor.youtubeclient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.altedor.youtube.AudioItagInfo;
import me.altedor.youtube.ItagInfo;
import me.altedor.youtube.VideoItagInfo;
import me.altedor.youtube.YoutubeItags;
import me.altedor.youtube.YoutubeURLTranslator;

public class YoutubeLinks {
    /**
     * Filled on first use by the description or extension methods and reused afterwards; the
     * description methods cast values to VideoItagInfo or AudioItagInfo.
     */
    private static Map<Integer, ItagInfo> videoInfos;
    private static Map<Integer, ItagInfo> audioInfos;

    /**
     * For an entry whose category prints as mp4, with height 1080 and fps 60, this gives "MP4 1080
     * HD (60fps)"; an unknown itag gives "".
     */
    public static String descriptionOfVideoItag(int itag) {
        if (videoInfos == null) videoInfos = YoutubeItags.buildVideoItagsInfo();

        VideoItagInfo info = (VideoItagInfo)videoInfos.get(itag);
        String s = "";
        if (info != null) {
            s = info.category.toString().toUpperCase() + " " + info.height;

            // Only 720 and 1080 get HD and only 2160 gets 4K; any other height gets no tag.
            switch (info.height) {
                case 720:
                case 1080:
                    s += " HD";
                    break;

                case 2160:
                    s += " 4K";
                    break;
            }

            if (info.fps > 0) s += " (" + info.fps + "fps)";
        }

        return s;
    }

    public static String descriptionOfAudioItag(int itag) {
        if (audioInfos == null) audioInfos = YoutubeItags.buildAudioItagsInfo();

        AudioItagInfo info = (AudioItagInfo)audioInfos.get(itag);
        return (info != null) ? info.bitrate.toString() : "";
    }

    /**
     * The video table is checked first, so an itag found there never reaches the audio lookup; an
     * itag in neither table gives "".
     */
    public static String extensionOf(int itag) {
        if (videoInfos == null) videoInfos = YoutubeItags.buildVideoItagsInfo();
        if (audioInfos == null) audioInfos = YoutubeItags.buildAudioItagsInfo();

        ItagInfo info = videoInfos.get(itag);
        if (info != null) return "." + info.category.asExtension();

        info = audioInfos.get(itag);
        return (info != null)?"." + ((AudioItagInfo)info).bitrate.asExtension():"";
    }

    // Itags in order of preference
    public static int findPreferableVideoChoice(Map<Integer, String> map) {
        // A map holding both 18 and 22 yields 22, because 22 is listed earlier; -1 means none of
        // these itags is present.
        return findPreferableChoice(map, new int[] {38, 37, 22, 78, 59, 18, 46, 45, 44, 43, 36, 17, 13, 35, 34, 5, 136, 398, 247, 298, 302, 135, 134, 246, 245, 244});
    }

    public static int findPreferableAudioChoice(Map<Integer, String> map) {
        // For example, a map with 140 and 251 yields 251, since 251 comes before 140 here.
        return findPreferableChoice(map, new int[] {172, 171, 250, 249, 251, 141, 140, 139});
    }

    private static int findPreferableChoice(Map<Integer, String> map, int[] itags) {
        for (int itag : itags) {
            if (map.get(itag) != null) return itag;
        }

        return -1;
    }

    public static boolean isYoutubeWatchUrl(String strURL) {
        try {
            strURL = strURL.trim();
            strURL = removeSpacesFrom(strURL);

            return isYoutubeWatchValidUrl(strURL, new String[] {"youtube.com/watch?", "youtu.be/", "y2u.be/", "youtube.com/shorts/"});
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isYoutubeWatchValidUrl(String strURL, String[] hosts) {
        String[] prefixes = buildHttpPrefixes();
        for (String host : hosts) {
            for (String prefix : prefixes) {
                if (strURL.startsWith(prefix + host)) return true;
            }
        }

        return false;
    }

    private static String removeSpacesFrom(String strURL) {
        // Splitting "a  b" yields "a", "", "b"; empty pieces are skipped and the rest are joined
        // with nothing between them.
        String[] array = strURL.split(" ");
        String res = "";

        for (String it : array) {
            it = it.trim();
            if (it.isEmpty()) continue;

            res = res + it;
        }

        return res;
    }

    /**
     * Unlike isYoutubeWatchUrl, this neither trims nor removes spaces, and null input throws.
     */
    public static boolean isShortenedYoutubeWatchUrl(String strURL) {
        return isYoutubeWatchValidUrl(strURL, youtubeShortenHosts());
    }

    public static String buildYoutubeWatchUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    public static String watchUrlOf(String strURL) {
        if (isShortenedYoutubeWatchUrl(strURL)) {
            String[] array = strURL.split("/");
            if (array.length <= 0) throw new IllegalArgumentException();

            return buildYoutubeWatchUrl(array[array.length - 1]);
        }

        if (!isYoutubeWatchUrl(strURL)) throw new IllegalArgumentException() ;
        return strURL;
    }

    public static Map<Integer, String> buildMuxableVideoMap(YoutubeURLTranslator ut) {
        return buildMuxableVideoMap(ut.getVideoOnlyURLs(), ut.getAudioOnlyURLs());
    }

    /**
     * A muxed video itag counts as paired (audioItag 1), otherwise the audio itag for its category
     * is looked up in audioOnlyUrlMap. Only entries with a value above zero are copied into the
     * new map, and an exception skips just that entry.
     */
    public static Map<Integer, String> buildMuxableVideoMap(Map<Integer, String> videoOnlyUrlMap, Map<Integer, String> audioOnlyUrlMap) {
        Map<Integer, String> videoMap = new ConcurrentHashMap<>();

        for (Map.Entry<Integer, String> entry : videoOnlyUrlMap.entrySet()) {
            try {
                int itag = entry.getKey();

                int audioItag = 0;
                if (YoutubeItags.isMuxedVideoItag(itag)) audioItag = 1;
                else {
                    audioItag = YoutubeItags.getAudioItagOfVideoFrom(YoutubeItags.getVideoCategoryOfItag(itag), audioOnlyUrlMap);
                }

                if (audioItag > 0) videoMap.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {}


        }

        return videoMap;
    }

    /**
     * Unrecognized links throw IllegalArgumentException from watchUrlOf before
     * YoutubeURLTranslator sees them.
     */
    public static String getVideoId(String sourceUrl) {
        return YoutubeURLTranslator.getVideoId(watchUrlOf(sourceUrl));
    }

    private static String[] buildHttpPrefixes() {
        return new String[] {"http://www.", "http://", "http://m.", "https://www.", "https://", "https://m."};
    }

    /**
     * Shorts links appear here and in isYoutubeWatchUrl's host list, so watchUrlOf rewrites them
     * rather than returning them unchanged.
     */
    public static String[] youtubeShortenHosts() {
        return new String[] {"youtu.be/", "y2u.be/", "youtube.com/shorts/"};
    }
}
