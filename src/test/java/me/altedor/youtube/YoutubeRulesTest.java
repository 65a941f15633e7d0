/*
 * Unit tests of the YouTube parsing rules. YoutubeURLTranslator reads a title and a
 * comma-separated list of itag/url entries from a response body. It sorts the kept streams into
 * muxed, video-only and audio-only maps and rebuilds each kept URL's query with a sparams part
 * added. YoutubeItags classifies itags and picks, for a video category, the matching audio itag
 * from those available. It also filters a video map down to its muxed entries.
 */
package me.altedor.youtube;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import me.altedor.youtube.ItagInfo.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class YoutubeRulesTest {

    private static String part(int itag, String url) throws Exception {
        // An entry looks like "itag=18&url=" followed by the form-encoded URL.
        return "itag=" + itag + "&url=" + URLEncoder.encode(url, "utf-8");
    }

    @Test
    public void translatorKeepsPlaybackStreamsOfKnownItagsFromTheBody() throws Exception {
        String h = "https://rr2---sn-rules.googlevideo.com/";
        // Besides 18, 137 and 140, the entries are 251 under another path, 22 under watch, unknown
        // itag 999, and 43 with no itag in its URL.
        String body = "title=" + URLEncoder.encode("A: B", "utf-8") + "&"
                + String.join(",", part(18, h + "videoplayback?itag=18&mime=video%2Fmp4"), part(137, h + "videoplayback?itag=137"),
                part(140, h + "videoplayback_a?expire=9&itag=140"), part(251, h + "other/videoplayback?itag=251"),
                part(22, h + "watch?itag=22"), part(999, h + "videoplayback?itag=999"), part(43, h + "videoplayback?mime=x"));
        YoutubeURLTranslator t = new YoutubeURLTranslator("https://www.youtube.com/watch?v=abc", body, 0);
        assertEquals("A: B", t.getTitle());
        // titleOf reads the same title straight from the body, with no translator built.
        assertEquals("A: B", YoutubeURLTranslator.titleOf(body));
        // the query is rebuilt from the known names, in their order
        assertTrue(t.getVideoURLs().get(18).startsWith(h + "videoplayback?mime=video/mp4&itag=18&sparams="));
        // Only itag 18 is kept as muxed: 22's watch path and 43's URL are dropped.
        assertEquals(1, t.getVideoURLs().size());
        assertTrue(t.getVideoOnlyURLs().get(137).startsWith(h + "videoplayback?itag=137&sparams="));
        assertTrue(t.getAudioOnlyURLs().get(140).startsWith(h + "videoplayback_a?expire=9&itag=140&sparams="));
        // Itag 251, under other/videoplayback, is dropped, leaving only 140.
        assertEquals(1, t.getAudioOnlyURLs().size());
    }

    @Test
    public void itagChoiceRules() {
        assertTrue(YoutubeItags.isMuxedVideoItag(18) && YoutubeItags.isMuxedVideoItag(22));
        assertFalse(YoutubeItags.isMuxedVideoItag(137) || YoutubeItags.isVideoOnlyItag(22));
        assertTrue(YoutubeItags.isVideoOnlyItag(137) && YoutubeItags.isVideoOnlyItag(248));
        assertFalse(YoutubeItags.isVideoOnlyItag(140));
        assertEquals(Category.MP4, YoutubeItags.getVideoCategoryOfItag(137));
        assertEquals(Category.WEBM, YoutubeItags.getVideoCategoryOfItag(248));

        Map<Integer, String> audio = new HashMap<>();
        audio.put(139, "a48");
        audio.put(140, "a128");
        audio.put(249, "w50");
        audio.put(251, "w160");
        // For MP4 the pick is 140 over 139, and for WEBM it is 251 over 249.
        assertEquals(140, YoutubeItags.getAudioItagOfVideoFrom(Category.MP4, audio));
        assertEquals(251, YoutubeItags.getAudioItagOfVideoFrom(Category.WEBM, audio));
        audio.remove(140);
        audio.remove(139);
        // With no MP4 audio left the result is -1, even though WEBM audio remains; an empty map
        // also gives -1.
        assertEquals(-1, YoutubeItags.getAudioItagOfVideoFrom(Category.MP4, audio));
        assertEquals(-1, YoutubeItags.getAudioItagOfVideoFrom(Category.MP4, new HashMap<>()));

        Map<Integer, String> video = new HashMap<>();
        video.put(18, "v18");
        video.put(137, "v137");
        video.put(22, "v22");
        // Of 18, 137 and 22, only the muxed 18 and 22 are kept, with their values unchanged.
        Map<Integer, String> muxed = YoutubeItags.getMuxedVideoFrom(video);
        assertEquals(2, muxed.size());
        assertEquals("v22", muxed.get(22));
    }
}
