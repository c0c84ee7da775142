/*
 * Stand-in for AgentWeb's AgentWebUIControllerImplBase (see AgentWeb.java): what AgentWeb shows the user. Here it
 * shows nothing: a message is logged, and a page with a certificate error is not loaded.
 */
package com.just.agentweb;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public class AgentWebUIControllerImplBase {
    public void onShowMessage(String message, String intentType) {
        Log.i("AgentWeb", message);
    }

    public void onShowSslCertificateErrorDialog(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
