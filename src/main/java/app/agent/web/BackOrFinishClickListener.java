/*
 * Handles a back button click for a SimpleWebFragment: it steps back in the AgentWeb page history
 * or, if there is none, finishes the host activity, then reports the click.
 */
package app.agent.web;

import android.app.Activity;
import android.view.View;

import com.just.agentweb.AgentWeb;
import com.quavatro.ingkee.autotrack.ASMTracker;

public final class BackOrFinishClickListener implements View.OnClickListener {
    public final SimpleWebFragment receiver;

    public BackOrFinishClickListener(SimpleWebFragment simpleWebFragment) {
        this.receiver = simpleWebFragment;
    }

    @Override
    public final void onClick(View view) {
        SimpleWebFragment fragment = this.receiver;
        // A null agentWeb skips both going back and finishing, so the activity stays open.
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
