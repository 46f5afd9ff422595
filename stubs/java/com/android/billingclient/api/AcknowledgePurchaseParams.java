// Stand-in for Google Play Billing, which no registry here serves: only the members the app calls.
// It answers unpaid: setup succeeds, no purchases, no product details. Only a test's own call
// (BillingClient.addPurchaseForTest) adds a purchase.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
