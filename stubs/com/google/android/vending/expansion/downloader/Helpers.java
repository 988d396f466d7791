/*
 * Replacement for the Play expansion-file downloader library's Helpers, in the app's customised
 * form (mResources, mRuntimePackage, getRuntimeResourceIdentifier), written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** The runtime resources and package that every resource lookup here goes through. */
    public static Resources mResources;
    public static String mRuntimePackage;

    /** Resource names of the download states, indexed by the IDownloaderClient state number. */
    private static final String[] STATE_NAMES = {
            "state_unknown", "state_idle", "state_fetching_url", "state_connecting",
            "state_downloading", "state_completed", "state_paused_network_unavailable",
            "state_paused_by_request", "state_paused_wifi_disabled", "state_paused_need_wifi",
            "state_paused_roaming", "state_paused_network_setup_failure",
            "state_paused_sdcard_unavailable", "state_failed_unlicensed",
            "state_failed_fetching_url", "state_failed_sdcard_full", "state_failed_cancelled",
            "state_failed"
    };

    public static int getRuntimeResourceIdentifier(String name, String type) {
        return mResources.getIdentifier(name, type, mRuntimePackage);
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The path of an expansion file: <external storage>/Android/obb/<package>/<fileName>. */
    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName()
                + File.separator + fileName;
    }

    /**
     * True when the expansion file exists with exactly the given size. A file of another size is
     * deleted only when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        String name = state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : STATE_NAMES[0];
        return getRuntimeResourceIdentifier(name, "string");
    }

    public static String getSpeedString(float kilobytesPerSecond) {
        return String.format(Locale.US, "%.2f", kilobytesPerSecond);
    }

    /** h:mm:ss, or mm:ss under an hour. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** "done / total" in megabytes. */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0 * 1024),
                overallTotal / (1024.0 * 1024));
    }
}
