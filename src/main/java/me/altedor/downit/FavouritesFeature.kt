/*
 * Declares an empty class with no members, state or behaviour.
 */
package me.altedor.downit

class FavouritesFeature
