/*
 * Stand-in for AgentWeb's DefaultWebClient (see AgentWeb.java): the last client in the chain, in front of the
 * app's own. It shows the error layout when the main page fails to load and hands certificate errors to the UI
 * controller.
 */
package com.just.agentweb;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DefaultWebClient extends MiddlewareWebClientBase {
    public enum OpenOtherPageWays { ASK }

    private final AgentWeb agentWeb;

    DefaultWebClient(AgentWeb agentWeb, WebViewClient client) {
        this.agentWeb = agentWeb;
        delegate = client;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            agentWeb.showErrorView();
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        agentWeb.builder.uiController.onShowSslCertificateErrorDialog(view, handler, error);
    }
}
