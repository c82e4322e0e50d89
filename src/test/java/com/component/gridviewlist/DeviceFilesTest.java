/*
 * Exercises the device's picture screen and protected-file screen through FileScreens: open the
 * screen from FileTypeActivity, wait for its list to fill, then tap an item and one of the select
 * dialog's buttons. Pictures run on protocol 1, protected files on protocols 0 and 1. Results are
 * checked by byte comparison of the card and phone copies, by toasts, and by the intent started
 * for playback. One test forces the thumbnail downloader into a busy state to check that leaving
 * mid-download does not crash.
 */
package com.component.gridviewlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.bravador.RTSPClient2;
import com.talrinex.smarp.DownloadFileUtil1;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures (FilePicActivity1) and protected files (FileProtectActivity), one screen
 * each for both protocols, through FileTypeActivity's buttons against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest extends FileScreens {
	/**
	 * Set by openProtected and read by cell, so cell only works after openProtected.
	 */
	private FileProtectActivity protect;

	/** Opens the pictures once their grid lists them all. */
	private FilePicActivity1 openPictures() throws Exception {
		// Protocol 1, default card, downloads not broken.
		start(1, null, false);
		FilePicActivity1 pictures = open(R.id.btn_pic);
		GridView grid = pictures.findViewById(R.id.gridView);
		// Waits until the grid has one item per card picture.
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == PICTURES.length, 5000));
		return pictures;
	}

	@Test
	public void picturesAreListedWithThumbnailsAndDownloaded() throws Exception {
		GridView grid = openPictures().findViewById(R.id.gridView);
		for (int i = 0; i < PICTURES.length; i++) {
			assertEquals(PICTURES[i], ((Map<?, ?>) grid.getAdapter().getItem(i)).get("text"));
			// Each grid thumbnail on the phone under tmp/pic must match the card's picture byte
			// for byte.
			assertSame("picture/" + PICTURES[i], "tmp/pic/" + PICTURES[i]);
		}

		// The positive button on the second picture downloads it to the phone's picture folder and
		// shows a success toast.
		choose(grid, 1).findViewById(R.id.positive_btn).performClick();
		assertSame("picture/" + PICTURES[1], "picture/" + PICTURES[1]);
		assertTrue(TestHost.untilClocked(() -> toasted(R.string.setting_command_success), 5000));
	}

	@Test
	public void afterADeleteTheLastPicturesPreviewHasNoNextArrow() throws Exception {
		FilePicActivity1 pictures = openPictures();
		GridView grid = pictures.findViewById(R.id.gridView);
		// The negative button deletes the first picture, and the grid shrinks by one.
		choose(grid, 0).findViewById(R.id.negative_btn).performClick();
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == PICTURES.length - 1, 5000));

		// After the delete, position PICTURES.length - 2 is the last picture. Its preview opens
		// from the Neutral button and has the img_right view.
		choose(grid, PICTURES.length - 2).findViewById(R.id.Neutral_btn).performClick();
		assertTrue(TestHost.untilClocked(() -> ReflectionHelpers.getField(pictures, "img_right") != null, 5000));
		// Lets 200 ms pass so the preview can set the arrow's visibility.
		TestHost.untilClocked(() -> false, 200);
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(pictures, "img_right")).getVisibility());
	}

	@Test
	public void backTwiceWhileThumbnailsAreOnTheirWayLeavesWithoutACrash() throws Exception {
		FilePicActivity1 pictures = openPictures();
		// Waits until every thumbnail is on the phone before faking the busy state.
		assertTrue(TestHost.untilClocked(() -> phone("tmp/pic").list() != null && phone("tmp/pic").list().length == PICTURES.length, 5000));
		Object thumbnails = ReflectionHelpers.getField(pictures, "downloadFileUtil");
		// the queue is busy fetching a thumbnail
		ReflectionHelpers.setField(thumbnails, "gl_state", DownloadFileUtil1.STAE_OF_DONWLOAD_CMD);
		List<Throwable> crashes = new ArrayList<>();
		// Exceptions from any thread are collected here instead of crashing. The old handler comes
		// back in finally, so later tests are not affected.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			pictures.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Two back presses while the downloader still reports a fetch in progress.
			pictures.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			TestHost.untilClocked(() -> false, 300);
			// Switching the state to the finished reply lets the screen finish; then 300 ms more
			// catches late crashes.
			ReflectionHelpers.setField(thumbnails, "gl_state", DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER);
			assertTrue(TestHost.untilClocked(pictures::isFinishing, 5000));
			TestHost.untilClocked(() -> false, 300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Compares with an empty list so that a failure prints the collected exceptions.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/** Opens the protected files; they fill the first row of nine cells. */
	private GridView openProtected(int version) throws Exception {
		start(version, null, false);
		protect = open(R.id.btn_protect);
		ListView list = protect.findViewById(R.id.listView);
		// Both protected files sit in the single first row.
		assertTrue(TestHost.untilClocked(() -> list.getChildCount() == 1, 5000));
		return list.getChildAt(0).findViewById(R.id.gridViewList);
	}

	private String cell(int position) {
		// Reads a cell's name from the first row's data; positions past the last file give null.
		return ((ListViewData) protect.listViewAdapter.getItem(0)).getGridViewName(position);
	}

	@Test
	public void protectedFilesAreListedWithThumbnailsAndDownloaded() throws Exception {
		GridView row = openProtected(0);
		for (int i = 0; i < PROTECTED.length; i++) {
			assertEquals(PROTECTED[i], cell(i));
			// jpg swaps the video extension, so each thumbnail from the card's protect folder must
			// match its copy in the phone's tmp/protect.
			assertSame("protect/" + jpg(PROTECTED[i]), "tmp/protect/" + jpg(PROTECTED[i]));
		}
		assertNull(cell(PROTECTED.length));

		// The positive button downloads both the thumbnail, to protect/thumbnail on the phone, and
		// the video itself.
		choose(row, 0).findViewById(R.id.positive_btn).performClick();
		assertSame("protect/" + jpg(PROTECTED[0]), "protect/thumbnail/" + jpg(PROTECTED[0]));
		assertSame("protect/" + PROTECTED[0], "protect/" + PROTECTED[0]);
		assertTrue(TestHost.untilClocked(() -> toasted(R.string.setting_command_success), 5000));
	}

	@Test
	public void aProtectedFilePlaysAndIsDeleted() throws Exception {
		GridView row = openProtected(1);
		// The negative button starts RTSPClient2 in playback mode for that file, with type 1.
		choose(row, 1).findViewById(R.id.negative_btn).performClick();
		Intent play = shadowOf(protect).getNextStartedActivity();
		assertEquals(RTSPClient2.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("isPlayback", false));
		assertEquals(PROTECTED[1], play.getStringExtra("playbackFile"));
		assertEquals(1, play.getIntExtra("type", -1));

		// The Neutral button on the first cell deletes it on the card, so the remaining file moves
		// to cell 0.
		choose(row, 0).findViewById(R.id.Neutral_btn).performClick();
		// the screen fetches the index again
		assertTrue(TestHost.untilClocked(() -> PROTECTED[1].equals(cell(0)) && cell(1) == null, 5000));
		assertFalse(card("protect/" + PROTECTED[0]).exists());
		assertFalse(card("protect/" + jpg(PROTECTED[0])).exists());
	}
}
