/*
 * Shows a checkbox list of all of fdata's folder names, marking those that already hold the media.
 * Each row edits a mutable (name, checked) pair in foldersState. The done button saves those pairs
 * through fdata.updateFavFolders.
 */
package me.altedor.downit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.altedor.tools.MutablePair

class FavoMediaEdit (
        val media: String, 
        val container: ViewGroup,
        val bsheet: BottomSheet,
        val fdata: Main.FavoData,
        val onhide: () -> Unit = {}) {
    
    
    // Holds the row adapter, whose binder reads and writes foldersState by row position, so every
    // checkbox change lands in the pair that is later saved.
    private inner class AdapterWrapper {
        
        val adapter: GeneralRecyclerViewAdapter<View, MutablePair<String,Boolean>>
        
        init {
            adapter = GeneralRecyclerViewAdapter(container.context, foldersState.toTypedArray(), R.layout.favo_media_add_item, { holder -> 
                val text: TextView = holder.view.findViewById(R.id.text)
                val check: CheckBox = holder.view.findViewById(R.id.check)
                text.text = holder.item.first
                // detach the previous listener before restoring the recycled view's state
                check.setOnCheckedChangeListener { _, _ -> }
                // If a listener were still attached, setting isChecked would fire it and write
                // back into foldersState while the row is only being restored.
                check.isChecked = foldersState[holder.position].second
                check.setOnCheckedChangeListener { buttonView, isChecked ->
                    foldersState[holder.position].second = isChecked
                }
            })
        }
    }
    
    // These come before the init block so Kotlin initialises them first, because the init reads
    // all three.
    val foldersState = mutableListOf<MutablePair<String,Boolean>>()
    val mediaFolders = fdata.getFoldersOfMedia(media)
    val folders = fdata.folderNames.getElements()

    init {
        for (it in folders) {
            foldersState.add(MutablePair(it, mediaFolders.contains(it)))
        }
        
        val inflater = LayoutInflater.from(container.context)
        val view: ViewGroup = inflater.inflate(R.layout.favo_media_add, container, false) as ViewGroup
        // An empty listener makes the root clickable, so taps on blank areas stop here instead of
        // reaching views beneath it.
        view.setOnClickListener {  }
        
        var recyclerView: RecyclerView = view.findViewById(R.id.list_view)
        recyclerView.layoutManager = LinearLayoutManager(container.context)
        recyclerView.adapter = AdapterWrapper().adapter
        
        val finish: View = view.findViewById(R.id.done)
        // The sheet hides before saving. Any exception silently skips the remaining steps of save,
        // toast and onhide.
        finish.setOnClickListener { 
            try {
                bsheet.hide({})
                fdata.updateFavFolders(media, foldersState)
                Toast.makeText(container.context, R.string.add_fav_media_done, Toast.LENGTH_SHORT).show()
                onhide()
            } catch (e: Exception) {}
        }
        
        container.addView(view)
    }

}
