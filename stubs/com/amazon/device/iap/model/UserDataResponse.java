// Stand-in for the Amazon in-app purchasing SDK (not served by the registry): see PurchasingService.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;

    public UserDataResponse(RequestId requestId, RequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
