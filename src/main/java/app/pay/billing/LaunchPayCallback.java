/*
 * Receives the stages of one launch attempt and updates GpBillingManager's shared state. launchPay
 * records pendingPayInfo and tracks the dialog opening before the flow starts. onLaunchResult then
 * keeps or clears the purchasing flag from the response code. onSkuNotFound covers a product
 * missing from the cache.
 */
package app.pay.billing;

import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager;
import com.pridalin.lovetigresse.sdk.pay.PayInfo;

import kotlin.jvm.internal.Intrinsics;

public final class LaunchPayCallback {
    public final PayInfo payInfo;
    public final String productId;

    public LaunchPayCallback(final String productId, final PayInfo payInfo) {
        this.productId = productId;
        this.payInfo = payInfo;
    }

    public void launchPay() {
        final GpBillingManager instance = GpBillingManager.INSTANCE;
        GpBillingManager.pendingPayInfo = this.payInfo;
        IKLog.i(Intrinsics.stringPlus("[GpBilling] 发起支付，productId: ", (Object)this.productId));
        instance.trackPayEvent(this.payInfo.getEnter(), "launchPay_1.2", this.payInfo.getOrderId(), 1, "0", "支付弹窗打开");
    }

    public void onLaunchResult(final int code, final String msg) {
        Intrinsics.checkNotNullParameter((Object)msg, "msg");
        // The flag stays set only for code 0. For example, code 5 sets it false, and the failure
        // is then tracked and reported as -3, so a later launch can claim the flag again.
        GpBillingManager.purchasing.set(code == 0);
        IKLog.i("[GpBilling] launchBillingFlow:rsp=" + code + ",msg=" + msg);
        if (!GpBillingManager.purchasing.get()) {
            IKLog.e("[GpBilling] 发起支付失败");
            final GpBillingManager instance = GpBillingManager.INSTANCE;
            instance.trackPayEvent(this.payInfo.getEnter(), "launchPay_1.0", this.payInfo.getOrderId(), 0, String.valueOf(code), msg);
            instance.notifyPurchaseResult(-3, this.payInfo.getOrderId(), null);
        }
    }

    public void onSkuNotFound() {
        IKLog.e(Intrinsics.stringPlus("[GpBilling] 未查询到有效sku信息，productId: ", (Object)this.productId));
        final GpBillingManager instance = GpBillingManager.INSTANCE;
        instance.trackPayEvent(this.payInfo.getEnter(), "launchPay_1.1", this.payInfo.getOrderId(), 0, "1009", Intrinsics.stringPlus("未查询到有效sku信息，productId: ", (Object)this.productId));
        GpBillingManager.purchasing.set(false);
        instance.notifyPurchaseResult(-3, this.payInfo.getOrderId(), null);
    }
}
