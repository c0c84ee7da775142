/* Stand-in for AgentWeb's AgentWebSettingsImpl (see AgentWeb.java): the WebView settings that pages need. */
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class AgentWebSettingsImpl {
    public AgentWebSettingsImpl toSetting(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        return this;
    }
}
