package me.altedor.kt.tools

import android.content.Context

/**
 * A StorageSheet over the app's private SharedPreferences file name.
 */
class PrivateStorageSheet(context: Context, name: String) : StorageSheet(context, name, Context.MODE_PRIVATE)
