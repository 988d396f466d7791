/*
 * Handles the retry alarm that the downloader service schedules. It takes the PendingIntent from
 * the alarm's extras and asks DownloaderClientMarshaller to start PrimateDownloaderService again,
 * which happens only while the expansion files are still needed, as DownloaderTest checks.
 */
package com.privator.primate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Receives the download service's retry alarm and restarts the download while it is still required.
 */
public class PrimateDownloadAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "PrimateDownloadAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read from the DownloaderService.EXTRA_PENDING_INTENT extra and passed on unchanged,
        // including as null when the broadcast lacks it.
        PendingIntent pendingIntent = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, PrimateDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the package manager can't look up this app's own package. The alarm is
            // then dropped with only this log line.
            Log.e(TAG, "Cannot find own package?!?");
        }
    }
}
