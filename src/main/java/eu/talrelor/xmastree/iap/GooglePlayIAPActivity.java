/*
 * Runs one purchase per screen through the billing client's callbacks. onCreate connects; a
 * successful setup calls queryProduct; a found product goes to launchPurchase; the result arrives
 * in onPurchasesUpdated. Each dead end (failed setup, lost connection, no product details, a flow
 * that will not launch) calls finishWithOutcome, which shows a toast and closes the screen, and
 * onDestroy then ends the connection. Apart from the client, the only state carried between these
 * steps is the sku read from the launching intent.
 */
package eu.talrelor.xmastree.iap;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import eu.talrelor.xmastree.AppUtils;
import eu.talrelor.xmastree.BaseActivity;
import eu.talrelor.xmastree.GoldKeyManager;
import eu.talrelor.xmastree.MyApp;
import eu.talrelor.xmastree.R;

import java.util.Collections;
import java.util.List;

/**
 * Buys the product named by the "sku" extra on Google Play: connects the billing client, queries
 * the product and launches the purchase flow. A purchase sets what MainActivity sets for one
 * (ad-free, golden key); the screen then shows the outcome and closes.
 */
public class GooglePlayIAPActivity extends BaseActivity implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private String sku;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        sku = getIntent().getStringExtra("sku");

        // setListener(this) sends every purchase result to onPurchasesUpdated; pending one-time
        // purchases are allowed, but only PURCHASED ones are applied below.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
        // The connection is made asynchronously; nothing else happens until one of these two
        // callbacks runs.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                } else {
                    finishWithOutcome(R.string.purchase_failed);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect at any point, even after the purchase flow has been launched,
                // closes the screen with the failure message.
                finishWithOutcome(R.string.purchase_failed);
            }
        });
    }

    private void queryProduct() {
        // Asks for exactly one product, the sku, as a one-time ("inapp") product.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType("inapp")
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, details) -> {
            // An OK result with an empty list also counts as a failure; when there are several
            // entries, only the first is bought.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()) {
                launchPurchase(details.get(0));
            } else {
                finishWithOutcome(R.string.purchase_failed);
            }
        });
    }

    private void launchPurchase(ProductDetails details) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        BillingResult result = billingClient.launchBillingFlow(this, params);
        // On OK the screen stays open, and the outcome arrives later in onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishWithOutcome(R.string.purchase_failed);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Stays false when the user cancels, when an error occurs or when every purchase is still
        // pending, so all those cases show "not completed" rather than "failed".
        boolean purchased = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only completed purchases grant anything; every product in such a purchase is
                // applied in turn.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String product : purchase.getProducts()) {
                        applyPurchase(product);
                    }
                    purchased = true;
                }
            }
        }
        finishWithOutcome(purchased ? R.string.purchase_thank_you : R.string.purchase_not_completed);
    }

    // The same flags as MainActivity's processPurchases2 sets for a purchased product
    private static void applyPurchase(String product) {
        // A product can pass both checks and then sets both flags.
        if (AppUtils.isListed(product)) {
            MyApp.getPrefs().setAdFree(true);
        }
        if (product.contains("golden_key_")) {
            // The key code is parsed from the product id before the purchased flag is set.
            GoldKeyManager.getInstance().setKeyCode(AppUtils.parseGoldenKeySuffix(product));
            GoldKeyManager.getInstance().setPurchased(true);
        }
    }

    private void finishWithOutcome(int messageId) {
        // Every path ends here, so the screen always closes after a single message.
        AppUtils.showToast(this, getString(messageId));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Ends the connection before the activity is torn down, whichever outcome closed it.
        billingClient.endConnection();
        super.onDestroy();
    }
}
