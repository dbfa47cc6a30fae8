/*
 * Answers connectivity questions using the active network from ConnectivityManager: whether one is
 * connected, whether it is Wi-Fi or mobile, and whether it is fast. Each query fetches the active
 * network afresh through the application context, and a null result counts as not connected. Speed
 * depends only on the network type and mobile subtype.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public abstract class NetworkUtils {
    public static NetworkInfo getActiveNetworkInfo() {
        // Null when no network is active; every caller below treats that as not connected.
        return ((ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }


    public static boolean isConnected() {
        NetworkInfo active = NetworkUtils.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * A fast network must also be connected; the type and subtype of the active network decide the
     * rest.
     */
    public static boolean isConnectedFastNetwork() {
        NetworkInfo active = getActiveNetworkInfo();

        if (active != null && active.isConnected()) {
            return isHighSpeedNetwork(active.getType(), active.getSubtype());
        }

        return false;
    }

    public static boolean isMobileConnected() {
        NetworkInfo active = getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiConnected() {
        NetworkInfo active = getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Any Wi-Fi counts as fast. For mobile, EVDO, HSPA-family, UMTS, eHRPD and LTE subtypes count
     * as fast, while 1xRTT, CDMA, EDGE, GPRS, iDEN and unknown count as slow; for example, type
     * mobile with subtype LTE returns true. Subtypes not listed take the default branch and return
     * false.
     */
    public static boolean isHighSpeedNetwork(int type, int subtype) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }

        if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else {
            // Types other than Wi-Fi and mobile always count as slow.
            return false;
        }
    }
}
