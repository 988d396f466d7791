/* Stand-in for the Unity engine's messaging: each message to the game is logged. */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Messages reach no game object here.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
