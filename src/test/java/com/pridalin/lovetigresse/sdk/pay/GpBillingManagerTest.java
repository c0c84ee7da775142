/*
 * Tests the GpBillingManager singleton's Google Play flow: a pay, the engine's confirmation, and a
 * sync that waits for a login. setUp prepares the application context, MMKV and an installed
 * com.google.android.gms package, then logs in uid 42 and connects. It also registers a listener
 * that records every result. Each step is followed by idle so that callbacks posted to the main
 * looper land before the asserts. State is checked in OrderTokenStore's map from purchase token to
 * order id, and in MMKV keys built as uid + "_CONSUMED" + an id.
 */
package com.pridalin.lovetigresse.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;
import com.pridalin.lovetigresse.verse.model.PayResult;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.pay.billing.LoginStateListener;
import app.pay.billing.OrderTokenStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpBillingManagerTest {
    /**
     * Each listener call is stored as {code, orderId, purchase}. Index 0 is the result code, 1 the
     * order id, and 2 the purchase object, which the confirmation test casts to CopyPurchase.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        app.web.ServiceUtils.application = RuntimeEnvironment.getApplication();
        MMKV.initialize(RuntimeEnvironment.getApplication());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // uid 42 is the logged-in user, so the consumed-record keys in these tests begin with
        // "42_".
        login(42);
        GpBillingManager.INSTANCE.connectGooglePlay("", "");
        GpBillingManager.INSTANCE.setPurchaseListener((code, orderId, purchase) -> results.add(new Object[]{code, orderId, purchase}));
        // Lets the connection's posted callbacks finish before any test starts paying.
        idle();
        // Resets the stored query time to 0 after the connect has run, so every test starts from
        // the same value.
        GpBillingManager.INSTANCE.setLastQueryTime(0);
    }

    /**
     * Updates the session first and then tells LoginStateListener about the uid. The sync test
     * relies on this call to let a pending sync run for the new user.
     */
    private static void login(int uid) {
        UserManager.getUserInfo().updateSession(uid, "s");
        new LoginStateListener().onLogin(uid);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a purchase for one product, with account id "acc" and signature "sig". For example,
     * purchase("t-2", "gems_2") has orderId GPA.t-2 and purchaseToken t-2.
     */
    private static Purchase purchase(String token, String product) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"purchaseToken\":\"" + token + "\",\"productIds\":[\"" + product
                + "\"],\"obfuscatedAccountId\":\"acc\"}", "sig");
    }

    /**
     * Each pay runs from a fully set-up activity with a fixed inapp PayInfo. It then idles so that
     * the result reaches the results list.
     */
    private void pay(String orderId, String product) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GpBillingManager.INSTANCE.pay(activity, new PayInfo(orderId, product, "acc", "1.99", "USD", "shop", "inapp"));
        idle();
    }

    // The purchase flow ends with the bought purchase consumed (1) or cancelled (-4)
    @Test
    public void payConsumesPurchaseOrReportsCancel() throws Exception {
        // No inapp purchase was queued before this pay, and the flow reports -4, a cancel.
        pay("o-1", "gems_1");
        assertEquals(-4, results.get(0)[0]);
        // With the t-2 purchase queued for type inapp, the next pay reports 1, a consumed
        // purchase, for order o-2.
        BillingClient.setPurchase("inapp", purchase("t-2", "gems_2"));
        pay("o-2", "gems_2");
        assertEquals(1, results.get(1)[0]);
        assertEquals("o-2", results.get(1)[1]);
        // The token is mapped to the shop's order id o-2, not to the purchase's own GPA order id.
        assertEquals("o-2", OrderTokenStore.loadOrderTokens().get("t-2"));
        // The consumed record is keyed by uid 42 and the order id, and its value holds the token.
        assertTrue(MMKV.defaultMMKV().decodeString("42_CONSUMEDo-2", "").contains("t-2"));
    }

    // The engine's confirmation, with the purchaseData it was sent, drops the mapping and the cache
    @Test
    public void confirmedOrderDropsMappingAndCache() throws Exception {
        BillingClient.setPurchase("inapp", purchase("t-3", "gems_3"));
        pay("o-3", "gems_3");
        // The purchase the listener received is the one that would be sent on to the engine.
        CopyPurchase sent = (CopyPurchase) results.get(0)[2];
        // Round-trips the purchase through a PayResult JSON, the way the engine returns it.
        // purchaseData is the CopyPurchase JSON, so the confirmation gets a deserialized copy
        // rather than the same object.
        String json = new Gson().toJson(new PayResult("GooglePay", true, "o-3", new Gson().toJson(sent), sent.getSignature(), ""));
        PayResult entity = new Gson().fromJson(json, PayResult.class);
        GpBillingManager.INSTANCE.onOrderConfirmed(entity.getOrderId(), new Gson().fromJson(entity.getPurchaseData(), CopyPurchase.class), entity.getSuccess());
        // After confirmation, both the token mapping and the 42_CONSUMEDo-3 entry are gone.
        assertNull(OrderTokenStore.loadOrderTokens().get("t-3"));
        assertEquals("", MMKV.defaultMMKV().decodeString("42_CONSUMEDo-3", ""));
    }

    // A sync while logged out waits for the login, then consumes what the account holds
    @Test
    public void syncWaitsForLoginThenConsumes() throws Exception {
        // Logs out first, so the sync starts with no user.
        new LoginStateListener().onLogout(42);
        BillingClient.setPurchase("inapp", purchase("t-6", "gems_6"));
        GpBillingManager.INSTANCE.syncPurchases();
        idle();
        // Nothing is reported while logged out.
        assertTrue(results.isEmpty());
        // Logs in as a different uid, 7. The waiting sync then runs for this user, and
        // currentUserId follows the login.
        login(7);
        idle();
        assertEquals(7, OrderTokenStore.currentUserId);
        assertEquals(1, results.get(0)[0]);
        // A sync has no order id from a pay, so the consumed key uses the purchase's account id:
        // 7_CONSUMEDacc.
        assertTrue(MMKV.defaultMMKV().decodeString("7_CONSUMEDacc", "").contains("t-6"));
    }
}
