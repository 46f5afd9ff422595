// Stand-in for Google Play Billing, which no registry here serves: only the members the app calls.
// It answers unpaid: setup succeeds, no purchases, no product details. Only a test's own call
// (BillingClient.addPurchaseForTest) adds a purchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
