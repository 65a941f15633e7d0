/*
 * Checks the page rules of Facebook: title and link extraction from served Facebook and Instagram
 * pages, reading of web view page data, and host matching. The builders are Async tasks that hand
 * their result to an ObjectConsumer. parsed starts one and waits until the consumer has run, so
 * each extraction can be asserted on directly. pageData builds the XML properties text the
 * builders are given.
 */
package me.altedor.downit;


import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import me.altedor.facebook.Facebook;
import me.altedor.facebook.FacebookVideoInfo;
import me.altedor.facebook.InstagramFileInfo;
import me.altedor.tools.Async;
import me.altedor.tools.ObjectConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PageRulesTest extends AppTest {

    @Test
    public void facebookPageValuesAreExtracted() throws Exception {
        serve("www.facebook.com", "rules/v1", "<html><head><title>Fox &amp; hen&#039;s run</title></head><script>"
                + "{\"hd_src_no_ratelimit\":\"https:\\/\\/x.rules\\/wrong.mp4\",\"hd_src\":null}"
                + "{\"hd_src\":\"https:\\/\\/v.rules\\/hd.mp4?a=1\\u0026b=2\",\"sd_src\":\"https:\\/\\/v.rules\\/sd.mp4\","
                + "\"audio\":[{\"url\":\"not a url\"},{\"url\":\"https:\\/\\/v.rules\\/a.mp4\"}]}</script></html>");
        FacebookVideoInfo info = parsed(c -> Facebook.buildFacebookVideoInfoFrom("https://www.facebook.com/rules/v1", c));
        assertEquals("Fox & hen's run", info.title);
        assertEquals("https://v.rules/hd.mp4?a=1&b=2", info.hdUrl);
        assertEquals("https://v.rules/sd.mp4", info.sdUrl);
        assertEquals(Arrays.asList("https://v.rules/a.mp4"), info.audioUrls);

        // the web view's page data: markup without a stream is refused; the stream lists when it found them
        assertFalse(Facebook.isValidFacebookData(pageData(false, "<div>nothing</div>"), "t"));
        // Valid page data whose DATA is JSON with VIDEO and AUDIO arrays; the title is passed in
        // separately.
        String lists = pageData(true, "{\"VIDEO\":[\"https://v.rules/1.mp4\"],\"AUDIO\":[\"https://v.rules/2.mp4\"]}");
        info = parsed(c -> Facebook.buildFacebookVideoInfoFromOfData(lists, "Bee", c));
        assertEquals("Bee", info.title);
        assertEquals("https://v.rules/1.mp4", info.moreInfo.getVideoList().get(0).getUrl());
        assertEquals("https://v.rules/2.mp4", info.moreInfo.getAudioList().get(0).getUrl());
    }

    @Test
    public void instagramPageValuesAreExtracted() throws Exception {
        serve("www.instagram.com", "p/rules1/index.html", "<title>Bo on Instagram: tea</title><script>{\"is_video\":false,"
                + "\"video_url\":\"https:\\\\/\\\\/i.rules\\\\/v.mp4?s=\\\\u00e9\",\"display_resources\":[{\"src\":\"https:\\/\\/i.rules\\/1.jpg\","
                + "\"config_width\":320,\"config_height\":320},{\"src\":\"https:\\/\\/i.rules\\/2.jpg\",\"config_width\":640}]}</script>");
        // A page with no title and no JSON, which falls back to the "instagramfile" title and null
        // links.
        serve("www.instagram.com", "p/rules2/index.html", "<p>no title</p>");
        InstagramFileInfo info = parsed(c -> Facebook.buildInstagramFileInfo("https://www.instagram.com/p/rules1/", c));
        assertEquals("Bo  tea", info.title);
        assertEquals("https://i.rules/v.mp4?s=\u00e9", info.videoUrl);
        assertEquals(2, info.images.size());
        assertEquals("https://i.rules/2.jpg", info.images.get(1).url);
        info = parsed(c -> Facebook.buildInstagramFileInfo("https://www.instagram.com/p/rules2/", c));
        assertEquals("instagramfile", info.title);
        assertNull(info.videoUrl);
        assertNull(info.images);
    }

    @Test
    public void linkHostsAreRecognised() {
        // A bare host without a scheme still counts, while the same name inside another host or
        // inside a path does not.
        for (String url : new String[]{"https://m.facebook.com/story.php?id=1", "https://fb.watch/abc/", "facebook.com/groups/9"})
            assertTrue(url, Facebook.isFacebook(url));
        for (String url : new String[]{"https://notfacebook.com/x", "https://example.com/facebook.com/x", "https://www.instagram.com/p/1/"})
            assertFalse(url, Facebook.isFacebook(url));
        assertTrue(Facebook.isInstagram("https://www.instagram.com/reel/1/"));
        assertFalse(Facebook.isInstagram("https://www.facebook.com/instagram.com"));
        assertTrue(Facebook.isFacebookGroup("https://www.facebook.com/groups/5/"));
        assertFalse(Facebook.isFacebookGroup("https://www.facebook.com/watch/5"));
    }

    /** Runs a parsing task built with a consumer that keeps its result, and gives that result. */
    private static <T> T parsed(Function<ObjectConsumer<T>, Async> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // The result is set before the done flag, so once waitFor sees done, the value is already
        // readable from this thread.
        task.apply(value -> {
            result.set(value);
            done.set(true);
        }).start();
        waitFor(done::get);
        return result.get();
    }

    /** The page data as UrlWebViewActivity stores it. */
    private static String pageData(boolean valid, String data) throws Exception {
        Properties properties = new Properties();
        properties.put("isValid", String.valueOf(valid));
        properties.put("DATA", data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // storeToXML writes UTF-8 by default, which is why the bytes are decoded as utf-8.
        properties.storeToXML(out, "new-data");
        return out.toString("utf-8");
    }
}
