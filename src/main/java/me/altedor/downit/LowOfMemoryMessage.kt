/*
 * Shows a long toast with the low-memory message as soon as it is constructed.
 */
package me.altedor.downit

import android.content.Context
import android.widget.Toast

class LowOfMemoryMessage(val context: Context) {

    init {
        Toast.makeText(context, R.string.lowmemory, Toast.LENGTH_LONG).show()
    }
}
