// Stand-in for Google Play Billing (not served by the registry): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when the flow ended without one. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
