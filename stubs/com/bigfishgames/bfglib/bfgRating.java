/* Stand-in for the publisher SDK's rating prompts: calls are logged and no dialog is shown. */
package com.bigfishgames.bfglib;

import android.util.Log;

public class bfgRating {
    public static void mainMenuRateApp() {
        Log.d("bfgRating", "mainMenuRateApp");
    }

    public static void userDidSignificantEvent(boolean significant) {
        Log.d("bfgRating", "userDidSignificantEvent " + significant);
    }
}
