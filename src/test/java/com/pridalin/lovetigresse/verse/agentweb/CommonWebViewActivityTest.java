/*
 * Tests CommonWebViewActivity, where the intent extras webUrl, title, isNeedTitle and isNeedIvBack
 * decide what loads and which of the title bar and back button show. open builds and sets up the
 * activity from those extras, and start returns the activity itself. webView reaches the WebView
 * held by the SimpleWebFragment in cl_web. Its shadow exposes the loaded URL, the extra headers,
 * the clients and the "kiss" JavaScript interface.
 */
package com.pridalin.lovetigresse.verse.agentweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import app.agent.web.JsBridge;
import app.agent.web.SimpleWebFragment;
import app.web.ServiceUtils;

import com.vincent.loveselected.loveverse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonWebViewActivityTest {
    private static final String URL = "http://127.0.0.1:8080/pay/page.html";

    private static ActivityController<CommonWebViewActivity> open(String title, boolean needTitle) {
        // ServiceUtils.appContext is set before every build.
        ServiceUtils.appContext = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class)
                .putExtra("webUrl", URL).putExtra("title", title)
                .putExtra("isNeedTitle", needTitle).putExtra("isNeedIvBack", true);
        return Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup();
    }

    private static CommonWebViewActivity start(String title, boolean needTitle) {
        return open(title, needTitle).get();
    }

    private static WebView webView(CommonWebViewActivity activity) {
        SimpleWebFragment fragment = (SimpleWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cl_web);
        return fragment.agentWeb.getWebCreator().getWebView();
    }

    @Test
    public void loadsThePageWithTheDeviceHeaderAndClosesOnTheJsCommand() {
        CommonWebViewActivity activity = start(null, false);
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(URL, web.getLastLoadedUrl());
        // The page is loaded with an extra header, device=android.
        assertEquals("android", web.getLastAdditionalHttpHeaders().get("device"));
        // With isNeedTitle false the title bar is hidden, while isNeedIvBack true shows the back
        // button.
        assertFalse(activity.findViewById(R.id.fl_title).isShown());
        assertTrue(activity.findViewById(R.id.iv_back).isShown());

        ((JsBridge) web.getJavascriptInterface("kiss")).call("closeWebActivity", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedPageKeepsOneWebFragment() {
        // After a recreate the fragment manager holds exactly one fragment, so the restored web
        // fragment is not added a second time.
        CommonWebViewActivity activity = open(null, false).recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void titleBarShowsThePageTitleUnlessTheIntentGivesOne() {
        // Runs once with no given title and once with "Given".
        for (String given : new String[]{null, "Given"}) {
            CommonWebViewActivity activity = start(given, true);
            WebView webView = webView(activity);
            // Simulates the page reporting the title "Page" and then finishing its load.
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Page");
            shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
            assertTrue(activity.findViewById(R.id.fl_title).isShown());
            // When the title bar is shown, the back button is hidden even though isNeedIvBack is
            // true.
            assertFalse(activity.findViewById(R.id.iv_back).isShown());
            // With no title in the intent the page's own title is shown; otherwise the given one
            // is.
            assertEquals(given == null ? "Page" : given, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        }
    }
}
