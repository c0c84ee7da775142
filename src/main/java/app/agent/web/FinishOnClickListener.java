/*
 * Runs the same back-or-finish logic as BackOrFinishClickListener for a SimpleWebFragment: it goes
 * back in the AgentWeb history if it can, otherwise finishes the host activity, then reports the
 * click.
 */
package app.agent.web;

import android.app.Activity;
import android.view.View;

import com.just.agentweb.AgentWeb;
import com.quavatro.ingkee.autotrack.ASMTracker;

public final class FinishOnClickListener implements View.OnClickListener {
    /**
     * 控制层Webview
     */
    public final SimpleWebFragment receiver;

    public FinishOnClickListener(SimpleWebFragment simpleWebFragment) {
        this.receiver = simpleWebFragment;
    }

    @Override
    public final void onClick(View view) {
        SimpleWebFragment fragment = this.receiver;
        // While agentWeb is still null, nothing is closed, but the click is still tracked.
        AgentWeb agentWeb = fragment.agentWeb;
        // Finish the host activity when AgentWeb does not handle the click
        if (agentWeb != null && !agentWeb.back()) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        ASMTracker.trackViewOnClick(view);
    }
}
