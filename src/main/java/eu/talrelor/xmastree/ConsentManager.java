/*
 * Runs the GDPR consent flow for one activity. requestConsentInfo asks the consent SDK for the
 * user's status. The consent form is loaded only when that status is UNKNOWN and the user is in
 * the EEA or has an unknown location; the form shows itself once loaded. Closing the form either
 * stores the chosen status in the app preferences or, if the ad-free option was picked, opens the
 * in-app purchase screen.
 */
package eu.talrelor.xmastree;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.talrelor.xmastree.iap.GooglePlayIAPActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    /**
     * The activity is the context for the form, the SDK lookup and the purchase intent, and its
     * finishing state decides whether the form is shown.
     */
    private final Activity activity;
    private ConsentForm consentForm;

    public ConsentManager(Activity activity) {
        this.activity = activity;
    }

    /*
    load the GDPR consent form
     */
    private void loadConsentForm() {

        consentForm = new ConsentForm.Builder(activity, buildEulaUrl())
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Loading is asynchronous, so the activity may have finished by now; in
                        // that case the form is not shown and an exception is recorded to
                        // Crashlytics.
                        if (activity != null && !activity.isFinishing()) {
                            consentForm.show();
                        }else{
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Activity is null. Consent form not shown"));
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus,
                                                    Boolean userPrefersAdFree) {
                        // Choosing ad-free stores no status here and hands over to the purchase
                        // screen; any other choice saves the status name in preferences.
                        if (userPrefersAdFree) {
                            openAdFreePurchase();
                        }else {
                            MyApp.getPrefs().setConsentStatus(consentStatus.name());
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    /*
    build url to eula
     */
    private URL buildEulaUrl() {
        // If the URL cannot be parsed, the exception is recorded and logged and null goes to the
        // form builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://apps.example/myxmastree/eula.html");
        } catch (MalformedURLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return privacyUrl;
    }

    /*
    redirect user to iap if requested by GDPR consent form
     */
    private void openAdFreePurchase() {
        MyApp.trackEvent("ADFREE", "GDPR", "GDPR Google Redirect to AdFree", 1);
        Intent intent = new Intent(activity, GooglePlayIAPActivity.class);
        intent.putExtra("sku", "xmas_ad_free");
        // The intent is started from the base context rather than from the activity, and starting
        // an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getBaseContext().startActivity(intent);
    }

    /*
    request the consent info
     */
    public void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // If the status is already known, or the user is outside the EEA, no form is shown
                // and nothing is stored.
                if (consentStatus == ConsentStatus.UNKNOWN
                        && ConsentInformation.getInstance(MyApp.getAppContext()).isRequestLocationInEeaOrUnknown()) {
                    loadConsentForm();
                    // This is written while the form is still loading, so UNKNOWN is stored first;
                    // closing the form with a non-ad-free choice replaces it later.
                    MyApp.getPrefs().setConsentStatus(consentStatus.name());
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }
}
