/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves: the
 * members that the app calls, under their public names. See BillingClient for what it does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects at once, finds every product it is asked for, and answers unpaid: the account owns no purchase and
 * every purchase flow ends cancelled, unless a test's own call to {@link #setPurchase} gives the account a
 * purchase (then queries return it until it is consumed, and a flow for its product ends with it). Results
 * arrive on the main thread, as from Play.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** The account's purchases, each with its product type. */
    private static final Map<Purchase, String> owned = new LinkedHashMap<>();

    public static synchronized void setPurchase(String productType, Purchase purchase) {
        owned.put(purchase, productType);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<Purchase, String> e : owned.entrySet()) {
                if (ready && e.getValue().equals(params.productType)) list.add(e.getKey());
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> responseListener.onQueryPurchasesResponse(result, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (ready) list.add(new ProductDetails(product.productId, product.productType));
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> responseListener.onProductDetailsResponse(result, list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        synchronized (BillingClient.class) {
            owned.remove(purchase);
        }
        BillingResult result = result(code(purchase));
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        BillingResult result = result(code(purchase));
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Ends the flow with the account's purchase of the product, else as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned.keySet()) {
                if (p.getProducts().contains(productId)) bought.add(p);
            }
        }
        BillingResult result = result(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        main.post(() -> listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return result(BillingResponseCode.OK);
    }

    private Purchase find(String token) {
        synchronized (BillingClient.class) {
            for (Purchase p : owned.keySet()) {
                if (p.getPurchaseToken().equals(token)) return p;
            }
        }
        return null;
    }

    private int code(Purchase purchase) {
        return !ready ? BillingResponseCode.SERVICE_DISCONNECTED : purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }
}
