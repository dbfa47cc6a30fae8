// Stand-in for Google's consent SDK (com.google.android.ads.consent), which the registry does not
// serve. It keeps the status that the consent form last stored (UNKNOWN until then) on the device
// and, having no ad server to ask where the request comes from, reports the location as unknown.
// Answers come on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String KEY_STATUS = "consentStatus";
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent_sdk", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * The publisher ids go unused and the failure callback is never called here; Google's SDK asks
     * its server and can fail.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConsentStatus status = ConsentStatus.valueOf(store.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    void setConsentStatus(ConsentStatus status) {
        store.edit().putString(KEY_STATUS, status.name()).apply();
    }
}
