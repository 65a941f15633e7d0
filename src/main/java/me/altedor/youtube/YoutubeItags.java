package me.altedor.youtube;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.altedor.youtube.ItagInfo.Category;

/**
 * Public facts of YouTube's stream formats: muxed (video with sound), video-only and audio-only itags.
 */
public final class YoutubeItags
{
    private static final int[] MUXED_ITAGS = {5, 13, 17, 18, 22, 34, 35, 36, 37, 38, 43, 44, 45, 46, 59, 78};

    private static Map<Integer, ItagInfo> videoInfos;
    private static Map<Integer, ItagInfo> audioInfos;

    // Pairs of itag and height, all of one category and frame rate.
    private static void putVideo(Map<Integer, ItagInfo> map, Category category, int fps, int... itagHeights)
    {
        for (int i = 0; i + 1 < itagHeights.length; i += 2)
        {
            map.put(itagHeights[i], new VideoItagInfo(category, itagHeights[i + 1], fps));
        }
    }

    // Pairs of itag and bitrate in kbps.
    private static void putAudio(Map<Integer, ItagInfo> map, Category category, int... itagBitrates)
    {
        for (int i = 0; i + 1 < itagBitrates.length; i += 2)
        {
            map.put(itagBitrates[i], new AudioItagInfo(category, itagBitrates[i + 1]));
        }
    }

    public static Map<Integer, ItagInfo> buildVideoItagsInfo()
    {
        Map<Integer, ItagInfo> map = new HashMap<>();
        // muxed
        putVideo(map, Category.FLV, 0, 5, 240, 34, 360, 35, 480);
        putVideo(map, Category.THREE_GP, 0, 13, 144, 17, 144, 36, 240);
        putVideo(map, Category.MP4, 0, 18, 360, 22, 720, 37, 1080, 38, 3072, 59, 480, 78, 480);
        putVideo(map, Category.WEBM, 0, 43, 360, 44, 480, 45, 720, 46, 1080);
        // video only
        putVideo(map, Category.MP4, 0, 160, 144, 133, 240, 134, 360, 135, 480, 136, 720, 137, 1080, 264, 1440,
                266, 2160, 394, 144, 395, 240, 396, 360, 397, 480);
        putVideo(map, Category.MP4, 60, 298, 720, 299, 1080, 398, 720, 399, 1080);
        putVideo(map, Category.WEBM, 0, 278, 144, 242, 240, 243, 360, 244, 480, 245, 480, 246, 480, 247, 720,
                248, 1080, 271, 1440, 272, 2160, 313, 2160);
        putVideo(map, Category.WEBM, 60, 302, 720, 303, 1080, 308, 1440, 315, 2160);
        return map;
    }

    public static Map<Integer, ItagInfo> buildAudioItagsInfo()
    {
        Map<Integer, ItagInfo> map = new HashMap<>();
        putAudio(map, Category.MP4, 139, 48, 140, 128, 141, 256);
        putAudio(map, Category.WEBM, 171, 128, 172, 192, 249, 50, 250, 70, 251, 160);
        return map;
    }

    private static synchronized Map<Integer, ItagInfo> videoInfos()
    {
        if (videoInfos == null) videoInfos = buildVideoItagsInfo();
        return videoInfos;
    }

    private static synchronized Map<Integer, ItagInfo> audioInfos()
    {
        if (audioInfos == null) audioInfos = buildAudioItagsInfo();
        return audioInfos;
    }

    public static boolean isMuxedVideoItag(int itag)
    {
        for (int muxed : MUXED_ITAGS)
        {
            if (muxed == itag) return true;
        }
        return false;
    }

    public static boolean isVideoOnlyItag(int itag)
    {
        return videoInfos().containsKey(itag) && !isMuxedVideoItag(itag);
    }

    /**
     * Throws NullPointerException for an itag that is not a known video itag.
     */
    public static Category getVideoCategoryOfItag(int itag)
    {
        return videoInfos().get(itag).category;
    }

    /**
     * The audio itag of the map that can be muxed with video of the category (mp4 with m4a, webm
     * with webm), the highest bitrate first; -1 when there is none.
     */
    public static int getAudioItagOfVideoFrom(Category category, Map<Integer, String> audioMap)
    {
        int best = -1, bestKbps = -1;
        for (Integer itag : audioMap.keySet())
        {
            AudioItagInfo info = (AudioItagInfo) audioInfos().get(itag);
            if (info != null && info.category == category && info.bitrate.kbps > bestKbps)
            {
                best = itag;
                bestKbps = info.bitrate.kbps;
            }
        }
        return best;
    }

    /**
     * The entries of the map whose itag carries its own sound.
     */
    public static Map<Integer, String> getMuxedVideoFrom(Map<Integer, String> videoMap)
    {
        Map<Integer, String> muxed = new ConcurrentHashMap<>();
        for (Map.Entry<Integer, String> it : videoMap.entrySet())
        {
            if (isMuxedVideoItag(it.getKey())) muxed.put(it.getKey(), it.getValue());
        }
        return muxed;
    }
}
