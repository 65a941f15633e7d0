package me.altedor.tools;

import android.os.Environment;

public final class StorageTools {

    /**
     * Bytes the app may still write to the shared (public) storage.
     */
    public static long usableSizeOfPublicStorage() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
