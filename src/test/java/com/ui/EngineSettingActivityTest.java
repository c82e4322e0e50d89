/*
 * Tests the engineering screens. EngineDialogActivity keeps its switches in the preferences and
 * opens the other screens, and EngineSettingActivity edits video settings in PREVIEW or RECORD
 * mode. setUp starts a protocol 1 device and links the service before any screen exists, and open
 * waits until the fps field shows the device's 30. sendFullSet fills every field with 11, 12 and
 * so on, chooses resolution position 2, and waits for the success toast with the progress dialog
 * closed. The tests then read the device's stored values, expecting the field at index i to arrive
 * as 11 + i.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowToast;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingActivityTest {
	/** The form's fields in the order the screen checks them, and the message for each when empty. */
	private static final int[] FIELDS = { R.id.et_fpsInput, R.id.et_gopInput, R.id.et_bitrateInput,
			R.id.et_extend_pframe_num_Input, R.id.et_extend_qp_range_Input, R.id.et_extend_qp_max_Input,
			R.id.et_upper_pframe_Input, R.id.et_upper_pframe_dup1_Input, R.id.et_qp_max_Input, R.id.et_qp_min_Input,
			R.id.et_resume_Input, R.id.et_suspend_Input };
	/**
	 * MESSAGES[i] is the toast for an empty FIELDS[i], so the two arrays must stay the same length
	 * and in the same order. The strings must match the screen's text exactly, spelling included.
	 */
	private static final String[] MESSAGES = { "Plase input fps", "Plase input gop", "Plase input bitrate",
			"Plase input extend pframe num", "Plase input extend QP range", "Plase input extend QP max",
			"Plase input input Upper pframe", "Plase input Upper pframe dup1", "Plase input QP max",
			"Plase input QP min", "Plase input resume", "Plase input suspend" };

	private Device device;
	private ActivityController<EngineSettingActivity> controller;
	private EngineSettingActivity screen;

	@Before
	public void setUp() throws Exception {
		device = TestHost.startDevice(1);
		// The returned controller is not kept; only the link it sets up matters here.
		TestHost.linkService(1);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		// setUp always starts a device, so it is stopped unconditionally.
		device.stop();
	}

	/** Opens the screen in the mode and waits for the form to be filled from the device. */
	private void open(int mode) {
		controller = Robolectric.buildActivity(EngineSettingActivity.class,
				new Intent().putExtra(EngineSettingActivity.MODE, mode)).setup();
		screen = controller.get();
		assertTrue(TestHost.until(() -> "30".equals(field(R.id.et_fpsInput).getText().toString()), 5000));
	}

	private EditText field(int id) {
		return (EditText) screen.findViewById(id);
	}

	/** Enters 11, 12, ... in the fields, FHD as the resolution, and sends them; true once the device answered. */
	private boolean sendFullSet() {
		for (int i = 0; i < FIELDS.length; i++) {
			// Index i gets 11 + i. For example, the bitrate field at index 2 gets 13.
			field(FIELDS[i]).setText("" + (11 + i));
		}
		((Spinner) screen.findViewById(R.id.sp_resolution)).setSelection(2, false);
		screen.findViewById(R.id.btn_setting).performClick();
		// The wait ends only when the success toast is showing and the latest dialog has closed,
		// which is up to 5 seconds.
		return TestHost.until(() -> screen.getString(R.string.setting_command_success).equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	@Test
	public void engineeringModeKeepsItsSwitchesAndOpensItsScreens() {
		EngineDialogActivity engine = Robolectric.buildActivity(EngineDialogActivity.class).setup().get();
		for (int id : new int[] { R.id.iv_debug_switch, R.id.iv_wifiswitch, R.id.iv_forceswitch, R.id.iv_dropswitch }) {
			engine.findViewById(id).performClick();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(engine);
		assertEquals(1, prefs.getInt("SP_DEBUG_MODE", 0));
		assertEquals(1, prefs.getInt("SP_AUTO_WIFI_CONNECT", 0));
		assertEquals(1, prefs.getInt("SP_FORCE_I", 0));
		assertEquals(0, prefs.getInt("dropflag", 1));

		// Each row starts its screen: record and preview open EngineSettingActivity with the
		// matching MODE, and the Wi-Fi row opens WiFiSettingActivity tagged TAG_ENGINER.
		engine.findViewById(R.id.layout_record).performClick();
		Intent next = shadowOf(engine).getNextStartedActivity();
		assertEquals(EngineSettingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(EngineSettingActivity.RECORD, next.getIntExtra(EngineSettingActivity.MODE, -1));
		engine.findViewById(R.id.layout_preview).performClick();
		assertEquals(EngineSettingActivity.PREVIEW, shadowOf(engine).getNextStartedActivity().getIntExtra(EngineSettingActivity.MODE, -1));
		engine.findViewById(R.id.set_wifi_layout).performClick();
		next = shadowOf(engine).getNextStartedActivity();
		assertEquals(WiFiSettingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(WiFiSettingActivity.TAG_ENGINER, next.getIntExtra(WiFiSettingActivity.WIFI_SETTING_TAG, 0));
	}

	@Test
	public void eachEmptyPreviewFieldIsNamedBeforeAnythingIsSent() {
		open(EngineSettingActivity.PREVIEW);
		for (int id : FIELDS) {
			field(id).setText("");
		}
		// Each tap should name the first empty field. Filling that field moves the next tap on to
		// the one after it, so the toasts must come in FIELDS order.
		for (int i = 0; i < FIELDS.length; i++) {
			screen.findViewById(R.id.btn_setting).performClick();
			// A condition that is never true turns this into a plain 50 ms pause, giving the toast
			// time to show.
			TestHost.until(() -> false, 50);
			assertEquals(MESSAGES[i], ShadowToast.getTextOfLatestToast());
			field(FIELDS[i]).setText("" + (11 + i));
		}
		// The loop fills the last field without tapping again, so nothing was sent and the device
		// keeps its 30.
		assertEquals(30, device.setting("pre_fps"));
	}

	@Test
	public void theDevicesPreviewValuesFillTheFormAndAFullSetReachesTheDevice() {
		open(EngineSettingActivity.PREVIEW);
		assertEquals("2000000", field(R.id.et_bitrateInput).getText().toString());
		assertEquals(1, ((Spinner) screen.findViewById(R.id.sp_resolution)).getSelectedItemPosition());
		assertEquals("5", field(R.id.et_resume_Input).getText().toString());
		assertTrue(sendFullSet());
		assertEquals(2, device.setting("pre_resolution"));
		String[] keys = { "pre_fps", "pre_gop", "pre_bitrate", "pre_ext_pframe_num", "pre_ext_qp_range", "pre_ext_qp_max",
				"pre_ext_upper_pframe", "pre_ext_upper_pframe_dup1", "pre_qp_max", "pre_qp_min", "resume", "suspend" };
		for (int i = 0; i < keys.length; i++) {
			// Settings are compared as longs through Number, so the check holds whichever numeric
			// type the device stores.
			assertEquals(keys[i], 11L + i, ((Number) device.setting(keys[i])).longValue());
		}
	}

	@Test
	public void recordModeHidesThePreviewOnlyFieldsAndSendsWithoutThem() {
		open(EngineSettingActivity.RECORD);
		// Record mode hides the three preview-only rows.
		for (int id : new int[] { R.id.layout_extend_upper_pframe_dup1, R.id.layout_resume, R.id.layout_suspend }) {
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		}
		assertEquals("8000000", field(R.id.et_bitrateInput).getText().toString());
		assertEquals("45", field(R.id.et_extend_qp_max_Input).getText().toString());
		// The hidden dup1 field is emptied to show it is not required in record mode. Its entry in
		// keys is null, so it is skipped below.
		field(R.id.et_upper_pframe_dup1_Input).setText("");
		assertTrue(sendFullSet());
		String[] keys = { "rec_fps", "rec_gop", "rec_bitrate", "rec_ext_pframe_num", "rec_ext_qp_range", "rec_ext_qp_max",
				"rec_ext_upper_pframe", null, "rec_qp_max", "rec_qp_min" };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				assertEquals(keys[i], 11L + i, ((Number) device.setting(keys[i])).longValue());
			}
		}
		assertEquals(2, device.setting("rec_resolution"));
		// resume still holds its starting 5, so sending in record mode leaves it unchanged.
		assertEquals(5, device.setting("resume"));
	}
}
