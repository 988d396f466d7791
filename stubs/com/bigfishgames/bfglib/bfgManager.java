/* Stand-in for the publisher SDK's manager: calls are logged; postRunnable runs on the main thread. */
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Only postRunnable acts, queueing the runnable on the main looper; every other call is just
 * logged, and startAds and stopAds also log whether they ran on the main thread.
 */
public class bfgManager {
    private static final String TAG = "bfgManager";
    private static final bfgManager sInstance = new bfgManager();

    public static bfgManager sharedInstance() {
        return sInstance;
    }

    public static void postRunnable(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "initializeWithActivity " + activity.getClass().getSimpleName());
    }

    public static void activityCreated(Activity activity) {
        Log.d(TAG, "activityCreated " + activity.getClass().getSimpleName());
    }

    public static void pause(Class<?> activityClass) {
        Log.d(TAG, "pause " + activityClass.getSimpleName());
    }

    public static void resume(Class<?> activityClass) {
        Log.d(TAG, "resume " + activityClass.getSimpleName());
    }

    public static void destroy() {
        Log.d(TAG, "destroy");
    }

    public static void startAds(int position) {
        Log.d(TAG, "startAds " + position + " on main thread " + (Looper.myLooper() == Looper.getMainLooper()));
    }

    public static void stopAds() {
        Log.d(TAG, "stopAds on main thread " + (Looper.myLooper() == Looper.getMainLooper()));
    }

    public void showMoreGames() {
        Log.d(TAG, "showMoreGames");
    }

    public void showPrivacy() {
        Log.d(TAG, "showPrivacy");
    }

    public void showSupport() {
        Log.d(TAG, "showSupport");
    }

    public void showTerms() {
        Log.d(TAG, "showTerms");
    }
}
