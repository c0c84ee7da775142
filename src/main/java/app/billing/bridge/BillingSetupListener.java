/*
 * Adapts BillingClientStateListener to a StartErrorListener: a lost connection becomes onStart,
 * and every setup result becomes onError.
 */
package app.billing.bridge;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.StartErrorListener;

public final class BillingSetupListener implements BillingClientStateListener {
    public final StartErrorListener callback;

    public BillingSetupListener(StartErrorListener callback) {
        this.callback = callback;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnection is attempted here; whatever the listener does in onStart is the only
        // reaction to the disconnect.
        this.callback.onStart();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        StartErrorListener startErrorListener = this.callback;
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        // This is also called on success, with code 0, so the listener must read responseCode to
        // tell success from failure.
        startErrorListener.onError(responseCode, debugMessage);
    }
}
