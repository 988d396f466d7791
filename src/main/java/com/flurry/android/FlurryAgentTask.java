/*
 * Runnable that stores an agent, context and flag, and when run calls w_1 with the context only
 * while the agent's q_2 is false, then calls b_0 with the context and flag.
 */
package com.flurry.android;

import android.content.Context;

final class FlurryAgentTask implements Runnable {
    private FlurryAgent agent;
    private Context context;
    /**
     * Only passed on to b_0.
     */
    private boolean flag;

    FlurryAgentTask(FlurryAgent agent, Context context, boolean flag) {
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (!this.agent.q_2) {
            this.agent.w_1(this.context);
        }
        this.agent.b_0(this.context, this.flag);
    }
}
