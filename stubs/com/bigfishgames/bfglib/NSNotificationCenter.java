/*
 * Stand-in for the publisher SDK's notification center: observers are kept by notification name,
 * and posting a name calls each observer's method named by its selector with an NSNotification.
 */
package com.bigfishgames.bfglib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores {observer, selector} pairs per name and ignores addObserver's object argument, so a post
 * reaches every observer of that name, each called by reflection.
 */
public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";
    private static final NSNotificationCenter sDefault = new NSNotificationCenter();

    private final Map<String, List<Object[]>> mObservers = new HashMap<String, List<Object[]>>();

    public static NSNotificationCenter defaultCenter() {
        return sDefault;
    }

    public synchronized void addObserver(Object observer, String selector, String name, Object object) {
        Log.d(TAG, "addObserver " + selector + " for " + name);
        if (!mObservers.containsKey(name)) {
            mObservers.put(name, new ArrayList<Object[]>());
        }
        mObservers.get(name).add(new Object[] { observer, selector });
    }

    public void postNotification(String name) {
        NSNotification notification = new NSNotification(name);
        List<Object[]> observers;
        synchronized (this) {
            observers = mObservers.containsKey(name) ? new ArrayList<Object[]>(mObservers.get(name)) : new ArrayList<Object[]>();
        }
        for (Object[] observer : observers) {
            try {
                observer[0].getClass().getMethod((String) observer[1], NSNotification.class).invoke(observer[0], notification);
            } catch (Exception e) {
                Log.e(TAG, "Cannot notify " + observer[1] + ": " + e);
            }
        }
    }
}
