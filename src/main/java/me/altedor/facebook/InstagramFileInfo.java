/*
 * Mutable result of Instagram parsing: title, video URL, main image and images.
 */
package me.altedor.facebook;

import java.util.List;

public class InstagramFileInfo {
    public String title;
    public String videoUrl;

    public String mainImageUrl;
    public List<InstagramImage> images;
}
