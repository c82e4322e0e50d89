/*
 * Drives WiFiSettingActivity against a device at protocol version 1, with the phone's Wi-Fi
 * reported as on and joined. The linked MessageService is also used to set the device's channel
 * directly. The screen is opened either from DeviceActivity, which hands it the current channel,
 * or with the engineer tag. open waits until no dialog is showing, so the first request has been
 * answered before a test goes on.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.device.DeviceCommand;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class WiFiSettingActivityTest {
	private Device device;
	private ServiceController<MessageService> service;
	private ActivityController<WiFiSettingActivity> controller;
	private WiFiSettingActivity screen;

	@Before
	public void setUp() throws Exception {
		device = TestHost.startDevice(1);
		// The SSID is given in quotes, the form Android reports it in.
		TestHost.wifi(true, "\"CHIMED_0001\"");
		service = TestHost.linkService(1);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		device.stop();
	}

	/** Opens the screen and waits until its first request is answered. */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(WiFiSettingActivity.class, intent).setup();
		screen = controller.get();
		assertTrue(TestHost.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 5000));
	}

	private String channelShown() {
		return ((TextView) screen.findViewById(R.id.wifi_channel)).getText().toString();
	}

	@Test
	public void openedFromTheDeviceScreenItSetsChannelAndPassword() throws Exception {
		assertTrue(service.get().send(new DeviceCommand().SetChannel(4).toString()));
		// Waits for the device to apply the channel before DeviceActivity reads it.
		assertTrue(TestHost.until(() -> Integer.valueOf(4).equals(device.setting("channel")), 5000));
		DeviceActivity deviceScreen = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		assertTrue(TestHost.until(() -> ((TextView) deviceScreen.findViewById(R.id.wifi_channel)).getText().toString().endsWith(" 4"), 5000));
		deviceScreen.findViewById(R.id.set_wifi_layout).performClick();
		Intent next = shadowOf(deviceScreen).getNextStartedActivity();
		assertEquals(4, next.getIntExtra("channel", 0));
		// The device moves to 2 meanwhile, so a SetChannel sent for the handed 4 would show there.
		assertTrue(service.get().send(new DeviceCommand().SetChannel(2).toString()));
		assertTrue(TestHost.until(() -> Integer.valueOf(2).equals(device.setting("channel")), 5000));

		open(next);
		// The screen shows the handed channel 4, not the device's 2, and the spinner sits at
		// position 3, one below the channel.
		assertEquals(screen.getString(R.string.channel) + " 4", channelShown());
		assertEquals(3, ((Spinner) screen.findViewById(R.id.set_channel_spinner)).getSelectedItemPosition());
		// The device is still at 2, so opening the screen sent no SetChannel.
		assertEquals(2, device.setting("channel"));
		((Spinner) screen.findViewById(R.id.set_channel_spinner)).setSelection(5, false);
		// Position 5 selects channel 6, which reaches both the screen and the device.
		assertTrue(TestHost.until(() -> (screen.getString(R.string.channel) + " 6").equals(channelShown()), 5000));
		assertEquals(6, device.setting("channel"));

		screen.findViewById(R.id.set_password_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_password)).setText("camera-88");
		dialog.findViewById(R.id.positive_btn).performClick();
		// The password reaches the device as typed; then the dialog closes and the success toast
		// shows.
		assertTrue(TestHost.until(() -> "camera-88".equals(device.setting("pwd")), 5000));
		assertTrue(TestHost.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals(screen.getString(R.string.setting_command_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChannelTheDeviceRefusesIsReportedAsAFailure() {
		open(new Intent().putExtra(WiFiSettingActivity.WIFI_SETTING_TAG, WiFiSettingActivity.TAG_ENGINER));
		String before = channelShown();
		((Spinner) screen.findViewById(R.id.set_channel_spinner)).setSelection(12, false);
		assertTrue(TestHost.until(() -> ShadowToast.showedToast(screen.getString(R.string.setting_command_fail)), 5000));
		// The device keeps channel 1, the screen keeps its old text, and no success toast is
		// shown.
		assertEquals(1, device.setting("channel"));
		assertEquals(before, channelShown());
		assertFalse(ShadowToast.showedToast(screen.getString(R.string.setting_command_success)));
	}
}
