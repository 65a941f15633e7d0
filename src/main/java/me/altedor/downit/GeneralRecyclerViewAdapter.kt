/*
 * Shows an array in a RecyclerView with one layout for every row. Each row is inflated from res,
 * cast to T and kept in MyViewHolder. On each bind, the caller's onBind receives the view, item
 * and position together in an OnBindElement, so all per-row filling happens in the caller.
 */
package me.altedor.downit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class GeneralRecyclerViewAdapter<T : View, V>(
    val data: Array<V>, val res: Int, val inflater: LayoutInflater, val onBind:
    (GeneralRecyclerViewAdapter<T, V>.OnBindElement) -> Unit
) :
    RecyclerView.Adapter<GeneralRecyclerViewAdapter<T, V>.MyViewHolder>() {

    constructor(context: Context, data: Array<V>, res: Int, onBind: (GeneralRecyclerViewAdapter<T, V>.OnBindElement) -> Unit) : this(
        data,
        res,
        LayoutInflater.from(context),
        onBind
    )


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        onBind(OnBindElement(holder.view, data[position], position))
    }

    override fun getItemCount(): Int {
        return data.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val rawView = inflater.inflate(res, parent, false)
        // The cast is unchecked, so the root view of res must really be a T. Otherwise the
        // mismatch only shows up later, where onBind uses the view.
        val item: T = rawView as T
        return MyViewHolder(item)
    }

    inner class OnBindElement(val view: T, val item: V, val position: Int)

    inner class MyViewHolder(val view: T) : RecyclerView.ViewHolder(view) {


    }

}
