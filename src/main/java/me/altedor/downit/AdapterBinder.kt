/*
 * Binds one playlist row. The title turns red when the row's position equals the player's current
 * index, and gray otherwise. The row's tap handler is set through the wrapper. The name is shown
 * with underscores turned into spaces, next to a one-based number.
 */
package me.altedor.downit

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

internal class AdapterBinder(
        private val player: DownItAudioPlayer,
        private val wrapper: DownItAudioPlayer.MoreView.AdapterWrapper)
    : (GeneralRecyclerViewAdapter<ViewGroup, ExternalDownloadsProvider.Media>.OnBindElement) -> Unit {

    override fun invoke(binding: GeneralRecyclerViewAdapter<ViewGroup, ExternalDownloadsProvider.Media>.OnBindElement) {
        val name = binding.view.findViewById<TextView>(R.id.name)
        val count = binding.view.findViewById<TextView>(R.id.count)
        // While stopped, index is -1, so no row matches and every title is gray.
        if (player.index == binding.position) {
            name.setTextColor(ContextCompat.getColor(player.app, R.color.red))
        } else {
            name.setTextColor(ContextCompat.getColor(player.app, R.color.gray))
        }

        wrapper.playAt(binding.view, binding.position)
        try {
            name.text = binding.item.name.replace("_", " ")
        } catch (e: Exception) {}
        // Position 0 is shown as 1.
        count.text = (binding.position+1).toString()
    }
}
