/*
 * Runs one Amazon Appstore purchase for the SKU passed in the "sku" extra. onCreate builds a
 * PurchaseCallback, wraps it in a PurchaseResponseHandler and PurchaseListener, registers that
 * with PurchasingService, then requests the purchase. A verified purchase shows a thank-you dialog
 * whose OK button dismisses it and finishes the activity; a failed purchase is only logged.
 * onStart requests product data for the known SKUs and onResume requests user data and purchase
 * updates; the service reports these through the registered listener.
 */
package eu.talrelor.xmastree.iap;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import amazoniap.PurchaseResponseHandler;
import amazoniap.PurchaseCallback;
import amazoniap.PurchaseListener;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;

import eu.talrelor.xmastree.AppUtils;
import eu.talrelor.xmastree.R;

import java.util.HashSet;
import java.util.Set;

import logging.AppLog;

public class AmazonIAPActivity extends Activity {

	/**
	 * Built in registerPurchaseListener and null before that call.
	 */
	private PurchaseResponseHandler responseHandler;
	private PurchaseCallback purchaseCallback;
	private Dialog thankYouDialog;
	String sku;

	private void closeThankYou(View view) {
		AppUtils.dismissDialogSafely(thankYouDialog);
		finish();
	}

	private void requestPurchase() {
		// Starts the purchase asynchronously; the result arrives in the registered listener
		final String paramSKU = sku;
		// purchase returns a RequestId at once; here the id is only logged.
		final RequestId requestId = PurchasingService.purchase(paramSKU);
		AppLog.debug("onBuyAccessToLevel2Click: requestId (" + requestId + ")");
	}

	private void registerPurchaseListener() {
		// Reads purchaseCallback at this moment, so onCreate must assign the callback before
		// calling this method.
		responseHandler = new PurchaseResponseHandler(purchaseCallback);
		final PurchaseListener purchasingListener = new PurchaseListener(responseHandler);
		AppLog.debug("onCreate: registering PurchasingListener");
		// Registers with the application context rather than the activity itself.
		PurchasingService.registerListener(this.getApplicationContext(),
				purchasingListener);
	}

	protected void showThankYouDialog() {
		// Prevents a second dialog from opening if verification is reported more than once.
		if (thankYouDialog != null && thankYouDialog.isShowing()) { // If the dialog is already
													// visible we return
			AppLog.warn("showThankYouDialog() - already showing");
			return;
		}

		thankYouDialog = new Dialog(this, R.style.FullHeightDialog);
		thankYouDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		thankYouDialog.setContentView(R.layout.popup_ok_cancel);// We'll just
																// re-use
																// existing
																// dialog here.
		((TextView) thankYouDialog.findViewById(R.id.popup_text)).setText(getString(R.string.popup_bonus_thankyou));

		thankYouDialog.findViewById(R.id.popup_ok).setOnClickListener(view -> {
            closeThankYou(view);
        });

		TextView cnclTxtView = thankYouDialog.findViewById(R.id.popup_cancel);

		AppUtils.setUpCancelButton(cnclTxtView);
		// Shows the dialog through AppUtils.showDialogSafely rather than calling show directly.
		AppUtils.showDialogSafely(this, thankYouDialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_purchase);

		// getExtras returns null when the intent carries no extras, so the caller must supply
		// "sku", as BonusPricingActivity does.
		sku = getIntent().getExtras().getString("sku");
		new PurchaseListener(responseHandler);
		purchaseCallback = new PurchaseCallback() {

			@Override
			public void onPurchaseFailed() {
				AppLog.debug("onAmazonPurchaseFailed()");
			}

			@Override
			public void onPurchaseVerified() {
				AppLog.debug("onAmazonPurchaseVerified()");
				showThankYouDialog();
			}
		};

		// Registers first so the purchase response has a listener to reach.
		registerPurchaseListener();
		requestPurchase();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// onRestoreInstanceState runs after onStart, so the saved value replaces the one onCreate
		// read from the intent.
		sku = savedInstanceState.getString("sku");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppLog.debug("onResume: call getUserData");
		// Both calls are asynchronous. The listener registered in onCreate, which runs before
		// onResume, receives their responses.
		PurchasingService.getUserData();
		AppLog.debug("onResume: getPurchaseUpdates");
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putString("sku", sku);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Holds the SKUs used by BonusPricingActivity plus "xmas_ad_free"; a new tier needs adding
		// in both places.
		final Set<String> skus = new HashSet<String>();

		skus.add("xmas_ad_free");
		skus.add("bonus_tier1");
		skus.add("bonus_tier22");
		skus.add("bonus_tier3");
		skus.add("bonus_tier44");
		skus.add("bonus_tier5");
		skus.add("bonus_tier6");
		skus.add("bonus_tier7");
		skus.add("bonus_tier8");
		skus.add("bonus_tier9");
		skus.add("bonus_tier10");

		PurchasingService.getProductData(skus);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
