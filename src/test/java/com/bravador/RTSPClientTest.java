/*
 * Tests the live screen, RTSPClient, against a test device on protocol 1, with Wi-Fi, a video
 * decoder and MessageService in place before the activity is set up. Most tests first wait until
 * video shows, meaning a 1280 x 720 resolution and a non-zero frame rate. Each then checks one
 * area: coming back from the background, a device that restarts, recording and snapshots into the
 * phone's folders, or the bottom bar and the back key. A return from the background is recognised
 * by the LoadingActivity start and its "from" extra.
 */
package com.bravador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.component.DualTextureView;
import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;
import com.ui.FileTypeActivity;
import com.ui.FileTypeManagerActivity;
import com.ui.LoadingActivity;
import com.ui.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class RTSPClientTest {
	/**
	 * Started fresh for each test and stopped in tearDown; the reconnect test swaps in a new one.
	 */
	private Device device;
	/**
	 * Created, started and resumed in setUp; tests pause and stop it to send it to the background.
	 */
	private ActivityController<RTSPClient> live;

	@Before
	public void setUp() throws Exception {
		device = TestHost.startDevice(1);
		TestHost.wifi(true, "\"CHIMED_0001\"");
		TestHost.videoDecoder();
		ServiceController<MessageService> service = TestHost.registerService();
		live = Robolectric.buildActivity(RTSPClient.class).setup();
		// The service gets its start command only after the screen is set up, so the screen
		// already exists when the control link comes up.
		service.startCommand(0, 1);
	}

	@After
	public void tearDown() {
		// The screen is torn down before the device stops.
		live.pause().stop().destroy();
		device.stop();
	}

	private String text(int id) {
		return ((TextView) live.get().findViewById(id)).getText().toString();
	}

	private boolean showsVideo() {
		String fps = text(R.id.fps_text);
		// The fps text must end in a space and a number with no leading zero. For example, "...
		// 30" passes, while "... 0" and an empty text fail.
		return text(R.id.resolution_text).endsWith(" 1280 x 720") && fps.matches(".* ([1-9][0-9]*)");
	}

	/**
	 * Pops started-activity intents until one targets LoadingActivity and returns its "from"
	 * extra, or returns null when none are left. Intents skipped on the way are consumed.
	 */
	private String nextLoading() {
		Intent next;
		while ((next = shadowOf(live.get()).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(LoadingActivity.class.getName()))
				return next.getStringExtra("from");
		}
		return null;
	}

	/** Back from the background: the loading screen, then the live video again. */
	private void backFromTheBackground() {
		((TextView) live.get().findViewById(R.id.fps_text)).setText("");
		// Because the fps text was cleared just before, showsVideo passes only once the resumed
		// screen writes a new frame rate.
		live.start().resume();
		// Resuming after a stop must go through the loading screen with "RETRY".
		assertEquals("RETRY", nextLoading());
		assertTrue(TestHost.until(this::showsVideo, 10000));
	}

	@Test
	public void showsTheLiveStreamAndWhileStoppedLeavesAnotherScreensStreamReplyAlone() {
		assertTrue(TestHost.until(this::showsVideo, 10000));
		assertEquals(live.get().getString(R.string.resolution) + " 1280 x 720", text(R.id.resolution_text));
		// The first load is marked as coming from "RTSP2".
		assertEquals("RTSP2", nextLoading());

		// While the screen is stopped, a stream reply and a socket-connect broadcast are sent. One
		// second of the main looper runs, and the screen must show no dialog and must not finish.
		live.pause().stop();
		live.get().sendBroadcast(new Intent("BROADCAST_STREAM_VIDEO").putExtra("status", 70148));
		live.get().sendBroadcast(new Intent("broadcast_socket_connect"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(live.get().isFinishing());
		backFromTheBackground();
	}

	@Test
	public void getsTheLinkBackAfterTheDeviceReturns() throws Exception {
		assertTrue(TestHost.until(this::showsVideo, 10000));
		// The device is replaced by a new one on the same protocol while video is showing. The
		// screen then goes to the background, so its resume must set up the link again.
		device.stop();
		device = TestHost.startDevice(1);
		live.pause().stop();
		backFromTheBackground();
	}

	@Test
	public void recordsTheLiveVideoOnThePhoneWithItsThumbnailAndTakesSnapshots() throws Exception {
		// Record as AVI and take 3 pictures per snapshot; the snapshot count asserted below
		// depends on that 3.
		PreferenceManager.getDefaultSharedPreferences(live.get()).edit()
				.putString("SP_APP_RECORD_TYPE", "avi").putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 3).commit();
		TestHost.phoneStorage(1000);
		// Only plain files are deleted from the three folders; folders that don't exist yet are
		// skipped by the null check.
		for (String folder : new String[] { Const.PHONE_RECORD_PATH, Const.PHONE_RECORD_THUMBNAIL_PATH, Const.PHONE_SNAPSHOT_PATH }) {
			File[] old = new File(folder).listFiles(File::isFile);
			for (int i = 0; old != null && i < old.length; i++)
				old[i].delete();
		}
		assertTrue(TestHost.until(this::showsVideo, 10000));
		Button record = live.get().findViewById(R.id.btn_record);
		// The first click starts recording, and the button's label turns to stop.
		record.performClick();
		assertEquals(live.get().getString(R.string.btn_record_stop), record.getText().toString());
		// The thumbnail appears within 3 s of the start of recording.
		assertTrue(TestHost.until(() -> new File(Const.PHONE_RECORD_THUMBNAIL_PATH).list().length == 1, 3000));
		// Keeps the recording running for 3 s before stopping it.
		TestHost.until(() -> false, 3000);
		record.performClick();
		assertEquals(live.get().getString(R.string.btn_record), record.getText().toString());

		File[] videos = new File(Const.PHONE_RECORD_PATH).listFiles((dir, name) -> name.endsWith(".avi"));
		// Exactly one AVI is written, beginning with a RIFF header.
		assertEquals(1, videos.length);
		byte[] head = Files.readAllBytes(videos[0].toPath());
		assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
		// The thumbnail takes the video's name with .jpg in place of .avi.
		assertEquals(videos[0].getName().replace(".avi", ".jpg"), new File(Const.PHONE_RECORD_THUMBNAIL_PATH).list()[0]);

		live.get().findViewById(R.id.btn_snapshot).performClick();
		// Runs one second of the main looper so the snapshot can write its pictures.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String[] pictures = new File(Const.PHONE_SNAPSHOT_PATH).list();
		// Three pictures, matching the preference set at the start of the test.
		assertEquals(3, pictures.length);
		assertTrue(pictures[0].endsWith(".jpg"));
	}

	@Test
	public void theBottomBarOpensTheOtherPartsTogglesTheDualViewAndBackTwiceLeaves() {
		live.get().findViewById(R.id.btn_setting).performClick();
		live.get().findViewById(R.id.btn_device_files).performClick();
		live.get().findViewById(R.id.btn_phone_files).performClick();
		// The three screens are checked in the order getNextStartedActivity returns them, not
		// necessarily the order of the clicks.
		for (Class<?> screen : new Class<?>[] { FileTypeManagerActivity.class, FileTypeActivity.class, SettingActivity.class })
			assertEquals(screen.getName(), shadowOf(live.get()).getNextStartedActivity().getComponent().getClassName());

		DualTextureView dual = live.get().findViewById(R.id.dual);
		Button btnDual = live.get().findViewById(R.id.btn_dual);
		// The first click turns dual view on and shows its seek bar; the second hides the right
		// view.
		btnDual.performClick();
		assertTrue(dual.getDualView());
		assertEquals(View.VISIBLE, live.get().findViewById(R.id.sk_dual).getVisibility());
		btnDual.performClick();
		assertEquals(View.GONE, dual.getViewRight().getVisibility());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		live.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press only shows a toast; the second finishes the screen.
		assertFalse(live.get().isFinishing());
		assertEquals(live.get().getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
		live.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(live.get().isFinishing());
	}
}
