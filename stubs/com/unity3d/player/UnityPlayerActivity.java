/* Stand-in for the Unity engine's player activity: the engine is not here, so it draws nothing. */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No UnityPlayer view is created or set as content.
        super.onCreate(savedInstanceState);
        Log.d("Unity", "Unity player started");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Unity", "onActivityResult " + requestCode);
    }
}
