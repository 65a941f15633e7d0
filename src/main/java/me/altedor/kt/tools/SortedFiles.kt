/*
 * Returns new sorted copies of the file list: oldest modification first, newest first, or by name.
 */
package me.altedor.kt.tools

import java.io.File

class SortedFiles(val files: List<File>) {

    fun sortByDate(): List<File> = files.sortedBy { it.lastModified() }

    fun sortByDateReversed(): List<File> =
            files.sortedBy { it.lastModified() }
                    .asReversed()

    fun sortedByName(): List<File> = files.sortedBy { it.name }
}
