/*
 * Keeps one process-wide ZipFile over the game's package, replaced by each open that succeeds. A
 * failed open only logs the IOException and leaves the earlier archive, or null, in place.
 */
package com.privator.primate;

import android.util.Log;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Keeps the game's package (the APK or the expansion file, both zip archives) open for reading.
 */
public class ApkReader {
    private static final String TAG = "ApkReader";

    /**
     * Static, so every caller shares the last archive opened. It stays null until an open
     * succeeds, and the success log reads its entry count from size().
     */
    private static ZipFile mPackage;

    /**
     * Opens the package at the given path. One that can't be opened is logged, not thrown.
     * @param path The path of the APK or expansion file
     */
    public static void open(String path) {
        try {
            mPackage = new ZipFile(path);
            Log.d(TAG, "Opened " + path + " with " + mPackage.size() + " entries");
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + path + ": " + e);
        }
    }
}
