package com.talrinex.smarp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import device.Device;

/**
 * The start command (see README): the device stand-in, then the app from its launcher activity
 * under Robolectric with the phone's Wi-Fi on and joined to the device's network, its H.264
 * decoder and its storage. It follows the screens the app opens, prints the one that is up with its texts and
 * saves it as a PNG in the build folder; then it taps the views the taps property names, one after
 * the other, and shows each screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		int version = Integer.parseInt(System.getProperty("device.version", "1"));
		Device device = TestHost.startDevice(version);
		try {
			TestHost.videoDecoder();
			TestHost.phoneStorage(1000);
			TestHost.wifi(true, "\"" + System.getProperty("device.ssid", "CHIMED_0001") + "\"");
			ServiceController<MessageService> service = TestHost.registerService();

			Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
			show(activity);
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertNotNull("the splash screen opened nothing", next);
			activity = open(next);
			if (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
				service.startCommand(0, 1);
			}
			final MessageService link = service.get();
			TestHost.until(() -> link.isSocketAlive(), 5000);
			TestHost.until(() -> false, Long.getLong("run.millis", 3000));
			System.out.println("device link: " + (link.isSocketAlive() ? "connected" : "down"));
			show(activity);
			// -Dtaps=id,id,...: taps each view in turn, following the screen it opens
			for (String tap : System.getProperty("taps", "").split(",")) {
				if (tap.isEmpty())
					continue;
				while (shadowOf(activity).getNextStartedActivity() != null)
					;
				System.out.println("tap: " + tap);
				activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
				TestHost.until(() -> false, 200);
				next = shadowOf(activity).getNextStartedActivity();
				if (next != null)
					activity = open(next);
				TestHost.until(() -> false, Long.getLong("run.millis", 3000));
				show(activity);
			}
		} finally {
			device.stop();
		}
	}

	/** Starts the screen the intent names, as Android would for startActivity. */
	private static Activity open(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Prints the screen's name and visible texts, and saves it as screen-<name>.png. */
	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("screen: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screens.dir", "target"), "screen-" + name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
