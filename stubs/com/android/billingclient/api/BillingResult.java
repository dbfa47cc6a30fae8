// Stand-in for Google Play Billing (not served by the registry): see BillingClient.
package com.android.billingclient.api;

public final class BillingResult {
    public static final class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode);
        }
    }

    /**
     * Only the response code is kept here; the library's BillingResult also carries a debug
     * message.
     */
    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
