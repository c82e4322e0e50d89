/*
 * Drives PlayerUtil through an H.264 decoder that records the moment each frame reaches it, then
 * checks the pacing, the measured frame rate and the broadcasts sent. The time base is set to the
 * first frame's time, and the play loop starts. Each decode moment is then compared with that
 * frame's offset from the start.
 */
package com.bravador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talrinex.smarp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The player's rules: each frame at its time against the time base, the frame rate, its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilTest {

	/**
	 * Reads every intent the application has broadcast so far, as Robolectric records them, and
	 * counts those with this action.
	 */
	private static long count(String action) {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(action::equals).count();
	}

	@Test
	public void releasesEachFrameAtItsTimeCountsTheFrameRateAndTellsSecondsPlayedAndTheEmptyQueue() throws Exception {
		// Copy-on-write, because the decoder callback adds entries on the player's thread while
		// the test thread reads them.
		List<Long> shown = new CopyOnWriteArrayList<Long>();
		// A video/avc decoder with 1 MiB buffers that notes the nanosecond clock when each input
		// buffer arrives, then copies it unchanged to the output.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
			shown.add(System.nanoTime());
			out.put(in);
		}));
		PlayerUtil player = new PlayerUtil(RuntimeEnvironment.getApplication());
		player.videoConfiguration(1280, 720, 30, null, null, null, null);
		player.VideoStart(true);
		// 1.5 s of video at 30 fps, its times counted from 5 s
		for (int i = 0; i < 45; i++)
			player.putVideoQueue(new FrameObject(new byte[] {0, 0, 0, 1, 0x41}, 5000000 + i * 1000000L / 30));
		// The time base equals the first timestamp, 5 000 000 us, so frame i is due i/30 s after
		// playback starts.
		player.setTimeBase(5000000);
		// Taken just before videoRun, so the lateness below is measured from the start of the run.
		long start = System.nanoTime();
		player.videoRun();

		assertTrue(TestHost.until(() -> player.getFps() > 0, 2000));
		// The measured rate must be within 2 of 30.
		assertEquals(30, player.getFps(), 2);
		assertTrue(TestHost.until(() -> shown.size() == 45 && count("BROADCAST_VIDEO_QUEUE_EMPTY") == 1, 2000));
		for (int i = 0; i < 45; i++) {
			// Lateness in microseconds is the time elapsed since start minus the frame's due
			// offset. For example, frame 30 is due at 1 000 000 us; decoded 1 020 000 us after
			// start, it is 20 000 us late.
			long late = (shown.get(i) - start) / 1000 - i * 1000000L / 30;
			// Accepts from 1 ms early up to, but not including, 100 ms late.
			assertTrue("frame " + i + " late by " + late + " us", late >= -1000 && late < 100000);
		}
		// Exactly one seek-bar renewal over the 1.5 s of frames.
		assertEquals(1, count("BROADCAST_RENEW_SEEKBAR"));
		// Stopped before it is released.
		player.videoStop();
		player.videoRelease();
	}
}
