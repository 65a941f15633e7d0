/*
 * Shows the results of a web lookup as a dialog of tappable rows. The response body goes through
 * GeneralWebResults, and each entry becomes a row with its name, formatted size and type. Tapping
 * a row hides the dialog before the entry is passed to onSelect. An empty or unparsable body
 * leaves a single no-downloads view in the list.
 */
package me.altedor.downit

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import me.altedor.tools.BytesTools
import me.altedor.tools.RemoteFileTools.RemoteFileInfo

class GeneralWebTask(val app: Main, val body: String, val onSelect: (RemoteFileInfo) -> Unit) {


    /**
     * Lists the discovered files (name, size, type) in a dialog; the one tapped goes to onSelect.
     */
    init {
        val params = MainInit.AppDialogParams(R.string.cancel_text)
        params.title = R.string.discovered_downloads_text
        val dialog = app.showAlertDialog(R.layout.general_web_result, params)
        val list = dialog.content.findViewById<ViewGroup>(R.id.downloads_list)
        // If the whole body fails to parse, it is treated the same as an empty result.
        val infos = try { GeneralWebResults(body).infos } catch (e: Exception) { mutableListOf<RemoteFileInfo>() }
        for (info in infos) {
            val view = LayoutInflater.from(app).inflate(R.layout.discovered_download_view, list, false)
            view.findViewById<TextView>(R.id.name).text = info.name
            view.findViewById<TextView>(R.id.size).text = BytesTools.format(info.length)
            // Types starting with "octa" are shown with a fixed placeholder label instead of the
            // raw type.
            view.findViewById<TextView>(R.id.mime).text = if (info.type.startsWith("octa")) "unkown" else info.type
            view.setOnClickListener {
                dialog.hide(false)
                onSelect(info)
            }
            list.addView(view)
        }
        if (infos.isEmpty()) list.addView(LayoutInflater.from(app).inflate(R.layout.no_downloads_yet, list, false))
    }


}
