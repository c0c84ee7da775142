/*
 * Forwards a consume result to a ResultCallback as a response code, a debug message and the
 * purchase token.
 */
package app.billing.bridge;

import com.android.billingclient.api.BillingResult;

import kotlin.jvm.internal.Intrinsics;

import app.common.base.support.callback.ResultCallback;

public final class ConsumeResultHandler {
    public final ResultCallback callback;

    public ConsumeResultHandler(ResultCallback resultCallback) {
        this.callback = resultCallback;
    }

    /**
     * The signature matches the library's consume response listener, which lets BillingManager
     * pass it as a method reference. The Intrinsics checks throw on a null result, token or debug
     * message, so the callback is never reached with nulls.
     */
    public final void onConsumeResult(BillingResult billingResult, String token) {
        ResultCallback callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(token, "token");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
        callback.onResult(responseCode, debugMessage, token);
    }
}
