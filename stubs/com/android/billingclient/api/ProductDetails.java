/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves: the
 * members that the app calls, under their public names. See BillingClient for what it does.
 */
package com.android.billingclient.api;

import java.util.List;

/** A product that the stand-in found; it carries no subscription offers. */
public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }

    public static final class SubscriptionOfferDetails {
        private String offerToken;

        public String getOfferToken() {
            return offerToken;
        }
    }
}
