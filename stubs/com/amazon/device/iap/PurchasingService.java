// Stand-in for the Amazon Appstore in-app purchasing SDK, which the registry does not serve. Its
// store cannot be reached: every request is answered FAILED, on the main thread, to the listener
// that was registered last.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static RequestId answer(Consumer<RequestId> delivery) {
        RequestId requestId = new RequestId();
        new Handler(Looper.getMainLooper()).post(() -> delivery.accept(requestId));
        return requestId;
    }

    public static RequestId getUserData() {
        return answer(id -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED)));
    }

    /**
     * The skus are ignored here, as is the sku of purchase below; the Amazon SDK looks up and buys
     * exactly those items.
     */
    public static RequestId getProductData(Set<String> skus) {
        return answer(id -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.FAILED, null)));
    }

    public static RequestId purchase(String sku) {
        return answer(id -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null)));
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(id -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED)));
    }
}
