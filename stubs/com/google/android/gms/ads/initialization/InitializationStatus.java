// Stand-in for the Google Mobile Ads SDK (not served by the registry): see AdView.
package com.google.android.gms.ads.initialization;

/**
 * Unlike the SDK's interface, it declares no getAdapterStatusMap method.
 */
public interface InitializationStatus {
}
