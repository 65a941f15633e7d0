/*
 * Shows the prepare-download dialog as soon as it is constructed. OK dismisses it and then runs
 * onok, Cancel only dismisses, and hide lets callers close it.
 */
package me.altedor.downit

import android.app.Activity
import android.view.View

import com.altedor.kt.tools.DialogHelper3

class PrepareDownloadDialog(activity: Activity, onok: Runnable) {

    var helper : DialogHelper3 = DialogHelper3(activity, R.layout.prepare_download_dialog, { view, dialog ->
        view.findViewById<View>(R.id.ok).setOnClickListener {
            // Dismissing before running onok means the callback never runs under an open dialog.
            dialog.dismiss()
            onok.run()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
    }).apply {
        show()
    }

    fun hide() {
        helper.dismiss()
    }

}
