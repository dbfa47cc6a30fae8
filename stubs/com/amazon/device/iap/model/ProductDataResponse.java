// Stand-in for the Amazon in-app purchasing SDK (not served by the registry): see PurchasingService.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData) {
        this.requestId = requestId;
        this.status = status;
        this.productData = productData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    /** The products found, by SKU; null unless the request succeeded. */
    public Map<String, Product> getProductData() {
        return productData;
    }
}
