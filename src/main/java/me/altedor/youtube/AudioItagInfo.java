package me.altedor.youtube;

/**
 * An audio-only itag. MP4 audio is stored as m4a, WEBM audio as webm.
 */
public class AudioItagInfo extends ItagInfo
{
    public static class Bitrate
    {
        public final int kbps;
        private final String extension;

        public Bitrate(int kbps, String extension)
        {
            this.kbps = kbps;
            this.extension = extension;
        }

        public String asExtension()
        {
            return extension;
        }

        // For example "M4A 128kbps".
        @Override
        public String toString()
        {
            return extension.toUpperCase() + " " + kbps + "kbps";
        }
    }

    public final Bitrate bitrate;

    public AudioItagInfo(Category category, int kbps)
    {
        super(category);
        this.bitrate = new Bitrate(kbps, category == Category.MP4 ? "m4a" : category.asExtension());
    }
}
