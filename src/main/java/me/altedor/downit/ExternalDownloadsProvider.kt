/*
 * Lists the app's downloaded files and deletes them, picking a source by the requested type and
 * the API level. On API 29 and up the constructor chooses a MediaStore-backed provider: the
 * Downloads collection, the general Files collection minus anything also found in Downloads, or
 * the Video, Audio or Images collection. Below 29 it lists the root directory directly. Each
 * chosen provider appends into the outer mediaList while it is being constructed, so the list is
 * filled once the outer object exists. delete forwards to that provider, and allFiles builds a
 * separate AllMediaProvider with its own lists.
 */
package me.altedor.downit

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import me.altedor.kt.tools.SortedFiles
import me.altedor.kt.tools.Tools

/**
 * Selector values for the type parameter, compared only in the when below; any other value falls
 * back to the Downloads collection.
 */
const val OLD_DOWNLOADS = -12
const val NEW_DOWNLOADS = -1
const val VIDEO_DOWNLOADS = -13
const val AUDIO_DOWNLOADS = -14
const val IMAGE_DOWNLOADS = -15

class ExternalDownloadsProvider(
    val contaxt: Context,
    val root: File,
    val type: Int = NEW_DOWNLOADS
) {
    val resolver = contaxt.contentResolver
    /**
     * Declared before provider on purpose: properties initialise in declaration order, and every
     * inner provider appends here from its init block, so moving provider above this (or above
     * resolver and sortOrder) would make those inits fail.
     */
    val mediaList = mutableListOf<Media>()
    /**
     * Newest first: rows come back in descending modification date.
     */
    val sortOrder: String = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"

    /**
     * The type only matters on API 29 and up; below that FilesProvider is used whatever type was
     * passed.
     */
    private val provider: MediaProvider = if (Tools.isApi29OrMore(contaxt)) {
        when (type) {
            NEW_DOWNLOADS -> DownloadsMediaProvider()
            OLD_DOWNLOADS -> FilesMediaProvider()
            VIDEO_DOWNLOADS -> GeneralMediaProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            AUDIO_DOWNLOADS -> GeneralMediaProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
            IMAGE_DOWNLOADS -> GeneralMediaProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            else -> DownloadsMediaProvider()
        }
    } else FilesProvider()


    /**
     * What happens depends on the chosen provider: a file delete for FilesProvider, a MediaStore
     * row delete for DownloadsMediaProvider, and an IllegalStateException for the other two.
     */
    fun delete(files: List<Media>) {
        provider.delete(files)
    }

    /**
     * A getter, not a cached value: every access builds a new AllMediaProvider and repeats the
     * whole query or directory listing.
     */
    val allFiles
        get() = AllMediaProvider(
            contaxt,
            root,
            sortOrder,
        )

    /**
     * id and size stay Long.MIN_VALUE when the source gives none, as with the directory-listing
     * paths; uri is null there too. thumb is never set anywhere in this file.
     */
    data class Media(
        val uri: Uri? = null,
        val name: String,
        val id: Long = Long.MIN_VALUE,
        val thumb: Bitmap? = null,
        val size: Long = Long.MIN_VALUE,
    )

    /**
     * Nested, not inner, so it fills its own mediaList and mediaMap rather than the outer list,
     * and it needs the context, root and sort order passed in.
     */
    class AllMediaProvider(val context: Context, val root: File, val sortOrder: String) {

        val projection: Array<String>
        val selection = null
        val selectionArgs = null
        val mediaList = mutableListOf<Media>()
        // Keyed by display name, so when two rows share a name only the last one read stays in the
        // map.
        val mediaMap = mutableMapOf<String, Media>()

        // Any exception is swallowed, so the lists may be empty or only partly filled when a query
        // or listing fails partway.
        init {
            try {
                if (Tools.isApi29OrMore(context)) {
                    val contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    addItemsOfUri(contentUri)
                } else {
                    addItemsOfRoot()
                }
            } catch (e: Exception) {
            }
            projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.SIZE
            )
        }

        private fun addItemsOfRoot() {
            try {
                // listFiles returns null when root is not a readable directory; toList then
                // throws, the catch swallows it, and the list stays empty.
                val files = root.listFiles().toList()
                val sorted = SortedFiles(files).sortByDateReversed()
                for (f in sorted) {
                    val name = f.name
                    val file = File(root, name)
                    // Directories are skipped; only plain files become entries, with no uri.
                    if (!file.isDirectory)
                        mediaList.add(Media(null, name))
                }
            } catch (e: Exception) {
            }
        }

        private fun addItemsOfUri(uri: Uri) {
            context.contentResolver.query(
                uri, projection, selection, selectionArgs,
                sortOrder
            )?.use { cursor ->
                // Cache column indices.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val displayNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val relativePathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
                val sizeColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)

                // Rows arrive in sortOrder, newest first, and keep that order in mediaList.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(displayNameColumn)
                    val path = cursor.getString(relativePathColumn)
                    val size = cursor.getLong(sizeColumn)
                    // Appends the row id as the last path segment, so id 42 gives the queried
                    // collection uri followed by /42.
                    val contentUri: Uri = ContentUris.withAppendedId(
                        uri,
                        id
                    )

                    // Keeps only rows under the app's download folder. A path of
                    // Download/DownItApp/ passes, Download/ does not, and a null path (no relative
                    // path stored) is dropped.
                    if (path != null && path.startsWith("Download/DownItApp")) {
                        val media = Media(contentUri, name, id, size = size)
                        mediaList += media
                        mediaMap[name] = media
                    }

                }
            }
        }
    }

    /**
     * Fallback below API 29: reads root directly instead of querying MediaStore, adding only plain
     * files in SortedFiles' sortByDateReversed order.
     */
    inner class FilesProvider : MediaProvider {

        init {
            addItemsOfRoot()
        }


        private fun addItemsOfRoot() {
            try {
                val files = root.listFiles().toList()
                val sorted = SortedFiles(files).sortByDateReversed()
                for (f in sorted) {
                    val name = f.name
                    val file = File(root, name)
                    if (!file.isDirectory) {
                        try {
                            // If a file uri cannot be built, the entry is still listed with a null
                            // uri rather than skipped.
                            mediaList.add(Media(Uri.fromFile(file), name))
                        } catch (e: Exception) {
                            mediaList.add(Media(null, name))
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Resolves each entry by name against root, ignoring uri and id. A failed delete is
         * ignored, so callers get no signal that a file remains.
         */
        private fun deleteFiles(files: List<Media>) {
            files.forEach {
                try {
                    File(root, it.name).delete()
                } catch (e: Exception) {
                }
            }
        }

        override fun delete(files: List<Media>) {
            deleteFiles(files)
        }
    }

    /**
     * Lists the app's entries from the general Files collection that are not also in the Downloads
     * collection.
     */
    inner class FilesMediaProvider : MediaProvider {

        val projection: Array<String>
        val selection = null
        val selectionArgs = null
        val mediaMap = mutableMapOf<String, Media>()

        init {
            try {
                val contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                addItemsOfUri(contentUri)
                // Must run after addItemsOfUri, because it relies on mediaMap having been filled
                // by that query.
                removeAllNewMedia()
            } catch (e: Exception) {
            }

            projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
            )

        }

        /**
         * Builds a second provider of the Downloads type and drops every entry whose name it also
         * lists. For example, if Files gives a.mp4 and b.pdf and Downloads gives a.mp4, only b.pdf
         * remains. remove takes out the first equal element only.
         */
        private fun removeAllNewMedia() {
            val newDownloadsProvider =
                ExternalDownloadsProvider(contaxt, root, NEW_DOWNLOADS)
            val newMediaList = newDownloadsProvider.mediaList
            newMediaList.forEach {
                try {
                    mediaMap[it.name]?.let { media ->
                        mediaList.remove(media)
                    }
                } catch (e: Exception) {
                }
            }
            // The map is only needed for this subtraction, so it is emptied afterwards.
            mediaMap.clear()
        }

        private fun addItemsOfUri(uri: Uri) {

            resolver.query(
                uri, projection, selection, selectionArgs,
                sortOrder
            )?.use { cursor ->
                // Cache column indices.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val displayNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val relativePathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(displayNameColumn)
                    val path = cursor.getString(relativePathColumn)
                    val contentUri: Uri = ContentUris.withAppendedId(
                        uri,
                        id
                    )

                    if (path != null && path.startsWith("Download/DownItApp")) {
                        val media = Media(contentUri, name, id)
                        mediaList += media
                        mediaMap[name] = media
                    }

                }
            }

        }

        /**
         * Deletion is not supported for this source: any call throws.
         */
        override fun delete(selectedMedia: List<Media>) {
            throw IllegalStateException()
        }

    }

    /**
     * Reads the Downloads collection; unlike the Files-based providers it keeps no name map.
     */
    inner class DownloadsMediaProvider : MediaProvider {

        val projection: Array<String>
        val selection = null
        val selectionArgs = null

        init {
            try {
                val contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                addItemsOfUri(contentUri)
            } catch (e: Exception) {
            }

            projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
            )

        }

        private fun addItemsOfUri(uri: Uri) {

            resolver.query(
                uri, projection, selection, selectionArgs,
                sortOrder
            )?.use { cursor ->
                // Cache column indices.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val displayNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val relativePathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(displayNameColumn)
                    val path = cursor.getString(relativePathColumn)
                    val contentUri: Uri = ContentUris.withAppendedId(
                        uri,
                        id
                    )

                    if (path != null && path.startsWith("Download/DownItApp")) {
                        mediaList += Media(contentUri, name, id)
                    }

                }
            }

        }

        /**
         * Deletes one MediaStore row per entry and does nothing below API 29. The result count of
         * each delete is not checked.
         */
        override fun delete(selectedMedia: List<Media>) {
            if (Tools.isApi29OrMore(contaxt)) {
                selectedMedia.forEach {
                    // Matches the single row by id; for id 42 the selection reads _id == 42.
                    val selection = "${MediaStore.Downloads._ID} == ${it.id}"
                    resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, selection, null)
                }
            }
        }
    }

    /**
     * Reads whichever media collection uri is passed in (video, audio or images), keeping only
     * rows under the app's download folder.
     */
    inner class GeneralMediaProvider(uri: Uri) : MediaProvider {
        val projection: Array<String>
        val selection = null
        val selectionArgs = null

        init {
            try {
                addItemsOfUri(uri)
            } catch (e: Exception) {
            }

            projection = if (Tools.isApi29OrMore(contaxt)) arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
            )
            else arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME
            )
        }

        private fun addItemsOfUri(uri: Uri) {

            resolver.query(
                uri, projection, selection, selectionArgs,
                sortOrder
            )?.use { cursor ->
                // Cache column indices.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val displayNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                // Below API 29 no relative-path column is read, so path is null, no row passes the
                // filter below, and the list stays empty.
                val relativePathColumn = if (Tools.isApi29OrMore(contaxt))
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH) else -1

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(displayNameColumn)
                    val path =
                        if (Tools.isApi29OrMore(contaxt)) cursor.getString(relativePathColumn) else null
                    val contentUri: Uri = ContentUris.withAppendedId(
                        uri,
                        id
                    )

                    if (path != null && path.startsWith("Download/DownItApp")) {
                        val media = Media(contentUri, name, id)
                        mediaList.add(media)
                    }

                }
            }

        }

        /**
         * Deletion is not supported for these collections: any call throws.
         */
        override fun delete(selectedMedia: List<Media>) {
            throw IllegalStateException()
        }

    }

}
