/* Stand-in for the analytics SDK's agent, with the short member names FlurryAgentTask uses: calls are logged. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    boolean q_2;

    void w_1(Context context) {
        Log.d("FlurryAgent", "w_1 " + context);
    }

    void b_0(Context context, boolean flag) {
        Log.d("FlurryAgent", "b_0 " + context + " " + flag);
    }
}
