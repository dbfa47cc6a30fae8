/*
 * Sits between PurchaseListener and the screen's PurchaseCallback. Product data writes prices into
 * AppPrefs, and each purchase response triggers exactly one of the two callback methods.
 */
package amazoniap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import eu.talrelor.xmastree.MyApp;

import logging.AppLog;

/**
 * Turns the Amazon store's answers into the app's state: the prices of the products found are
 * stored per SKU, and a purchase is verified only when it succeeded with a receipt that is not
 * cancelled; any other answer is a failed purchase.
 */
public class PurchaseResponseHandler {
    private final PurchaseCallback callback;

    public PurchaseResponseHandler(PurchaseCallback callback) {
        this.callback = callback;
    }

    public void handleProductData(ProductDataResponse response) {
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        for (Product product : response.getProductData().values()) {
            // Stored under the SKU through setProductDetail, which getStoredPrice and the bonus
            // tier getters read back; a product missing from the response keeps any price stored
            // earlier.
            MyApp.getPrefs().setProductDetail(product.getSku(), product.getPrice());
        }
    }

    public void handlePurchase(PurchaseResponse response) {
        Receipt receipt = response.getReceipt();
        // All three conditions must hold: a null or cancelled receipt counts as a failure even
        // when the status is SUCCESSFUL.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL
                && receipt != null && !receipt.isCanceled()) {
            AppLog.debug("handlePurchase: verified " + receipt.getSku());
            callback.onPurchaseVerified();
        } else {
            callback.onPurchaseFailed();
        }
    }
}
