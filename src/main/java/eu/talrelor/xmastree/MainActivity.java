/*
 * The home screen wires its four cards to other screens and keeps the purchase state in step with
 * Google Play Billing. On every resume it connects the billing client, and the state listener then
 * queries owned one-time purchases and details for two products. Purchases, whether queried or
 * pushed by the purchase listener, all go through processPurchases2, which sets the ad-free and
 * golden key flags or, when there are none, clears them and starts consent and ads. It also starts
 * a flexible Play update check, gates two cards behind a rate prompt, and runs the snow view in
 * step with the activity lifecycle.
 */
package eu.talrelor.xmastree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import eu.talrelor.xmastree.DebugLog;
import startup.Initializer;

// Home screen: entry cards, billing state, update check and the snow animation
public class MainActivity extends BaseActivity {

    /**
     * Looked up in onCreate and may be null if the layout lacks the view, so every lifecycle use
     * checks for null first.
     */
    private SnowView snowView;
    /**
     * Receives purchases made or changed while the client is connected and routes them to
     * onPurchasesUpdated2.
     */
    private final PurchasesUpdatedListener purchasesListener;
    PendingPurchasesParams billingParams;
    BillingClient.Builder billingBuilder;
    BillingClient billingClient;
    private final BillingClientStateListener billingStateListener;

    /**
     * Only written from the purchase query result and only read by onClickShowVersion, where it
     * shows as the number after "pf".
     */
    private int purchaseCount;
    private int purchaseState;

    public MainActivity() {
        this.purchasesListener = this::onPurchasesUpdated2;
        this.billingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // Built with the application context because the activity has no base context yet while
        // its constructor runs.
        this.billingBuilder = BillingClient.newBuilder(MyApp.getAppContext())
                .enablePendingPurchases(this.billingParams)
                .setListener(this.purchasesListener);
        this.billingClient = this.billingBuilder.build();
        // Once the billing client is connected, this listener queries the
        // owned purchases and the product details.
        this.billingStateListener = new BillingClientStateListener() {
            // Handles the result.
            private void onPurchasesResult(BillingResult result, List<Purchase> purchases) {
                // The count is taken from every queried list, so an empty query result resets it
                // to zero.
                MainActivity.this.setPurchaseCount(purchases.size());

                MainActivity.this.handlePurchases(purchases);
            }

            // Handles the result.
            private static void savePurchaseTokens(BillingResult result, List<ProductDetails> purchases) {
                // Stores each product's formatted one-time price in the prefs, keyed by its
                // product id, for other screens to read.
                for (ProductDetails currPurchase :
                        purchases) {
                    String purchaseToken = currPurchase.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    String sku = currPurchase.getProductId();

                    MyApp.getPrefs().setProductDetail(sku, purchaseToken);
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Zero is the billing library's OK code; on any other setup result nothing is
                // queried, and the next onResume tries to connect again.
                if (billingResult.getResponseCode() == 0) {
                    QueryPurchasesParams params1 = QueryPurchasesParams.newBuilder()
                            .setProductType(
                                    "inapp"
                            ).build();
                    // Only in-app (one-time) purchases are queried; the result goes to
                    // processPurchases2 through handlePurchases.
                    MainActivity.this.billingClient.queryPurchasesAsync(params1, this::onPurchasesResult);

                    // The golden key product id is built by appending GoldKeyManager's current key
                    // code, so the queried id follows whatever code the manager holds when setup
                    // finishes.
                    ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(
                                            "golden_key_" + GoldKeyManager.getInstance().getKeyCode()
                                    )
                                    .setProductType("inapp")
                                    .build(),
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("xmas_ad_free")
                                    .setProductType("inapp")
                                    .build()
                    );
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
                    MainActivity.this.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            (detailsResult, details) -> savePurchaseTokens(detailsResult, details));

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                DebugLog.log("onBillingServiceDisconnected() - ");
                // Reconnects with this same listener, so a successful reconnect runs both queries
                // again.
                MainActivity.this.billingClient.startConnection(this);
            }
        };

        this.purchaseCount = 0;
        this.purchaseState = -1111;
    }

    // Function to navigate to the Inspirational Activity
    private void openInspiration(View v) {
        // Start InspirationalActivity
        Intent intent = new Intent(MainActivity.this, InspirationalActivity.class);
        startActivity(intent);
    }

    // Function to navigate to the Doors List Activity
    private void openDoorsList(View v) {
        // Start DoorsListActivity
        Intent intent = new Intent(MainActivity.this, DoorsListActivity.class);
        startActivity(intent);
    }

    /**
     * Shared by the startup query and the live purchase listener, so both paths set the same
     * flags.
     */
    private void processPurchases2(List<Purchase> purchases) {
        // Only a fully empty list clears the flags; a list that holds only pending purchases keeps
        // the existing flags and does not start ads.
        if (purchases.isEmpty()) {
            DebugLog.log("onPurchasesUpdated() - No purchased found. Revoking flags.");
            // no purchases: revoke the purchase flags and start the ads
            ConsentManager consentManager = new ConsentManager(this);
            consentManager.requestConsentInfo();
            MobileAds.initialize(MainActivity.this, MainActivity::onAdsInitialized);
            MyApp.clearSkuFlags();
        }

        for (Purchase currPurchase :
                purchases) {
            // Pending or other non-purchased entries are only logged and grant nothing.
            if (currPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String sku : currPurchase.getProducts()) {
                    DebugLog.d("TAG", "processPurchases() - purchased found " + sku + sku.contains("golden_key_"));
                    // Any purchased product that AppUtils.isListed accepts makes the app ad-free,
                    // and nothing in this loop ever sets the flag back to false.
                    if (AppUtils.isListed(sku)) {
                        MyApp.getPrefs().setAdFree(true);
                    }

                    // For example, a product id ending in "0042" stores key code 42 and marks the
                    // key as purchased.
                    if (sku.contains("golden_key_")) {
                        // the key code is the last four digits of the product id
                        int code = Integer.parseInt(
                                sku.substring(
                                        sku.length() - 4
                                )
                        );
                        GoldKeyManager.getInstance()
                                .setKeyCode(code);
                        GoldKeyManager.getInstance().setPurchased(true);
                    }

                }
            } else {
                int purchaseState = currPurchase.getPurchaseState();
                DebugLog.log("onBillingSetupFinished() - purchase " + currPurchase.getProducts() + "not confirmed state " + purchaseState);
            }
        }
    }

    /**
     * Only the single-card and card-list entries pass through the rate prompt check; inspiration
     * and doors open directly.
     */
    private void bindClickListeners() {
        // Set click listeners for each card
        findViewById(R.id.cart_single).setOnClickListener(v -> openOrientationSelection(v));
        findViewById(R.id.cart_wishes).setOnClickListener(v -> openCardList(v));
        findViewById(R.id.cart_inspiration).setOnClickListener(v -> openInspiration(v));
        findViewById(R.id.cart_door).setOnClickListener(v -> openDoorsList(v));
    }

    void setPurchaseCount(int size) {
        this.purchaseCount = size;
    }

    /**
     * Package-private so the anonymous billing listener can reach the private processing method.
     */
    void handlePurchases(List<Purchase> purchases) {
        this.processPurchases2(purchases);
    }

    // Function to query purchases
    private void queryPurchases() {
        // Runs on every onResume, so the purchase flags are refreshed each time the screen comes
        // back.
        this.billingClient.startConnection(this.billingStateListener);
    }

    // Function to check for updates
    private void checkForUpdates() {
        // Only the success callback is registered, so a failed update info request is ignored
        // silently.
        AppUpdateManager manager = AppUpdateManagerFactory.create(this);
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            startUpdate(manager, info);
        });
    }

    /**
     * Returns true only when online, not yet rated, not opted out, more than 14 hours (50,400,000
     * ms) past first launch and the stored counter is at least 8.
     */
    private boolean shouldShowRate() {
        if (!AppUtils.isNetworkConnected())
            return false;

        // Show the "rate us" view after a pre-defined number of launches
        AppPrefs prefs = MyApp.getPrefs();

        if (!prefs.isRated() && !prefs.isNeverRate()) {
            long now = System.currentTimeMillis();
            // check if it's at least 14 hours since the first launch time
            if ((now - prefs.getFirstLaunchTime()) > 14 * 3600 * 1000L) {
                // For example, a stored counter of 3 becomes 4 and is saved, and false is
                // returned; a stored 8 gives 9 and returns true without saving.
                int launchCount = prefs.getRateCounter() + 1;
                if (launchCount >= 9) {
                    // the caller shows the RateActivity
                    return true;
                } else {
                    // increase the launch count
                    prefs.markRatePrompted();
                    // The counter stops growing once it reaches 8, so the prompt keeps being
                    // offered on every later tap until the user rates or opts out.
                    prefs.setRateCounter(launchCount);
                }
            }
        }

        return false;
    }

    /**
     * Only flexible updates are started; if an update exists but only immediate mode is allowed,
     * nothing happens.
     */
    private void startUpdate(AppUpdateManager manager, AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    // Failures when starting the flow are recorded in Crashlytics and the log
                    // rather than crashing the home screen.
                    manager.startUpdateFlow(info, this, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    DebugLog.d("TAG", "doUpdateCheck() - exception " + e.getMessage());
                }
            }
        }
    }

    /**
     * The billing library passes a null list for results such as a cancelled flow, and those are
     * skipped, so the flags stay as they were.
     */
    private void onPurchasesUpdated2(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases != null) {
            // just process it here
            this.processPurchases2(purchases);
        }
    }

    private static void onAdsInitialized(InitializationStatus status) {

    }

    /**
     * When the rate prompt is due, the home screen stays open under RateActivity and the
     * orientation screen is not opened on this tap.
     */
    private void openOrientationSelection(View v) {
        // Start SelectOrientationActivity

        if (!shouldShowRate()) {
            Intent intent = new Intent(MainActivity.this, SelectOrientationActivity.class);
            // Resets the current card id to 0 before the orientation screen opens, so it starts
            // from card id 0.
            MyApp.getPrefs().setCurrentCardId(0);
            startActivity(intent);

            // Finishing keeps the home screen out of the back stack; the next screen has to start
            // it again to return.
            finish(); // exit from the UI
        } else
            startActivity(new Intent(this, RateActivity.class));
    }

    /**
     * Uses the same rate check as openOrientationSelection, so each tap on either card can advance
     * the launch counter.
     */
    private void openCardList(View v) {
        // Start CardListActivity

        if (!shouldShowRate()) {
            Intent intent = new Intent(MainActivity.this, CardListActivity.class);
            startActivity(intent);

            finish(); // exit from the UI
        } else
            startActivity(new Intent(this, RateActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the launcher instead of the default back behaviour, then finishes this
        // activity.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);

        finish(); // exit from the UI
    }

    // Function to handle the settings button click
    public void onClickSettings(View view) {
        // Start SettingsActivity
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the version code followed by the purchase count, the purchase state field and the
     * ad-free flag, for example "v12 pf1 ... af?true".
     */
    public void onClickShowVersion(View view) {
        TextView tvVersion = findViewById(R.id.tvVersion);
        StringBuilder msg = new StringBuilder();
        msg.append(" pf" + purchaseCount);
        msg.append(" ps" + purchaseState);
        msg.append(" af?" + MyApp.getPrefs().isAdFree());
        tvVersion.setText("v" + AppUtils.getAppVersionCode() + msg);
        AppUtils.showView(tvVersion);
    }

    /**
     * Order matters here: the layout must be set before the click listeners and the snow view can
     * be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create UI
        setContentView(R.layout.activity_main);

        // bind listeners
        bindClickListeners();

        // Check for app updates
        checkForUpdates();

        Initializer.getInstance().initialize();

        // start the snow
        snowView = findViewById(R.id.snow_view);
        // The running check avoids starting the snow twice in onCreate, but onResume calls start
        // again without that check.
        if (snowView != null) {
            if (!snowView.running)
                snowView.start();
        }

        // Initialize the golden key manager
        GoldKeyManager.getInstance();

    }// onCreate

    /**
     * Stopping the snow while paused keeps the animation from running while the screen is not
     * visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        // shut down the snow
        if (snowView != null)
            snowView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Billing is connected here rather than in onCreate so purchases made elsewhere are picked
        // up when the user returns.
        queryPurchases();
        // restart the snow
        if (snowView != null)
            snowView.start();

    }

    /**
     * Each analytics flag is set only if it was not already set, so the two set calls run at most
     * until both flags are stored.
     */
    @Override
    public void onStart() {
        super.onStart();
        // mark the market analytics as done
        if (!MyApp.isMarketAnalyticsDone())
            MyApp.setMarketAnalyticsDone();

        // mark the connection analytics as done
        if (!MyApp.isConnectionAnalyticsDone())
            MyApp.setConnectionAnalyticsDone();

    }
}
