/*
 * Receives purchase updates from the billing client, which BillingManager.init registers as its
 * listener. It forwards the response code, the debug message and the purchases, each copied into a
 * CopyPurchase, to a PurchaseCallback. A null purchase list is passed on as null rather than as an
 * empty list, so the callback must handle both cases.
 */
package app.billing.bridge;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.PurchaseCallback;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseHistoryHandler {
    public final PurchaseCallback callback;

    public PurchaseHistoryHandler(PurchaseCallback purchaseCallback) {
        this.callback = purchaseCallback;
    }

    /**
     * list is untyped and may be null; each element is cast to Purchase.
     */
    public final void onPurchaseHistory(BillingResult billingResult, List list) {
        PurchaseCallback callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(billingResult, "result");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "result.debugMessage");
        ArrayList<CopyPurchase> copyPurchases;
        // Null stays null here instead of becoming an empty list; PurchasesUpdateHandler rejects
        // null instead.
        if (list == null) {
            copyPurchases = null;
        } else {
            // Uses the list's size when it is a Collection, otherwise 10. This is only an initial
            // capacity and never limits how many purchases are copied.
            int capacity = CollectionsKt.collectionSizeOrDefault(list, 10);
            copyPurchases = new ArrayList<>(capacity);
            for (Purchase purchase : (List<Purchase>) list) {
                String orderId = purchase.getOrderId();
                // Each of these checks throws if the library returns null for that field, which
                // aborts the loop so the callback is never called.
                Intrinsics.checkNotNullExpressionValue(orderId, "it.orderId");
                String purchaseToken = purchase.getPurchaseToken();
                Intrinsics.checkNotNullExpressionValue(purchaseToken, "it.purchaseToken");
                int purchaseState = purchase.getPurchaseState();
                String originalJson = purchase.getOriginalJson();
                Intrinsics.checkNotNullExpressionValue(originalJson, "it.originalJson");
                String signature = purchase.getSignature();
                Intrinsics.checkNotNullExpressionValue(signature, "it.signature");
                List<String> products = purchase.getProducts();
                Intrinsics.checkNotNullExpressionValue(products, "it.products");
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                // The account id is optional and is null when the purchase carries no account
                // identifiers.
                String obfuscatedAccountId = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId();
                boolean acknowledged = purchase.isAcknowledged();
                // Argument order must match the CopyPurchase constructor; it is the same order
                // PurchasesUpdateHandler uses.
                copyPurchases.add(new CopyPurchase(orderId, purchaseToken, purchaseState, originalJson, signature, products, obfuscatedAccountId, acknowledged));
            }
        }
        // The callback gets null, an empty list, or one copy per purchase in the library's order;
        // for example, two purchases give a two-element list.
        callback.onPurchases(responseCode, debugMessage, copyPurchases);
    }
}
