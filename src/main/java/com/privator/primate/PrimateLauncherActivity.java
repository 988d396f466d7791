/*
 * Unity player activity that the downloader starts with the expansion file's path in the XapkPath
 * extra. Overriding getPackageCodePath and getPackageResourcePath makes both return that path when
 * the extra is present, so code and resources load from the expansion file; without the extra they
 * return the defaults. onCreate forces landscape and initializes StaticResources. It creates
 * Marketplace and BFGLibAdapter only when those classes are found, then opens ApkReader on the
 * resource path. Lifecycle callbacks are forwarded to whichever of the two exist.
 */
package com.privator.primate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PrimateLauncherActivity extends UnityPlayerActivity {

    private static final String TAG = "PrimateLauncherActivity";
    private static final String XAPK_PATH_KEY = "XapkPath";

    private IMarketplace mMarket;
    private IBFGLibAdapter mBfglib;

    @Override
    public Resources getResources() {
        Resources dynamicResource = null;
        try {
            Method method = getClass()
                .getMethod("getBaseContext");
            Context context = (Context)method.invoke(this);
            dynamicResource = context.getResources();
        } catch (Exception e) {
            e.printStackTrace();
            dynamicResource = super.getResources();
        }
        return dynamicResource;
    }

    public String getPackageCodePath(){
        // Reads the extra on every call. A null extra falls back to the platform path, and the
        // resource getter below does the same.
        String xPath = getIntent().getStringExtra(XAPK_PATH_KEY);
        if(xPath != null) {
            Log.d(TAG, "Loading code from XAPK override: " + xPath);
        } else {
            Log.d(TAG, "default code path = " + super.getPackageCodePath());
            xPath = super.getPackageCodePath();
        }
        return xPath;
    }

    public String getPackageResourcePath(){
        String xPath = getIntent().getStringExtra(XAPK_PATH_KEY);
        if(xPath != null) {
            Log.d(TAG, "Loading resources from XAPK override: " + xPath);
        } else {
            Log.d(TAG, "default resource path = " + super.getPackageResourcePath());
            xPath = super.getPackageResourcePath();
        }
        return xPath;
    }
    // Pass activity results on to the Marketplace, which handles In-App purchases
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // The marketplace gets the first chance at a result; only results it does not handle reach
        // the Unity activity.
        boolean handled = false;

        if (mMarket != null) {
            if (mMarket.handleActivityResult(requestCode, resultCode, data)) {
                handled = true;
            }
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PopUtils.xiaozemaliya(this);
        SDKUtils.setUnCaughtHandler(this);
        // Switch to landscape if started in portrait
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Init StaticResources
        StaticResources.init(this);

        // If Marketplace is included on this platform, instantiate and call it
        try {
            // If the lookup throws ClassNotFoundException, mMarket stays null and every later
            // forward to it is skipped. BFGLibAdapter is handled the same way below.
            Class.forName("com.privator.primate.Marketplace");
            mMarket = new Marketplace();
            mMarket.onCreate(this);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "No Marketplace");
        }

        // If BFGLib is included on the platform, instantiate and call it
        try {
            Class.forName("com.privator.primate.BFGLibAdapter");
            mBfglib = new BFGLibAdapter();
            mBfglib.onCreate(this, savedInstanceState);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "No BFGLibAdapter");
        }
        //Everything is set up, initialize the APK Reader.
        ApkReader.open(getPackageResourcePath());

    }

    @Override
    protected void onDestroy() {
        // Helpers are released before super.onDestroy, while the activity is still intact.
        if (mMarket != null) {
            mMarket.onDestroy();
        }

        if (mBfglib != null) {
            mBfglib.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PopUtils.hideWindow(this);

        if (mBfglib != null) {
            mBfglib.onPause(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        PopUtils.showWindow(this);

        if (mBfglib != null) {
            mBfglib.onResume(this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mMarket != null) {
            mMarket.onStart();
        }

        if (mBfglib != null) {
            mBfglib.onStart(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mMarket != null) {
            mMarket.onStop();
        }

        if (mBfglib != null) {
            mBfglib.onStop();
        }

    }

}
