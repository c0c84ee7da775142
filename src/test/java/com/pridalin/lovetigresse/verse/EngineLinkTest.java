/*
 * Drives GamesActivity the way the game engine does. Each test launches the screen through
 * TestApp, waits for the kisses_basic_start upload, and sends initDone before its own commands.
 * Void commands go through call, and commands with a reply go through ask. What the activity sends
 * back to the engine is read with awaitSent and sent, and tracked events are read with
 * awaitTracked. Tests then check side effects on OrderTokenStore, ComponentRegistry, the
 * clipboard, started activities and the local servers.
 */
package com.pridalin.lovetigresse.verse;

import static com.quavatro.ingkee.TestCollector.await;
import static com.vincent.loveselected.loveverse.TestApp.awaitSent;
import static com.vincent.loveselected.loveverse.TestApp.awaitTracked;
import static com.vincent.loveselected.loveverse.TestApp.call;
import static com.vincent.loveselected.loveverse.TestApp.link;
import static com.vincent.loveselected.loveverse.TestApp.sent;
import static com.vincent.loveselected.loveverse.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.WebView;

import app.agent.web.JsBridge;
import app.agent.web.SimpleWebFragment;
import app.analytics.ComponentRegistry;
import app.analytics.LogComponent;
import app.domain.DomainHolder;
import app.pay.billing.OrderTokenStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookActivity;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quavatro.ingkee.atom.AtomManager;
import com.pridalin.lovetigresse.verse.agentweb.CommonWebViewActivity;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;
import com.quavatro.ingkee.logger.IKLog;
import com.vincent.loveselected.loveverse.R;
import com.vincent.loveselected.loveverse.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The engine's commands as it sends them to GamesActivity once it is ready. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = TestApp.OWN)
public class EngineLinkTest {
    /**
     * The controller is kept so a test can run the screen through pause, stop and destroy.
     */
    private ActivityController<GamesActivity> screen;
    private GamesActivity activity;

    @Before
    public void setUp() throws Exception {
        screen = TestApp.launch(null);
        activity = screen.get();
        // Waits until the start event has reached the collector, then reports the engine ready
        // with initDone, as the engine does once it has loaded.
        await("kisses_basic_start");
        call(activity, "initDone", null);
    }

    /**
     * Passes the command built by link to onReturnStringCall and returns the activity's string
     * reply.
     */
    private String ask(String method, String params) throws Exception {
        return activity.onReturnStringCall(link(method, params));
    }

    @Test
    public void returnCallsGiveTheIdsAndTheAtomAndALoginReachesEveryComponent() throws Exception {
        // The reply is the smid and cv joined by a colon.
        assertEquals(KsAtomManager.getInstance().getSmid() + ":" + KsAtomManager.getInstance().getCv(), ask("getSmidCV", null));
        // The token is set before the login, so the registration call made for the new user posts
        // fcm-1.
        FirebaseMessaging.token = "fcm-1";
        // getAtomInfo with a uid and sessionId acts as the login. Its reply holds uid=42, and the
        // uid then reaches OrderTokenStore, the FCM registration and both heartbeats.
        assertTrue(ask("getAtomInfo", "{\"uid\":42,\"sessionId\":\"s1\"}").contains("uid=42"));
        assertEquals(42, OrderTokenStore.currentUserId);
        await("POST /v1/fcm/registration-token", "fcm-1");
        awaitTracked("kisses_basic_heartbeat", "\"md_userid\":\"42\"");
        awaitTracked("kisses_app_heartbeat", "uid=42");
        // A second getAtomInfo with another uid switches the user to 43.
        assertTrue(ask("getAtomInfo", "{\"uid\":43,\"sessionId\":\"s2\"}").contains("uid=43"));
        assertEquals(43, OrderTokenStore.currentUserId);
        assertEquals("", ask("destroyLink", null));
    }

    @Test
    public void reportSlaInfoRecordsTheCallOnceTheConfigAllowsItsPath() throws Exception {
        // Fetches /api/cfg/config. TestCollector replies with master_switch 1 and a path_cfg entry
        // "api/game/", which is what lets the /api/game call below be recorded.
        IKApm.INSTANCE.requestConfigAndCheckState(true); // as at the first login, once per process
        await("/api/cfg/config");
        call(activity, "reportSlaInfo", "{\"callPath\":\"/api/game\",\"timeCost\":30,\"isFail\":true,"
                + "\"message\":\"timeout\",\"httpCode\":0,\"traceId\":\"t1\",\"dmErrorCode\":0}");
        // Exactly one record is expected in the SLA cache.
        until(() -> new SimpleCacheDao().queryCacheSize("APM_SLA_RECORDER") == 1, "no SLA record");
    }

    @Test
    public void initDoneSendsTheAtomOnceTheDeviceHasAnId() throws Exception {
        // setUp's initDone ran before any smid was set. The first InitAtomInfo the engine receives
        // is expected to carry smid=s-123.
        AtomManager.Updater updater = new AtomManager.Updater();
        updater.smid = "s-123";
        updater.apply();
        call(activity, "initDone", null);
        assertTrue(awaitSent(1, "InitAtomInfo").contains("smid=s-123"));
    }

    @Test
    public void initDoneSendsTheChosenIpsAndRepeatedDoesNotObserveTwice() throws Exception {
        NetComponent.Companion.getExtraInfo().postValue(Map.of("api.test", "10.0.0.1"));
        awaitSent(1, "OptimalIP", "10.0.0.1");
        // A second initDone sends InitUrl again, but OptimalIP stays at one, so repeating initDone
        // does not start a second observer of the IP map.
        call(activity, "initDone", null);
        awaitSent(2, "InitUrl");
        assertEquals(1, sent("OptimalIP"));
    }

    @Test
    public void voidCallsDoTheirDeviceSteps() throws Exception {
        call(activity, "toastMessage", "{\"message\":\"hi\"}");
        until(() -> "hi".equals(ShadowToast.getTextOfLatestToast()), "no toast");
        call(activity, "setPasteBoard", "{\"value\":\"o-1\"}");
        assertEquals("o-1", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // updateVersion opens the store page. The URI and the target package are joined by a space
        // so that one assert checks both.
        call(activity, "updateVersion", "{}");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null, "no store");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName() + " com.android.vending", store.getDataString() + " " + store.getPackage());
        call(activity, "getNotificationAuthorization", null);
        assertEquals("{\"status\":true}", awaitSent(1, "getNotificationAuthorization"));
        // param is itself a JSON string. Besides etype and isRealTime it carries k, which must
        // appear in the tracked e_test event.
        call(activity, "trackData", "{\"event_id\":\"e_test\",\"param\":\"{\\\"etype\\\":\\\"click\\\",\\\"isRealTime\\\":true,\\\"k\\\":\\\"v\\\"}\"}");
        awaitTracked("e_test", "\"k\":\"v\"");
        call(activity, "printLog", "{\"content\":\"from the engine\"}");
        // The logger is flushed on each poll so that written lines reach the files before they are
        // read.
        until(() -> { IKLog.flush(); return logs().contains("from the engine"); }, "not logged");
        // The silent upload uses the /token reply, whose effect_url ends in logs.zip, and that
        // name appears in uploadLogResult.
        call(activity, "uploadLog", "{\"silent\":true}");
        awaitSent(1, "uploadLogResult", "logs.zip");
    }

    /**
     * Concatenates the contents of every file in the log directory.
     */
    private static String logs() {
        StringBuilder text = new StringBuilder();
        for (File file : new File(LogComponent.logPath).listFiles()) {
            try { text.append(new String(Files.readAllBytes(file.toPath()))); } catch (Exception e) { throw new RuntimeException(e); }
        }
        return text.toString();
    }

    @Test
    public void loginCommandsReportToTheEngineAndLogoutEndsTheSession() throws Exception {
        // A Facebook login starts FacebookActivity for a result. Cancelling it reports success
        // false with an empty token.
        call(activity, "login", "{\"type\":\"Facebook\"}");
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "no Facebook screen");
        Intent facebook = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        assertEquals("{\"type\":\"Facebook\",\"success\":false,\"token\":\"\"}", awaitSent(1, "OnLoginResult", "Facebook"));
        // Once a signed-in account is present, a PlayGames login reports that account's token.
        GoogleSignIn.account = new GoogleSignInAccount("g-token");
        call(activity, "login", "{\"type\":\"PlayGames\"}");
        awaitSent(1, "OnLoginResult", "g-token");

        // Logs in first so that logout has a session to end.
        ask("getAtomInfo", "{\"uid\":42,\"sessionId\":\"s1\"}");
        call(activity, "logout", "{\"type\":\"PlayGames\"}");
        // Logout clears ComponentRegistry.ready, resets currentUserId to -1, and removes the
        // Google account.
        until(() -> !ComponentRegistry.ready, "still logged in");
        assertEquals(-1, OrderTokenStore.currentUserId);
        assertNull(GoogleSignIn.account);
    }

    @Test
    public void payIsConfirmedByTheEngineAndCheckOrderReplaysWhatIsNotYet() throws Exception {
        // Logs in uid 42 so that the pay has a user to record the order under.
        ask("getAtomInfo", "{\"uid\":42,\"sessionId\":\"s1\"}");
        BillingClient.setPurchase("inapp", new Purchase("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"t-1\",\"productIds\":[\"gems_1\"],\"obfuscatedAccountId\":\"acc\"}", "sig"));
        call(activity, "pay", "{\"payType\":\"GooglePay\",\"orderId\":\"o-1\",\"skuId\":\"gems_1\",\"skuType\":\"inapp\",\"accountId\":\"acc\"}");
        String result = awaitSent(1, "OnPayResult", "o-1");
        assertTrue(result, result.contains("\"success\":true") && result.contains("t-1"));
        awaitTracked("kisses_got_order_id", "o-1");

        // checkOrder returns "true" while an order still awaits confirmation and resends its
        // OnPayResult. Once that resend has gone out, it returns "false".
        assertEquals("true", ask("checkOrder", null));
        awaitSent(2, "OnPayResult", "o-1");
        assertEquals("false", ask("checkOrder", null));
        // Sends the engine the exact result it received. After that the token map empties.
        call(activity, "confirmOrderResult", result);
        until(() -> OrderTokenStore.loadOrderTokens().isEmpty(), "order not confirmed");
    }

    @Test
    public void adCommandsSendTheAdResultsToTheEngine() throws Exception {
        call(activity, "initGoogleADSdk", null);
        awaitSent(1, "googleADSdkInitResult", "success");
        // Before any ad is filled for unit-1, the request result has code 2. After
        // RewardedAd.fill, the same request gives code 0.
        call(activity, "googleReqRewardAD", "{\"adUnitId\":\"unit-1\"}");
        assertTrue(awaitSent(1, "googleADSourceReqResult", "unit-1").startsWith("{\"code\":2,"));
        RewardedAd.fill("unit-1", "coins", 10);
        call(activity, "googleReqRewardAD", "{\"adUnitId\":\"unit-1\"}");
        assertTrue(awaitSent(2, "googleADSourceReqResult", "unit-1").startsWith("{\"code\":0,"));
        call(activity, "googleShowRewardAD", "{\"adUnitId\":\"unit-1\"}");
        // shown, impression and dismissed each reach the engine; the engine link may deliver them in any order
        awaitSent(3, "googleADShowRewardResult", "coins");
        // Exactly one of the three show results has code 6. The backslashes match the escaped form
        // used in the sent record.
        assertEquals(1, sent("googleADShowRewardResult", "{\\\"code\\\":6,"));
        // Destroying the screen clears DomainHolder.showCallback.
        screen.pause().stop().destroy();
        assertNull(DomainHolder.showCallback);
    }

    @Test
    public void theWebPageSendsItsPaypalResultAndItsCloseToTheEngine() throws Exception {
        Intent page = new Intent(activity, CommonWebViewActivity.class).putExtra("webUrl", TestApp.APP + "/pay");
        ActivityController<CommonWebViewActivity> web = Robolectric.buildActivity(CommonWebViewActivity.class, page).setup();
        // The WebView belongs to the SimpleWebFragment in cl_web, and its bridge is registered
        // under "kiss".
        WebView view = ((SimpleWebFragment) web.get().getSupportFragmentManager().findFragmentById(R.id.cl_web)).agentWeb.getWebCreator().getWebView();
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("kiss");
        // The PayPal token reaches the engine as a successful OnPayResult with payType PaypalPay.
        bridge.call("paypalResult", "pp-token");
        assertTrue(awaitSent(1, "OnPayResult").contains("\"payType\":\"PaypalPay\",\"success\":true"));
        bridge.call("closeWebActivity", "");
        // After closeWebActivity and the page's destruction, the engine is sent webViewDestroy
        // with "true".
        web.pause().stop().destroy();
        assertEquals("true", awaitSent(1, "webViewDestroy"));
    }
}
