// Stand-in for the Amazon in-app purchasing SDK (not served by the registry): see PurchasingService.
// The stand-in store issues none; only a test builds one.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String sku;
    private final boolean canceled;

    public Receipt(String sku, boolean canceled) {
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
