/* Stand-in for the ad pop-up SDK: its calls are logged and no window is shown. */
package com.muzhiwan.embed.sdk;

import android.content.Context;
import android.util.Log;

public class PopUtils {
    private static final String TAG = "PopUtils";

    public static void xiaozemaliya(Context context) {
        Log.d(TAG, "xiaozemaliya " + context.getClass().getSimpleName());
    }

    public static void showWindow(Context context) {
        Log.d(TAG, "showWindow " + context.getClass().getSimpleName());
    }

    public static void hideWindow(Context context) {
        Log.d(TAG, "hideWindow " + context.getClass().getSimpleName());
    }
}
