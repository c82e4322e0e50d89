package com.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins and leaves Wi-Fi networks through the WifiManager. Auth types are those of
 * DeviceListActivity.getAuth: 0 open, 1 WEP, 2 WPA, 3 WPA2.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The configuration of the network ssid (as a scan names it, without quotes) with password. */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int authType) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (authType == 1) {
			// the 5 ASCII characters of a 40-bit key
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (authType == 2 || authType == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(authType == 2 ? WifiConfiguration.Protocol.WPA : WifiConfiguration.Protocol.RSN);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	/** Adds the network and asks the phone to join it. */
	public void addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		mWifiManager.enableNetwork(netId, true);
	}

	/** Leaves the current network. */
	public void disconnectWifi() {
		int netId = mWifiManager.getConnectionInfo().getNetworkId();
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}
}
