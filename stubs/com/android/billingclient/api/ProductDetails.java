// Stand-in for Google Play Billing (not served by the registry): see BillingClient. The stand-in
// store has no price list, so an offer's formatted price is null.
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return null;
        }
    }

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Always an offer here, even for subscriptions, for which Play Billing gives null.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }
}
