/*
 * Loads URLs into the wrapped WebView on the main thread. A call from any other thread is reposted
 * through a shared main-looper Handler that is created the first time it is needed. A null
 * settings argument is replaced with a new WebSettings2.
 */
package app.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

public class WebViewWrapper implements UrlLoader {

    public WebView webView;
    public WebSettings2 settings;


    public WebViewWrapper( WebView webView, WebSettings2 settings) {
        this.webView = webView;
        this.settings = settings;
        if(settings == null){
            this.settings = new WebSettings2();
        }
        new Handler(Looper.getMainLooper());
    }

    @Override
    public void loadUrl(final String url, final Map<String, String> headers) {

        // The reposted task calls loadUrl again on the main thread, where this check passes and
        // the direct load runs.
        if(Looper.myLooper() != Looper.getMainLooper()){
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    loadUrl(url, headers);
                }
            };
            if(MainHandlerHolder.handler == null){
                MainHandlerHolder.handler = new Handler(Looper.getMainLooper());
            }
            MainHandlerHolder.handler.post(task);
            return;
        }

        // A null or empty header map uses the one-argument overload.
        if(headers == null || headers.isEmpty()){
            this.webView.loadUrl(url);
        }else{
            this.webView.loadUrl(url, headers);
        }
    }
}
