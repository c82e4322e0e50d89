/*
 * Drives RecordActivity against a device started at protocol version 1. It covers the mode list
 * built from the device's capability, picking a mode or a record length through the NumberPicker
 * dialog, the broadcast receiver's registrations, and a tap on a screen whose service is not yet
 * connected. open waits for record_mode to fill, the sign that the record status reply arrived;
 * pick sets the picker, confirms and returns the list it showed.
 */
package com.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	private Device device;
	private RecordActivity record;

	/** The device, the service linked to it, and the screen filled from the device's record status. */
	@Before
	public void setUp() throws Exception {
		device = TestHost.startDevice(1);
		TestHost.linkService(1);
		record = open();
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private RecordActivity open() {
		RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
		assertTrue(TestHost.until(() -> text(screen, R.id.record_mode).length() > 0, 5000));
		return screen;
	}

	private static String text(RecordActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the button, picks the entry at position in the dialog's list and confirms; returns the list. */
	private String[] pick(int button, int position) {
		record.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.np_select);
		picker.setValue(position);
		dialog.findViewById(R.id.positive_btn).performClick();
		return picker.getDisplayedValues();
	}

	@Test
	public void theModeListComesFromTheCapabilityAndAPickedModeReachesTheDevice() {
		assertEquals("FHD@30fps MID", text(record, R.id.record_mode));

		// the device offers FHD@30 and HD@30, no HD@60
		assertArrayEquals(new String[] { "FHD@30fps HIGH", "FHD@30fps MID", "FHD@30fps LOW", "HD@30fps HIGH",
				"HD@30fps MID", "HD@30fps LOW" }, pick(R.id.btn_mode_set, 3));
		// Position 3 of the list is HD@30fps HIGH, which the device stores as resolution 1, 30 fps
		// and a 6000000 bit rate.
		assertTrue(TestHost.until(() -> text(record, R.id.record_mode).equals("HD@30fps HIGH"), 5000));
		assertEquals(1, device.setting("rec_resolution"));
		assertEquals(30, device.setting("rec_fps"));
		assertEquals(6000000L, device.setting("rec_bitrate"));
	}

	@Test
	public void aLengthOfMaxReachesTheDeviceAndTheScreen() {
		String minute = record.getString(R.string.minute);
		assertEquals("3" + minute, text(record, R.id.record_minute));

		// Position 4 is the MAX entry, stored on the device as 9999.
		pick(R.id.btn_min_setting, 4);
		assertTrue(TestHost.until(() -> text(record, R.id.record_minute).equals("MAX" + minute), 5000));
		assertEquals(9999, device.setting("length"));
		// A newly opened screen reads 9999 back from the device and shows it as MAX again.
		assertEquals("MAX" + minute, text(open(), R.id.record_minute));
	}

	@Test
	public void otherAppsCannotSendToTheScreen() {
		// Every registration of this one receiver is counted, and each must carry
		// RECEIVER_NOT_EXPORTED; eight are expected.
		BroadcastReceiver receiver = ReflectionHelpers.getField(record, "receiver");
		int registered = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver == receiver) {
				registered++;
				assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		}
		assertEquals(8, registered);
	}

	@Test
	public void aTapBeforeTheServiceConnectsIsToldAsAFailedSend() {
		// The screen comes from TestHost.unlinked, before its service connects; the tap must end
		// in a failed-send toast with the progress dialog closed.
		RecordActivity unlinked = TestHost.unlinked(RecordActivity.class);
		unlinked.findViewById(R.id.record_switch).performClick();
		assertTrue(TestHost.until(() -> unlinked.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(((Dialog) ReflectionHelpers.getField(unlinked, "pDialog")).isShowing());
	}
}
