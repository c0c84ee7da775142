package app.agent.web;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.web.h_2;

public final class LoggingWebClient extends h_2 {
    @Override
    public void l(@NonNull String message, @NonNull String from) {
        Log.i("BaseAgentWebFragment", "message:" + message);
    }

    @Override
    public void m(WebView view, SslErrorHandler handler, SslError error) {
        Log.i("BaseAgentWebFragment", "error:" + (error == null ? null : error.getUrl()));
    }
}
