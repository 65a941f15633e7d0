/*
 * Callback that YoutubeInfoGet invokes from its worker thread with each lookup result.
 */
package me.altedor.youtubeclient;

public interface YoutubeInfoGetListener {
    public void accept(YoutubeInfoGetResult result);
}
