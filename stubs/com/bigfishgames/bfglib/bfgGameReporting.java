/* Stand-in for the publisher SDK's game reporting: each report is logged. */
package com.bigfishgames.bfglib;

import android.util.Log;

/**
 * One shared instance whose reports only reach the debug log; no report is counted or sent
 * anywhere.
 */
public class bfgGameReporting {
    private static final String TAG = "bfgGameReporting";
    private static final bfgGameReporting sInstance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return sInstance;
    }

    public void logIAPButtonTapped(int button) {
        Log.d(TAG, "logIAPButtonTapped " + button);
    }

    public void logMainMenuShown() {
        Log.d(TAG, "logMainMenuShown");
    }

    public void logOptionsShown() {
        Log.d(TAG, "logOptionsShown");
    }

    public void logPurchaseMainMenuShown() {
        Log.d(TAG, "logPurchaseMainMenuShown");
    }

    public void logPurchasePayWallShown(String sku) {
        Log.d(TAG, "logPurchasePayWallShown " + sku);
    }

    public void logPurchaseSuccessful(String sku) {
        Log.d(TAG, "logPurchaseSuccessful " + sku);
    }

    public void logRateMainMenuCanceled() {
        Log.d(TAG, "logRateMainMenuCanceled");
    }

    public void logTellAFriendTapped() {
        Log.d(TAG, "logTellAFriendTapped");
    }
}
