/*
 * Declares a single operation for deleting a list of ExternalDownloadsProvider.Media items.
 */
package me.altedor.downit

interface MediaProvider {
    fun delete(files: List<ExternalDownloadsProvider.Media>)
}
