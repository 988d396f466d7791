/* Stand-in for the publisher SDK's newsletter sign-up: calls are logged; nobody signs up here. */
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgSplash {
    public static void displayNewsletter(Activity activity) {
        Log.d("bfgSplash", "displayNewsletter " + activity.getClass().getSimpleName());
    }

    public static boolean getNewsletterSent() {
        Log.d("bfgSplash", "getNewsletterSent");
        return false;
    }
}
