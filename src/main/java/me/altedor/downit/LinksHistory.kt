/*
 * Keeps a persistent history of names and links in a private storage sheet. Each link is stored
 * under "link:" plus the URI-encoded name, and a StorageList keeps the encoded names so links()
 * can list them. Errors on put and delete are swallowed.
 */
package me.altedor.downit

import android.net.Uri
import com.altedor.kt.tools.StorageList
import me.altedor.kt.tools.PrivateStorageSheet

const val LINKS_HISTORY_PREFIX = "link:"

class LinksHistory(val app: Main) {

    private val sheet = PrivateStorageSheet(app, "me.altedor.downit.LINKSh")
    private val sheetList = StorageList("links.list", sheet)

    /**
     * For example, the encoded name "my%20file" gives the key "link:my%20file".
     */
    private fun buildKey(name: String): String {
        return LINKS_HISTORY_PREFIX + name
    }

    fun putLink(name: String, link: String) {
        try {
            val nameEncode = Uri.encode(name)
            sheet.put(buildKey(nameEncode), link)
            sheetList.add(nameEncode)
        } catch (e: Exception) {
        }

    }

    fun delete(name: String) {
        try {
            val nameEncode = Uri.encode(name)
            sheetList.delete(mutableListOf(nameEncode))
            // The entry is overwritten with an empty string rather than removed, so getLink then
            // returns "" just as it does for a name never stored.
            sheet.put(buildKey(nameEncode), "")
        } catch (e: Exception) {
        }
    }

    fun getLink(name: String): String {
        return try {
            val nameEncode = Uri.encode(name)
            sheet.get(buildKey(nameEncode), "")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Names in the result stay URI-encoded as kept in the list, and each is paired with its stored
     * link, or with "" when there is none.
     */
    fun links(): List<Pair<String, String>> {
        val outputList = mutableListOf<Pair<String, String>>()
        val list = sheetList.getElements()
        list.forEach { elm ->
            outputList.add(Pair(elm, sheet.get(buildKey(elm), "")))
        }
        return outputList
    }
}
