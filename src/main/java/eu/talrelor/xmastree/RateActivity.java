/*
 * Screen asking the user to rate the app. The store button opens the Google Play or Amazon listing
 * and marks the app rated. Later and the back key reset the rate counter, and never records a
 * refusal; every choice closes the screen.
 */
package eu.talrelor.xmastree;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class RateActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        MyApp.trackEvent("Rating", "Back pressed", "", 1);
        MyApp.getPrefs().setRateCounter(0);
        super.onBackPressed();
    }

    public void onClickGotoMarket(View view) {
        // An unrecognised store name closes the screen without opening a store or marking the app
        // rated.
        String storeName = AppUtils.getStoreName();
        Intent gotoGooglePlayOrAmazonIntent;
        if (storeName.equals("Google Play")) {
            gotoGooglePlayOrAmazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.xmastree"));
        } else if (storeName.equals("Amazon")) {
            gotoGooglePlayOrAmazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.example.xmastree"));
        } else {
            finish();
            return;
        }
        MyApp.getPrefs().setRated();
        // NEW_TASK lets the store app open in its own task.
        gotoGooglePlayOrAmazonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(gotoGooglePlayOrAmazonIntent);
        finish();
    }

    public void onClickLater(View view) {
        MyApp.trackEvent("Rating", "Later", "", 1);
        MyApp.getPrefs().setRateCounter(0);
        finish();
    }

    public void onClickNever(View view) {
        MyApp.getPrefs().setNeverRate();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
