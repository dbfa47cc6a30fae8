/*
 * Serves as the PurchasingListener handed to the Amazon IAP SDK. Every response is logged with its
 * request id and status. Product-data and purchase responses are then passed to the
 * PurchaseResponseHandler, which holds the app-side logic, while user-data and purchase-updates
 * responses are only logged.
 */
package amazoniap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import logging.AppLog;

/**
 * Receives the Amazon store's answers: product data and purchases go to the handler, user data
 * and purchase updates are only logged.
 */
public class PurchaseListener implements PurchasingListener {
    private final PurchaseResponseHandler handler;

    public PurchaseListener(PurchaseResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        AppLog.debug("onUserDataResponse: requestId (" + response.getRequestId() + ") status (" + response.getRequestStatus() + ")");
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        AppLog.debug("onProductDataResponse: requestId (" + response.getRequestId() + ") status (" + response.getRequestStatus() + ")");
        // The handler ignores a product-data response that is not SUCCESSFUL, so the log line
        // above is the only trace of such a failure.
        handler.handleProductData(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        AppLog.debug("onPurchaseResponse: requestId (" + response.getRequestId() + ") status (" + response.getRequestStatus() + ")");
        handler.handlePurchase(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        AppLog.debug("onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") status (" + response.getRequestStatus() + ")");
    }
}
