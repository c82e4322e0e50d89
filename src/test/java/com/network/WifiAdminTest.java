package com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiAdminTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void buildsTheConfigurationOfEachAuthType() {
		WifiAdmin admin = new WifiAdmin(context);
		WifiConfiguration open = admin.CreateWifiInfo("CHIMED_01", "", 0);
		assertEquals("\"CHIMED_01\"", open.SSID);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertNull(open.preSharedKey);

		WifiConfiguration wep = admin.CreateWifiInfo("CHIMED_01", "abcde", 1);
		assertEquals("\"abcde\"", wep.wepKeys[0]);
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		WifiConfiguration wpa = admin.CreateWifiInfo("CHIMED_01", "sonix123", 2);
		assertEquals("\"sonix123\"", wpa.preSharedKey);
		assertTrue(wpa.allowedProtocols.get(WifiConfiguration.Protocol.WPA));

		WifiConfiguration wpa2 = admin.CreateWifiInfo("CHIMED_01", "sonix123", 3);
		assertTrue(wpa2.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(wpa2.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
	}

	@Test
	public void addNetworkAddsAndEnablesIt() {
		WifiAdmin admin = new WifiAdmin(context);
		admin.addNetwork(admin.CreateWifiInfo("CHIMED_02", "sonix123", 3));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"CHIMED_02\"", added.SSID);
		assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}
}
