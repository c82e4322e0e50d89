/*
 * Runs PlayerActivity under Robolectric with TestHost's video decoder. play opens a file through
 * the playFile extra and then reports the surface as created, and text reads what a view shows;
 * RecordUtilTest uses both. One test plays a copied 5-second mp4, pausing, seeking and playing to
 * the end. The other opens an empty .avi and answers the damaged-file dialog. Each test assigns
 * player, and tearDown ends it in pause, stop, destroy order.
 */
package com.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dash.Const;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import device.Card;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private ActivityController<PlayerActivity> player;

	@Before
	public void setUp() {
		TestHost.videoDecoder();
	}

	@After
	public void tearDown() {
		player.pause().stop().destroy();
	}

	/** Opens the file as FileManagerActivity does; Android then makes the video's surface. */
	public static ActivityController<PlayerActivity> play(File file) {
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("playFile", file.getPath()))
				.setup();
		// setup has already taken the activity through resume; the surface is reported only
		// afterwards.
		TestHost.surfaceCreated(player.get().findViewById(R.id.sv));
		return player;
	}

	public static String text(ActivityController<PlayerActivity> player, int id) {
		return ((TextView) player.get().findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(player, id);
	}

	private void click() {
		player.get().findViewById(R.id.play_btn).performClick();
	}

	@Test
	public void playsADownloadedFileWithItsLengthPausesAndSeeks() throws Exception {
		File card = Files.createTempDirectory("card").toFile();
		new Card(card).make();
		File file = new File(Const.download_path + "/record/20261217_102000_5.mp4");
		file.getParentFile().mkdirs();
		// The file is copied from the card's record folder into the download folder, so the player
		// opens it as a downloaded file.
		Files.copy(new File(card, "card/record/" + file.getName()).toPath(), file.toPath());

		player = play(file);
		// The title is the file name without its extension.
		assertEquals("20261217_102000_5", text(R.id.title_text));
		assertEquals("00:00:05", text(R.id.total_time));
		assertTrue(TestHost.until(() -> text(R.id.now_time).equals("00:00:01/"), 3000));
		assertEquals(player.get().getString(R.string.resolution) + " 1280 x 720", text(R.id.tv_resolution));
		assertEquals(player.get().getString(R.string.fps) + " 30", text(R.id.tv_fps));

		click();
		// With a condition that is never true, until just waits out its timeout.
		TestHost.until(() -> false, 300);
		String paused = text(R.id.now_time);
		TestHost.until(() -> false, 1500);
		// An unchanged time after another 1.5 s shows that playback is paused.
		assertEquals(paused, text(R.id.now_time));
		click();

		SeekBar seek = player.get().findViewById(R.id.seek);
		seek.setProgress(4);
		// setProgress does not call the touch callbacks, so onStopTrackingTouch is called directly
		// to seek to second 4.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("00:00:04/", text(R.id.now_time));
		// the last second plays, then the player stops and clears its frame rate
		assertTrue(TestHost.until(() -> text(R.id.tv_fps).equals(player.get().getString(R.string.fps) + " "), 3000));
	}

	@Test
	public void anEmptyFileShowsTheDamagedFileDialogWhoseOkCloses() throws Exception {
		File file = new File(Const.download_path + "/record/empty.avi");
		file.getParentFile().mkdirs();
		// createNewFile leaves a zero-byte file.
		file.createNewFile();

		player = play(file);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(player.get().getString(R.string.file_damage),
				((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
		dialog.findViewById(R.id.positive_btn).performClick();
		assertTrue(player.get().isFinishing());
	}
}
