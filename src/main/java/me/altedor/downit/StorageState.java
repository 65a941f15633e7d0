package me.altedor.downit;

/**
 * Return codes of FileSizeAnalyzer.analyse. The class is only a constant holder and cannot be
 * instantiated.
 */
public final class StorageState {

    /**
     * indicates there is not enough space on storage so the file can't be downloaded.
     */
    public static final int STORAGE_HAVE_NO_SPACE   = -1;

    /**
     * indicates the free space is enough to download the file, but less than 25 MB
     * would be left afterwards.
     */
    public static final int STORAGE_LEAD_TO_LESS_SPACE = -2;

    /**
     * there is enough space to download file.
     */
    public static final int STORAGE_HAVE_SPACE = 0;

    private StorageState() {}

}
