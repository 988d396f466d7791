/* Stand-in for the ad pop-up SDK's utilities: its call is logged. */
package com.muzhiwan.embed.utils;

import android.content.Context;
import android.util.Log;

public class SDKUtils {
    public static void setUnCaughtHandler(Context context) {
        Log.d("SDKUtils", "setUnCaughtHandler " + context.getClass().getSimpleName());
    }
}
