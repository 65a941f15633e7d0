/*
 * Keeps a set of names in one stored string under key, with each entry followed by a comma, and
 * offers read, add, delete and clear. Each operation reads the whole string, splits it on commas
 * into a sorted, duplicate-free set, changes that set and writes it all back, so entries come out
 * in natural string order.
 */
package com.altedor.kt.tools

import java.util.concurrent.ConcurrentSkipListSet
import me.altedor.kt.tools.PrivateStorageSheet

class StorageList(private val key: String, private val sheet: PrivateStorageSheet) {

    fun getElements(): List<String> {
        return folders()
    }

    /**
     * A name containing a comma is stored as given and reads back as separate entries.
     */
    fun add(name: String) {
        val sheetValue = sheet[key, ""]

        val allElements = ConcurrentSkipListSet<String>().apply { addAll(sheetValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) }

        allElements.add(name) //set does not allow duplicates


        // For the stored "b,a," adding "c" gives the set {a, b, c} and writes "a,b,c,".
        var elems = ""

        for(v in allElements) {
            val f = v.trim()
            if(f.isNotEmpty()) {
                elems += "$f,"
            }
        }

        sheet.put(key, elems)
    }

    /**
     * Matching is by exact string, and names that are not stored are ignored.
     */
    fun delete(selected: MutableCollection<String>) {
        val sheetValue = sheet[key, ""]

        val allElements = ConcurrentSkipListSet<String>().apply { addAll(sheetValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) }

        allElements.removeAll(selected)

        var elems = ""

        for(v in allElements) {
            val f = v.trim()
            if(f.isNotEmpty()) {
                elems += "$f,"
            }
        }

        sheet.put(key, elems)
    }


    private fun folders(): MutableList<String> {
        val allFolders = mutableListOf<String>()
        val sheetValue = sheet[key, ""]

        val allElements = ConcurrentSkipListSet<String>().apply { addAll(sheetValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) } //order by name.

        for(v in allElements) {
            if(v.isNotEmpty()) {
                allFolders.add(v.trim())
            }
        }

        return allFolders
    }


    fun clear() {
        sheet.put(key, "")
    }
}
