/*
 * Turns the result of BillingManager.queryPurchases into a PurchaseListener call, copying each
 * Purchase into a CopyPurchase alongside the response code and debug message. Unlike
 * PurchaseHistoryHandler, it requires a non-null list, so a query that finds nothing yields an
 * empty list, never null.
 */
package app.billing.bridge;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.PurchaseListener;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class PurchasesUpdateHandler {
    public final PurchaseListener callback;

    public PurchasesUpdateHandler(PurchaseListener purchaseListener) {
        this.callback = purchaseListener;
    }

    public final void onPurchasesUpdated(BillingResult billingResult, List list) {
        PurchaseListener callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        // Throws on a null list, so the listener never sees null purchases.
        Intrinsics.checkNotNullParameter(list, "purchases");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        // Capacity hint only: the list's size, or 10 when the list is not a Collection.
        int capacity = CollectionsKt.collectionSizeOrDefault(list, 10);
        ArrayList<CopyPurchase> copyPurchases = new ArrayList<>(capacity);
        for (Purchase purchase : (List<Purchase>) list) {
            String orderId = purchase.getOrderId();
            // A null orderId, token, JSON, signature or product list throws here and stops the
            // callback from running.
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
            // Null when no account identifiers are attached.
            String obfuscatedAccountId = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId();
            boolean acknowledged = purchase.isAcknowledged();
            // Fields go in the same order as in PurchaseHistoryHandler; keep the two mappings in
            // step whenever CopyPurchase changes.
            copyPurchases.add(new CopyPurchase(orderId, purchaseToken, purchaseState, originalJson, signature, products, obfuscatedAccountId, acknowledged));
        }
        // Example: a successful query with no purchases calls back with code 0 and an empty list.
        callback.onPurchases(responseCode, debugMessage, copyPurchases);
    }
}
