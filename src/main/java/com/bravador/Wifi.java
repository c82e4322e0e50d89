/*
 * Reads the name of the current Wi-Fi network, choosing the Android API by platform level. It
 * strips the quote characters that the platform adds where needed, and returns "unknown id" when
 * no name is found.
 */
package com.bravador;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class Wifi {
    public static String getWIFISSID(Activity mActivity) {
        String ssid = "unknown id";

        // Levels above O other than P take this branch, but only O_MR1 reads a name, so higher
        // levels keep "unknown id". Levels up to O, and P itself, use WifiManager below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                ConnectivityManager connManager = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                assert connManager != null;

                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getExtraInfo() != null)) {
                    ssid = networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        } else {
            WifiManager mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert mWifiManager != null;

            WifiInfo info = mWifiManager.getConnectionInfo();

            // Before KitKat the SSID is returned as reported; on later levels every double-quote
            // character is removed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ssid = info.getSSID();
            } else {
                ssid = info.getSSID().replace("\"", "");
            }
        }

        return ssid;
    }
}
