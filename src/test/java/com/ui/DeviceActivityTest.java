/*
 * Drives the device settings screen against a simulated device that TestHost starts at a given
 * protocol version, with MessageService linked to it. Every test calls open(version) first, which
 * waits until the screen shows the device's firmware label before it touches any controls.
 * Commands reach the device asynchronously, so results are checked by polling: holds waits for a
 * device setting, and TestHost.until waits for labels and toasts. tearDown restores the time zone,
 * destroys the screen, and then stops the device.
 */
package com.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.TimeZone;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	/**
	 * Captured when the test instance is created, before timeSyncGivesTheDeviceThePhonesTimeZone
	 * changes the default, so tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Device device;
	private ServiceController<MessageService> service;
	private ActivityController<DeviceActivity> controller;
	private DeviceActivity screen;
	private SharedPreferences prefs;

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// Null when open was never reached or failed before building the screen.
		if (controller != null) {
			controller.destroy();
		}
		if (device != null) {
			device.stop();
		}
	}

	/** The device speaking the given protocol, the service linked to it, and the screen filled from it. */
	private void open(int version) throws Exception {
		// The device, the Wi-Fi state and the service link all exist before the screen is built,
		// so the screen finds a live link when it starts.
		device = TestHost.startDevice(version);
		TestHost.wifi(true, "\"CHIMED_0001\"");
		service = TestHost.linkService(version);
		controller = Robolectric.buildActivity(DeviceActivity.class).setup();
		screen = controller.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// Waits up to 5 seconds for the firmware label, which appears only after the screen has
		// heard from the device. Later steps therefore don't race the first fill of the form.
		assertTrue(TestHost.until(() -> "FW 2.1.0".equals(text(R.id.txt_fw_version)), 5000));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private boolean toasted(int id) {
		return ShadowToast.showedToast(screen.getString(id));
	}

	/**
	 * Polls up to 10 seconds. Because value.equals is used, the boxed type must match what the
	 * device stores: an Integer 6 does not equal a Long 6.
	 */
	private boolean holds(String setting, Object value) {
		return TestHost.until(() -> value.equals(device.setting(setting)), 10000);
	}

	/** The latest dialog once it holds the view id. */
	private Dialog dialogWith(int id) {
		// Also checks that the latest dialog is showing and holds the id, because an earlier
		// dialog can still be the latest one while the new dialog is pending.
		assertTrue(TestHost.until(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null, 5000));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns the drawable resource the ImageView was set from, so the switch state can be
	 * compared with R.drawable.on and R.drawable.off.
	 */
	private static int image(Dialog dialog, int id) {
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void timeSyncGivesTheDeviceThePhonesTimeZone() throws Exception {
		// Set before open so the screen reads GMT+09:00 when it syncs, and the device should store
		// that same string.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
		open(1);
		click(R.id.synctime_layout);
		assertTrue(holds("timezone", "GMT+09:00"));
	}

	@Test
	public void channelPickedReachesTheDevice() throws Exception {
		open(1);
		assertEquals(screen.getString(R.string.channel) + " 1", text(R.id.wifi_channel));
		((Spinner) screen.findViewById(R.id.set_channel_spinner)).setSelection(5, false);
		assertTrue(holds("channel", 6));
		assertTrue(TestHost.until(() -> (screen.getString(R.string.channel) + " 6").equals(text(R.id.wifi_channel)), 5000));
	}

	@Test
	public void passwordMustHaveExactlyFiveCharacters() throws Exception {
		open(1);
		// Lengths 4, 6 and 5: only the first two should raise the five-character toast, and only
		// abcde is expected on the device.
		for (String pwd : new String[] { "1234", "123456", "abcde" }) {
			// Cleared each round so that toasted only sees the toast from this attempt.
			ShadowToast.reset();
			click(R.id.set_password_layout);
			Dialog dialog = dialogWith(R.id.edit_password);
			((EditText) dialog.findViewById(R.id.edit_password)).setText(pwd);
			dialog.findViewById(R.id.positive_btn).performClick();
			assertEquals(pwd.length() != 5, toasted(R.string.Please_input_five));
		}
		assertTrue(holds("pwd", "abcde"));
	}

	@Test
	public void gSensorTakesZeroTo1999() throws Exception {
		open(1);
		EditText edit = (EditText) screen.findViewById(R.id.edit_gsensor);
		// A value above the range, one below it, and one that is not a number. Each must toast an
		// error, and the device keeps 100, which shows nothing was sent.
		for (String value : new String[] { "2000", "-1", "x" }) {
			ShadowToast.reset();
			edit.setText(value);
			click(R.id.btn_set);
			assertTrue(toasted(R.string.error));
		}
		assertEquals(100, device.setting("gsensor_sensitivity"));
		// Both ends of the range, 1999 and 0, are accepted, reach the device, and show in the
		// value label.
		for (int value : new int[] { 1999, 0 }) {
			edit.setText("" + value);
			click(R.id.btn_set);
			assertTrue(holds("gsensor_sensitivity", value));
			assertTrue(TestHost.until(() -> ("" + value).equals(text(R.id.show_gsensor_value)), 5000));
		}
	}

	@Test
	public void osdTextIsRenderedAndItsFontsReachTheDevice() throws Exception {
		open(1);
		click(R.id.set_osd_layout);
		Dialog dialog = dialogWith(R.id.edit_osd);
		// The switch starts off. Tapping it sends osd 1 straight away, before OK is pressed, and
		// the icon turns on.
		assertEquals(R.drawable.off, image(dialog, R.id.osd_switch));
		dialog.findViewById(R.id.osd_switch).performClick();
		assertTrue(holds("osd", 1));
		assertTrue(TestHost.until(() -> image(dialog, R.id.osd_switch) == R.drawable.on, 5000));
		// OK with the text still empty is refused with the osd_text_is_null toast.
		dialog.findViewById(R.id.positive_btn).performClick();
		assertTrue(toasted(R.string.osd_text_is_null));

		click(R.id.set_osd_layout);
		Dialog again = dialogWith(R.id.edit_osd);
		// A reopened dialog shows the switch as on, matching the state the device was given.
		assertEquals(R.drawable.on, image(again, R.id.osd_switch));
		((EditText) again.findViewById(R.id.edit_osd)).setText("CAM 01");
		again.findViewById(R.id.preview_osd).performClick();
		// Previewing CAM 01 gives six children, the same as its six characters.
		assertEquals(6, ((LinearLayout) again.findViewById(R.id.layout_show_osd)).getChildCount());
		again.findViewById(R.id.positive_btn).performClick();
		assertTrue(holds("txt_osd", "CAM 01"));
		// The font files are written under CHIMED Cam in external storage. Each must be non-empty
		// and identical byte for byte to the device's copy.
		File phone = new File(Environment.getExternalStorageDirectory(), "CHIMED Cam");
		for (String font : new String[] { "font16.bin", "font48.bin" }) {
			byte[] sent = Files.readAllBytes(new File(phone, font).toPath());
			assertTrue(sent.length > 0);
			assertArrayEquals(sent, Files.readAllBytes(new File(device.getFolder(), font).toPath()));
		}
		assertTrue(TestHost.until(() -> toasted(R.string.send_file_finish), 5000));
	}

	@Test
	public void firmwareFromTheFirmwareFolderReachesTheDeviceWhichUpgradesAfterBeingBusy() throws Exception {
		// The firmware folder is emptied so that the first upgrade tap finds no image and toasts
		// fw_not_exist.
		File folder = new File(Const.download_path, "firmware");
		folder.mkdirs();
		for (File old : folder.listFiles()) {
			old.delete();
		}
		open(1);
		click(R.id.upgrade_layout);
		assertTrue(TestHost.until(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.fw_not_exist)), 5000));

		// 200000 random bytes from seed 7, so the image is the same on every run and can be
		// compared in full once received.
		byte[] firmware = new byte[200000];
		new Random(7).nextBytes(firmware);
		Files.write(new File(folder, "fw_2.2.0.bin").toPath(), firmware);
		click(R.id.upgrade_layout);
		// The progress dialog is recognised by the standard message view it holds.
		Dialog progress = dialogWith(android.R.id.message);
		File received = new File(device.getFolder(), "fw.bin");
		assertTrue(TestHost.until(() -> received.length() == firmware.length, 10000));
		assertArrayEquals(firmware, Files.readAllBytes(received.toPath()));
		assertTrue(TestHost.until(() -> toasted(R.string.send_fw_finish), 5000));
		// The count is taken here so the next wait ends only on a toast shown after the
		// transfer-finished one.
		int shown = ShadowToast.shownToastCount();
		// the device answers the first upgrade busy: the screen waits and asks again, then tells the outcome
		assertTrue(TestHost.until(() -> ShadowToast.shownToastCount() > shown, 15000));
		assertEquals(screen.getString(R.string.setting_command_success), ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
	}

	@Test
	public void resetRestoresTheDeviceAndTheLocalPrefsThenOffersTheDeviceList() throws Exception {
		open(1);
		// Every local setting is set away from the values reset is expected to restore: CHIMED_,
		// 1, 30, 1, mp4 and 1.
		prefs.edit().putString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CAM_").putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 3)
				.putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 10).putInt("SP_FORCE_I", 0)
				.putString("SP_APP_RECORD_TYPE", "avi").putInt("dropflag", 0).commit();
		((EditText) screen.findViewById(R.id.edit_gsensor)).setText("500");
		// The device is moved to 500 first, so seeing 100 afterwards shows that reset reached it.
		click(R.id.btn_set);
		assertTrue(holds("gsensor_sensitivity", 500));

		click(R.id.layout_reset);
		assertTrue(holds("gsensor_sensitivity", 100));
		// Reset opens the device list marked as coming from setting, and the service's socket is
		// closed by then.
		assertTrue(TestHost.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("setting", next.getStringExtra("from"));
		assertFalse(service.get().isSocketAlive());
		assertEquals("CHIMED_", prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", ""));
		assertEquals(1, prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 0));
		assertEquals(30, prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 0));
		assertEquals(1, prefs.getInt("SP_FORCE_I", 0));
		assertEquals("mp4", prefs.getString("SP_APP_RECORD_TYPE", ""));
		assertEquals(1, prefs.getInt("dropflag", 0));
	}

	@Test
	public void powerFrequencyPickedReachesTheDevice() throws Exception {
		open(1);
		assertEquals("50", text(R.id.power_frequency));
		click(R.id.btn_frquency_set);
		Dialog dialog = dialogWith(R.id.np_select);
		((NumberPicker) dialog.findViewById(R.id.np_select)).setValue(1);
		dialog.findViewById(R.id.positive_btn).performClick();
		assertTrue(holds("powerfrequency", 60));
		assertTrue(TestHost.until(() -> "60".equals(text(R.id.power_frequency)), 5000));
	}

	@Test
	public void disAndScalingSwitchTheDeviceAndScalingWaitsForSinglePictures() throws Exception {
		open(1);
		// A continuous count of 3 blocks scaling with a toast, and a count of 1 lets it through.
		// The screen reads the count from the preferences when the switch is tapped.
		prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 3).commit();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_scaling).getVisibility());
		click(R.id.scaling_switch);
		assertTrue(toasted(R.string.Can_not_set_continuous_shooting_and_scaling_simultaneously));
		prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1).commit();
		click(R.id.scaling_switch);
		assertTrue(holds("scaling_status", 1));
		click(R.id.dis_switch);
		assertTrue(holds("dis_status", 1));
		String yes = screen.getString(R.string.status_yes);
		assertTrue(TestHost.until(() -> yes.equals(text(R.id.scaling_status)) && yes.equals(text(R.id.dis_status)), 5000));
		// Besides telling the device, the screen stores both statuses in the preferences.
		assertEquals(1, prefs.getInt("SCALING_SETTING", 0));
		assertEquals(1, prefs.getInt("DIS_SETTING", 0));
	}

	@Test
	public void aProtocol0DeviceHasNoDisOrScalingRows() throws Exception {
		// With protocol 0 the screen hides the DIS and scaling rows.
		open(0);
		assertEquals(View.GONE, screen.findViewById(R.id.rl_dis).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.rl_scaling).getVisibility());
	}

	@Test
	public void localSettingsAreKeptInThePrefs() throws Exception {
		open(1);
		((EditText) screen.findViewById(R.id.et_buffer_size)).setText("500000");
		click(R.id.btn_buffer_size);
		click(R.id.iv_dropswitch);
		((Spinner) screen.findViewById(R.id.record_length_spinner)).setSelection(3, false);
		((Spinner) screen.findViewById(R.id.countinus_pic_count_spinner)).setSelection(2, false);
		assertTrue(TestHost.until(() -> "10".equals(text(R.id.record_length)) && "3".equals(text(R.id.contiuns_pic_count)), 5000));
		assertEquals(500000, prefs.getInt("RTSP_BUFFER", 0));
		assertEquals(0, prefs.getInt("dropflag", 1));
		assertEquals(10, prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 0));
		assertEquals(3, prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 0));
	}

	@Test
	public void withTheLinkDownTheScreenSaysSoInsteadOfSending() throws Exception {
		open(1);
		// The device is stopped and the test waits for the service to see its socket close, so the
		// tap meets a link that is down.
		device.stop();
		assertTrue(TestHost.until(() -> !service.get().isSocketAlive(), 5000));
		click(R.id.synctime_layout);
		assertTrue(toasted(R.string.connect_not_ready));
	}
}
