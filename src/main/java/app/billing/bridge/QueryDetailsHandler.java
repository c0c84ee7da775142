/*
 * Stores the product details from a details query in BillingManager.productList, then reports the
 * response code, the debug message and how many details came back.
 */
package app.billing.bridge;

import com.android.billingclient.api.BillingResult;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.ProductResultListener;

import java.util.List;

public final class QueryDetailsHandler {
    public final ProductResultListener callback;

    public QueryDetailsHandler(ProductResultListener productResultListener) {
        this.callback = productResultListener;
    }

    public final void onQueryDetails(BillingResult billingResult, List list) {
        ProductResultListener callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(list, "productDetailsList");
        // Cache the product details only when the query succeeded
        if (billingResult.getResponseCode() == 0 && !list.isEmpty()) {
            // Appends rather than replaces, so repeating a query for the same product adds a
            // second entry; findProduct still returns the first one.
            BillingManager.productList.addAll(list);
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        // The count is the size of the returned list even when the code is not 0 and nothing was
        // cached. For example, code 0 with one product gives count 1 and one new cache entry.
        callback.onProductResult(responseCode, debugMessage, list.size());
    }
}
