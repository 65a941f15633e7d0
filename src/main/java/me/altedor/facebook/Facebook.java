/*
 * Static helpers that recognise Facebook and Instagram URLs and pull video, audio and image links
 * out of page text. The async entry points either fetch a page with Http.getAsync or wrap data the
 * caller already holds in an Async. They then hand one info object, or null when parsing throws,
 * to an ObjectConsumer. Facebook text goes through one of two parsers: one reads hd_src/sd_src
 * JSON keys and an audio array, the other reads HTML-escaped markup. Every reported URL must first
 * pass java.net.URL construction.
 */
package me.altedor.facebook;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.altedor.tools.Async;
import me.altedor.tools.ObjectConsumer;
import me.altedor.tools.Strings;
import me.altedor.tools.UTF8Decoder;
import me.altedor.tools.UrlHosts;
import me.altedor.tools.net.Http;

public class Facebook {

    /**
     * The given title wins unless it is null or blank, in which case the page's title tag is
     * tried. Example: title "  " with no title tag yields "facebookfile", as does any exception.
     */
    public static String buildTitleIfNull(String pageHmlt, String title){
        String defaultTitle = "facebookfile";

        try{
            title = title == null || title.trim().length() == 0 ? Strings.pickAsHtmlTag("title", pageHmlt) : title;
            return title == null ? defaultTitle : title;
        }catch(Exception ignore){
            return defaultTitle;
        }
    }

    public static boolean isFacebook(String urlStr){
        // Host matching is done entirely by UrlHosts; this only supplies the two patterns.
        return new UrlHosts(new String[]{"facebook.com", "fb."}).isHostUrl(urlStr);
    }

    public static boolean isFacebookGroup(String urlStr){
        return new UrlHosts(new String[]{"facebook.com/groups"}).isHostUrl(urlStr);
    }

    public static boolean isInstagram(String urlStr){
        return new UrlHosts(new String[]{"instagram.com"}).isHostUrl(urlStr);
    }

    /**
     * The response body is parsed in provideInfoTo, so the consumer gets a FacebookVideoInfo or
     * null.
     */
    public static Async buildFacebookVideoInfoFrom(String urlStr, ObjectConsumer<FacebookVideoInfo> consumer){
        return Http.getAsync(
                urlStr,
                html -> provideInfoTo(html,consumer));

    }

    /**
     * No request is made: the supplied data is parsed inside the new Async, with pageTitle as the
     * fallback title.
     */
    public static Async buildFacebookVideoInfoFromOfData(String data, String pageTitle, ObjectConsumer<FacebookVideoInfo> consumer){
        return new Async(
                () -> provideInfoTo2(data, pageTitle, consumer));

    }

    /**
     * If parsing throws, the consumer gets null. An exception thrown by the consumer itself is
     * caught here as well and leads to a second call with null.
     */
    private static void provideInfoTo(String html, ObjectConsumer<FacebookVideoInfo> consumer){
        try{
            consumer.accept(buildFacebookVideoInfo(html));
        }catch(Exception ignore){
            consumer.accept(null);
        }
    }

    /**
     * Both branches parse getData() of the wrapper rather than the raw string. Valid wrapped data
     * takes the FacebookVideoMoreInfo path, which itself falls back to the escaped-markup parser
     * if its constructor throws.
     */
    private static void provideInfoTo2(String oldFacebookData, String title, ObjectConsumer<FacebookVideoInfo> consumer){
        try{
            FacebookInterDataImp1 newFacebookData = new FacebookInterDataImp1(oldFacebookData);
            if(newFacebookData.isValidData())
                consumer.accept(buildFacebookVideoInfo3(
                                newFacebookData.getData(),
                                title)
                            );
            else
                consumer.accept(buildFacebookVideoInfo2(
                                newFacebookData.getData(),
                                title)
                            );
        }catch(Exception ignore){
            consumer.accept(null);
        }
    }

    private static FacebookVideoInfo buildFacebookVideoInfo(String html){
        FacebookVideoInfo fbInfo = new FacebookVideoInfo();
        fbInfo.title = Strings.pickAsHtmlTag("title", html);
        // An absent title tag gives the fixed name "facebookfile", so title is never null on this
        // path.
        fbInfo.title = fbInfo.title == null ? "facebookfile" : fbInfo.title;

        // A missing key (null) or a malformed string both end up as null here.
        fbInfo.hdUrl = nullOnInvalidUrl(Strings.pickAsJson("hd_src", html));
        fbInfo.sdUrl = nullOnInvalidUrl(Strings.pickAsJson("sd_src", html));

        String audiosJson = Strings.pickArrayAsJson("audio", html);
        try{
            // If anything here throws, for example when there is no audio array, audioUrls stays
            // null. Otherwise it holds only the entries that parsed as URLs. Double quotes are
            // stripped afterwards, in place.
            fbInfo.audioUrls = nullOnInvalidUrl(Strings.pickFromJsonArray(audiosJson, "url"));
            if(fbInfo.audioUrls != null){
                final int audioUrlCount = fbInfo.audioUrls.size();
                String temp = null;
                for (int i = 0; i < audioUrlCount; i++) {
                    temp = Strings.removeAll("\"", fbInfo.audioUrls.get(i));
                    fbInfo.audioUrls.set(i, temp);
                }
            }
        }catch(Exception ignore){}

        return fbInfo;
    }

    /**
     * Runs the escaped-markup parser and answers true only for a non-blank SD URL. The title
     * argument only affects the discarded title, and any exception gives false.
     */
    public static boolean isValidFacebookData(String oldFacebookData, String title){
        try{
            FacebookVideoInfo fb = buildFacebookVideoInfo2(
                    new FacebookInterDataImp1(oldFacebookData).getData(),
                    title
            );
            return (fb.sdUrl != null) && !fb.sdUrl.trim().isEmpty();
        }catch(Exception ignore){
            return false;
        }
    }

    /**
     * Takes the text between the first content=" after the first og:title and the next quote; 9 is
     * the length of content=". Example: og:title" content=" My clip " gives "My clip". A match at
     * index 0 counts as not found, and blank text keeps the passed title.
     */
    private static String findTitleWithFilter2(String html, String title){
        try{
            String lastKey = "og:title";
            int lastKeyIdx = html.indexOf(lastKey);
            String result = title;

            if(lastKeyIdx > 0) {
                int foundIdx = html.indexOf("content=\"", lastKeyIdx);
                if(foundIdx > 0){
                    foundIdx += 9;
                    int secondIdx = html.indexOf("\"", foundIdx);
                    if(secondIdx > 0) {
                        String aTitle = html.substring(foundIdx, secondIdx).trim();
                        if(aTitle.length() > 0)
                            result = aTitle;
                    }
                }
            }


            return result;
        }catch(Exception ignore){}
        return title;
    }

    /**
     * On this path title is used as given, with no fallback, and hdUrl/sdUrl stay null; only
     * moreInfo is filled.
     */
    private static FacebookVideoInfo buildFacebookVideoInfo3(String data, String title){
        try{
            FacebookVideoInfo fbInfo = new FacebookVideoInfo();
            fbInfo.title = title;
            fbInfo.moreInfo = new FacebookVideoMoreInfo(data);

            return fbInfo;
        }catch(Exception ignore){
            return buildFacebookVideoInfo2(data, title);
        }
    }

    /**
     * Reads HTML-escaped markup. The SD URL sits between video&quot; and &quot;, and must be
     * unescaped.
     */
    private static FacebookVideoInfo buildFacebookVideoInfo2(String html, String pageTitle){
        FacebookVideoInfo fbInfo = new FacebookVideoInfo();
        // Title order: og:title content, else pageTitle, else the title tag, else "facebookfile".
        String aTitle = findTitleWithFilter2(html, pageTitle);
        fbInfo.title = aTitle == null || aTitle.trim().length() == 0 ? Strings.pickAsHtmlTag("title", html) : aTitle;
        fbInfo.title = fbInfo.title == null ? "facebookfile" : fbInfo.title;

        String start = "video&quot;";
        String end = "&quot;,";
        fbInfo.sdUrl = Strings.pickFrom(html, start, end);
        try{
            // The start marker and every &quot; are removed, &amp; is unescaped and all
            // backslashes are dropped, so an escaped \/ becomes /.
            fbInfo.sdUrl = fbInfo.sdUrl.replace(start, "");
            fbInfo.sdUrl = fbInfo.sdUrl.replace("&quot;", "");

            fbInfo.sdUrl = fbInfo.sdUrl.replace("&amp;", "&");
            fbInfo.sdUrl = fbInfo.sdUrl.replace("\\", "");

            // Everything before the first "http" is cut off. With no "http", indexOf gives -1 and
            // substring throws; a null pick throws at replace. Both cases land in the catch below.
            int idxOfHttp = fbInfo.sdUrl.indexOf("http");
            fbInfo.sdUrl = nullOnInvalidUrl(fbInfo.sdUrl.substring(idxOfHttp));
        }catch(Exception ignore){
            // no URL in the segment: nothing valid is reported
            fbInfo.sdUrl = null;
        }

        // Same audio handling as the raw-HTML parser: valid URLs only, quotes stripped, null on
        // any exception.
        String audiosJson = Strings.pickArrayAsJson("audio", html);
        try{
            fbInfo.audioUrls = nullOnInvalidUrl(Strings.pickFromJsonArray(audiosJson, "url"));
            if(fbInfo.audioUrls != null){
                final int audioUrlCount = fbInfo.audioUrls.size();
                String temp = null;
                for (int i = 0; i < audioUrlCount; i++) {
                    temp = Strings.removeAll("\"", fbInfo.audioUrls.get(i));
                    fbInfo.audioUrls.set(i, temp);
                }
            }
        }catch(Exception ignore){}

        return fbInfo;
    }

    /**
     * Only the syntax is checked, and no connection is opened. Null or malformed input returns
     * null, and a valid string is returned unchanged.
     */
    private static String nullOnInvalidUrl(String url){
        try {
            new URL(url);
            return url;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Keeps valid entries in their original order, and the result is empty when none are valid. A
     * null list throws at size(), which both callers catch.
     */
    private static List<String> nullOnInvalidUrl(List<String> urls){
        List<String> vUrls = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            String vUrl = nullOnInvalidUrl(urls.get(i));
            if(vUrl != null)
                vUrls.add(vUrl);
        }

        return vUrls;
    }

    /**
     * Get instagram html and parse its file info
     */
    public static Async buildInstagramFileInfo(String urlStr, ObjectConsumer<InstagramFileInfo> consumer){
        return Http.getAsync(
                urlStr,
                html ->{
                    // As with the Facebook fetch, a parsing exception turns into a null for the
                    // consumer.
                    try{
                        consumer.accept(
                                buildInstagramInfo(html)
                        );
                    }catch(Exception e){ consumer.accept(null);}
                });
    }

    private static InstagramFileInfo buildInstagramInfo(String html){
        InstagramFileInfo instaInfo = new InstagramFileInfo();
        instaInfo.title = Strings.pickAsHtmlTag("title", html);
        String defaultFName = "instagramfile";
        String ofInst = "on Instagram:";
        // Every occurrence of "on Instagram:" is removed from the title tag text; no tag gives
        // "instagramfile".
        instaInfo.title = instaInfo.title == null ? defaultFName : Strings.removeAll(ofInst, instaInfo.title);



        Strings.pickAsJson("is_video", html);
        String video_url = Strings.pickAsJson("video_url", html);
        // Both picked URLs pass through UTF8Decoder.decode before being stored.
        video_url = UTF8Decoder.decode(video_url);
        instaInfo.videoUrl = video_url;

        String display_url = Strings.pickAsJson("display_url", html);
        display_url = UTF8Decoder.decode(display_url);
        instaInfo.mainImageUrl = display_url;

        String imgJson = Strings.pickArrayAsJson("display_resources", html);
        String src_s = "src";
        String config_width_s = "config_width";
        String config_hieght_s = "config_hieght";
        try{
            // The src, config_width and config_hieght values are read from the same
            // display_resources array as three separate lists.
            List<String> src = Strings.pickFromJsonArray(imgJson, src_s); //given images all desired resolution images
            List<String> width = Strings.pickFromJsonArray(imgJson, config_width_s);
            List<String> height = Strings.pickFromJsonArray(imgJson, config_hieght_s);

            // One InstagramImage is created per src entry, in order, holding its decoded URL.
            instaInfo.images = new ArrayList<>();

            for(String url : src){
                InstagramImage aImage = new InstagramImage();
                instaInfo.images.add(aImage);
                aImage.url = UTF8Decoder.decode(url);
            }

            // Every width, and below every height, is written to the first image, which ends up
            // with the last value. With no images, get(0) throws, the rest is skipped, and images
            // stays as built so far.
            for(String eachWidth : width){
                instaInfo.images.get(0).width = eachWidth;
            }

            for(String eachHeight : height){
                instaInfo.images.get(0).height = eachHeight;
            }
        }catch(Exception ignore){}

        return instaInfo;
    }
}
