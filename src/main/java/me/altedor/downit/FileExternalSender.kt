/*
 * Shares one downloaded media item with another app through the system chooser. send joins
 * rootPath and the item's name into a path and guesses a MIME type from the file extension.
 * buildIntent then makes an ACTION_SEND intent and prefers the type read from the content itself.
 * launchIntentActivity shows the chooser, and onLaunch gets true when it was started or false on
 * any failure.
 */
package me.altedor.downit

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import java.io.File
import java.util.Locale

import me.altedor.kt.tools.Tools

class FileExternalSender(
    val context: Context,
    val provider: String,
    val chooserTitleResId: Int,
    val rootPath: String
) {

    /**
     * Any exception raised while building or starting the intent is turned into onLaunch(false)
     * and is not passed on to the caller.
     */
    fun send(media: ExternalDownloadsProvider.Media, onLaunch: (Boolean) -> Unit) {
        try {
            val mime = getMimeTypeOf(media.name)
            // The joined path is read only before API 29; from API 29 on, buildIntent takes the
            // media's own uri instead.
            val didOpen = open("$rootPath/${media.name}", mime, media)
            onLaunch.invoke(didOpen)
        } catch (e: Exception) {
            onLaunch.invoke(false)
        }
    }

    /**
     * @param name The name of the file you want to get the MIME type of.
     *
     * @return Returns the MIME type of a file by its name.
     */
    private fun getMimeTypeOf(
        name: String
    ) = try {
        val lastDotIndex = name.lastIndexOf(".")
        if (lastDotIndex <= 0 || lastDotIndex + 1 >= name.length) {
            throw Exception()
        } else {
            val ext = name.substring(lastDotIndex + 1).lowercase(Locale.ENGLISH)
            val mime = when (ext) {
                "opus", "aac", "oga" -> "audio/*"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            }
            if (mime == null) {
                throw Exception()
            } else {
                mime
            }
        }
    } catch (e: Exception) {
        "*/*"
    }


    private fun open(path: String, mime: String, media: ExternalDownloadsProvider.Media): Boolean {
        val intentActivity = buildIntent(path, mime, media)
        return launchIntentActivity(intentActivity)
    }


    private fun launchIntentActivity(intent: Intent): Boolean {
        val title = context.resources.getString(chooserTitleResId)
        val chooserIntent = Intent.createChooser(intent, title)

        // The check is made on the inner intent and not on the chooser. If no app can handle it,
        // nothing is started and false is returned.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(chooserIntent)
            return true
        }
        return false
    }

    private fun buildIntent(path: String, mime: String, media: ExternalDownloadsProvider.Media): Intent {
        // Before API 29 the file is wrapped in a content uri by FileProvider under a fixed
        // authority, so that the receiving app can open it.
        val uri = if (Tools.isApi29OrMore(context)) {
            media.uri
        } else {
            val file = File(path)
            FileProvider.getUriForFile(context,"me.altedor.downit.fileprovider",file)
        }

        val intent = Intent(Intent.ACTION_SEND)

        var type: String = mime
        // If the retriever throws or finds no MIME type, the extension-based mime stays. It is
        // released in finally on both paths.
        val meta = MediaMetadataRetriever()
        try {
            meta.setDataSource(context, uri)
            type = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: mime
            if ((type == null) || (type == "")) type = mime
        } catch (e:Exception) {

        } finally {
            meta.release()
        }

        // The uri is set both as data and as EXTRA_STREAM, and the grant flags give the receiving
        // app read and write access to it.
        intent.setDataAndType(uri, type)
        intent.putExtra(Intent.EXTRA_STREAM,uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        return intent
    }

    /**
     * Builds a view intent for a parsed path with the given type, granting read access only.
     */
    private fun buildNewIntent(
        path: String,
        mime: String
    ): Intent {
        val uri = Uri.parse(path)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setDataAndType(uri, mime)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        return intent
    }
}
