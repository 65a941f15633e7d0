/*
 * Inflates a layout into an AlertDialog once, at construction, and hands both to the optional
 * onInit callback for setup. The stored OK callback runs only when dismiss is called with true.
 */
package com.altedor.kt.tools

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

class DialogHelper3 constructor(context: Context, resId: Int, onInit: ((view: View, dialog: AlertDialog) ->
Unit)? = null) {

    private val dialog: AlertDialog
    private val view: View

    init {
        val builder = AlertDialog.Builder(context)

        view = LayoutInflater.from(context).inflate(resId, null)

        builder.setView(view)

        dialog = builder.create()

        onInit?.invoke(view, dialog)
    }

    fun getView(): View {
        return view
    }


    /**
     * Defaults to a no-op, so dismiss(true) before setOnOk just closes the dialog.
     */
    private var onok: (dialog: AlertDialog) -> Unit = {
    }

    fun dismiss(callOnOk: Boolean = false) {
        if(callOnOk) {
            onok(dialog)
        }
        dialog.dismiss()
    }

    fun setOnOk(onok: (dialog: AlertDialog) -> Unit) {
        this.onok = onok
    }

    fun show() {
        dialog.show()
    }
}
