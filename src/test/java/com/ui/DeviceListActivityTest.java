/*
 * Covers the device network list: scans filtered to device names, password checks that depend on
 * each network's security type, joining, saving the password, and moving on to the live screen.
 * setUp starts a protocol 1 device and registers MessageService, and each test opens the screen as
 * the settings screens do. The static scan and network helpers are also used by
 * AppSettingActivityTest. A scan completes in four steps: wait for the screen's isScan flag, set
 * the results on the WifiManager shadow, broadcast that results are available, and idle the looper
 * before populating the ListView rows.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravador.RTSPClient;
import com.database.SQLiteCMD;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same WifiManager whose shadow receives the scan results and records the networks the
	 * screen asks to join.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private Device device;
	private ServiceController<MessageService> service;
	private ActivityController<DeviceListActivity> screen;
	/**
	 * 0 until the first tap, so that tap never waits.
	 */
	private long lastTap;

	@Before
	public void setUp() throws Exception {
		TestHost.wifi(true, null);
		device = TestHost.startDevice(1);
		service = TestHost.registerService();
	}

	@After
	public void tearDown() {
		// Every test opens the screen, so screen is set here.
		screen.destroy();
		service.destroy();
		device.stop();
	}

	/** A network in range as a scan reports it. */
	static ScanResult network(String ssid, String capabilities) {
		// Only the SSID and the capability string vary. The BSSID, signal level (-40) and
		// frequency (2437) are fixed.
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -40, 2437);
	}

	/** Opens the screen as the settings screens do. */
	private DeviceListActivity open() {
		screen = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent(app, DeviceListActivity.class).putExtra("from", "setting")).setup();
		return screen.get();
	}

	/** Opens the screen and lets its first scan find the networks. */
	private DeviceListActivity open(ScanResult... found) {
		// The results are emptied before the screen opens so that nothing is listed until scan
		// supplies the networks.
		shadowOf(wifi).setScanResults(Arrays.<ScanResult>asList());
		DeviceListActivity activity = open();
		scan(activity, found);
		return activity;
	}

	/** Once the screen has asked for a scan, the host reports the networks found; the list shows. */
	static void scan(DeviceListActivity activity, ScanResult... found) {
		// Waits up to 3 seconds for the private isScan flag, read by reflection, so the results
		// are delivered only after the screen has asked for a scan.
		assertTrue(TestHost.until(() -> ReflectionHelpers.<Boolean>getField(activity, "isScan"), 3000));
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(Arrays.asList(found));
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		// populateItems creates the ListView's child rows, which performItemClick needs.
		shadowOf((ListView) activity.findViewById(R.id.wifi_list)).populateItems();
	}

	/** Picks a row, types the password and taps next. */
	private void join(DeviceListActivity activity, int row, String password) throws InterruptedException {
		shadowOf((ListView) activity.findViewById(R.id.wifi_list)).performItemClick(row);
		((EditText) activity.findViewById(R.id.password_input)).setText(password);
		// The toast shadow is cleared just before the tap, so a null latest toast afterwards means
		// this tap showed none.
		ShadowToast.reset();
		tap(activity);
	}

	/** Taps next; the screen ignores a tap within a second of the last one, as a user's are. */
	private void tap(DeviceListActivity activity) throws InterruptedException {
		// Example: last tap at 10000 ms and now 10400 ms gives wait = 600, so the thread sleeps
		// 600 ms before tapping.
		long wait = lastTap + 1000 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		activity.findViewById(R.id.next_step_layout).performClick();
		lastTap = System.currentTimeMillis();
	}

	/** The host completes the join: the phone is on ssid and the network reports connected. */
	private void joined(String ssid) {
		TestHost.wifi(true, ssid);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void joiningReconnectsToTheDeviceOpensTheLiveScreenAndFillsInTheSavedPasswordNextTime() throws Exception {
		DeviceListActivity activity = open(network("Home", "[WPA2-PSK-CCMP][ESS]"),
				network("CHIMED_0001", "[WPA2-PSK-CCMP][ESS]"));
		ListView list = activity.findViewById(R.id.wifi_list);
		// Home does not match the device prefix, so only CHIMED_0001 is listed.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("CHIMED_0001", ((ScanResult) list.getAdapter().getItem(0)).SSID);

		join(activity, 0, "secret123");
		// The join request quotes the SSID and the key, as WifiConfiguration expects for text
		// values.
		WifiConfiguration asked = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"CHIMED_0001\"", asked.SSID);
		assertEquals("\"secret123\"", asked.preSharedKey);

		joined("CHIMED_0001");
		// Once the phone reports being on the device network, the screen toasts success and saves
		// the password in the database and the SSID in the preferences.
		assertEquals(app.getString(R.string.setting_command_success), ShadowToast.getTextOfLatestToast());
		SQLiteCMD saved = new SQLiteCMD(app);
		assertEquals("secret123", saved.mSearch("DeviceSSID", "CHIMED_0001", "DevicePwd"));
		saved.close();
		assertEquals("CHIMED_0001", PreferenceManager.getDefaultSharedPreferences(app).getString("DEVICE_SSID", ""));
		// the service reconnects to the device, whose greeting opens the live screen
		assertTrue(TestHost.until(() -> {
			// The main looper is idled in 200 ms steps inside the poll so that messages posted by
			// the service's reconnect get handled.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			return shadowOf(activity).peekNextStartedActivity() != null;
		}, 5000));
		assertTrue(service.get().isSocketAlive());
		assertEquals(RTSPClient.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After starting RTSPClient the list screen finishes itself.
		assertTrue(activity.isFinishing());
		screen.destroy();

		DeviceListActivity again = open(network("CHIMED_0001", "[WPA2-PSK-CCMP][ESS]"));
		shadowOf((ListView) again.findViewById(R.id.wifi_list)).performItemClick(0);
		// Picking the same network again fills in the saved password.
		assertEquals("secret123", ((EditText) again.findViewById(R.id.password_input)).getText().toString());
		// joining with another password updates the saved one
		join(again, 0, "newpass1");
		joined("CHIMED_0001");
		saved = new SQLiteCMD(app);
		assertEquals("newpass1", saved.mSearch("DeviceSSID", "CHIMED_0001", "DevicePwd"));
		saved.close();
	}

	@Test
	public void afterTheBackgroundANewScanStillFillsTheList() {
		DeviceListActivity activity = open(network("CHIMED_0001", "[ESS]"));
		// The new results are set while the screen is stopped. Resuming it must start a fresh scan
		// that lists both networks within 3 seconds.
		screen.pause().stop();
		shadowOf(wifi).setScanResults(Arrays.asList(network("CHIMED_0001", "[ESS]"), network("CHIMED_0002", "[ESS]")));
		screen.start().resume();
		ListView list = activity.findViewById(R.id.wifi_list);
		assertTrue(TestHost.until(() -> list.getAdapter().getCount() == 2, 3000));
	}

	@Test
	public void aWrongPasswordShowsItsDialog() throws Exception {
		DeviceListActivity activity = open(network("CHIMED_0001", "[WPA2-PSK-CCMP][ESS]"));
		join(activity, 0, "wrong123");
		// An authentication error from the supplicant is taken as a wrong password and shows the
		// wifi_pwd_error dialog.
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		ShadowLooper.idleMainLooper();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals(app.getString(R.string.wifi_pwd_error), message.getText().toString());
	}

	@Test
	public void withWifiOffTheScanAsksToTurnItOn() {
		TestHost.wifi(false, null);
		// Opened without scan because, with Wi-Fi off, the screen asks the user to turn it on
		// instead of scanning.
		open();
		assertTrue(TestHost.until(() -> ShadowDialog.getLatestDialog() != null, 3000));
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals(app.getString(R.string.please_open_wifi), message.getText().toString());
	}

	@Test
	public void thePasswordMustFitTheNetworksAuthType() throws Exception {
		DeviceListActivity activity = open(network("CHIMED_WPA", "[WPA-PSK-TKIP][ESS]"),
				network("CHIMED_WEP", "[WEP][ESS]"), network("CHIMED_OPEN", "[ESS]"));
		// Tapping next with no row chosen toasts toast_choose_device.
		tap(activity);
		assertEquals(app.getString(R.string.toast_choose_device), ShadowToast.getTextOfLatestToast());

		// A 7-character key is refused for WPA and a 4-character key for WEP, each with its own
		// toast, and neither join is requested.
		join(activity, 0, "1234567");
		assertEquals(app.getString(R.string.toast_pwd_length_error), ShadowToast.getTextOfLatestToast());
		join(activity, 1, "1234");
		assertEquals(app.getString(R.string.toast_pwd_5_length_error), ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());

		// 8 characters pass for WPA, 5 for WEP, and an empty password for the open network. None
		// of them toasts.
		join(activity, 0, "12345678");
		assertNull(ShadowToast.getTextOfLatestToast());
		join(activity, 1, "abcde");
		assertNull(ShadowToast.getTextOfLatestToast());
		join(activity, 2, "");
		assertNull(ShadowToast.getTextOfLatestToast());
		// The three requests come in order. The WEP key goes quoted into wepKeys[0], and the open
		// network uses key management NONE.
		List<WifiConfiguration> asked = wifi.getConfiguredNetworks();
		assertEquals(3, asked.size());
		assertEquals("\"12345678\"", asked.get(0).preSharedKey);
		assertEquals("\"abcde\"", asked.get(1).wepKeys[0]);
		assertTrue(asked.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
	}
}
