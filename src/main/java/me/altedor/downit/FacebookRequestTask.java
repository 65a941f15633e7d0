/*
 * Turns a Facebook link, or an already fetched page body with its title, into download choices and
 * shows them in the multi-URL dialog. Both entry points build the info through an Async loader
 * that is handed to the owner's loading dialog. When the loader's callback delivers the info, it
 * is stored in the info field, and buildUrls or buildUrls2 turns it into items. Each label is
 * stored in the strings table with two translations.
 */
package me.altedor.downit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.altedor.downit.MultiUrlInfoGetTask.MultiUrlItem;
import me.altedor.facebook.Facebook;
import me.altedor.facebook.FacebookAudio;
import me.altedor.facebook.FacebookVideo;
import me.altedor.facebook.FacebookVideoInfo;
import me.altedor.tools.Async;
import me.altedor.tools.LocaleStrings;

public final class FacebookRequestTask {

    private String url;
    private Main owner;
    private FacebookVideoInfo info;
    private LocaleStrings strings = new LocaleStrings();


    public static void get(Main owner, String url) {
        new FacebookRequestTask(owner, url).start();
    }

    public static void getFromData(Main owner, String url, String body, String title) {
        new FacebookRequestTask(owner, url).startWith(body, title);
    }

    private FacebookRequestTask(Main owner, String url) {
        this.owner = owner;
        this.url = url;
        strings.put("hd", "High Quality", "دقة عالية");
        strings.put("sd", "Standard Quality", "دقة اعتيادية");
        strings.put("audio", "Music Only", "صوت فقط");
        strings.put("video", "Video", "فديو");
    }

    private List<MultiUrlItem> buildUrls() {

        // Always returns three items (HD, SD, first audio URL); a null URL here is not an error,
        // because MultiUrlInfoGetTask drops items with a null field.
        return Arrays.asList(
                new MultiUrlItem(strings.get("hd"), info.hdUrl, "mp4"),
                new MultiUrlItem(strings.get("sd"), info.sdUrl, "mp4"),
                new MultiUrlItem(
                        strings.get("audio"),
                        (info.audioUrls != null && info.audioUrls.size() > 0 ? info.audioUrls.get(0) : null),
                        "mp4")
        );
    }

    /**
     * Used when moreInfo is present: one item per video and one per audio, so several items can
     * share the same label.
     */
    private List<MultiUrlItem> buildUrls2() {
        List<MultiUrlItem> items = new ArrayList<>();

        for (FacebookVideo v : info.moreInfo.getVideoList())
            items.add(new MultiUrlItem(strings.get("video"), v.getUrl(), "mp4"));

        for (FacebookAudio a : info.moreInfo.getAudioList())
            items.add(new MultiUrlItem(strings.get("audio"), a.getUrl(), "mp4"));

        return items;
    }


    private void start() {
        Async loader = Facebook.buildFacebookVideoInfoFrom(url, vinfo -> {
            try {
                info = vinfo;
                // All three fields must be non-null. Otherwise the exception, like any other
                // thrown here, falls through to the catch, which calls owner.showFBTask instead of
                // showing the dialog.
                if (vinfo.sdUrl != null && vinfo.hdUrl != null && vinfo.audioUrls != null)
                    MultiUrlInfoGetTask.showView(owner, R.string.facebook_download_title, vinfo.title, buildUrls());
                else
                    throw new IllegalStateException();

            } catch (Exception ignored) {
                owner.showFBTask();
            }
        });

        owner.showAsyncLoadingDialog(loader);
    }

    private void startWith(String body, String title) {
        Async loader = Facebook.buildFacebookVideoInfoFromOfData(body, title, vinfo -> {
            try {
                info = vinfo;
                // With no moreInfo the three fixed items are used, otherwise the video and audio
                // lists.
                MultiUrlInfoGetTask.showView(owner, R.string.facebook_download_title, vinfo.title,
                        (vinfo.moreInfo == null ? buildUrls() : buildUrls2()));
            } catch (Exception ignored) {
                // An empty list with a null name is safe to pass: showView returns after the
                // restriction message, before it reads the name.
                MultiUrlInfoGetTask.showView(owner, R.string.facebook_download_title, null, new ArrayList<>());
            }
        });

        owner.showAsyncLoadingDialog(loader);
    }

}
