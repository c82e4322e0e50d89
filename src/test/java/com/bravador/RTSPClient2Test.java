package com.bravador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.VideoCodec.VideoHeader;
import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.Card;
import device.Device;

/**
 * RTSPClient2 in playback mode, opened as the file screens open it, against the device stand-in and
 * the stand-in RTSP library; then the rules of its SyncThread.
 */
@RunWith(RobolectricTestRunner.class)
public class RTSPClient2Test {
	private static final String RECORD = "20261217_101500_12.avi";
	private static final String PROTECT = "20261217_102200_4.avi";

	private Device device;
	private ActivityController<RTSPClient2> player;
	/** The NAL type of each frame the phone's decoder got (7: a key frame, SPS first). */
	private final List<Integer> decoded = new CopyOnWriteArrayList<Integer>();
	/** A SyncThread under test, on a screen that is only created. */
	private RTSPClient2.SyncThread sync;

	@Before
	public void setUp() {
		TestHost.wifi(true, "\"CHIMED_0001\"");
		// the phone's decoder (as TestHost.videoDecoder()), noting what it gets
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
			decoded.add(in.get(in.position() + 4) & 0x1F);
			out.put(in);
		}));
	}

	@After
	public void tearDown() throws Exception {
		if (sync != null) {
			sync.stopPlay();
			sync.join();
			player.destroy();
		} else if (player != null) {
			player.pause().stop().destroy();
		}
		if (device != null)
			device.stop();
	}

	private static Intent playback(String file, int type) {
		return new Intent(RuntimeEnvironment.getApplication(), RTSPClient2.class)
				.putExtra("isPlayback", true).putExtra("playbackFile", file).putExtra("type", type);
	}

	/** The device and the control link up (the live screen started the service), then the player. */
	private RTSPClient2 play(int version, String file, int type) throws Exception {
		device = TestHost.startDevice(version);
		ServiceController<MessageService> service = TestHost.registerService();
		Const.Current_version = -1;
		service.startCommand(0, 1);
		assertTrue(TestHost.until(() -> Const.Current_version == version, 5000));
		player = Robolectric.buildActivity(RTSPClient2.class, playback(file, type)).setup();
		return player.get();
	}

	private String text(int id) {
		return ((TextView) player.get().findViewById(id)).getText().toString();
	}

	/** Runs the main looper for a while. */
	private static void runFor(long millis) {
		TestHost.until(() -> false, millis);
	}

	/** Whether a thread runs this class's native event loop. */
	private static boolean inEventLoop() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
				frame -> frame.getClassName().equals(RTSPClient2.class.getName()) && frame.getMethodName().equals("runEventLoopLive2")));
	}

	@Test
	public void playsADeviceFileWithItsLengthSeeksWhereTheBarIsReleasedAndStopsOnBack() throws Exception {
		RTSPClient2 activity = play(0, RECORD, 0);
		SeekBar bar = activity.findViewById(R.id.seekBar);
		assertTrue(TestHost.until(() -> !decoded.isEmpty() && bar.getProgress() >= 1, 10000));
		assertEquals(7, (int) decoded.get(0));
		assertEquals("00:00:12", text(R.id.total_time));
		assertEquals(12, bar.getMax());
		assertEquals(1280, ((VideoHeader) ReflectionHelpers.getStaticField(RTSPClient2.class, "mVideoHeader")).getWidth());

		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(10);
		listener.onStopTrackingTouch(bar);
		assertTrue(TestHost.until(() -> text(R.id.now_time).equals("00:00:10/"), 2000));
		assertEquals(10, bar.getProgress());
		// the frames from before the seek play out; the new ones wait in the buffer till the file ends
		runFor(1000);
		int mark = decoded.size();
		// the rest of the file, from the key frame at 10 s: 2 s, 60 frames; the bar runs to the end
		assertTrue(TestHost.until(() -> bar.getProgress() == 12 && decoded.size() - mark == 60, 8000));
		assertEquals(7, (int) decoded.get(mark));
		assertFalse(bar.isEnabled());

		Thread syncThread = ReflectionHelpers.getStaticField(RTSPClient2.class, "mSyncThread");
		PlayerUtil playerUtil = ReflectionHelpers.getStaticField(RTSPClient2.class, "gl_PlayerUtil");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		player.pause().stop().destroy();
		player = null;
		// the device was told (it answers StreamVideoFinish), the session and the threads are ended
		assertTrue(TestHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "BROADCAST_STREAM_VIDEO_FINISH".equals(i.getAction())), 3000));
		assertFalse(inEventLoop());
		assertFalse(syncThread.isAlive());
		assertFalse((Boolean) ReflectionHelpers.getField(playerUtil, "isRun"));
		assertNull(ReflectionHelpers.getStaticField(RTSPClient2.class, "gl_PlayerUtil"));
	}

	@Test
	public void inLiveModeThereIsNoFileLength() {
		player = Robolectric.buildActivity(RTSPClient2.class).create();
		assertEquals("00:00:00", text(R.id.total_time));
		player.destroy();
		player = null;
	}

	@Test
	public void aProtectedFileOpensDirectlyWithProtocol1AndItsEndDisablesTheBar() throws Exception {
		RTSPClient2 activity = play(1, PROTECT, 1);
		SeekBar bar = activity.findViewById(R.id.seekBar);
		assertTrue(bar.isEnabled());
		assertTrue(TestHost.until(() -> !bar.isEnabled(), 10000));
		assertEquals("rtsp://" + Const.DEVICE_IP + "/1/" + PROTECT, ReflectionHelpers.getField(activity, "strVideoPath"));
		assertEquals("00:00:04", text(R.id.total_time));
		assertFalse(decoded.isEmpty());
	}

	@Test
	public void aDamagedFileShowsTheDamagedFileDialog() throws Exception {
		RTSPClient2 activity = play(0, Card.DAMAGED, 0);
		assertTrue(TestHost.until(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.file_damage),
				((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
	}

	// the SyncThread's rules

	private final List<FrameObject> played = new CopyOnWriteArrayList<FrameObject>();

	/** A SyncThread handing its frames to a player that notes them. */
	private RTSPClient2.SyncThread startSyncThread() {
		TestHost.registerService();
		player = Robolectric.buildActivity(RTSPClient2.class, playback(RECORD, 0)).create();
		ReflectionHelpers.setStaticField(RTSPClient2.class, "gl_getEndFlag", false);
		ReflectionHelpers.setStaticField(RTSPClient2.class, "gl_PlayerUtil", new PlayerUtil(player.get()) {
			@Override
			public void putVideoQueue(FrameObject frame) {
				played.add(frame);
			}
		});
		sync = player.get().new SyncThread(30);
		ReflectionHelpers.setStaticField(RTSPClient2.class, "mSyncThread", sync);
		sync.start();
		return sync;
	}

	private static FrameObject frame(boolean key, long millis) {
		FrameObject frame = new FrameObject(new byte[] {0, 0, 0, 1, (byte) (key ? 0x67 : 0x41)}, millis * 1000);
		frame.setIFlag(key);
		return frame;
	}

	@Test
	public void afterASeekNothingIsPlayedBefore90FramesAndThenFromTheNextKeyFrame() throws Exception {
		RTSPClient2.SyncThread sync = startSyncThread();
		sync.resetState();
		sync.setWaitIFlag(true);
		// frames of the stream before the seek, then the new one (earlier times) from a P frame
		FrameObject[] before = {frame(false, 5000), frame(false, 5033), frame(false, 2000), frame(false, 2033)};
		for (FrameObject f : before)
			sync.putVideo(f);
		FrameObject key = frame(true, 2067);
		sync.putVideo(key);
		for (int i = 1; i <= 84; i++)
			sync.putVideo(frame(false, 2067 + i * 33));
		runFor(300);
		assertTrue(played.isEmpty());

		sync.putVideo(frame(false, 2067 + 85 * 33));
		assertTrue(TestHost.until(() -> played.size() >= 2, 1000));
		assertEquals(key, played.get(0));
		assertEquals(2100000, played.get(1).getTimeStamp());
	}

	@Test
	public void theEndOfTheStreamPlaysOutWhatIsBuffered() throws Exception {
		RTSPClient2.SyncThread sync = startSyncThread();
		for (int i = 0; i < 10; i++)
			sync.putVideo(frame(i == 0, 1000 + i * 33));
		runFor(300);
		assertTrue(played.isEmpty());

		RTSPClient2.show(new byte[] {'S', 'N', 0, 0, 0, 0, 0, 0}, 0);
		assertTrue(TestHost.until(() -> played.size() == 10, 2000));
		assertFalse(((SeekBar) player.get().findViewById(R.id.seekBar)).isEnabled());
	}
}
