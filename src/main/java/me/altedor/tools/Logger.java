package me.altedor.tools;

import android.util.Log;

import java.util.List;

import me.altedor.downit.BuildConfig;

public final class Logger {
    private static final String TAG = "Main.Logger";

    /**
     * The debug state of the build; a release build has it off.
     */
    public static boolean isLoggingState() {
        return BuildConfig.DEBUG;
    }

    /**
     * The link a debug build reads in place of the clipboard; none is set.
     */
    public static String getTestingUrl() {
        return "";
    }

    public static void d(String text) {
        Log.d(TAG, text);
    }

    public static void storeAll(List<String> lines) {
        for (String line : lines) d(line);
    }
}
