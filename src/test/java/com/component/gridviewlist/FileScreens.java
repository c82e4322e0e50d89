/*
 * Base class of the file-screen tests. start() empties the phone's download folder and mounts
 * storage with free space. It then starts the device with options passed as system properties,
 * collects three of the service's broadcasts, and waits until MessageService is connected on the
 * expected protocol. Subclasses then call open() to reach a screen through FileTypeActivity,
 * choose() or dialog() to get its CamAlertDialog, and card, phone and assertSame to compare files.
 * The opened screen and the device are torn down after each test.
 */
package com.component.gridviewlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.AdapterView;

import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;
import com.ui.CamAlertDialog;
import com.ui.FileTypeActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import device.Device;

/**
 * Shared setup of the file screens' tests: the device stand-in (with its start options), the
 * service connected to it, an empty phone folder with room to spare, a screen opened from
 * FileTypeActivity's buttons, and its select dialog.
 */
public abstract class FileScreens {
	/** Card content (Card): recordings, the damaged one, protected files and pictures. */
	static final String[] RECORDS = { "20261217_101500_12.avi", "20261217_102000_5.mp4", "20261217_102500_8.avi",
			"20261217_103000_10.avi" };
	/**
	 * Protected files, whose thumbnails jpg names.
	 */
	static final String[] PROTECTED = { "20261217_101700_6.avi", "20261217_102200_4.avi" };
	static final String[] PICTURES = { "20261217_101600.jpg", "20261217_102100.jpg", "20261217_102600.jpg" };

	/** The service's broadcasts that the screens do not show. */
	final List<Intent> received = new ArrayList<>();
	/**
	 * Set by start() and stopped in stopDevice.
	 */
	Device device;
	ServiceController<MessageService> service;
	/**
	 * The last screen open() built; stopDevice destroys only this one.
	 */
	ActivityController<? extends Activity> screen;

	/** Starts the device (card: null, "reading" or "missing"; breaks: downloads stop half-way). */
	void start(int version, String card, boolean breaks) throws Exception {
		// Removes earlier downloads so that size waits on phone files see only this test's copies.
		TestHost.delete(new File(Const.download_path));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block count, free and available blocks are all 1 048 576, so the folder reports itself
		// as entirely free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// The options are system properties read while the device starts. A null card leaves the
		// default. finally clears both properties even if the start throws, so they never reach
		// the next start.
		if (card != null) {
			System.setProperty("device.card", card);
		}
		System.setProperty("device.break", String.valueOf(breaks));
		try {
			device = TestHost.startDevice(version);
		} finally {
			System.clearProperty("device.card");
			System.clearProperty("device.break");
		}
		// One receiver, registered on the application for all three actions, keeps the intents in
		// arrival order.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		for (String action : new String[] { "broadcast_download_percent", "BROADCAST_SEED", "BROADCAST_SD_CARD_IS_READING" }) {
			RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter(action));
		}
		service = TestHost.registerService();
		service.startCommand(0, 1);
		// Up to 5 s for the socket to be alive and the reported protocol to match.
		assertTrue(TestHost.untilClocked(() -> service.get().isSocketAlive() && Const.Current_version == version, 5000));
	}

	@After
	public void stopDevice() {
		// The screen is destroyed before the device stops; the null checks cover tests that opened
		// no screen or started no device.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		if (device != null) {
			device.stop();
		}
	}

	/** Taps a button of FileTypeActivity and opens the screen it starts. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(int button) {
		// A fresh FileTypeActivity per call. The screen is built from the very intent the button
		// started, so it gets the same extras.
		FileTypeActivity types = Robolectric.buildActivity(FileTypeActivity.class).setup().get();
		types.findViewById(button).performClick();
		Intent next = shadowOf(types).getNextStartedActivity();
		try {
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
		} catch (ClassNotFoundException e) {
			// A class that cannot be found fails the test.
			throw new AssertionError(e);
		}
		return (T) screen.get();
	}

	/** Taps the item of a grid and waits for the select dialog. */
	static CamAlertDialog choose(AdapterView<?> grid, int position) {
		// The previous dialog is remembered so the wait passes only for a new dialog that is
		// showing.
		Dialog before = ShadowDialog.getLatestDialog();
		grid.performItemClick(null, position, 0);
		assertTrue(TestHost.untilClocked(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000));
		return (CamAlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for a CamAlertDialog titled title. */
	static CamAlertDialog dialog(String title) {
		// Waits up to 10 s for a showing CamAlertDialog whose title matches.
		assertTrue(TestHost.untilClocked(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(text(ShadowDialog.getLatestDialog(), R.id.title)), 10000));
		return (CamAlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
	}

	static boolean toasted(int text) {
		return toasted(RuntimeEnvironment.getApplication().getString(text));
	}

	static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	List<Intent> received(String action) {
		// Arrival order is kept.
		return received.stream().filter(i -> i.getAction().equals(action)).collect(Collectors.toList());
	}

	/** The download percentages broadcast so far. */
	List<Integer> percents() {
		// -1 stands for an intent that has no percent extra.
		return received("broadcast_download_percent").stream().map(i -> i.getIntExtra("percent", -1)).collect(Collectors.toList());
	}

	File card(String path) {
		// Card files live under card/ in the device's folder.
		return new File(device.getFolder(), "card/" + path);
	}

	static File phone(String path) {
		// Phone files are resolved under the download path.
		return new File(Const.download_path, path);
	}

	/** The phone's file holds the card's. */
	void assertSame(String cardPath, String phonePath) throws Exception {
		// First waits until the phone copy reaches the card file's length, since a copy still
		// being written is shorter, then compares the bytes. The phone path is the failure
		// message.
		assertTrue(phonePath, TestHost.untilClocked(() -> phone(phonePath).length() == card(cardPath).length(), 10000));
		assertArrayEquals(Files.readAllBytes(card(cardPath).toPath()), Files.readAllBytes(phone(phonePath).toPath()));
	}

	static String jpg(String video) {
		// Replaces only the last extension, so "x_6.avi" becomes "x_6.jpg"; a name with no dot is
		// unchanged.
		return video.replaceFirst("\\.[^.]*$", ".jpg");
	}
}
