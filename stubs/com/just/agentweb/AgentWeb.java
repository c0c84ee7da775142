/*
 * Stand-in for AgentWeb (com.just.agentweb, a WebView library that no registry here serves): a small WebView host
 * over Android's own WebView with the members the app calls. The builder puts the given WebView in the given
 * parent; ready() applies the settings and the clients (each middleware in front of the next, the last in front
 * of DefaultWebClient and the given client); go(url) loads the URL with the headers added for its origin. A
 * main-frame load error shows the given error layout over the page until its refresh view is clicked. The
 * progress indicator, the security type and the way other apps' links open are accepted and change nothing.
 */
package com.just.agentweb;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and drives one WebView for the app. Two inputs are not used: the Fragment given to with,
 * and the interceptor given to setPermissionInterceptor. AgentWeb itself works from the fragment's
 * activity and consults the interceptor before it grants a page's permission requests.
 */
public class AgentWeb {
    public enum SecurityType { STRICT_CHECK }

    final AgentBuilder builder;
    final WebView webView;
    private final WebLifeCycle webLifeCycle;
    private View errorView;

    AgentWeb(AgentBuilder builder) {
        this.builder = builder;
        webView = builder.webView != null ? builder.webView : new WebView(builder.parent.getContext());
        builder.parent.addView(webView, builder.layoutParams);
        webLifeCycle = new WebLifeCycle(webView);
    }

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder();
    }

    void ready() {
        if (builder.settings != null) {
            builder.settings.toSetting(webView);
        }
        WebViewClient client = new DefaultWebClient(this, builder.client);
        for (int i = builder.clients.size() - 1; i >= 0; i--) {
            builder.clients.get(i).delegate = client;
            client = builder.clients.get(i);
        }
        WebChromeClient chrome = builder.chrome;
        for (int i = builder.chromes.size() - 1; i >= 0; i--) {
            builder.chromes.get(i).delegate = chrome;
            chrome = builder.chromes.get(i);
        }
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chrome);
    }

    AgentWeb go(String url) {
        Map<String, String> headers = builder.headers.get(origin(url));
        if (headers == null || headers.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
        return this;
    }

    void showErrorView() {
        if (errorView == null && builder.errorLayout != 0) {
            errorView = LayoutInflater.from(builder.parent.getContext()).inflate(builder.errorLayout, builder.parent, false);
            builder.parent.addView(errorView);
            View refresh = errorView.findViewById(builder.refreshViewId);
            (refresh != null ? refresh : errorView).setOnClickListener(v -> {
                errorView.setVisibility(View.GONE);
                webView.reload();
            });
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /** Goes one page back in the WebView's history; false when there is none. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public WebLifeCycle getWebLifeCycle() {
        return webLifeCycle;
    }

    static String origin(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public static class AgentBuilder {
        ViewGroup parent;
        ViewGroup.LayoutParams layoutParams;
        WebView webView;
        WebViewClient client = new WebViewClient();
        WebChromeClient chrome = new WebChromeClient();
        AgentWebSettingsImpl settings;
        AgentWebUIControllerImplBase uiController = new AgentWebUIControllerImplBase();
        int errorLayout;
        int refreshViewId;
        final List<MiddlewareWebClientBase> clients = new ArrayList<>();
        final List<MiddlewareWebChromeBase> chromes = new ArrayList<>();
        final Map<String, Map<String, String>> headers = new HashMap<>();

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator(int color, int heightDp) {
            return this;
        }

        public AgentBuilder setPermissionInterceptor(PermissionInterceptor permissionInterceptor) {
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient chrome) {
            this.chrome = chrome;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            this.client = client;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(AgentWebSettingsImpl settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public AgentBuilder setSecurityType(SecurityType type) {
            return this;
        }

        public AgentBuilder setAgentWebUIController(AgentWebUIControllerImplBase uiController) {
            this.uiController = uiController;
            return this;
        }

        public AgentBuilder setMainFrameErrorView(int layoutId, int refreshViewId) {
            this.errorLayout = layoutId;
            this.refreshViewId = refreshViewId;
            return this;
        }

        public AgentBuilder useMiddlewareWebChrome(MiddlewareWebChromeBase chrome) {
            chromes.add(chrome);
            return this;
        }

        public AgentBuilder useMiddlewareWebClient(MiddlewareWebClientBase client) {
            clients.add(client);
            return this;
        }

        public AgentBuilder additionalHttpHeader(String url, String key, String value) {
            headers.computeIfAbsent(origin(url), k -> new HashMap<>()).put(key, value);
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }
}
