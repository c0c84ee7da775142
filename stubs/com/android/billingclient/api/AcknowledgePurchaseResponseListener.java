/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves: the
 * members that the app calls, under their public names. See BillingClient for what it does.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
