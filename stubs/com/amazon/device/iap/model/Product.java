// Stand-in for the Amazon in-app purchasing SDK (not served by the registry): see PurchasingService.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
