/*
 * One display_resources image: decoded URL, with width and height kept as strings.
 */
package me.altedor.facebook;

public class InstagramImage{
    public String url;
    public String width;
    public String height;
}
