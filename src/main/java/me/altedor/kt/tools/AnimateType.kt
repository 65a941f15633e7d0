/*
 * Names the two animation kinds: scaling in and scaling out.
 */
package me.altedor.kt.tools

enum class AnimateType {
    SCALE_IN, SCALE_OUT
}
