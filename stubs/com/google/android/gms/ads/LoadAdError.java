// Stand-in for the Google Mobile Ads SDK (not served by the registry): see AdView.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    /** The SDK's error code 3: the request succeeded but there was no ad to show. */
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
