/*
 * Undoes a WebChromeClient custom view shown over the page, where a non-null customView means that
 * view is showing. exitFullscreen forces portrait, reapplies the saved window flags, detaches and
 * hides the view and its container, tells the callback the view is hidden and shows the WebView
 * again. exitFullscreenIfShowing reports whether there was anything to close.
 */
package app.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

public class FullscreenVideoHelper implements FullscreenHost, BackPressHandler{
    public Activity activity;
    public WebView webView;
    /**
     * Each pair is handed back to Window.setFlags as (flags, mask) on exit, and the set is then
     * cleared so each pair is applied only once.
     */
    public Set<e.i.i.b<Integer, Integer>> windowFlags = null;
    public View customView = null;
    public ViewGroup customViewContainer = null;
    public WebChromeClient.CustomViewCallback  customViewCallback;

    public FullscreenVideoHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        windowFlags = new HashSet<>();
    }

    public void exitFullscreen() {
        if (customView == null) {
            return;
        }
        if(activity != null && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(!windowFlags.isEmpty()){
            for (e.i.i.b<Integer, Integer> flagSet : windowFlags) {
                activity.getWindow().setFlags(flagSet.b, flagSet.a_4);
            }
            windowFlags.clear();
        }

        customView.setVisibility(View.GONE);
        if(customViewContainer != null && customView != null){
            customViewContainer.removeView(customView);
        }

        if(customViewContainer != null){
            customViewContainer.setVisibility(View.GONE);
        }
        if(customViewCallback != null){
            // Tells the WebChromeClient side that the custom view it supplied is no longer shown.
            customViewCallback.onCustomViewHidden();
        }
        // Clearing the view makes later exitFullscreen calls no-ops and makes
        // exitFullscreenIfShowing return false.
        customView = null;
        if(webView != null){
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean exitFullscreenIfShowing() {
        if(customView != null){
            exitFullscreen();
            return true;
        }
        return false;
    }
}
