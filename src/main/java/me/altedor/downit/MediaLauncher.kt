/*
 * Decides how to open a downloaded media file. The constructor reads the file's MIME type through
 * MediaMetadataRetriever. Files that are not video or audio, or whose type cannot be read, go
 * straight to Main's default-app handler. For video or audio, a bottom sheet offers the in-app
 * player and the default apps. Video that is not judged to be audio also gets a play-as-music
 * choice.
 */
package me.altedor.downit

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import me.altedor.tools.Strings

class MediaLauncher(
    val app: Main,
    val bsheet: BottomSheet,
    val media: ExternalDownloadsProvider.Media
) {

    /**
     * This stays true unless a video or audio type was read, so any retriever failure falls back
     * to the default app.
     */
    var openWithDefault = true
    var mime: String = ""

    init {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(app, media.uri)
            // A null metadata value throws here and is caught, which leaves mime empty.
            val type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)!!
            mime = type.trim()
            // For example, "video/mp4" sets this to false, while "image/png" keeps it true.
            openWithDefault = !(mime.startsWith("video") || mime.startsWith("audio"))
        } catch (e: Exception) {

        } finally {
            retriever.release()
        }


        if (openWithDefault == false) {
            val isAudioFile = isAudioFile()
            bsheet.show {

                val viewApps = app.layoutInflater.inflate(
                    R.layout.open_withapp_view,
                    it,
                    false
                ) as ViewGroup

                try {
                    if (!isAudioFile && mime.startsWith("video")) {
                        val viewJustMusic = app.layoutInflater.inflate(
                            R.layout.play_as_music,
                            viewApps,
                            false
                        )
                        viewJustMusic.setOnClickListener { view ->
                            bsheet.hide { }
                            openWithAudioPlayer()
                        }
                        // The option is inserted at index 0, so it appears above the other
                        // choices.
                        viewApps.addView(viewJustMusic, 0)
                    }
                } catch (e: Exception) {
                }

                val openWitDownitViews =
                    viewApps.findViewById<View>(R.id.open_with_downit_player)
                openWitDownitViews.setOnClickListener { view ->
                    bsheet.hide { }
                    try {
                        // If the audio route throws, the in-app video player is tried instead.
                        if (isAudioFile) openWithAudioPlayer() else openWithVideoPlayer()
                    } catch (e: Exception) {
                        openWithVideoPlayer()
                    }
                }

                val openWithDefaultAppViews =
                    viewApps.findViewById<View>(R.id.open_with_default_apps)
                openWithDefaultAppViews.setOnClickListener { view ->
                    bsheet.hide { }
                    app.openFileInDefaultApp(media)
                }

                it.addView(viewApps)
            }
        } else {
            try {
                app.openFileInDefaultApp(media)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Returns true in three cases: the retriever's mime starts with "audio"; the type looked up
     * from the name's extension starts with "audio" and does not end with "ogg"; or the extension
     * ends with one of the listed suffixes. Any exception counts as not audio. For example, a file
     * read as "audio/mpeg" passes the first test.
     */
    private fun isAudioFile(): Boolean {

        return try {
            val extension = Strings.pickExtensionOfUri(media.name)
            val mimeFile = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            val mimeCondition2 = mimeFile != null && !mimeFile.endsWith("ogg")
                    && mimeFile.startsWith("audio")
            val mimeCondition1 = mime.isNotEmpty() && mime.startsWith("audio")

            if (mimeCondition1 || mimeCondition2) {
                true
            } else if (extension != null) {
                if (extension.endsWith(".opus") || extension.endsWith(".aac") || extension.endsWith(
                        ".mp3"
                    )
                ) {
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

    }

    private fun openWithVideoPlayer() {
        try {
            // Stops the in-app audio player before handing over to the video activity. A failure
            // here does not block the launch.
            app.player.stop()
        } catch (e: Exception) {
        }

        try {
            val intent = Intent(app, VideoPlayer::class.java)
            intent.putExtra("musta.player", media.uri.toString())
            intent.putExtra("memustaapps.downit.TITLE", media.name)
            // VIDEO_PLAYER_REQUEST_CODE is the request code returned to Main's onActivityResult.
            app.startActivityForResult(intent, VIDEO_PLAYER_REQUEST_CODE)
        } catch (e: Exception) {
        }
    }

    private fun openWithAudioPlayer() {
        app.player.playSong(media)
    }

}
