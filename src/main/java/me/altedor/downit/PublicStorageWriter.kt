package me.altedor.downit

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import me.altedor.kt.tools.Tools

class PublicStorageWriter @Throws(IOException::class) constructor(
    val applicationContext: MainInit,
    val root: File,
    val file: File,
    val copyHelper: MainInit.CopyingProgressListener,
    val isStopped: () -> Boolean,
    val namelistener: MainInit.OnFileNameChangeListener
) {
    val totalLength: Long = file.length()

    init {
        if (Tools.isApi29OrMore(applicationContext)) {
            doApi29MovingTask()
        } else {
            doOtherMovingTask()
        }
    }


    private fun doOtherMovingTask() {

        try {
            namelistener.onChange(file.name)
        } catch (er: Throwable) {
        }
        val fos: FileOutputStream
        try {
            fos = FileOutputStream(File(root, file.name))
        } catch (ex: Exception) {
            throw ex
        }
        try {
            fos.use { out ->
                var totalFileReaded = 0L
                FileInputStream(file).use { input ->
                    do {
                        val buffer = ByteArray(2 * 1024)
                        val count = input.read(buffer)
                        if (count > 0) {
                            totalFileReaded += count
                            out.write(buffer, 0, count)
                            try {
                                copyHelper.onCopyProgressChanged((totalFileReaded.toDouble() / totalLength.toDouble()) * 25.0)
                            } catch (err: Throwable) {
                            }
                        } else break
                    } while (true)
                }
            }
        } catch (ex: Exception) {
            // The partial copy is removed, and the caller hears of the failure.
            File(root, file.name).delete()
            throw ex
        }

    }

    @Throws(IOException::class)
    private fun doApi29MovingTask() {

        val resolver = applicationContext.contentResolver
        val topCollection = MediaStore.Downloads.getContentUri("external_primary");
        var cv = ContentValues();
        cv.put(MediaStore.DownloadColumns.DISPLAY_NAME, file.name);
        cv.put(MediaStore.DownloadColumns.IS_PENDING, 1);
        cv.put(MediaStore.DownloadColumns.RELATIVE_PATH, "Download/DownItApp");
        cv.put(MediaStore.DownloadColumns.SIZE, file.length());
        var uri: Uri? = null
        var indexing = 0;
        var newName = file.name
        // retry with a numbered prefix until the name is accepted
        do {
            uri = resolver.insert(topCollection, cv);
            if (uri != null || indexing > 1000) {
                break;
            }
            indexing++;
            newName = "(" + indexing + ")" + file.name;
            cv.put(MediaStore.DownloadColumns.DISPLAY_NAME, newName);
        } while (true);
        if (indexing > 1000 && uri == null) {
            Toast.makeText(
                applicationContext,
                "failed, too many files with same name under Download/DownItApp",
                Toast.LENGTH_LONG
            ).show()
            return;
        }
        namelistener.onChange(newName)
        uri as Uri
        resolver.openFileDescriptor(uri, "w").use { pfd ->
            pfd!!
            FileOutputStream(pfd.getFileDescriptor()).use { fout ->
                var totalFileReaded = 0L;
                FileInputStream(file).use { fin ->
                    do {
                        var buffer = ByteArray(2 * 1024)
                        val reads = fin.read(buffer);
                        if (reads > 0) {
                            totalFileReaded += reads
                            fout.write(buffer, 0, reads);
                            try {
                                copyHelper.onCopyProgressChanged((totalFileReaded.toDouble() / totalLength.toDouble()) * 25.0)
                            } catch (err: Throwable) {
                            }
                        } else break
                    } while (true)
                }
            }
        }

        cv.clear();
        cv.put(MediaStore.DownloadColumns.IS_PENDING, 0);
        resolver.update(uri, cv, null, null);
    }
}
