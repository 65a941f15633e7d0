/*
 * Shows a dialog listing download choices for one name. Items arrive as MultiUrlItem and are kept
 * in three lists that share indexes. The first time the dialog is shown, it fetches the size of
 * every URL asynchronously, then adds sizes to the rows with an animation. Tapping a row either
 * opens the stacked download-info dialog, when that URL's info is known, or starts a direct
 * download. The info dialog gets showView as its callback, so returning reopens this dialog, which
 * reuses the cached map without fetching again.
 */
package me.altedor.downit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.altedor.kt.tools.BannerAdsLoader;
import me.altedor.tools.Async;
import me.altedor.tools.BytesTools;
import me.altedor.tools.RemoteFileTools;

public final class MultiUrlInfoGetTask {

    /**
     * urls, extensions and titles always grow together, so index i describes the same item in all
     * three.
     */
    private final List<String> urls = new ArrayList<>();
    private final List<String> extensions = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private String name;
    private Main act;
    /**
     * Null until the async fetch finishes. It is written in the callback and read in
     * handleThisUrl, both under this object's lock.
     */
    private Map<String, RemoteFileTools.RemoteFileInfo> urlsInfosMap = null;
    private Async urlsInfoLoader = null;
    private int viewTitle;
    private LayoutInflater inflater;
    private BannerAdsLoader banner;


    public static void showView(Main act, int title, String name, List<MultiUrlItem> items) {
        // Building and showing happen on the UI thread, and any exception is swallowed, so a
        // failure shows nothing.
        act.runOnUiThread(() -> {
            try {
                new MultiUrlInfoGetTask(act, title, name, items).showView();
            } catch (Exception ignored) {
            }
        });
    }

    private MultiUrlInfoGetTask(Main act, int title, String name, List<MultiUrlItem> items) {
        this.act = act;
        this.name = name;
        this.viewTitle = title;
        this.inflater = LayoutInflater.from(act);
        banner = new BannerAdsLoader(act);

        // only complete items are offered
        for (MultiUrlItem item : items) {
            // Items with any null field are dropped. If all are dropped, showView shows the
            // restriction message.
            if (item.url != null && item.extension != null && item.title != null) {
                urls.add(item.url);
                extensions.add(item.extension);
                titles.add(item.title);
            }
        }
    }


    private synchronized void handleThisUrl(MainInit.AppDialog dialog, String url, String extension) {

        // Before the fetch finishes, the map is null, so a tap falls through to a direct download.
        RemoteFileTools.RemoteFileInfo info = urlsInfosMap != null ? urlsInfosMap.get(url) : null;
        if (info != null) {
            // The file name is built from the dialog name and the item's extension, for example
            // "clip" and "mp4" give "clip.mp4".
            info.name = name + "." + extension;
            act.showStackDownloadInfoDialog(info, this::showView);
        } else {
            dialog.hide(false);
            act.download(name, url);
        }

    }


    private void showView() {

        MainInit.AppDialogParams params = new MainInit.AppDialogParams(R.string.cancel_text);
        // 8 * 150 + 22 gives a dialog height of 1222.
        params.height = 8 * 150 + 22;
        params.title = viewTitle;
        MainInit.AppDialog dialog = act.showAlertDialog(R.layout.multi_url_download_dialog, params);

        // Closing the dialog cancels a size fetch that is still running.
        dialog.setOnDoneListener((which, view) -> {
            if (urlsInfoLoader != null)
                urlsInfoLoader.cancel();
        });

        if (urls.size() <= 0) {
            showRestrictionMessege(dialog);
            return;
        }

        ViewGroup content = (ViewGroup) dialog.getContent();

        try {
            banner.loadAds((AdView) content.findViewById(R.id.adView));
        } catch (Exception ignored) {
        }


        ViewGroup loadingView = content.findViewById(R.id.loading_view);
        TextView nameView = content.findViewById(R.id.name);
        // Names over 80 characters are cut to their first 80.
        nameView.setText(name.length() > 80 ? name.substring(0, 80) : name);

        List<View> views = addViewsTo(dialog);

        // Only the first show fetches. Later shows, after returning from the info dialog, fill in
        // sizes at once without animation.
        if (urlsInfosMap == null) {

            loadingView.setVisibility(View.VISIBLE);

            urlsInfoLoader = RemoteFileTools.asyncInfo(urls, infosMap -> {
                // The lock matches handleThisUrl, so a tap never reads a half-published map.
                synchronized (MultiUrlInfoGetTask.this) {
                    urlsInfosMap = infosMap;
                }

                // The fetch callback does not touch views directly; all view changes are posted to
                // the UI thread.
                act.runOnUiThread(() -> {
                    View infiniteBar = loadingView.findViewById(R.id.indeterminateBar);
                    loadingView.removeView(infiniteBar);

                    TextView ltxt = loadingView.findViewById(R.id.loading_text);
                    updateTextOfLoadingToDone(ltxt);


                    // After a 1 s pause, the loading panel slides 1000 px down over 400 ms and is
                    // then removed from the content.
                    loadingView
                            .animate()
                            .setStartDelay(1000)
                            .setDuration(400)
                            .translationY(1000)
                            .withEndAction(() -> content.removeView(loadingView))
                            .start();

                    updateViews(views, true);
                });
            });

            urlsInfoLoader.start();

        } else updateViews(views, false);
    }

    private void updateTextOfLoadingToDone(TextView textView) {

        // The text starts 4000 px to the left and slides back into place over 400 ms.
        textView.setTranslationX(-4000f);
        textView.setText(R.string.done_text);

        textView
                .animate()
                .setDuration(400)
                .translationX(0)
                .start();

    }

    private List<View> addViewsTo(MainInit.AppDialog dialog) {

        ViewGroup container = dialog.getContent().findViewById(R.id.urls_info_container);

        // Rows are returned in the same order as urls, so updateViews can match row i to
        // urls.get(i).
        List<View> views = new ArrayList<>(urls.size());

        for (int i = 0; i < urls.size(); ++i) {
            TextView tv = (TextView) inflater.inflate(R.layout.multi_url_download_dialog_item, container, false);
            tv.setText(titles.get(i));
            setOnClick(dialog, tv, i);
            views.add(tv);
            container.addView(tv);
        }

        return views;
    }

    private void showRestrictionMessege(MainInit.AppDialog dialog) {

        ViewGroup container = dialog.getContent().findViewById(R.id.urls_info_container);
        container.addView(inflater.inflate(R.layout.restrictions_messege_view, container, false));

    }


    private void setOnClick(MainInit.AppDialog dialog, View v, final int index) {
        // The index is fixed when the row is made, and it resolves the URL and extension when the
        // row is tapped.
        v.setOnClickListener(vv -> {
            String url = urls.get(index);
            String extension = extensions.get(index);
            handleThisUrl(dialog, url, extension);
        });
    }


    private void updateViews(List<View> views, boolean animate) {

        String length;
        String url;
        RemoteFileTools.RemoteFileInfo info;

        int count = views.size();

        for (int i = 0; i < count; ++i) {
            url = urls.get(i);
            info = urlsInfosMap.get(url);
            // Unknown sizes become the text "unkown". Long.valueOf then throws, so the catch
            // appends " ( ? kb) " instead of a formatted size.
            length = info != null ? (info.length + "") : "unkown";
            TextView tv = (TextView) views.get(i);

            if (animate)
                tv.setTranslationX(-4000f);

            try {
                long l = Long.valueOf(length);
                tv.setText(tv.getText() + " ( " + BytesTools.format(l) + " )");

            } catch (Exception e) {
                tv.setText(tv.getText() + " ( ? kb) ");
            }

            tv.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(tv.getContext(), R.drawable.outline_arrow_forward_ios_white_24),
                    null
            );

            if (animate)
                tv.animate().setDuration(200 + (i * 100)).translationX(0).start();

        }

    }


    /**
     * One offered download. Any null field makes the dialog skip it.
     */
    public static final class MultiUrlItem {


        public String url;
        public String title;
        public String extension;

        public MultiUrlItem() {
        }

        public MultiUrlItem(String title, String url, String extension) {
            this.url = url;
            this.title = title;
            this.extension = extension;
        }


    }


}
