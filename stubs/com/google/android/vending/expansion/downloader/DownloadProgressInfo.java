/* Replacement for the downloader library's progress record, written from its callers. */
package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

/**
 * Serializable here, whereas the library's class is Parcelable.
 */
public class DownloadProgressInfo implements Serializable {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // milliseconds
    public float mCurrentSpeed; // kilobytes per second

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
