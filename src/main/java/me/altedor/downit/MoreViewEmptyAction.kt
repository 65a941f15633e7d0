/*
 * No-op action, used when no playlist view needs removing.
 */
package me.altedor.downit

internal object MoreViewEmptyAction: () -> Unit {
    override fun invoke() {}
}
