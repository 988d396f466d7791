/*
 * Process-wide static holder for one context's Resources, package name and version name and code.
 * init fills these fields, and the static getters read them. Resources are found by name within
 * the stored package. Before init, getRuntimeResourceIdentifier and getString throw
 * NullPointerException, because getResources returns null.
 */
package com.privator.primate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public class StaticResources {

    public static final String TAG = "PrimateRes";

    private static Resources mResources;
    private static String mRuntimePackage;
    private static String mVersionName;
    private static int mVersionCode;
    
    public static Resources getResources() {
        return mResources;
    }

    public static int getRuntimeResourceIdentifier(String identifierName, String resourceType) {
        return getResources().getIdentifier(
                identifierName, resourceType, mRuntimePackage);
    }

    /**
     * getIdentifier returns 0 for an unknown name. That case is logged and returns an empty string
     * instead of throwing.
     */
    public static String getString(String key) {
        int id = getRuntimeResourceIdentifier(key, "string");
        if (id == 0) {
            Log.e(TAG, "Resources does not contain string with key " + key);
            return "";
        }
        return getResources().getString(id);
    }
    
    public static int getVersionCode() {
    	return mVersionCode;
    }
    
    public static String getVersionName() {
    	return mVersionName;
    }

    public static void init(Context context) {
        mResources = context.getResources();
        mRuntimePackage = context.getPackageName();
        // If the package lookup fails, the version name stays null and the code stays 0. Resources
        // and the package name are already set by then.
        try {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(mRuntimePackage, 0);
        	mVersionName = packageInfo.versionName; 
        	mVersionCode = packageInfo.versionCode; 
        }
        catch(PackageManager.NameNotFoundException e) {
        	Log.w(TAG, "Version codes not initialized: Package not found");
        }
    	Log.d(TAG, "Initialized with runtime pkg = " + mRuntimePackage);
    }
}
