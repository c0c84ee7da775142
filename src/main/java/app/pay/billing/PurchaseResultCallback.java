/*
 * Binds a purchase, a label and the PayInfo to a ResultCallback. When onResult fires, it passes
 * the reported code, message and purchase token with them to
 * GpBillingManager.handleConsumeResponse.
 */
package app.pay.billing;

import app.common.base.support.callback.ResultCallback;
import com.pridalin.lovetigresse.common.entity.CopyPurchase;
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager;
import com.pridalin.lovetigresse.sdk.pay.PayInfo;

import kotlin.jvm.internal.Intrinsics;

public final class PurchaseResultCallback implements ResultCallback {
    public final CopyPurchase purchase;
    public final String label;
    public final PayInfo payInfo;

    public PurchaseResultCallback(final CopyPurchase purchase, final String label, final PayInfo payInfo) {
        this.purchase = purchase;
        this.label = label;
        this.payInfo = payInfo;
    }

    @Override
    public void onResult(final int code, final String msg, final String purchaseToken) {
        // Both strings must be non-null; the Kotlin checks throw before the manager is called.
        Intrinsics.checkNotNullParameter((Object)msg, "msg");
        Intrinsics.checkNotNullParameter((Object)purchaseToken, "purchaseToken");
        GpBillingManager.INSTANCE.handleConsumeResponse(code, msg, purchaseToken, this.purchase, this.label, this.payInfo);
    }
}
