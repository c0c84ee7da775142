package app.pay.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzu;
import com.quavatro.ingkee.logger.IKLog;
import app.common.base.support.callback.ProductResultListener;
import app.billing.bridge.BillingManager;
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager;
import com.pridalin.lovetigresse.sdk.pay.PayInfo;

import f.a.a.a.k_2;
import f.a.a.a.l_2;
import f.a.a.a.u;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import lib.support.common.helpers.StdlibBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handles the product-details query result. On success it builds the purchase parameters for
 * payInfo's product and starts the purchase screen on the activity held by GpBillingManager.
 */
public final class BillingFlowLauncher implements ProductResultListener {
    public final PayInfo payInfo;

    @Override
    public void onProductResult(int code, String msg, int size) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        IKLog.i("[GpBilling] querySkuDetails, rsp=" + code + ", msg=" + msg + ", size=" + size);
        Unit unit = null;
        // Any non-zero query code ends the attempt. Code 2 goes to the caller as -2 and every
        // other failure as -3; both are tracked with the raw code and message.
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
            if (activityRef == null) {
                activity = null;
            } else {
                activity = activityRef.get();
            }
            // With no live activity there is nothing to launch on, so this returns without
            // notifying the caller or tracking an event.
            if (activity == null) {
                return;
            }
            // size is the number of products the query returned; zero leads to the no-goods branch
            // at the end.
            if (size > 0) {
                IKLog.i("[GpBilling] 正常发起支付");
                GpBillingManager manager = GpBillingManager.INSTANCE;
                PayInfo info = this.payInfo;
                // Only one purchase may be in flight. compareAndSet claims the flag atomically; a
                // second request while it is set is only logged. LaunchPayCallback clears the flag
                // when the launch fails or the product is missing.
                if (GpBillingManager.purchasing.compareAndSet(false, true)) {
                    String productId = info.getProductId();
                    BillingManager billingManager = BillingManager.INSTANCE;
                    String obfuscatedAccountId = info.getObfuscatedAccountId();
                    String orderId = info.getOrderId();
                    LaunchPayCallback callback = new LaunchPayCallback(productId, info);
                    Intrinsics.checkNotNullParameter(activity, "activity");
                    Intrinsics.checkNotNullParameter(obfuscatedAccountId, "obfuscatedAccountId");
                    Intrinsics.checkNotNullParameter(orderId, "orderId");
                    Intrinsics.checkNotNullParameter(productId, "productId");
                    Intrinsics.checkNotNullParameter(callback, "callback");
                    // The product must already be in BillingManager's cache. A miss calls
                    // onSkuNotFound, which clears the purchasing flag and reports -3.
                    ProductDetails productDetails = BillingManager.findProduct(productId);
                    if (productDetails == null) {
                        callback.onSkuNotFound();
                    } else {
                        // launchPay runs before any of the parameters below are built, so
                        // pendingPayInfo is set and the open event is tracked first.
                        callback.launchPay();
                        IKLog.i("GpBilling", Intrinsics.stringPlus("productDetails=", productDetails), new Object[0]);
                        // Offer token of the first subscription offer, if there is one.
                        List offers = productDetails.g;
                        String offerToken;
                        if (offers != null) {
                            // An empty offer list is treated like no list, so offerToken ends up
                            // null.
                            if ((offers.size() > 0 ? 1 : 0) == 0) {
                                offers = null;
                            }
                            if (offers != null) {
                                ProductDetails.SubscriptionOfferDetails firstOffer = (ProductDetails.SubscriptionOfferDetails) offers.get(0);
                                if (firstOffer != null) {
                                    offerToken = firstOffer.a;
                                } else {
                                    offerToken = null;
                                }
                            } else {
                                offerToken = null;
                            }
                        } else {
                            offerToken = null;
                        }
                        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = new BillingFlowParams.ProductDetailsParams.Builder();
                        paramsBuilder.a = productDetails;
                        if (productDetails.a() != null) {
                            Objects.requireNonNull(productDetails.a());
                            paramsBuilder.b = productDetails.a().a;
                        }
                        // Whatever was assigned above, b ends as the first offer's token or an
                        // empty string. A product without subscription offers therefore still
                        // passes the non-null check below.
                        paramsBuilder.b = offerToken == null ? "" : offerToken;
                        Objects.requireNonNull(paramsBuilder.a,
                                "ProductDetails is required for constructing ProductDetailsParams.");
                        Objects.requireNonNull(paramsBuilder.b, "offerToken is required for constructing ProductDetailsParams.");
                        // The list holds exactly one entry, so the type and package checks below
                        // compare that entry with itself.
                        List paramsList = StdlibBridge.listOf(new BillingFlowParams.ProductDetailsParams(paramsBuilder));
                        ArrayList detailsParamsList = new ArrayList<>(paramsList);
                        boolean hasParams = !detailsParamsList.isEmpty();
                        if (!hasParams) {
                            throw new IllegalArgumentException("Details of the products must be provided.");
                        }
                        BillingFlowParams.ProductDetailsParams firstParams = (BillingFlowParams.ProductDetailsParams) detailsParamsList.get(0);
                        for (int index = 0; index < detailsParamsList.size(); index++) {
                            BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams) detailsParamsList.get(index);
                            if (params == null) {
                                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                            }
                            // Products after the first must share its product type unless they are
                            // "play_pass_subs".
                            if (index != 0 && !params.a.d.equals(firstParams.a.d) && !params.a.d.equals("play_pass_subs")) {
                                throw new IllegalArgumentException("All products should have same ProductType.");
                            }
                        }
                        String packageName = firstParams.a.b();
                        for (BillingFlowParams.ProductDetailsParams params : (ArrayList<BillingFlowParams.ProductDetailsParams>) detailsParamsList) {
                            // Package names must match unless the first or the current product is
                            // "play_pass_subs".
                            if (!firstParams.a.d.equals("play_pass_subs") && !params.a.d.equals("play_pass_subs")
                                    && !packageName.equals(params.a.b())) {
                                throw new IllegalArgumentException("All products must have the same package name.");
                            }
                        }
                        BillingFlowParams flowParams = new BillingFlowParams();
                        // a is true when the first product has a non-empty package name.
                        flowParams.a = hasParams && !((BillingFlowParams.ProductDetailsParams) detailsParamsList.get(0)).a.b().isEmpty();
                        flowParams.b = obfuscatedAccountId;
                        flowParams.c = orderId;
                        int hasOldPurchase = TextUtils.isEmpty(null) && TextUtils.isEmpty(null) ? 0 : 1;
                        boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
                        if (hasOldPurchase != 0 && hasExternalTransactionId) {
                            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                        }
                        // No subscription is being replaced: the token is null and the mode is 0.
                        // prorationMode and oldSkuPurchaseToken are therefore left out of the
                        // bundle.
                        BillingFlowParams.SubscriptionUpdateParams updateParams = new BillingFlowParams.SubscriptionUpdateParams();
                        updateParams.a = null;
                        updateParams.b = 0;
                        flowParams.d = updateParams;
                        // f holds no SkuDetails, so the launch below takes the ProductDetails
                        // branch when building the bundle.
                        flowParams.f = new ArrayList<>();
                        // g is always true here. Because of that, the extra-params test below
                        // always requires clientImpl.j, and the bundle always carries
                        // isOfferPersonalizedByDeveloper.
                        flowParams.g = true;
                        // e is the product params list the launch reads from.
                        flowParams.e = zzu.zzk(detailsParamsList);
                        Intrinsics.checkNotNullExpressionValue(flowParams, "newBuilder()\n           \u2026\u6743\u76ca\u6307\u4ee4\n            .build()");
                        // Launch the purchase screen through the billing client and report its result.
                        BillingClient client = BillingManager.billingClient;
                        // A null client skips the launch: unit stays null, and the callback gets
                        // code 5 with a fixed message.
                        if (client != null) {
                            BillingClientImpl clientImpl = (BillingClientImpl) client;
                            BillingResult result;
                            // Breaking out of done skips the d(result) call: either d was already
                            // called or the purchase screen was started with u.i. Breaking out of
                            // report calls d with the chosen result. Leaving unavailable, or
                            // clientImpl.a() being false, sets u.j and then calls d.
                            done: {
                                report: {
                                    unavailable: {
                                        if (clientImpl.a()) {
                                            ArrayList skuDetailsList = new ArrayList<>();
                                            skuDetailsList.addAll(flowParams.f);
                                            zzu productParamsList = flowParams.e;
                                            Iterator iterator = skuDetailsList.iterator();
                                            // Only the first entry of each list supplies the
                                            // product id and type. firstProduct is non-null
                                            // because the params list holds one entry, and the
                                            // dereference below depends on that.
                                            SkuDetails skuDetails = (SkuDetails) (iterator.hasNext() ? iterator.next()
                                                    : null);
                                            Iterator paramsIterator = productParamsList.iterator();
                                            BillingFlowParams.ProductDetailsParams firstProduct = (BillingFlowParams.ProductDetailsParams) (paramsIterator.hasNext() ? paramsIterator.next()
                                                    : null);
                                            if (skuDetails != null) {
                                                throw null;
                                            }
                                            ProductDetails firstDetails = firstProduct.a;
                                            String skuId = firstDetails.c;
                                            String skuType = firstDetails.d;
                                            // Each unsupported feature gives its own result and
                                            // goes straight to report. A subscription needs h,
                                            // extra params need j, more than one SkuDetails needs
                                            // n, and ProductDetails needs o.
                                            if (skuType.equals("subs") && !clientImpl.h) {
                                                f.f.b.d.j.m.c.f("BillingClient",
                                                        "Current client doesn't support subscriptions.");
                                                result = u.l;
                                            } else if ((flowParams.b == null && flowParams.c == null && flowParams.d.b == 0 && !flowParams.a && !flowParams.g
                                                    ? 0 : 1) != 0 && !clientImpl.j) {
                                                f.f.b.d.j.m.c.f("BillingClient",
                                                        "Current client doesn't support extra params for buy intent.");
                                                result = u.f;
                                            } else if (skuDetailsList.size() > 1 && !clientImpl.n) {
                                                f.f.b.d.j.m.c.f("BillingClient",
                                                        "Current client doesn't support multi-item purchases.");
                                                result = u.m;
                                            } else {
                                                // With a non-empty params list a client without o
                                                // ends with u.o.
                                                if (productParamsList.isEmpty() || clientImpl.o) {
                                                    Callable callable;
                                                    // Without j, l_2 is built from only the product id
                                                    // and type, and neither flowParams nor the bundle is
                                                    // sent.
                                                    if (clientImpl.j) {
                                                        boolean extraParamsSupported = clientImpl.k;
                                                        boolean pendingPurchasesEnabled = clientImpl.p;
                                                        boolean alternativeBillingEnabled = clientImpl.q;
                                                        String libraryVersion = clientImpl.b;
                                                        int ignored = f.f.b.d.j.m.c.a;
                                                        Bundle bundle = f.a.b.a.a.Q("playBillingLibraryVersion", libraryVersion);
                                                        int prorationMode = flowParams.d.b;
                                                        if (prorationMode != 0) {
                                                            bundle.putInt("prorationMode", prorationMode);
                                                        }
                                                        if (!TextUtils.isEmpty(flowParams.b)) {
                                                            bundle.putString("accountId", flowParams.b);
                                                        }
                                                        if (!TextUtils.isEmpty(flowParams.c)) {
                                                            bundle.putString("obfuscatedProfileId", flowParams.c);
                                                        }
                                                        if (flowParams.g) {
                                                            bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                                                        }
                                                        if (!TextUtils.isEmpty(null)) {
                                                            bundle.putStringArrayList("skusToReplace",
                                                                    new ArrayList<>(Arrays.asList(new String[]{null})));
                                                        }
                                                        if (!TextUtils.isEmpty(flowParams.d.a)) {
                                                            bundle.putString("oldSkuPurchaseToken", flowParams.d.a);
                                                        }
                                                        if (!TextUtils.isEmpty(null)) {
                                                            bundle.putString("oldSkuPurchaseId", null);
                                                        }
                                                        if (!TextUtils.isEmpty(null)) {
                                                            bundle.putString("originalExternalTransactionId", null);
                                                        }
                                                        if (!TextUtils.isEmpty(null)) {
                                                            bundle.putString("paymentsPurchaseParams", null);
                                                        }
                                                        // enablePendingPurchases needs both k and p to be
                                                        // set.
                                                        if (extraParamsSupported && pendingPurchasesEnabled) {
                                                            bundle.putBoolean("enablePendingPurchases", true);
                                                        }
                                                        if (alternativeBillingEnabled) {
                                                            bundle.putBoolean("enableAlternativeBilling", true);
                                                        }
                                                        if (!skuDetailsList.isEmpty()) {
                                                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                                            new ArrayList<>();
                                                            new ArrayList<>();
                                                            new ArrayList<>();
                                                            new ArrayList<>();
                                                            Iterator skuIterator = skuDetailsList.iterator();
                                                            if (skuIterator.hasNext()) {
                                                                Objects.requireNonNull((SkuDetails) skuIterator.next());
                                                                throw null;
                                                            }
                                                            if (!skuDetailsTokens.isEmpty()) {
                                                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                                            }
                                                            if (skuDetailsList.size() > 1) {
                                                                ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size()
                                                                        - 1);
                                                                ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size()
                                                                        - 1);
                                                                if (1 < skuDetailsList.size()) {
                                                                    Objects.requireNonNull((SkuDetails) skuDetailsList.get(1));
                                                                    throw null;
                                                                }
                                                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                                            }
                                                        } else {
                                                            // Every product contributes its offer token, in
                                                            // order, and products after the first also go into
                                                            // additionalSkus with their types. The list has one
                                                            // entry here, so the capacities are 0. For example,
                                                            // one product gives SKU_OFFER_ID_TOKEN_LIST =
                                                            // [offerToken], and additionalSkus stays empty and
                                                            // is not put.
                                                            ArrayList<String> additionalSkus = new ArrayList<>(productParamsList.size() - 1);
                                                            ArrayList<String> additionalSkuTypes = new ArrayList<>(productParamsList.size() - 1);
                                                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                                            ArrayList<String> offerIdTokens = new ArrayList<>();
                                                            for (int index = 0; index < productParamsList.size(); index++) {
                                                                BillingFlowParams.ProductDetailsParams productParams = (BillingFlowParams.ProductDetailsParams) productParamsList.get(index);
                                                                ProductDetails itemDetails = productParams.a;
                                                                // Products with an empty f_4 add nothing to
                                                                // skuDetailsTokens.
                                                                if (!itemDetails.f_4.isEmpty()) {
                                                                    skuDetailsTokens.add(itemDetails.f_4);
                                                                }
                                                                offerIdTokens.add(productParams.b);
                                                                if (index > 0) {
                                                                    additionalSkus.add(((BillingFlowParams.ProductDetailsParams) productParamsList.get(index)).a.c);
                                                                    additionalSkuTypes.add(((BillingFlowParams.ProductDetailsParams) productParamsList.get(index)).a.d);
                                                                }
                                                            }
                                                            bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                                            if (!skuDetailsTokens.isEmpty()) {
                                                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                                            }
                                                            if (!additionalSkus.isEmpty()) {
                                                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                                            }
                                                        }
                                                        // The offer-token list is always present on this
                                                        // path, so a client without l ends with u.n.
                                                        if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !clientImpl.l) {
                                                            result = u.n;
                                                            break report;
                                                        }
                                                        if (skuDetails != null) {
                                                            throw null;
                                                        }
                                                        int hasPackageName;
                                                        // hasPackageName feeds the API version choice below.
                                                        if (!TextUtils.isEmpty(firstProduct.a.b())) {
                                                            bundle.putString("skuPackageName", firstProduct.a.b());
                                                            hasPackageName = 1;
                                                        } else {
                                                            hasPackageName = 0;
                                                        }
                                                        if (!TextUtils.isEmpty(null)) {
                                                            bundle.putString("accountName", null);
                                                        }
                                                        // A PROXY_PACKAGE extra on the launching activity's
                                                        // intent is forwarded with that package's installed
                                                        // version name. If the package is not installed,
                                                        // "package not found" is sent instead of failing.
                                                        Intent activityIntent = activity.getIntent();
                                                        if (activityIntent == null) {
                                                            f.f.b.d.j.m.c.f("BillingClient",
                                                                    "Activity's intent is null.");
                                                        } else if (!TextUtils.isEmpty(activityIntent.getStringExtra("PROXY_PACKAGE"))) {
                                                            String proxyPackage = activityIntent.getStringExtra("PROXY_PACKAGE");
                                                            bundle.putString("proxyPackage", proxyPackage);
                                                            try {
                                                                bundle.putString("proxyPackageVersion",
                                                                        clientImpl.e.getPackageManager()
                                                                        .getPackageInfo(proxyPackage, 0).versionName);
                                                            } catch (PackageManager.NameNotFoundException e) {
                                                                bundle.putString("proxyPackageVersion",
                                                                        "package not found");
                                                            }
                                                        }
                                                        // The first supported option wins: 17 when o is set
                                                        // and there are product params, else 15 when m is
                                                        // set and a package name was sent, else 9 with k,
                                                        // else 6. One ProductDetails item on a client with o
                                                        // gives 17.
                                                        int apiVersion = clientImpl.o && !productParamsList.isEmpty() ? 17
                                                                : clientImpl.m && hasPackageName != 0 ? 15 : clientImpl.k ? 9 : 6;
                                                        callable = new k_2(clientImpl, apiVersion, skuId, skuType, flowParams, bundle);
                                                    } else {
                                                        callable = new l_2(clientImpl, skuId, skuType);
                                                    }
                                                    // The wait for the response is capped at 5000 ms. A
                                                    // timeout or cancellation gives u.k, and any other
                                                    // exception gives u.j.
                                                    Future future = clientImpl.g(callable, 5000L, null, clientImpl.c_3);
                                                    try {
                                                        Bundle response = (Bundle) future.get(5000L,
                                                                TimeUnit.MILLISECONDS);
                                                        int buyResponseCode = f.f.b.d.j.m.c.a(response, "BillingClient");
                                                        String buyDebugMessage = f.f.b.d.j.m.c.d(response, "BillingClient");
                                                        // A non-zero buy response is passed to clientImpl.d
                                                        // here, so done is used to avoid a second call.
                                                        if (buyResponseCode != 0) {
                                                            f.f.b.d.j.m.c.f("BillingClient",
                                                                    "Unable to buy item, Error response code: " + buyResponseCode);
                                                            result = new BillingResult();
                                                            result.a_4 = buyResponseCode;
                                                            result.b = buyDebugMessage;
                                                            clientImpl.d(result);
                                                            break done;
                                                        }
                                                        // The purchase UI runs in ProxyBillingActivity,
                                                        // started from the caller's activity with the
                                                        // returned BUY_INTENT. Reaching this point yields
                                                        // u.i.
                                                        Intent proxyIntent = new Intent(activity,
                                                                ProxyBillingActivity.class);
                                                        proxyIntent.putExtra("BUY_INTENT",
                                                                (PendingIntent) response.getParcelable("BUY_INTENT"));
                                                        activity.startActivity(proxyIntent);
                                                    } catch (TimeoutException | CancellationException e) {
                                                        f.f.b.d.j.m.c.g("BillingClient",
                                                                "Time out while launching billing flow. Try to reconnect",
                                                                e);
                                                        result = u.k;
                                                        break report;
                                                    } catch (Exception e) {
                                                        f.f.b.d.j.m.c.g("BillingClient",
                                                                "Exception while launching billing flow. Try to reconnect",
                                                                e);
                                                        break unavailable;
                                                    }
                                                    result = u.i;
                                                    break done;
                                                }
                                                f.f.b.d.j.m.c.f("BillingClient",
                                                        "Current client doesn't support purchases with ProductDetails.");
                                                result = u.o;
                                            }
                                            break report;
                                        }
                                    }
                                    result = u.j;
                                }
                                clientImpl.d(result);
                            }
                            // A 0 result keeps the purchasing flag set; anything else clears it
                            // inside onLaunchResult.
                            int responseCode = result.a_4;
                            String debugMessage = result.b;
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
                // No product was returned. The toast is posted through the main handler, the
                // caller gets -3, and the purchasing flag is never claimed on this path.
                IKLog.e(Intrinsics.stringPlus("[GpBilling] 谷歌后台找不到商品:",
                        this.payInfo.getProductId()));
                GpBillingManager manager = GpBillingManager.INSTANCE;
                manager.trackPayEvent(this.payInfo.getEnter(), "querySkuDetails_1.1", this.payInfo.getOrderId(), 0, "1008",
                        Intrinsics.stringPlus("无sku,谷歌后台找不到商品:",
                        this.payInfo.getProductId()));
                ((Handler) GpBillingManager.mainHandler.getValue()).post(new NoGoodsToastTask(activity));
                manager.notifyPurchaseResult(-3, this.payInfo.getOrderId(), null);
            }
        }
    }

    public BillingFlowLauncher(final PayInfo payInfo) {
        this.payInfo = payInfo;
    }
}
