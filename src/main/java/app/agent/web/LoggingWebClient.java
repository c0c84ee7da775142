/*
 * Replaces AgentWeb's default UI controller so that messages are only logged and SSL certificate
 * errors are logged and refused.
 */
package app.agent.web;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.just.agentweb.AgentWebUIControllerImplBase;

public final class LoggingWebClient extends AgentWebUIControllerImplBase {
    @Override
    public void onShowMessage(@NonNull String message, @NonNull String from) {
        Log.i("BaseAgentWebFragment", "message:" + message);
    }

    @Override
    public void onShowSslCertificateErrorDialog(WebView view, SslErrorHandler handler, SslError error) {
        // A null error logs null; cancel then stops the load rather than proceeding past the bad
        // certificate.
        Log.i("BaseAgentWebFragment", "error:" + (error == null ? null : error.getUrl()));
        handler.cancel();
    }
}
