/*
 * Looks up downloaded files by display name and wraps each as ExternalDownloadsProvider.Media. On
 * API 29 or later, as judged by Tools.isApi29OrMore, it queries MediaStore's external files
 * collection and keeps rows whose relative path starts with the app's download folder. Below that
 * it checks files under root directly. getMediaOf returns the list for many names, and
 * getMediaOfName returns the first match for one.
 */
package me.altedor.downit

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import me.altedor.kt.tools.Tools
import java.io.File

class ExternalDownloads(val context: Context, val root: File) {
    private val resolver = context.contentResolver

    /**
     * Below API 29 the result has one entry per name, in input order, with null where the file is
     * missing. On API 29+ it holds only rows that were found, in cursor order, so positions need
     * not line up with names.
     */
    fun getMediaOf(names: List<String>): List<ExternalDownloadsProvider.Media> {
        val media = mutableListOf<ExternalDownloadsProvider.Media?>()
        if (Tools.isApi29OrMore(context)) {
            media.addAll(getMediaForApi29AndMore(names))
        } else {
            names.forEach {
                val file = File(root, it)
                media.add(if (file.exists()) ExternalDownloadsProvider.Media(Uri.fromFile(file),
                        file.name, size = file.length()) else null)
            }
        }
        return media as List<ExternalDownloadsProvider.Media>
    }

    fun getMediaOfName(name: String): ExternalDownloadsProvider.Media? {
        val media = mutableListOf<ExternalDownloadsProvider.Media?>()
        if (Tools.isApi29OrMore(context)) {
            media.addAll(getMediaForApi29AndMore(listOf(name)))
        } else {
            listOf(name).forEach {
                val file = File(root, it)
                media.add(if (file.exists()) ExternalDownloadsProvider.Media(Uri.fromFile(file),
                        file.name, size = file.length()) else null)
            }
        }
        // An empty list or a missing first file gives null. On API 29+, a name matching several
        // rows returns whichever row the cursor yields first.
        return if (media.size != 0 && media[0] != null) media[0] else null
    }

    private fun getMediaForApi29AndMore(names: List<String>): List<ExternalDownloadsProvider.Media> {
        val collection: Uri = MediaStore.Files.getContentUri("external_primary")
        val result = ArrayList<ExternalDownloadsProvider.Media>()
        // Define a projection that specifies the columns from the table we want.
        val projection = arrayOf(MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.SIZE)

        // One placeholder per requested name.
        resolver.query(collection,
            projection,
            "${MediaStore.Audio.Media.DISPLAY_NAME} IN (${names.joinToString(",") { "?" }})",
            names.toTypedArray(),
            null
        )?.use { cursor ->
            // Cache column indices.
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.DISPLAY_NAME)
            val pathColumn = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                // Get values of columns for the current row.
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn)
                // RELATIVE_PATH can be null, so the prefix check below tests for null before
                // calling startsWith.
                val path = cursor.getString(pathColumn)
                // The row's content URI is the collection URI plus the row id, so id 42 appends
                // /42.
                val contentUri: Uri =
                    ContentUris.withAppendedId(
                        collection,
                        id
                    )
                // Stores column values and the contentUri in a local object
                // that represents the media file.
                if (path != null && path.startsWith("Download/DownItApp")) {
                    // The SIZE column index is looked up again for each row. A failure there or in
                    // getLong falls through to the -1 entry.
                    try {
                        result.add(ExternalDownloadsProvider.Media(contentUri, name, id, null,
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))))
                    } catch (e: Exception) {
                        // A size of -1 marks a length that could not be read from the row.
                        result.add(ExternalDownloadsProvider.Media(contentUri, name, id, null, -1))
                    }
                }
            }
        }
        // Empty when the query returns null or when no row passes the path filter.
        return result
    }
}
