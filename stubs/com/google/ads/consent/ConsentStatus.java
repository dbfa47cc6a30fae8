// Stand-in for Google's consent SDK (com.google.android.ads.consent), which the registry does not
// serve: see ConsentInformation.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
