/*
 * Feeds RecordUtil frames of a looped 5-second clip, each stamped in 90 kHz ticks, and checks the
 * files it leaves in the phone record folder. start sets the header and length and begins
 * recording, stream and afterAGap queue frames, and stop waits for the queue to drain before
 * stopping and listing the folder. frames reads an .avi back chunk by chunk and length reads the
 * time the player shows; with them the tests check rollover, naming, gap filling and the removal
 * of too-short recordings.
 */
package com.android.VideoCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.player.PlayerActivity;
import com.android.player.PlayerActivityTest;
import com.dash.Const;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Card;

/** RecordUtil driven as the live screen drives it, with the camera's frames from the stand-in's card. */
@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
	/** 90 kHz ticks between two frames at 30 fps */
	private static final int TICKS = 3000;
	private Card.Clip clip;
	private RecordUtil recorder;

	@Before
	public void setUp() throws Exception {
		TestHost.phoneStorage(1024);
		TestHost.videoDecoder();
		// Each test gets its own card folder, and the record folder is emptied because stop counts
		// every file in it.
		File folder = Files.createTempDirectory("card").toFile();
		Card card = new Card(folder);
		card.make();
		// 5 s, a key frame every second
		clip = card.clip("0/20261217_102000_5.mp4");
		recorder = new RecordUtil(RuntimeEnvironment.getApplication());
		for (File f : new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile)) {
			f.delete();
		}
	}

	/** Frame i of the looped clip as the live screen gets it: Annex B, SPS, PPS and IDR in a key frame. */
	private byte[] frame(int i) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The index wraps modulo the clip's frame count, so a stream can run past the clip's end,
		// as the 1921 frames of the rollover test do.
		for (byte[] nal : clip.frames.get(i % clip.frames.size())) {
			out.writeBytes(new byte[] { 0, 0, 0, 1 });
			out.writeBytes(nal);
		}
		return out.toByteArray();
	}

	private void start(int type) {
		byte[][] key = clip.frames.get(0);
		// The header is frame 0 cut after its SPS and PPS, that is two 4-byte start codes plus
		// both NAL units, e.g. 8 + 9 + 5 = 22 bytes for a 9-byte SPS and a 5-byte PPS. In these
		// tests type 1 records .avi and type 2 records .mp4.
		recorder.setRecordParameter(1280, 720, 30, Arrays.copyOf(frame(0), 8 + key[0].length + key[1].length), type);
		// The rollover test expects this length to end a file at 60 s.
		recorder.setRecordLength(1);
		recorder.StartRecord();
	}

	/** Frame i of the clip, stamped as the stream's frame at. */
	private RecordFrameObj frame(int i, int at) {
		// The stamp is offset by 30 frames, so frame 0 lands at 90000 ticks (1 s) and at = 60
		// gives 3000 × 90 = 270000. The key flag comes from the clip's frame at the wrapped index.
		return new RecordFrameObj(frame(i), TICKS * (30 + at), clip.key(i % clip.frames.size()));
	}

	/** Frames from to to-1 in order; a frame is written once the next one comes. */
	private void stream(int from, int to) {
		for (int i = from; i < to; i++) {
			recorder.putDataInQueue(frame(i, i));
		}
	}

	/** A second is lost: the key frame 30 comes at 2 s, two frames follow. */
	private void afterAGap() {
		recorder.putDataInQueue(frame(30, 60));
		recorder.putDataInQueue(frame(31, 61));
		recorder.putDataInQueue(frame(32, 62));
	}

	private List<File> stop() {
		assertTrue(TestHost.until(() -> recorder.mVideoRecord_Queue.isEmpty(), 20000));
		recorder.stopRecord();
		File[] files = new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile);
		// Sorting by name puts time-named files in recording order, and puts trip.avi before
		// trip_… because '.' sorts before '_'.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** The frames of an .avi recording as they were written (its 00dc chunks). */
	private static List<byte[]> frames(File avi) throws IOException {
		byte[] b = Files.readAllBytes(avi.toPath());
		ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		List<byte[]> frames = new ArrayList<byte[]>();
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets; the walk
		// starts just past the movi tag.
		int pos = new String(b, StandardCharsets.ISO_8859_1).indexOf("movi") + 4;
		while (pos + 8 <= b.length && !new String(b, pos, 4, StandardCharsets.ISO_8859_1).equals("idx1")) {
			int size = le.getInt(pos + 4);
			if (new String(b, pos, 4, StandardCharsets.ISO_8859_1).equals("00dc")) {
				frames.add(Arrays.copyOfRange(b, pos + 8, pos + 8 + size));
			}
			// Each chunk is a 4-byte id, a 4-byte little-endian size and its data padded to an
			// even length, so size 5 advances 8 + 5 + 1 = 14 bytes.
			pos += 8 + size + (size & 1);
		}
		return frames;
	}

	/** The length PlayerActivity shows for the file. */
	private static String length(File file) {
		ActivityController<PlayerActivity> player = PlayerActivityTest.play(file);
		String length = PlayerActivityTest.text(player, R.id.total_time);
		player.pause().stop().destroy();
		return length;
	}

	/** The skip frame that repeats a 1280x720 picture, with its pic and poc bytes. */
	private static byte[] skip(int pic, int poc) {
		byte[] skip = RecordUtil.HD_skip.clone();
		// The casts wrap to a byte, so a poc sum such as 120 + 10 becomes -126, just as byte
		// arithmetic gives.
		skip[6] = (byte) pic;
		skip[7] = (byte) poc;
		return skip;
	}

	@Test
	public void recordsAnMp4ThatPlaysWithItsLength() throws Exception {
		start(2);
		// Frames 0 to 89 are written while 90 waits for a successor; 90 frames at 30 fps are the 3
		// s the player shows.
		stream(0, 91);
		List<File> files = stop();
		assertEquals(1, files.size());
		File mp4 = files.get(0);
		assertTrue(mp4.getName().matches("\\d{4}(-\\d\\d){5}\\.mp4"));
		Intent thumbnail = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(RecordUtil.RECORD_THUMBNAIL, thumbnail.getAction());
		assertEquals(Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + mp4.getName(), thumbnail.getStringExtra("ThumbnailPath"));

		ActivityController<PlayerActivity> player = PlayerActivityTest.play(mp4);
		assertEquals("00:00:03", PlayerActivityTest.text(player, R.id.total_time));
		assertTrue(TestHost.until(() -> PlayerActivityTest.text(player, R.id.now_time).equals("00:00:02/"), 4000));
		// the end: the player stops and clears its frame rate
		assertTrue(TestHost.until(() -> PlayerActivityTest.text(player, R.id.tv_fps).equals(player.get().getString(R.string.fps) + " "), 2000));
		assertEquals(player.get().getString(R.string.resolution) + " 1280 x 720",
				PlayerActivityTest.text(player, R.id.tv_resolution));
		player.pause().stop().destroy();
	}

	@Test
	public void rollsOverToANewFileAtTheFirstKeyFrameAfterTheSetLength() throws Exception {
		start(1);
		// 60 s end at frame 1800, whose predecessor is still waiting: the next key frame is 1830
		stream(0, 1921);
		List<File> files = stop();
		assertEquals(2, files.size());
		List<byte[]> first = frames(files.get(0));
		List<byte[]> second = frames(files.get(1));
		// 1920 frames are written. The first file keeps frames 0 to 1828, and the second starts at
		// key frame 1830 and holds frames 1830 to 1919, which is 90 frames or 3 s.
		assertEquals(1829, first.size());
		assertArrayEquals(frame(0), first.get(0));
		assertArrayEquals(frame(1828), first.get(1828));
		assertEquals(90, second.size());
		assertArrayEquals(frame(1830), second.get(0));
		assertEquals("00:01:00", length(files.get(0)));
		assertEquals("00:00:03", length(files.get(1)));
		assertFalse(broadcasts().contains(RecordUtil.RECORD_FILE_FAIL));
	}

	@Test
	public void aCustomNameNamesTheFirstFileAndTheNextTakesItsTimeWhileATakenNameEndsTheStart() throws Exception {
		recorder.setRecordName("trip", "trip");
		start(1);
		stream(0, 1921);
		List<File> files = stop();
		assertEquals(2, files.size());
		assertEquals("trip.avi", files.get(0).getName());
		assertTrue(files.get(1).getName().matches("trip_\\d{4}(-\\d\\d){5}\\.avi"));

		// A second start with the same name finds trip.avi already there, broadcasts
		// RECORD_FILE_IS_EXIST and leaves the recorder stopped.
		start(1);
		assertTrue(TestHost.until(() -> broadcasts().contains(RecordUtil.RECORD_FILE_IS_EXIST), 5000));
		assertTrue(TestHost.until(() -> !recorder.getRecordStatus(), 5000));
	}

	@Test
	public void skipFramesFillATimeGapAfterTheFrameBeforeTheNextKeyFrame() throws Exception {
		start(1);
		// Frames 0 to 28 are written and 29 waits. Frame 30 then comes stamped at slot 60, leaving
		// slots 30 to 59 empty.
		stream(0, 30);
		afterAGap();
		List<byte[]> frames = frames(stop().get(0));
		byte[] before = frame(29);
		assertArrayEquals(before, frames.get(29));
		// Each empty slot gets a skip frame with frame 29's pic byte and a poc that grows by 2 per
		// slot, so slot 30 gets poc + 2 and slot 59 gets poc + 60.
		for (int s = 1; s <= 30; s++) {
			assertArrayEquals(skip(before[6], before[7] + 2 * s), frames.get(29 + s));
		}
		assertArrayEquals(frame(30), frames.get(60));
		// Frame 32 is still pending, so the total is 30 frames, 30 skips, frame 30 and frame 31,
		// which makes 62.
		assertEquals(62, frames.size());
	}

	@Test
	public void aNonReferenceFrameBeforeTheGapFollowsTheSkipFramesWithItsPicAndPocBytesPatched() throws Exception {
		start(1);
		stream(0, 29);
		RecordFrameObj small = frame(29, 29);
		small.setNonReference(1);
		recorder.putDataInQueue(small);
		afterAGap();
		List<byte[]> frames = frames(stop().get(0));
		byte[] last = frame(28);
		// Here the skips build on frame 28, the last frame before the marked one. 31 of them fill
		// slots 29 to 59, including frame 29's own slot, with poc steps 2 to 62.
		for (int s = 1; s <= 31; s++) {
			assertArrayEquals(skip(last[6], last[7] + 2 * s), frames.get(28 + s));
		}
		byte[] patched = frame(29);
		patched[6] = last[6];
		// Frame 29 is moved after the skips with frame 28's pic byte and the next step, 2 × 32 =
		// 64.
		patched[7] = (byte) (last[7] + 2 * 32);
		assertArrayEquals(patched, frames.get(60));
		assertArrayEquals(frame(30), frames.get(61));
	}

	@Test
	public void aRecordingShorterThanTheMinimumIsDeletedWithItsThumbnail() throws Exception {
		start(1);
		// The thumbnail broadcast is sent at start, before any frame is queued; the loop below
		// keeps the path from the last such broadcast.
		assertTrue(TestHost.until(() -> broadcasts().contains(RecordUtil.RECORD_THUMBNAIL), 5000));
		String path = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (RecordUtil.RECORD_THUMBNAIL.equals(intent.getAction()))
				path = intent.getStringExtra("ThumbnailPath");
		// the live screen saves the picture as the recording's .jpg
		File jpg = new File(path.replace(".avi", ".jpg"));
		Files.write(jpg.toPath(), new byte[] { 1 });
		// 59 frames written, two seconds (60) needed
		stream(0, 60);
		assertEquals(0, stop().size());
		assertFalse(jpg.exists());
		assertTrue(broadcasts().contains(RecordUtil.RECORD_FILE_FAIL));
	}
}
