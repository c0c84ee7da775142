/*
 * Hosts an AgentWeb-managed WebView in a fragment whose subclasses supply the address through
 * getUrl. onCreateView inflates the layout; onViewCreated finds the title and content views,
 * builds the AgentWeb instance into the content container, loads the page and attaches the
 * JavaScript bridge. Pause, resume and destroy are forwarded to the web lifecycle once agentWeb
 * exists, and back presses go to the web history first.
 */
package app.agent.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.vincent.loveselected.loveverse.R;

import app.web.ServiceUtils;

import trace.behavior.ClassNameProvider;

import java.util.Objects;

public abstract class AgentWebFragment extends BaseFragment implements ClassNameProvider {

    public static final int DEFAULT_FLAGS = 0;

    public final int indicatorType = 2;
    /**
     * Resolved when the fragment object is constructed, so ServiceUtils.appContext must already
     * hold a context by then.
     */
    public final int progressColor = ContextCompat.getColor(ServiceUtils.appContext, R.color.purple_200);
    public final int errorLayoutId = R.layout.nn_layout_common_net_error;
    public final int refreshViewId = R.id.tv_refresh;
    public final int webBackgroundColor = ContextCompat.getColor(ServiceUtils.appContext, R.color.color_4D5254);

    public AgentWeb agentWeb;
    public ViewGroup contentLayout;
    public View titleLayout;
    public View backButton;
    public View leftLayout;
    public TextView titleView;
    public View rootView;

    @Override
    public void onDestroy() {
        // agentWeb is only built in onViewCreated, so this check skips forwarding when the view
        // was never created; the web lifecycle is told before the fragment's own super call.
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onResume();
        }
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here because the container adds the returned view itself; rootView keeps it
        // for the lookups in onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_agent_web, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            contentLayout = rootView.findViewById(R.id.fl_content);
            titleLayout = rootView.findViewById(R.id.fl_title);
            backButton = rootView.findViewById(R.id.iv_back);
            leftLayout = rootView.findViewById(R.id.ll_left);
            titleView = rootView.findViewById(R.id.tv_title);
        }
        FragmentActivity activity = getActivity();
        // Throws NullPointerException with this message when the fragment is not attached to an
        // activity.
        Objects.requireNonNull(activity, "activity can not be null .");
        // If rootView was null, contentLayout is null and requireNonNull fails here; the -1 by -1
        // layout params are MATCH_PARENT both ways. getUrl() is called twice, for the extra header
        // and for the load, so both calls must return the same address.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(Objects.requireNonNull(contentLayout), new ViewGroup.LayoutParams(-1, -1))
                .useDefaultIndicator(progressColor, indicatorType)
                .setPermissionInterceptor(PermissionInterceptor.INSTANCE)
                .setWebChromeClient(new WebChromeClient())
                .setAgentWebWebSettings(new WebSettingsHelper())
                .setWebViewClient(new WebViewClient())
                .setWebView(new WebView(ServiceUtils.appContext))
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setAgentWebUIController(new LoggingWebClient())
                .setMainFrameErrorView(errorLayoutId, refreshViewId)
                // appended to the chrome client and web view client middleware chains
                .useMiddlewareWebChrome(new WebChromeClientImpl(AgentWebFragment.this))
                .useMiddlewareWebClient(new WebViewClientImpl(AgentWebFragment.this))
                .additionalHttpHeader(getUrl(), "device", "android")
                .createAgentWeb()
                .ready()
                .go(getUrl());

        // The bridge and background colour are applied only when the creator actually holds a
        // WebView.
        WebView webView = agentWeb.getWebCreator().getWebView();
        if (webView != null) {
            // Page scripts reach JsBridge.call through the global object named "kiss".
            webView.addJavascriptInterface(new JsBridge(webView), "kiss");
            webView.setBackgroundColor(webBackgroundColor);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // True when the web view stepped back in its history and consumed the press; false lets
        // the host handle it.
        return agentWeb != null && agentWeb.back();
    }

    public abstract String getUrl();

    /**
     * Empty hooks; SimpleWebFragment overrides both to manage its title.
     */
    public void onPageFinished(WebView view, String url) {}

    public void onReceivedTitle(WebView view, String title) {}

    @Override
    public String getClassName() {
        // Builds the returned name from a character array at run time.
        return new String(new char[]{'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e',
                't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e', 'r', 's', 'e', '.', 'a', 'g', 'e', 'n', 't', 'w',
                'e', 'b', '.', 'B', 'a', 's', 'e', 'A', 'g', 'e', 'n', 't', 'W', 'e', 'b', 'F', 'r', 'a', 'g', 'm', 'e',
                'n', 't'});
    }
}
