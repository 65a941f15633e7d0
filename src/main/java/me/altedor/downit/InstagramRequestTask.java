/*
 * Turns an Instagram link into download choices: the video first, then one numbered item per
 * image. The Async loader is shown in the owner's loading dialog, and its callback stores the info
 * and opens the multi-URL dialog.
 */
package me.altedor.downit;

import java.util.ArrayList;
import java.util.List;

import me.altedor.downit.MultiUrlInfoGetTask.MultiUrlItem;
import me.altedor.facebook.Facebook;
import me.altedor.facebook.InstagramFileInfo;
import me.altedor.facebook.InstagramImage;
import me.altedor.tools.Async;
import me.altedor.tools.LocaleStrings;
import me.altedor.tools.Sequence;

public final class InstagramRequestTask {

    private String url;
    private Main owner;
    private InstagramFileInfo info;
    private LocaleStrings strings = new LocaleStrings();


    public static void get(Main owner, String url) {
        new InstagramRequestTask(owner, url).start();
    }


    private InstagramRequestTask(Main owner, String url) {
        this.owner = owner;
        this.url = url;
        strings.put("video", "Video", "فديو");
        strings.put("image", "Image", "صورة");
    }

    private List<MultiUrlItem> buildUrls() {
        List<MultiUrlItem> imagesItems = buildItemsForImages(info.images);
        // Putting the video at index 0 keeps it first. If videoUrl is null, the dialog later drops
        // the item, and only the images remain.
        imagesItems.add(0, new MultiUrlItem(strings.get("video"), info.videoUrl, "mp4"));
        return imagesItems;
    }

    private List<MultiUrlItem> buildItemsForImages(List<InstagramImage> images) {
        // Null or empty image lists give a new mutable list, because buildUrls inserts into
        // whatever comes back.
        if (images == null || images.size() == 0)
            return new ArrayList<>();
        List<MultiUrlItem> items = new ArrayList<>(images.size());
        Sequence.doOn(
                images,
                (im, i) ->
                        items.add(new MultiUrlItem(strings.get("image") + " " + (i + 1), im.url, "jpg"))
        );
        return items;
    }


    private void start() {
        Async loader = Facebook.buildInstagramFileInfo(url, vinfo -> {
            try {
                info = vinfo;
                MultiUrlInfoGetTask.showView(owner, R.string.instagram_download_title, vinfo.title, buildUrls());
            } catch (Exception ignored) {
                // Any failure, including a null info, shows the dialog with no items, which
                // displays the restriction message.
                MultiUrlInfoGetTask.showView(owner, R.string.instagram_download_title, null, new ArrayList<>());
            }
        });

        owner.showAsyncLoadingDialog(loader);
    }


}
