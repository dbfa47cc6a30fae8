/*
 * Lets the user choose one of ten bonus tiers with a SeekBar. Each progress value indexes two
 * parallel arrays: display prices read from preferences and SKU strings. Moving the bar updates
 * the shown price and selectedSku. Confirming hands the selected SKU to a purchase activity picked
 * by AppUtils.getStoreName() and finishes this one. A store name that is not recognised instead
 * shows a dialog whose OK button sends an email and closes the screen.
 */
package eu.talrelor.xmastree;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.talrelor.xmastree.iap.AmazonIAPActivity;
import eu.talrelor.xmastree.iap.GooglePlayIAPActivity;

public class BonusPricingActivity extends BaseActivity {
	
	SeekBar seekBar;
	TextView amountText;
	
	String selectedSku;
	
	/**
	 * Filled when the activity instance is constructed, before onCreate. Entries must line up
	 * index for index with skus.
	 */
	String[] prices = {
		MyApp.getPrefs().getBonusTier1Price(),
		MyApp.getPrefs().getBonusTier2Price(),
		MyApp.getPrefs().getBonusTier3Price(),
		MyApp.getPrefs().getBonusTier4Price(),
		MyApp.getPrefs().getBonusTier5Price(),
		MyApp.getPrefs().getBonusTier6Price(),
		MyApp.getPrefs().getBonusTier7Price(),
		MyApp.getPrefs().getBonusTier8Price(),
		MyApp.getPrefs().getBonusTier9Price(),
		MyApp.getPrefs().getBonusTier10Price()
	};

	/**
	 * skus[i] is sold at prices[i]. SeekBar progress indexes both arrays, so it must stay within 0
	 * to 9.
	 */
	String[] skus = {
		"bonus_tier1",
		"bonus_tier22",
		"bonus_tier3",
		"bonus_tier44",
		"bonus_tier5",
		"bonus_tier6",
		"bonus_tier7",
		"bonus_tier8",
		"bonus_tier9",
		"bonus_tier10"
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_pricing);
		getWindow().setBackgroundDrawable(null);
		
		amountText = findViewById(R.id.bonus_pricing_amount);
		amountText.setText("");
		seekBar = findViewById(R.id.bonus_pricing_seekbar);

		// Set by hand because onProgressChanged only fires on a change. Confirming without
		// touching the bar therefore buys skus[0].
		amountText.setText(prices[0]);
		selectedSku = skus[0];
				
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 3 shows prices[3] and selects "bonus_tier44".
				amountText.setText(prices[progress]);
				selectedSku = skus[progress];
			}
		});
	}

	public void onClickConfirm(View view) {
		purchaseSku(selectedSku);
	}

	private void purchaseSku(String sku) {
		
		// Exact string comparison: any value other than these two names falls through to the
		// dialog.
		if(AppUtils.getStoreName().equals("Google Play")) {
			MyApp.trackEvent("Bonus", "IAP", "Google launched SKU "+sku, 1);
			Intent intent = new Intent(this, GooglePlayIAPActivity.class);
			intent.putExtra("sku", sku);
			startActivity(intent);
			// The store activity receives the SKU as the "sku" extra, and finishing here means
			// going back from it skips pricing.
			finish();	
			
		}else if(AppUtils.getStoreName().equals("Amazon")) {
			MyApp.trackEvent("Bonus", "IAP", "Amazon launched SKU "+sku, 1);
			Intent intent = new Intent(this, AmazonIAPActivity.class);
			intent.putExtra("sku", sku);
			startActivity(intent);
			finish();	
						
		} else {
			showUnknownMarketDialog();
		}
	}
	
	protected void showUnknownMarketDialog() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_ok_cancel);
		((TextView)dialog.findViewById(R.id.popup_text)).setText(getString(R.string.popup_unknown_market));
		
		// OK dismisses the dialog, sends the report email and ends the activity. The cancel button
		// is wired by AppUtils.setUpCancelButton.
		dialog.findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				AppUtils.sendEmail("support@mail.example", "Unknown market detected", "Unknown market: "+AppUtils.getStoreName());
				BonusPricingActivity.this.finish();
			}
		});
		TextView cnclTxtView = dialog.findViewById(R.id.popup_cancel);
		AppUtils.setUpCancelButton(cnclTxtView);
		
		
		dialog.show();
	}

	@Override
	public void onBackPressed() {
        // Logs before the default handling runs.
        MyApp.trackEvent("Bonus", "Pricing", "Back pressed", 1);
		super.onBackPressed();
	}
}
