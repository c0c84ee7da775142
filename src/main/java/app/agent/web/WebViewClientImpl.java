/*
 * Logs the WebView's page and request lifecycle under the BaseAgentWebFragment tag and leaves
 * every decision to the AgentWeb middleware base class; only onPageFinished also notifies the
 * owning AgentWebFragment. Every override calls super, so the rest of the middleware chain still
 * runs.
 */
package app.agent.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.just.agentweb.MiddlewareWebClientBase;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewClientImpl extends MiddlewareWebClientBase {
    public final AgentWebFragment fragment;

    public WebViewClientImpl(AgentWebFragment agentWebFragment) {
        this.fragment = agentWebFragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("BaseAgentWebFragment", Intrinsics.stringPlus("onPageStarted  url = ", url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("BaseAgentWebFragment", Intrinsics.stringPlus("onPageFinished  url = ", url));
        // Forwards to the fragment after super, so the fragment's handler runs after the rest of
        // the middleware chain.
        this.fragment.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request is logged as "url = null", because Intrinsics.stringPlus turns null into
        // the text null.
        Uri url = request == null ? null : request.getUrl();
        Log.i("BaseAgentWebFragment", Intrinsics.stringPlus("shouldOverrideUrlLoading url = ", url));
        // Returns super's answer unchanged, so the logging never changes whether a URL is
        // overridden.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Uri url2 = request == null ? null : request.getUrl();
        Log.e("BaseAgentWebFragment", Intrinsics.stringPlus("onReceivedError ", url2));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Uri url = request == null ? null : request.getUrl();
        Log.e("BaseAgentWebFragment", Intrinsics.stringPlus("onReceivedHttpError ", url));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Super receives the SslErrorHandler first, and this method only logs. If error is null,
        // the logged URL is null.
        super.onReceivedSslError(view, handler, error);
        String url = null;
        if (error != null) {
            url = error.getUrl();
        }
        Log.e("BaseAgentWebFragment", Intrinsics.stringPlus("onReceivedSslError ", url));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request == null ? null : request.getUrl();
        Log.d("BaseAgentWebFragment", Intrinsics.stringPlus("截断 url = ", url));
        // Returns whatever super returns; a null response lets the WebView load the request
        // itself.
        return super.shouldInterceptRequest(view, request);
    }
}
