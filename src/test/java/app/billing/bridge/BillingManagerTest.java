/*
 * Runs the whole BillingManager flow on one timeline. Each callback appends to the seen list. The
 * main looper is idled after each batch of calls, so callbacks posted there run before the next
 * step. The final assert fixes both the values and the order of those callbacks.
 */
package app.billing.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.base.support.callback.StartErrorListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {

    // Through the bridge: connect, query one type's purchases as CopyPurchase, acknowledge, consume
    @Test
    public void connectsQueriesAcknowledgesAndConsumes() throws Exception {
        List<Object> seen = new ArrayList<>();
        // This init listener adds nothing in this flow, as the five-item list at the end shows.
        BillingManager.init(RuntimeEnvironment.getApplication(), (code, msg, list) -> seen.add(list));
        BillingManager.startConnection(new StartErrorListener() {
            @Override
            public void onError(int code, String message) {
                // Setup completion is reported through onError with code 0, and is recorded as
                // setup 0.
                seen.add("setup " + code);
            }

            @Override
            public void onStart() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.setPurchase("subs", new Purchase("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok\",\"productIds\":[\"vip\"],"
                + "\"obfuscatedAccountId\":\"acc\"}", "sig"));
        // An inapp query with no seeded purchase answers code 0 with an empty list. The subs query
        // returns the seeded purchase as a CopyPurchase, which becomes the third entry in seen.
        BillingManager.queryPurchases("inapp", (code, msg, list) -> seen.add(code + " inapp " + list.size()));
        BillingManager.queryPurchases("subs", (code, msg, list) -> seen.add(list.get(0)));
        shadowOf(Looper.getMainLooper()).idle();
        CopyPurchase purchase = (CopyPurchase) seen.get(2);
        assertEquals(new CopyPurchase("GPA.1", "tok", Purchase.PurchaseState.PURCHASED, purchase.getOriginalJson(), "sig",
                Arrays.asList("vip"), "acc", false), purchase);
        BillingManager.acknowledgePurchase(purchase, (code, msg, token) -> seen.add("ack " + code + " " + token));
        // Consuming a token that was never seeded answers 8, the Play Billing code for an item
        // that is not owned.
        BillingManager.consumePurchase("other", (code, msg, token) -> seen.add("consume " + code + " " + token));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("setup 0", "0 inapp 0", purchase, "ack 0 tok", "consume 8 other"), seen);
    }
}
