/*
 * Handles the result of a product query for one PayInfo and, when the query succeeds, starts the
 * purchase flow through the billing client. onProductResult reports failed queries to
 * GpBillingManager. When the query finds products, it claims the shared purchasing flag, looks up
 * the ProductDetails in BillingManager and launches with BillingFlowParams. A LaunchPayCallback
 * receives each launch outcome and clears the flag on failure. The activity comes from
 * GpBillingManager's weak reference, so nothing launches once that activity is gone.
 */
package app.pay.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.quavatro.ingkee.logger.IKLog;
import app.common.base.support.callback.ProductResultListener;
import app.billing.bridge.BillingManager;
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager;
import com.pridalin.lovetigresse.sdk.pay.PayInfo;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.List;

public final class BillingFlowLauncher implements ProductResultListener {
    /**
     * The order being paid for; its order id tags every result and tracked event this class sends.
     */
    public final PayInfo payInfo;

    @Override
    public void onProductResult(int code, String msg, int size) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        IKLog.i("[GpBilling] querySkuDetails, rsp=" + code + ", msg=" + msg + ", size=" + size);
        Unit unit = null;
        // Code 0 is success; code 2 is logged as not initialized and reported as -2, and any other
        // nonzero code as -3. Both failure cases are tracked under "querySkuDetails_1.0" with the
        // raw code as text.
        if (code != 0) {
            GpBillingManager manager;
            if (code != 2) {
                manager = GpBillingManager.INSTANCE;
                manager.notifyPurchaseResult(-3, this.payInfo.getOrderId(), null);
            } else {
                IKLog.e("[GpBilling] 谷歌未初始化");
                manager = GpBillingManager.INSTANCE;
                manager.notifyPurchaseResult(-2, this.payInfo.getOrderId(), null);
            }
            manager.trackPayEvent(this.payInfo.getEnter(), "querySkuDetails_1.0", this.payInfo.getOrderId(), 0, String.valueOf(code), msg);
        } else {
            WeakReference<Activity> activityRef = GpBillingManager.activityRef;
            Activity activity;
            // A missing reference or a cleared activity ends the call with no result reported and
            // the purchasing flag untouched.
            if (activityRef == null) {
                activity = null;
            } else {
                activity = activityRef.get();
            }
            if (activity == null) {
                return;
            }
            // Size is the number of products the query returned; zero takes the not-found branch
            // with its toast.
            if (size > 0) {
                IKLog.i("[GpBilling] 正常发起支付");
                GpBillingManager manager = GpBillingManager.INSTANCE;
                PayInfo info = this.payInfo;
                // Only one launch can hold the flag at a time; a second call while it is set only
                // logs a warning and reports nothing for its own order. The flag stays set after a
                // launch with code 0 and is cleared by the callback on failure or a missing
                // product.
                if (GpBillingManager.purchasing.compareAndSet(false, true)) {
                    String productId = info.getProductId();
                    String obfuscatedAccountId = info.getObfuscatedAccountId();
                    String orderId = info.getOrderId();
                    LaunchPayCallback callback = new LaunchPayCallback(productId, info);
                    Intrinsics.checkNotNullParameter(activity, "activity");
                    Intrinsics.checkNotNullParameter(obfuscatedAccountId, "obfuscatedAccountId");
                    Intrinsics.checkNotNullParameter(orderId, "orderId");
                    Intrinsics.checkNotNullParameter(productId, "productId");
                    Intrinsics.checkNotNullParameter(callback, "callback");
                    // A null lookup goes to onSkuNotFound, which tracks code "1009", clears the
                    // flag and reports -3.
                    ProductDetails productDetails = BillingManager.findProduct(productId);
                    if (productDetails == null) {
                        callback.onSkuNotFound();
                    } else {
                        // Runs before the flow starts, so pendingPayInfo is set and the opening
                        // event is tracked even if the launch then fails.
                        callback.launchPay();
                        IKLog.i("GpBilling", Intrinsics.stringPlus("productDetails=", productDetails), new Object[0]);
                        // Offer token of the first subscription offer, if there is one; a product without
                        // subscription offers gets an empty token.
                        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                        String offerToken = offers == null || offers.isEmpty() ? null : offers.get(0).getOfferToken();
                        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails).setOfferToken(offerToken == null ? "" : offerToken).build();
                        // The order id goes as the obfuscated profile id, and the offer is marked as
                        // personalized.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(CollectionsKt.listOf(productParams))
                                .setObfuscatedAccountId(obfuscatedAccountId)
                                .setObfuscatedProfileId(orderId)
                                .setIsOfferPersonalized(true)
                                .build();
                        Intrinsics.checkNotNullExpressionValue(flowParams, "newBuilder()\n           \u2026\u6743\u76ca\u6307\u4ee4\n            .build()");
                        // Launch the purchase screen through the billing client and report its result.
                        BillingClient client = BillingManager.billingClient;
                        // The unit marker stays null only when the client is null. That case is
                        // reported as code 5, which onLaunchResult treats as a failure: the flag
                        // is cleared and -3 is reported.
                        if (client != null) {
                            BillingResult result = client.launchBillingFlow(activity, flowParams);
                            int responseCode = result.getResponseCode();
                            String debugMessage = result.getDebugMessage();
                            Intrinsics.checkNotNullExpressionValue(debugMessage, "it.debugMessage");
                            callback.onLaunchResult(responseCode, debugMessage);
                            unit = Unit.INSTANCE;
                        }
                        if (unit == null) {
                            callback.onLaunchResult(5, "billingClient be null");
                        }
                    }
                } else {
                    IKLog.w(Intrinsics.stringPlus("[GpBilling] 忽略重复发起的支付，productId: ",
                            info.getProductId()));
                }
            } else {
                IKLog.e(Intrinsics.stringPlus("[GpBilling] 谷歌后台找不到商品:",
                        this.payInfo.getProductId()));
                // Tracks "querySkuDetails_1.1" with code "1008". The toast is posted to the
                // manager's main handler before -3 is reported.
                GpBillingManager manager = GpBillingManager.INSTANCE;
                manager.trackPayEvent(this.payInfo.getEnter(), "querySkuDetails_1.1", this.payInfo.getOrderId(), 0, "1008",
                        Intrinsics.stringPlus("无sku,谷歌后台找不到商品:",
                        this.payInfo.getProductId()));
                manager.getMainHandler().post(new NoGoodsToastTask(activity));
                manager.notifyPurchaseResult(-3, this.payInfo.getOrderId(), null);
            }
        }
    }

    public BillingFlowLauncher(final PayInfo payInfo) {
        this.payInfo = payInfo;
    }
}
