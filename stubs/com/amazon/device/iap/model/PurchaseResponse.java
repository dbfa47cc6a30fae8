// Stand-in for the Amazon in-app purchasing SDK (not served by the registry): see PurchasingService.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    /** The receipt of a successful purchase; null otherwise. */
    public Receipt getReceipt() {
        return receipt;
    }
}
