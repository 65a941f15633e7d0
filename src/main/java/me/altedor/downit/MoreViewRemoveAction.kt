/*
 * Removes its captured playlist view when invoked.
 */
package me.altedor.downit

internal class MoreViewRemoveAction(private val moreView: DownItAudioPlayer.MoreView): () -> Unit {
    override fun invoke() {
        moreView.remove()
    }
}
