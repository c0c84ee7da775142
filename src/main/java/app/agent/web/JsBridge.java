/*
 * Receives calls from page JavaScript and turns two known commands into EventBus MessageEvents;
 * every call returns an empty string.
 */
package app.agent.web;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.net.event.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public final class JsBridge {
    public final WebView webView;

    public JsBridge(WebView webView) {
        this.webView = webView;
        Context context = webView.getContext();
    }

    @JavascriptInterface
    public final String call(String jsCmd, String data) {
        Log.i("JavaScriptHandler", "jsCmd = " + jsCmd + "  data = " + data);
        if (jsCmd == null || jsCmd.length() == 0) {
            return "";
        }
        if (jsCmd.equals("closeWebActivity")) {
            EventBus.getDefault().post(new MessageEvent<>(1118483, null));
            return "";
        } else if (!jsCmd.equals("paypalResult")) {
            return "";
        } else {
            EventBus.getDefault().post(new MessageEvent<>(1118482, data));
            return "";
        }
    }
}
