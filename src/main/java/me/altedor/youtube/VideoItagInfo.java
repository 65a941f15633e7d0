package me.altedor.youtube;

/**
 * A video itag: its frame height and, when fixed by the format, its frame rate (0 otherwise).
 */
public class VideoItagInfo extends ItagInfo
{
    public final int height;
    public final int fps;

    public VideoItagInfo(Category category, int height, int fps)
    {
        super(category);
        this.height = height;
        this.fps = fps;
    }
}
