/*
 * Mutable result of Facebook parsing: title, HD/SD video URLs, audio URLs, extra info.
 */
package me.altedor.facebook;

import java.util.List;

public class FacebookVideoInfo {
    public String title;
    public String hdUrl;
    public String sdUrl;

    public List<String> audioUrls;

    /**
     * may be null/empty
     */
    public FacebookVideoMoreInfo moreInfo;
}
