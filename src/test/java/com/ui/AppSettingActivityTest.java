/*
 * Checks that the app settings screen keeps its values in the default shared preferences and shows
 * them again after the screen is rebuilt. Each test builds a fresh screen with Wi-Fi reported on
 * and no network joined. The first test also opens the device list from the screen's connect row
 * and drives one scan through DeviceListActivityTest.scan, so that the saved SSID prefix decides
 * which networks are listed. The second test changes the switches and spinners, destroys the
 * screen, and builds a new one that reads those values back.
 */
package com.ui;

import static com.ui.DeviceListActivityTest.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {
	/**
	 * Replaced during theLocalSettingsAreStoredAndShownAgain, so tearDown always destroys
	 * whichever screen was built last.
	 */
	private ActivityController<AppSettingActivity> screen;
	private AppSettingActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The Wi-Fi state is set before the activity is built, because setup() runs onCreate and
		// onResume at once.
		TestHost.wifi(true, null);
		screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
		activity = screen.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@After
	public void tearDown() {
		// The second test destroys its first screen itself and builds another, so this only
		// destroys one that is still alive.
		screen.destroy();
	}

	/** Opens the prefix dialog from its row, types the prefix and taps OK. */
	private void setPrefix(String prefix) {
		// The dialog is found as the latest one shown, so this works only when the tap opens a new
		// dialog. Idling the main looper lets the OK handler's posted work, such as the toast and
		// the label update, run before the caller asserts.
		activity.findViewById(R.id.prefix_ssid_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_ssid_prefix)).setText(prefix);
		dialog.findViewById(R.id.positive_btn).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void anEmptyPrefixIsRejectedAndANewOneChoosesTheDevicesTheScanLists() {
		// The prefix label starts at CHIMED_ before anything is changed.
		assertEquals("CHIMED_", text(R.id.tv_prefix_ssid_show));
		setPrefix("");
		assertEquals(activity.getString(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("CHIMED_", text(R.id.tv_prefix_ssid_show));
		// The lookup default is the same CHIMED_ value, so this passes whether the key is absent
		// or holds CHIMED_. It only proves the empty prefix was not stored.
		assertEquals("CHIMED_", prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_"));

		setPrefix("CAM_");
		assertEquals("CAM_", text(R.id.tv_prefix_ssid_show));

		// A registered MessageService is in place before the list screen opens, as
		// DeviceListActivityTest also sets up.
		TestHost.registerService();
		activity.findViewById(R.id.connect_device_layout).performClick();
		// The intent started by the connect row is replayed into a real controller, so the list
		// screen runs with whatever the row passed it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, next).setup();
		// Each SSID matches exactly one of the two prefixes, so the list should hold a single row.
		DeviceListActivityTest.scan(list.get(), network("CHIMED_0001", "[WPA2-PSK-CCMP][ESS]"), network("CAM_0002", "[ESS]"));
		ListView wifiList = list.get().findViewById(R.id.wifi_list);
		assertEquals(1, wifiList.getCount());
		list.destroy();
	}

	@Test
	public void theLocalSettingsAreStoredAndShownAgain() {
		// Each switch is tapped once. The assertions expect hardware decode to go from 0 to 1 and
		// dropflag from 1 to 0.
		activity.findViewById(R.id.iv_hardwareswitch).performClick();
		activity.findViewById(R.id.iv_dropswitch).performClick();
		((Spinner) activity.findViewById(R.id.record_format_spinner)).setSelection(1);
		((Spinner) activity.findViewById(R.id.countinus_pic_count_spinner)).setSelection(2);
		((Spinner) activity.findViewById(R.id.record_length_spinner)).setSelection(3);
		// Spinner selection callbacks are posted to the main looper, so they run only once it is
		// idled.
		ShadowLooper.idleMainLooper();
		assertEquals(1, prefs.getInt("HARDWARE_DECODE", 0));
		assertEquals(0, prefs.getInt("dropflag", 1));
		// The whole lifecycle is ended so that the next instance can only get its values back from
		// the preferences.
		screen.pause().stop().destroy();

		screen = Robolectric.buildActivity(AppSettingActivity.class).setup();
		activity = screen.get();
		// The spinner positions 1, 2 and 3 set above come back as avi, 3 pictures and a record
		// length of 10.
		assertEquals("avi", text(R.id.record_format));
		assertEquals("3", text(R.id.contiuns_pic_count));
		assertEquals("10", text(R.id.record_length));
		assertEquals(3, ((Spinner) activity.findViewById(R.id.record_length_spinner)).getSelectedItemPosition());
	}
}
