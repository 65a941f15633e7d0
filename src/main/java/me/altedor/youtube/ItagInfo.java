package me.altedor.youtube;

/**
 * What is known of one itag: its container category.
 */
public class ItagInfo
{
    public enum Category
    {
        MP4("mp4"), WEBM("webm"), FLV("flv"), THREE_GP("3gp");

        private final String extension;

        Category(String extension)
        {
            this.extension = extension;
        }

        public String asExtension()
        {
            return extension;
        }

        @Override
        public String toString()
        {
            return extension;
        }
    }

    public final Category category;

    public ItagInfo(Category category)
    {
        this.category = category;
    }
}
