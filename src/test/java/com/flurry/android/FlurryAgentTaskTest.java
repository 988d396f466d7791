/*
 * Checks FlurryAgentTask against the calls recorded under the FlurryAgent log tag. Run with true
 * while q_2 is false, it logs w_1 and then b_0 with true; once q_2 is set, a run with false logs
 * only b_0 with false.
 */
package com.flurry.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryAgentTaskTest {
    @Test
    public void runCallsW1OnlyWhileQ2IsFalseThenB0() {
        Context context = RuntimeEnvironment.getApplication();
        FlurryAgent agent = new FlurryAgent();
        new FlurryAgentTask(agent, context, true).run();
        agent.q_2 = true;
        new FlurryAgentTask(agent, context, false).run();
        String[] calls = { "w_1 " + context, "b_0 " + context + " true", "b_0 " + context + " false" };
        // The count is checked first so that any extra call, which the element checks below would
        // miss, fails the test.
        assertEquals(calls.length, ShadowLog.getLogsForTag("FlurryAgent").size());
        for (int i = 0; i < calls.length; i++) {
            assertEquals(calls[i], ShadowLog.getLogsForTag("FlurryAgent").get(i).msg);
        }
    }
}
