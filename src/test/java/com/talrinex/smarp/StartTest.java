/*
 * Covers the splash screen's first second under the Wi-Fi state that TestHost sets. With Wi-Fi off
 * it shows an error dialog. Back pressed, or leaving the app, within that second means nothing
 * opens until the app returns, and otherwise the live screen opens. The last test also starts a
 * protocol-1 device and the service to see the live screen get its stream path.
 */
package com.talrinex.smarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bravador.RTSPClient;
import com.service.MessageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


import device.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Device device;

	@After
	public void tearDown() {
		// Only the last test starts a device; the others leave it null.
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void withWifiOffTheSplashShowsTheErrorWhoseOkClosesTheApp() {
		TestHost.wifi(false, null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling one second of the main looper's clock lets the splash's delayed step run.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.wifi_not_open), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// No screen opens while Wi-Fi is off; the dialog's OK button finishes the splash.
		assertNull(shadowOf(splash).getNextStartedActivity());
		((Button) dialog.findViewById(R.id.positive_btn)).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backWithinTheLogosSecondOpensNothing() {
		TestHost.wifi(true, "\"CHIMED_0001\"");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		// Back is pressed before the second passes, so nothing opens even after it has passed.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void leftByHomeWithinTheLogosSecondItOpensTheLiveScreenOnlyWhenBack() {
		TestHost.wifi(true, "\"CHIMED_0001\"");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.pause().stop();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Stopped before the second ended, the splash holds back, and resuming it later opens
		// RTSPClient.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.restart().resume();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(RTSPClient.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withWifiOnTheSplashOpensTheLiveScreenWhichAsksForTheLiveStream() throws Exception {
		device = TestHost.startDevice(1);
		TestHost.wifi(true, "\"CHIMED_0001\"");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RTSPClient.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Registered after the splash has finished but before the live screen is built, so the
		// live screen's bindService gets the binder; startCommand then connects the service.
		ServiceController<MessageService> service = TestHost.registerService();
		ActivityController<RTSPClient> live = Robolectric.buildActivity(RTSPClient.class, next).setup();
		service.startCommand(0, 1);
		// strVideoPath is the live screen's private field, read by reflection; the wait ends once
		// it is filled in.
		assertTrue(TestHost.until(() -> ReflectionHelpers.getField(live.get(), "strVideoPath") != null, 5000));
		assertEquals(1, com.dash.Const.Current_version);
		assertEquals("rtsp://127.0.0.1/media/stream2", ReflectionHelpers.getField(live.get(), "strVideoPath"));
		// Destroying the live screen ends its lifecycle before tearDown stops the device.
		live.destroy();
	}
}
