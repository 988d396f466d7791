/*
 * Adapts the library's download service to this app. It records the running instance in a static
 * field when created, reads the licensing public key from a string resource found by name,
 * supplies the salt, and names the alarm receiver class.
 */
package com.privator.primate;

import android.app.Service;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloader service for the expansion file.
 */
public class PrimateDownloaderService extends DownloaderService {

    /**
     * Holds the most recently created instance; it is null until onCreate has run.
     */
    public static Service INJECT_SERVICE;

    @Override
    public void onCreate() {
        super.onCreate();
        INJECT_SERVICE = this;
    }

    @Override
    public String getPublicKey() {
        // Depends on Helpers.mResources, which PrimateDownloaderActivity.onCreate sets.
        return Helpers.mResources.getString(
                Helpers.getRuntimeResourceIdentifier("google_play_public_key", "string"));
    }
    @Override
    public byte[] getSALT() {
        // Placeholder salt; replace with the app's own 32 random bytes.
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library receives the receiver's class name rather than the class itself.
        return PrimateDownloadAlarmReceiver.class.getName();
    }
}
