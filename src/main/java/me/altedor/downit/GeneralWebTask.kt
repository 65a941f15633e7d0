package me.altedor.downit

import android.view.LayoutInflater
import me.altedor.tools.RemoteFileTools.RemoteFileInfo

class GeneralWebTask(val app: Main, val body: String, val onSelect: (RemoteFileInfo) -> Unit) {


    /**
     * The parent is null, so no container layout params apply to the inflated view.
     */
    init {
        LayoutInflater.from(app).inflate(R.layout.general_web_result, null)
    }


}
