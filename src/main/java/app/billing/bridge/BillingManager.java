/*
 * Static front over the Play Billing client. init builds the one shared BillingClient with
 * PurchaseHistoryHandler as its purchase listener, and startConnection opens it. The query,
 * consume and acknowledge calls each wrap the caller's listener in a small handler whose method is
 * passed as the library callback, and these handlers reduce each BillingResult to a response code
 * and debug message before calling back. Product details found by queryProductDetails accumulate
 * in productList, which findProduct searches. init must run before any other call that touches the
 * client.
 */
package app.billing.bridge;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;
import com.quavatro.ingkee.logger.IKLog;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.ProductResultListener;
import app.common.base.support.callback.PurchaseCallback;
import app.common.base.support.callback.PurchaseListener;
import app.common.base.support.callback.ResultCallback;
import app.common.base.support.callback.ResultListener;
import app.common.base.support.callback.StartErrorListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BillingManager {

    public static final BillingManager instance = null;
    /**
     * Null until init runs. startConnection, consumePurchase, acknowledgePurchase and
     * queryProductDetails dereference it without a check, so calling any of them before init
     * throws NullPointerException.
     */
    public static BillingClient billingClient;
    /**
     * Shared cache that QueryDetailsHandler appends to after each successful non-empty query.
     * Nothing in these files removes entries, so querying the same id twice stores it twice.
     */
    public static List<ProductDetails> productList = new ArrayList<>();

    /**
     * Linear scan that returns the first entry whose id equals productId. It returns null when the
     * cache is empty or has no match, so the details must already have been fetched by
     * queryProductDetails. Duplicate entries are harmless because the first hit wins.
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
     * Builds the client once; purchase updates go to the callback through PurchaseHistoryHandler.
     */
    public static final void init(Context context, PurchaseCallback callback) {
        // A new handler is made on each call and holds this callback; purchase updates the library
        // reports later reach it.
        PurchaseHistoryHandler handler = new PurchaseHistoryHandler(callback);
        // The handler's method reference is the client's purchase listener, so every purchase
        // update flows into PurchaseHistoryHandler.onPurchaseHistory.
        billingClient = BillingClient.newBuilder(context).setListener(handler::onPurchaseHistory).enablePendingPurchases().build();
    }

    public static final void startConnection(StartErrorListener callback) {
        // Both the setup outcome and any later disconnection reach the callback through
        // BillingSetupListener; call this only after init.
        billingClient.startConnection(new BillingSetupListener(callback));
    }

    /**
     * The client reports every failure, not connected included, to the same handler with an empty purchase
     * list.
     */
    public static final void queryPurchases(String productType, PurchaseListener callback) {
        BillingClient clientQueryPurchases = billingClient;
        // Before init this returns without calling back, so the caller's listener never fires.
        if (clientQueryPurchases != null) {
            PurchasesUpdateHandler purchasesUpdateHandler = new PurchasesUpdateHandler(callback);
            clientQueryPurchases.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), purchasesUpdateHandler::onPurchasesUpdated);
        }
    }

    public static final void consumePurchase(String token, ResultCallback callback) {
        // The consume response carries the token back, and ConsumeResultHandler passes it on so
        // the caller can match each result to its purchase.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResultHandler(callback)::onConsumeResult);
    }

    public static final void acknowledgePurchase(CopyPurchase purchase, ResultListener callback) {
        // Only the token goes to the library. The whole purchase is kept in PurchaseAcknowledger
        // so its token can be reported alongside the result.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new PurchaseAcknowledger(callback, purchase)::onAcknowledgeResult);
    }

    /**
     * The found details go to productList; the callback gets their count.
     */
    public static final void queryProductDetails(String productId, String productType, ProductResultListener callback) {
        // One product per query, wrapped in a single-element list.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build();
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(CollectionsKt.listOf(product)).build(), new QueryDetailsHandler(callback)::onQueryDetails);
    }

    public static final boolean isReady() {
        BillingClient client = billingClient;
        // Returns false before init as well as while the connection is not ready.
        return client != null && client.isReady();
    }
}
