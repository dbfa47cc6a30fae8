// Stand-in for Google's consent SDK (not served by the registry): see ConsentInformation. The form
// is a plain dialog with the privacy policy's address and one button for each option that the
// builder asked for; a choice of ads is stored in ConsentInformation, and the form closes.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;

public class ConsentForm {
    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    private final Builder options;
    private Dialog dialog;

    private ConsentForm(Builder options) {
        this.options = options;
    }

    /**
     * Here load never fails and onConsentFormError is never called; Google's form is fetched over
     * the network and can report an error.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(options.listener::onConsentFormLoaded);
    }

    public void show() {
        dialog = new Dialog(options.context);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(options.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(options.context);
        text.setText("Can we use your data to tailor ads for you? Privacy policy: " + options.privacyUrl);
        layout.addView(text);
        if (options.personalized) {
            addButton(layout, "Personalized ads", ConsentStatus.PERSONALIZED, false);
        }
        if (options.nonPersonalized) {
            addButton(layout, "Non-personalized ads", ConsentStatus.NON_PERSONALIZED, false);
        }
        if (options.adFree) {
            addButton(layout, "Ad-free version", ConsentStatus.UNKNOWN, true);
        }
        dialog.setContentView(layout);
        dialog.show();
        options.listener.onConsentFormOpened();
    }

    private void addButton(LinearLayout layout, String title, ConsentStatus status, boolean adFree) {
        Button button = new Button(options.context);
        button.setText(title);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (!adFree) {
                ConsentInformation.getInstance(options.context).setConsentStatus(status);
            }
            options.listener.onConsentFormClosed(status, adFree);
        });
        layout.addView(button);
    }
}
