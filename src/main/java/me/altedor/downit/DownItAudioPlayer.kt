package me.altedor.downit

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Key string; every writer and reader must use this exact value.
 */
const val MEDIA_URI = "me.downit.MEDIA_URI"

/**
 * Plays audio in MediaPlayerService; index is the playing row of songs, -1 when stopped.
 */
class DownItAudioPlayer(val app: AppCompatActivity) {

    var index = -1
    var songs = arrayOf<ExternalDownloadsProvider.Media>()
    var onPlay: () -> Unit = OnPlayAction
    var onStop: () -> Unit = OnStopAction
    private var removeMoreView: () -> Unit = MoreViewEmptyAction

    /**
     * The list is the audio downloads; a file not among them (a video played as music) comes first.
     */
    fun playSong(media: ExternalDownloadsProvider.Media) {
        val audio = ExternalDownloadsProvider(app, MainInit.getDownloadsRoot(), AUDIO_DOWNLOADS).mediaList
        index = audio.indexOfFirst { it.name == media.name }
        if (index < 0) {
            audio.add(0, media)
            index = 0
        }
        songs = audio.toTypedArray()
        play(media)
        removeMoreView()
        removeMoreView = MoreViewRemoveAction(MoreView())
    }

    private fun play(media: ExternalDownloadsProvider.Media) {
        app.startService(Intent(app, MediaPlayerService::class.java).putExtra(MEDIA_URI, media.uri.toString()))
        onPlay()
    }

    fun stop() {
        app.stopService(Intent(app, MediaPlayerService::class.java))
        index = -1
        removeMoreView()
        onStop()
    }

    /**
     * The playlist, shown in the activity's player container.
     */
    inner class MoreView {
        val content = app.findViewById<ViewGroup>(R.id.player_container)
        val view = app.layoutInflater.inflate(R.layout.player_more_view, content, false) as ViewGroup
        val adapter = GeneralRecyclerViewAdapter<ViewGroup, ExternalDownloadsProvider.Media>(
            app, songs, R.layout.player_item, AdapterBinder(this@DownItAudioPlayer, AdapterWrapper()))

        init {
            view.findViewById<RecyclerView>(R.id.player_list).apply {
                layoutManager = LinearLayoutManager(app)
                adapter = this@MoreView.adapter
            }
            view.findViewById<View>(R.id.player_stop).setOnClickListener { stop() }
            content.addView(view)
        }

        fun remove() {
            try {
                (view.parent as ViewGroup).removeView(view)
            } catch (e: Exception) {}
            removeMoreView = MoreViewEmptyAction
        }

        inner class AdapterWrapper {
            /**
             * Called on each bind: a tap on the row plays its song and moves the red mark.
             */
            fun playAt(row: View, position: Int) {
                row.setOnClickListener {
                    index = position
                    play(songs[position])
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
