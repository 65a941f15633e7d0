package me.altedor.tools

/**
 * Contains a tuple-like class for use with two values.
 */
data class MutablePair<T,V>(var first: T, var second: V)
