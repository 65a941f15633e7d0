/*
 * Default onPlay callback for the player; it does nothing.
 */
package me.altedor.downit

internal object OnPlayAction: () -> Unit {
    override fun invoke() {}
}
