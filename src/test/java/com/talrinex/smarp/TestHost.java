package com.talrinex.smarp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dash.Const;
import com.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import device.Device;

/**
 * Plays the host's part for tests and the start command: the phone's Wi-Fi state, the device
 * stand-in on 127.0.0.1, and MessageService created and handed to bindService as Android would.
 */
public final class TestHost {
	private TestHost() {
	}

	public static Device startDevice(int version) throws Exception {
		Device device = new Device();
		device.start(version, Const.CONTROL_PORT);
		return device;
	}

	/**
	 * Creates the service and makes every bindService to it get its binder. Android runs a started
	 * service's onStartCommand after the startService call: the caller does that with
	 * startCommand(0, 1) on the controller, which connects the service to the device.
	 */
	public static ServiceController<MessageService> registerService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class).create();
		IBinder binder = ReflectionHelpers.getField(controller.get(), "binder");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), binder);
		return controller;
	}

	/**
	 * Registers the service and starts it as Android would, then waits until it is linked to the
	 * device speaking that protocol version.
	 */
	public static ServiceController<MessageService> linkService(int version) {
		ServiceController<MessageService> service = registerService();
		service.startCommand(0, 1);
		assertTrue(until(() -> service.get().isSocketAlive() && Const.Current_version == version, 5000));
		return service;
	}

	/** The screen set up while its service never connects (bindService to it answers false). */
	public static <T extends Activity> T unlinked(Class<T> screen) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MessageService.class));
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * The phone's H.264 decoder: frames of any size pass through it (Robolectric's default codec
	 * takes 512 bytes at most).
	 */
	public static void videoDecoder() {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				(in, out) -> out.put(in)));
	}

	/**
	 * Android's part once a SurfaceView is on screen: its holder's callbacks hear surfaceCreated
	 * (Robolectric's holder never makes a surface: its getSurface() stays null).
	 */
	public static void surfaceCreated(SurfaceView view) {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	/** The phone's external storage: mounted, with freeMegabytes free. */
	public static void phoneStorage(int freeMegabytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = freeMegabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Wi-Fi on (or off), joined to the network ssid when it isn't null. */
	public static void wifi(boolean enabled, String ssid) {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(enabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean joined = enabled && ssid != null;
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				joined ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				joined ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Deletes a file, or a folder with all it holds (what an earlier test left). */
	public static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * As until, with the main looper's clock moving on 20 ms a pass, for work posted with a delay
	 * (Picasso's batches, the file screens' timers).
	 */
	public static boolean untilClocked(BooleanSupplier condition, long timeoutMillis) {
		return until(() -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, timeoutMillis);
	}

	/** Runs the main looper until the condition holds; false after timeoutMillis. */
	public static boolean until(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// an app thread's stop may interrupt this one: keep waiting
			}
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}
}
