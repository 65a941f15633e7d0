/*
 * Holds a lookup outcome: the title, the url, and itag-keyed video and audio URL maps on success.
 * The no-argument form is used for failures and carries only a status, which defaults to "200".
 */
package me.altedor.youtubeclient;

import java.util.Map;

public class YoutubeInfoGetResult {
    public Map<Integer, String> videoMap;
    public Map<Integer, String> audioMap;
    public String url;
    public String name;
    public String status = "200";

    public YoutubeInfoGetResult() {
    }

    public YoutubeInfoGetResult(String name, String url, Map<Integer, String> videoMap, Map<Integer, String> audioMap) {
        this.name = name;
        this.url = url;
        this.audioMap = audioMap;
        this.videoMap = videoMap;
    }
}
