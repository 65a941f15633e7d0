/*
 * Default onStop callback for the player; it does nothing.
 */
package me.altedor.downit

internal object OnStopAction: () -> Unit {
    override fun invoke() {}
}
