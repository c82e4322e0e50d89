/*
 * Checks SettingActivity's list rows, the title's hidden tap count, AboutActivity's version text,
 * and that rows needing the device refuse to open without a link. opened clicks a row and returns
 * the class name of the started screen, or null when none was started.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private Device device;

	@After
	public void tearDown() {
		if (device != null) {
			device.stop();
		}
	}

	private String opened(SettingActivity setting, int row) {
		ListView list = (ListView) setting.findViewById(R.id.setting_list);
		shadowOf(list).performItemClick(row);
		Intent next = shadowOf(setting).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreensAndFastTapsOnTheTitleOpenTheEngineeringEntry() throws Exception {
		device = TestHost.startDevice(1);
		TestHost.linkService(1);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		Class<?>[] screens = { MemoryActivity.class, RecordActivity.class, ImageActivity.class,
				DeviceActivity.class, AppSettingActivity.class, AboutActivity.class };
		for (int row = 0; row < screens.length; row++) {
			assertEquals(screens[row].getName(), opened(setting, row));
		}

		TextView title = (TextView) setting.findViewById(R.id.title_text);
		// Five taps start nothing; the sixth, with no clock advance between taps, opens
		// EngineDialogActivity.
		for (int tap = 0; tap < 5; tap++) {
			title.performClick();
		}
		assertNull(shadowOf(setting).getNextStartedActivity());
		title.performClick();
		assertEquals(EngineDialogActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
	}

	@Test
	public void withoutTheLinkTheDeviceScreensStayClosedWhileTheLocalOnesOpen() {
		ServiceController<MessageService> service = TestHost.registerService();
		// The service is started but no device is, so the link never comes up.
		service.startCommand(0, 1);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// Row 0, the memory screen, opens nothing and toasts connect_not_ready, while row 3, the
		// device screen, still opens.
		assertNull(opened(setting, 0));
		assertEquals(setting.getString(R.string.connect_not_ready), ShadowToast.getTextOfLatestToast());
		assertEquals(DeviceActivity.class.getName(), opened(setting, 3));
	}
}
