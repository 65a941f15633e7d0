/*
 * Loads RecyclerView item thumbnails from each media uri and caches them per adapter position.
 * updateThumb first shows a default icon. On the first request for a position, it records the
 * position as pending in thumbs and hands a MediaMetadataRetriever read to Async.run. drawBitmap
 * stores a frame that was found and posts a UI-thread task to paint the view now at that position.
 * A scroll listener runs onchange each time scrolling comes to rest.
 */
package me.altedor.downit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Pair
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.ConcurrentHashMap

import me.altedor.tools.Async

class FilesThumbs(
    val context: Main,
    val lm: LinearLayoutManager,
    val vlist: RecyclerView,
    val onchange: Runnable
) {

    private val defaultIcon = BitmapFactory
        .decodeResource(context.resources, R.drawable.outline_description_black_48)
    /**
     * Keyed by position. The Boolean is true for a real frame, drawn FIT_XY, and false for the
     * default icon, drawn FIT_CENTER. Entries are never removed here.
     */
    private val thumbs = ConcurrentHashMap<Int,Pair<Boolean,Bitmap?>>()

    private inner class OnScollRecyclerList : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            synchronized(this) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onchange.run()
                }
            }
        }
    }

    init {
        vlist.addOnScrollListener(OnScollRecyclerList())
    }

    private fun drawBitmap(thumb: ImageView, img: Bitmap?, pos: Int) {
        synchronized(this) {
            // A null frame leaves the pending (false, defaultIcon) entry in place.
            if (img != null) thumbs[pos] = Pair(true, img)
            context.runOnUiThread {
                synchronized(this) {
                    try {
                        // The view currently at pos is used rather than the thumb argument. If pos
                        // is off screen, !! throws and the exception is swallowed, and the cached
                        // frame is shown the next time updateThumb is called.
                        val view = lm.findViewByPosition(pos)!!
                        val thumbView = view.findViewById<ImageView>(R.id.thumb)
                        val thumbValue = thumbs[pos]!!
                        thumbView.setImageBitmap(thumbValue.second)
                        thumbView.scaleType = if (img == null) {
                            ImageView.ScaleType.FIT_CENTER
                        } else {
                            ImageView.ScaleType.FIT_XY
                        }
                    } catch (ignored: Exception) {}
                }
            }
        }
    }

     fun updateThumb(thumb: ImageView, media: ExternalDownloadsProvider.Media, pos: Int) {
        try {
            synchronized(this) {
                // The icon is set first, so a recycled view does not keep the previous item's
                // image while it waits.
                thumb.setImageBitmap(defaultIcon)
                thumb.scaleType = ImageView.ScaleType.FIT_CENTER
                val map = thumbs[pos]
                if (map == null) {
                    // The pending entry is stored before the load starts, so a position already in
                    // thumbs is not loaded again.
                    thumbs[pos] = Pair(false,defaultIcon)
                    Async.run {
                        val mmr = MediaMetadataRetriever()
                        try {
                            mmr.setDataSource(context, media.uri)
                            val frame = mmr.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_NEXT_SYNC)
                            synchronized(this) {
                                drawBitmap(thumb,frame,pos)
                            }
                        } catch (e: Exception) {
                            // A failed read still calls drawBitmap with null, which paints the
                            // icon FIT_CENTER.
                            drawBitmap(thumb,null,pos)
                        } finally {
                            mmr.release()
                        }
                    }
                } else {
                    // A pending entry shows the default icon again; a loaded one shows its cached
                    // frame.
                    if (map.second != null) {
                        thumb.setImageBitmap(map.second)
                        if (map.first) thumb.scaleType = ImageView.ScaleType.FIT_XY
                        else thumb.scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                }
            }
        } catch (e: Exception) { }
    }

}
