/*
 * Reports the result of an acknowledge call together with the token of the purchase it was made
 * for.
 */
package app.billing.bridge;

import com.android.billingclient.api.BillingResult;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.ResultListener;

public final class PurchaseAcknowledger {
    public final ResultListener acknowledgeListener;
    /**
     * Kept because the acknowledge response carries only a BillingResult, so the token has to come
     * from this stored purchase.
     */
    public final CopyPurchase purchase;

    public PurchaseAcknowledger(ResultListener acknowledgeListener, CopyPurchase purchase) {
        this.acknowledgeListener = acknowledgeListener;
        this.purchase = purchase;
    }

    /**
     * Method-reference target for the acknowledge response listener. It throws before calling back
     * if the result is null.
     */
    public final void onAcknowledgeResult(BillingResult billingResult) {
        ResultListener acknowledgeListener = this.acknowledgeListener;
        CopyPurchase purchase = this.purchase;
        Intrinsics.checkNotNullParameter(acknowledgeListener, "$acknowledgeListener");
        Intrinsics.checkNotNullParameter(purchase, "$purchase");
        Intrinsics.checkNotNullParameter(billingResult, "it");
        acknowledgeListener.onResult(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchase.getPurchaseToken());
    }
}
