/*
 * Passes each page title the WebView receives to the owning AgentWebFragment and logs it along the
 * way.
 */
package app.agent.web;

import android.util.Log;
import android.webkit.WebView;

import com.just.agentweb.MiddlewareWebChromeBase;

import kotlin.jvm.internal.Intrinsics;

/**
 * 外层WebChromeClient
 */
public final class WebChromeClientImpl extends MiddlewareWebChromeBase {
    public final AgentWebFragment fragment;

    public WebChromeClientImpl(AgentWebFragment agentWebFragment) {
        this.fragment = agentWebFragment;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Log.i("BaseAgentWebFragment", Intrinsics.stringPlus("onReceivedTitle title = ", title));
        // Runs after super, so the fragment gets the title only after the middleware chain has
        // processed it.
        this.fragment.onReceivedTitle(view, title);
    }
}
