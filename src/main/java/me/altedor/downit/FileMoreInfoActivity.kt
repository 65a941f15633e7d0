/*
 * Shows details of one downloaded file: its name, size, MIME type, a thumbnail frame and its date,
 * plus resolution and duration for media. onCreate reads the file uri from the launching intent
 * and fills name, size and time. Before API 29 these come from the File; otherwise they come from
 * a content resolver query. Any failure at this stage finishes the activity. The inner
 * FileInfoWindow then opens one MediaMetadataRetriever over the same uri, fills every view from
 * its init block, and releases the retriever at the end.
 */
@file:JvmName("FileMoreInfoActivityKt")

package me.altedor.downit

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile

import java.util.Locale

import me.altedor.kt.tools.Tools
import me.altedor.tools.BytesTools
import me.altedor.tools.CustomDate

/**
 * The value stored under this extra key is read as a Parcelable Uri of the file to describe.
 */
const val DOWNLOAD_FILE_PATH = "d.file.path"

const val DOWNLOAD_FILE_NAME = "d.file.name"

const val DOWNLOAD_FILE_SIZE = "d.file.size"

class FileMoreInfoActivity: AppCompatActivity() {
    private var name: String? = ""
    private var size = 0L
    /**
     * time is kept in milliseconds on both branches, because the MediaStore value is scaled at the
     * query.
     */
    private var time = 0L
    private lateinit var file: Uri

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_info_activity)
        Tools.transparentNavBarWindow(window)

        try {
            @Suppress("DEPRECATION")
            file = intent.getParcelableExtra(DOWNLOAD_FILE_PATH)

            val api29 = Tools.isApi29OrMore(this)
            // Before API 29 the uri is turned into a File, which needs a file: uri.
            if (!api29) {
                name = file.toFile().name
                size = file.toFile().length()
                time = file.toFile().lastModified()
            } else {

                val cursor = contentResolver.query(
                    file, null, null, null, null
                )

                cursor?.use {
                    it.moveToFirst()
                    name = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    size = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
                    // DATE_MODIFIED is in seconds, so the next line multiplies it by 1000 to match
                    // File.lastModified.
                    time = it.getLong(it.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))
                    time *= 1000
                }

            }
        } catch (ignored: Exception) {
            // The return keeps FileInfoWindow from being built over a uri that could not be read.
            finish()
            return
        }


        try {
            try {
                // Underscores become spaces, and then percent escapes are decoded. For example,
                // "my_song%20x.mp3" becomes "my song x.mp3". A null name throws here and stays
                // null.
                name = name!!.replace("_"," ")
                name = Uri.decode(name)
            } catch (ignored: Exception) {}
            // Constructing the window runs its init, which fills the whole screen. Anything
            // escaping from it closes the activity.
            FileInfoWindow()
        } catch (ignored: Exception) {
            finish()
        }
    }


    inner class FileInfoWindow {

        var mime = ""
        /**
         * metadata is null when the uri cannot be opened. Each later read goes through !! inside a
         * try, so a failure only leaves that view as it was laid out.
         */
        val metadata = try {
            MediaMetadataRetriever().also { it.setDataSource(applicationContext, file) }
        } catch (e: Exception) {
            null
        }
        val mimeMap = MimeTypeMap.getSingleton()

        init {
            findViewById<View>(R.id.back).setOnClickListener {
                finish()
            }

            @Suppress("SetTextI18n")
            if (name != null) {
                findViewById<TextView>(R.id.name).text = name?.replace("_"," ")
            }

            val sized = BytesTools.format(size)
            findViewById<TextView>(R.id.size).text = sized
            // setMimeType must run before the checks below, because they read mime. If it fails,
            // mime stays "" and both media rows are skipped.
            setMimeType()
            setThumb()
            setDate()

            // A name ending in .opus gets no resolution row, even when the retriever reports a
            // video type.
            val opus = name?.endsWith(".opus") ?: false
            if (mime.startsWith("video") && !opus) {
                try {
                    val group = findViewById<ViewGroup>(R.id.more_info_container)
                    val height = metadata!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    val width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val textValue = "$width x $height"
                    val item = layoutInflater.inflate(R.layout.more_info_item, group, false)
                    group.addView(item)
                    item.findViewById<TextView>(R.id.key).setText(R.string.resolution_text)
                    item.findViewById<TextView>(R.id.value).text = textValue
                } catch (_: Exception) {}
            }

            if (mime.startsWith("audio") || mime.startsWith("video")) {
                try {
                    val group = findViewById<ViewGroup>(R.id.more_info_container)
                    val duration = metadata!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                    // Example: 3723000 ms gives hours 1, belowHour 123000, minutes 2 and seconds
                    // 3, shown as "01:02:03".
                    val hours = duration / (1000*60*60)
                    val belowHour = duration % (1000*60*60)
                    val seconds = belowHour % (1000*60) / 1000
                    val minutes = belowHour / (1000*60)
                    val textValue = "${twoDigit(hours)}:${twoDigit(minutes)}:${twoDigit(seconds)}"
                    val item = layoutInflater.inflate(R.layout.more_info_item, group, false)
                    group.addView(item)
                    item.findViewById<TextView>(R.id.key).setText(R.string.duration_text)
                    item.findViewById<TextView>(R.id.value).text = textValue
                } catch (_: Exception) {}
            }
            // Every read of the retriever is done by now.
            metadata?.release()
        }

        /**
         * Pads one digit with a leading zero, so 5 gives "05" and 12 stays "12".
         */
        fun twoDigit(value: Long): String =
            if (value < 10) {
                "0".plus(value)
            } else {
                "$value"
            }

        fun setMimeType() {
            try {
                findViewById<TextView>(R.id.mime).apply {
                    // A missing key becomes the text "null", which starts with neither "audio" nor
                    // "video".
                    mime = metadata!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).toString()
                    text = mime
                }

                findViewById<View>(R.id.thumb).setOnClickListener {  }
            } catch (_: Exception) {}
        }

        fun setThumb() {
            try {
                findViewById<ImageView>(R.id.thumb).apply {
                    // Takes the sync frame at or after 1000 microseconds into the media.
                    setImageBitmap(metadata!!.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_NEXT_SYNC))
                }
            } catch (_: Exception) {}
        }

        fun setDate() {
            try {
                findViewById<TextView>(R.id.date).apply {
                    // The date is built from time with English names, and any failure leaves the
                    // date view as laid out.
                    val dateObject = CustomDate(time, Locale.ENGLISH)
                    text = "${dateObject.dayOfWeekString}, ${dateObject.monthString} ${dateObject.day} ${dateObject.year}"
                }
            } catch (_: Exception) {}
        }

    }
}
