/*
 * Sorts a planned download against free space into one of three StorageState codes. For example, a
 * 100 MB file with 110 MB free falls within the 25 MB margin and gives the low-space code.
 */
package me.altedor.downit;

public final class FileSizeAnalyzer {

    public static int analyse(long fileSize, long freeSpace) {
        if (fileSize >= freeSpace) {
            return StorageState.STORAGE_HAVE_NO_SPACE;
        }

        // 25 MB safety margin
        if (fileSize + 26214400L >= freeSpace) {
            return StorageState.STORAGE_LEAD_TO_LESS_SPACE;
        }

        return StorageState.STORAGE_HAVE_SPACE;
    }
}
