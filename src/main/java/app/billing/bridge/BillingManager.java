package app.billing.bridge;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingResults;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryPurchasesTask;
import com.android.billingclient.api.QueryPurchasesTimeout;
import com.google.android.gms.internal.play_billing.BillingLogger;
import com.google.android.gms.internal.play_billing.zzu;
import com.quavatro.ingkee.logger.IKLog;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.PurchaseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BillingManager {

    /**
     * Always null; every member is static.
     */
    public static final BillingManager instance = null;
    /**
     * While this is null, queryPurchases returns without calling the listener.
     */
    public static BillingClient billingClient;
    /**
     * Filled only by QueryDetailsHandler and never cleared here.
     */
    public static List<ProductDetails> productList = new ArrayList<>();

    /**
     * Linear scan that returns the first product with a matching id, or null when none matches.
     */
    public static final ProductDetails findProduct(String productId) {
        IKLog.i("GpBilling", Intrinsics.stringPlus("总的 productList=", Integer.valueOf(productList.size())), new Object[0]);
        Iterator<ProductDetails> it = productList.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            ProductDetails productDetails = it.next();
            if (Intrinsics.areEqual(productDetails.getProductId(), productId)) {
                return productDetails;
            }
        }
    }

    /**
     * Every failure that happens before submission reaches the same handler with an empty purchase
     * list.
     */
    public static final void queryPurchases(String productType, PurchaseListener callback) {
        BillingClient clientQueryPurchases = billingClient;
        if (clientQueryPurchases != null) {
            // Assumes the client is a BillingClientImpl; any other implementation throws
            // ClassCastException.
            BillingClientImpl clientQueryPurchases2 = (BillingClientImpl) clientQueryPurchases;
            PurchasesUpdateHandler purchasesUpdateHandler = new PurchasesUpdateHandler(callback);
            BillingResult billingResult;
            if (!clientQueryPurchases2.isReady()) {
                billingResult = BillingResults.SERVICE_DISCONNECTED;
            } else if (TextUtils.isEmpty(productType)) {
                BillingLogger.warn("BillingClient", "Please provide a valid product type.");
                billingResult = BillingResults.INVALID_PRODUCT_TYPE;
            } else {
                // A submitted task delivers its own result to the handler
                if (clientQueryPurchases2.submitTask(new QueryPurchasesTask(clientQueryPurchases2, productType, purchasesUpdateHandler), 30000L, new QueryPurchasesTimeout(purchasesUpdateHandler), clientQueryPurchases2.getCallbackHandler()) != null) {
                    return;
                }
                // A null from submitTask means the task was not submitted, so the client's failure
                // result is reported instead.
                billingResult = clientQueryPurchases2.getFailureResult();
            }
            purchasesUpdateHandler.onPurchasesUpdated(billingResult, zzu.zzl());
        }
    }

    public static final boolean isReady() {
        BillingClient client = billingClient;
        // False both when no client is set and when the client is not ready.
        return client != null && client.isReady();
    }
}
