/*
 * Checks the WDR switch on ImageActivity against a device started at protocol version 1 with a
 * MessageService linked to it. A tap must change the device's wdr setting and the screen together.
 * A tap that cannot be sent must leave both unchanged and toast send_command_fail. setUp waits for
 * record_mode to fill, since that marks the device's status reply reaching the screen.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
	private Device device;
	private ServiceController<MessageService> service;
	private ImageActivity image;
	private ImageView wdrSwitch;

	/** The device, the service linked to it, and the screen filled from the device's video status. */
	@Before
	public void setUp() throws Exception {
		device = TestHost.startDevice(1);
		service = TestHost.linkService(1);
		image = Robolectric.buildActivity(ImageActivity.class).setup().get();
		assertTrue(TestHost.until(() -> text(R.id.record_mode).length() > 0, 5000));
		wdrSwitch = (ImageView) image.findViewById(R.id.wdr_switch);
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private String text(int id) {
		return ((TextView) image.findViewById(id)).getText().toString();
	}

	/** Whether the switch shows the image of that drawable. */
	private boolean shows(int drawable) {
		// Drawables are compared by ConstantState because each getDrawable call returns a new
		// Drawable object.
		return wdrSwitch.getDrawable().getConstantState().equals(image.getDrawable(drawable).getConstantState());
	}

	@Test
	public void theWdrSwitchChangesTheDeviceAndTheScreen() {
		// Starts from the device's status: WDR on, shown as status_yes and the on image.
		assertEquals("HD@30fps HIGH", text(R.id.record_mode));
		assertEquals(image.getString(R.string.status_yes), text(R.id.wdr_status));
		assertTrue(shows(R.drawable.on));
		assertFalse(shows(R.drawable.off));

		wdrSwitch.performClick();
		assertTrue(TestHost.until(() -> Integer.valueOf(0).equals(device.setting("wdr"))
				&& text(R.id.wdr_status).equals(image.getString(R.string.status_no)), 5000));
		assertTrue(shows(R.drawable.off));
	}

	@Test
	public void aSetThatCannotBeSentLeavesTheSwitchAsItWas() {
		device.stop();
		// Waits for the service to notice the lost socket, so the tap really meets a dead link.
		assertTrue(TestHost.until(() -> !service.get().isSocketAlive(), 5000));

		wdrSwitch.performClick();
		assertTrue(TestHost.until(() -> image.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(image.getString(R.string.status_yes), text(R.id.wdr_status));
		assertTrue(shows(R.drawable.on));
		// The stopped device still holds wdr 1, so nothing was applied.
		assertEquals(1, device.setting("wdr"));

		ImageActivity unlinked = TestHost.unlinked(ImageActivity.class);
		// Clears the earlier toast so the wait below needs a new one from the unlinked screen.
		ShadowToast.reset();
		unlinked.findViewById(R.id.wdr_switch).performClick();
		assertTrue(TestHost.until(() -> image.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
