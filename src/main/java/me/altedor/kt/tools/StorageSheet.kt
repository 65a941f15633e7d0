package me.altedor.kt.tools

import android.content.Context

import me.altedor.tools.PropertiesSheet

/**
 * Key-value storage backed by the named SharedPreferences file opened with mode.
 */
open class StorageSheet(context: Context, name: String, mode: Int): PropertiesSheet(context.getSharedPreferences(name, mode)) {

    /**
     * An method to save set of Strings.
     * @param name described an key to clue for the value.
     * @param values is a set of strings to save
     * @return status of save operator, true means save if false broken operation saving
     *
     */
    @Suppress("UNCHECKED_CAST")
    fun put(name: String, values: Set<String>): Boolean {
        // commit() writes synchronously and returns whether the write succeeded.
        return mPrefs.edit().putStringSet(name, values).commit()
    }

    /**
     * An method to get set of Strings.
     * @param name described an key to clue for the value.
     * @return an set of strings if there is an set stored for the key, else null
     *
     */
    @Suppress("UNCHECKED_CAST")
    fun getSet(name: String): Set<String>? {
        // Null when no set is stored under the key.
        return mPrefs.getStringSet(name, null)
    }

    @Suppress("UNCHECKED_CAST")
    fun getSet(name: String, values: Set<String>?): Set<String>? {
        // Returns values when no set is stored under the key.
        return mPrefs.getStringSet(name, values)
    }

    /**
     * An method to get set of Strings.
     * @param name described an key to clue for the value.
     * @return an set of strings if there is an set stored for the key, else return an empty set_date.
     *
     */
    @Suppress("UNCHECKED_CAST")
    fun getSetOrEmpty(name: String): Set<String> {
        // Never null: a fresh empty set is the default for a missing key.
        return mPrefs.getStringSet(name, mutableSetOf())!!
    }
}
