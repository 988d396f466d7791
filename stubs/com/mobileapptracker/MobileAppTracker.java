/* Stand-in for the install-tracking SDK: its calls are logged and nothing is sent. */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    /**
     * The context and conversion key are ignored; only the advertiser id is logged.
     */
    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        Log.d(TAG, "new tracker for advertiser " + advertiserId);
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public void setAllowDuplicates(boolean allow) {
        Log.d(TAG, "setAllowDuplicates " + allow);
    }

    public void setEventReferrer(String referrer) {
        Log.d(TAG, "setEventReferrer " + referrer);
    }

    public void trackInstall() {
        Log.d(TAG, "trackInstall");
    }

    public void trackAction(String action, double revenue) {
        Log.d(TAG, "trackAction " + action + " " + revenue);
    }
}
