/*
 * Checks how the file screens read the device's list files and use their seed. One test writes
 * list files straight to the paths the service uses, with no device running, and broadcasts the
 * actions that make the screens read them. The other two run a device: the first checks that the
 * list's seed decides whether cached record thumbnails are kept, and the second checks that a card
 * reported as being read is asked again.
 */
package com.component.gridviewlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * The rules the lists rest on: what a list's lines mean to the screens, the seed that its digit
 * lines make and that keeps or drops the cached thumbnails, a card being read.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListTest extends FileScreens {
	/**
	 * The seed is stored in the application's default preferences under
	 * SHARED_PREFERENCE_RECORD_SEED.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static String name(GridView grid, int position) {
		// Grid items are maps with the file name under "text".
		return (String) ((Map<?, ?>) grid.getAdapter().getItem(position)).get("text");
	}

	@Test
	public void fileLinesAreListedInOrderAndOtherLinesSkipped() throws Exception {
		// no device: the lists are put where MessageService writes them
		TestHost.registerService();
		// Set by hand, since no device reports a protocol in this test.
		Const.Current_version = 0;
		// The download folder is cleared and recreated so that only the lists written below are
		// read.
		TestHost.delete(new File(Const.download_path));
		new File(Const.file_list_path).getParentFile().mkdirs();
		// A header, two digit lines, three file lines and an error line. Only the two video lines
		// are listed, a_1.mp4 first even though b_2.avi comes first in the file.
		Files.write(new File(Const.file_list_path).toPath(),
				"filelist.txt\n2026\n1217\nb_2.avi,10\na_1.mp4,20\nc.jpg,5\nerror: unknown\n".getBytes());
		// Only the two .jpg lines are listed; v.avi is skipped.
		Files.write(new File(Const.pic_file_index_path).toPath(), "pic.txt\nb.jpg,1\na.jpg,2\nv.avi,3\n".getBytes());

		FileActivity1 records = open(R.id.btn_record);
		// The broadcast makes the records screen read the list file.
		records.sendBroadcast(new Intent("BROADCAST_GET_VIDEO_LIST"));
		GridView grid = records.findViewById(R.id.gridView);
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == 2, 2000));
		assertEquals("a_1.mp4", name(grid, 0));
		assertEquals("b_2.avi", name(grid, 1));
		// The seed is the two digit lines joined and parsed as one int.
		assertEquals(20261217, prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0));

		// The picture screen reads its own index file when it gets BROADCAST_GET_INDEX_FILE.
		FilePicActivity1 pictures = open(R.id.btn_pic);
		pictures.sendBroadcast(new Intent("BROADCAST_GET_INDEX_FILE"));
		GridView pics = pictures.findViewById(R.id.gridView);
		assertTrue(TestHost.untilClocked(() -> pics.getAdapter().getCount() == 2, 2000));
		assertEquals("a.jpg", name(pics, 0));
		assertEquals("b.jpg", name(pics, 1));
	}

	@Test
	public void theSeedKeepsTheCachedThumbnailsUntilItChanges() throws Exception {
		start(1, null, false);
		// A leftover file in the record thumbnail cache; opening the screen with a new seed must
		// delete it.
		File stale = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, "stale.jpg");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		FileActivity records = open(R.id.btn_record);
		GridView grid = records.findViewById(R.id.gridView);
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == RECORDS.length, 5000));
		assertFalse(stale.exists());
		List<String> lines = Files.readAllLines(new File(Const.file_list_path).toPath());
		// The seed joins the list's first two lines, so lines "12" and "34" would give 1234. It is
		// stored in the preferences and broadcast with BROADCAST_SEED.
		int seed = Integer.parseInt(lines.get(0) + lines.get(1));
		assertEquals(seed, prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0));
		assertEquals(seed, received("BROADCAST_SEED").get(0).getIntExtra("seed", 0));

		// the same card again: what is cached stays
		records.findViewById(R.id.title_icon).performClick();
		// The screen must finish and be destroyed before the records screen is opened again.
		assertTrue(TestHost.untilClocked(records::isFinishing, 10000));
		screen.pause().stop().destroy();
		// The file is recreated, and the same card gives the same seed, so it must survive the
		// second open.
		stale.createNewFile();
		GridView again = open(R.id.btn_record).findViewById(R.id.gridView);
		assertTrue(TestHost.untilClocked(() -> again.getAdapter().getCount() == RECORDS.length, 5000));
		assertTrue(stale.exists());
	}

	@Test
	public void aCardBeingReadIsAskedAgainUntilItAnswers() throws Exception {
		// With the "reading" card the device first reports the card as busy, and the list still
		// arrives within 8 s.
		start(0, "reading", false);
		GridView grid = open(R.id.btn_record).findViewById(R.id.gridView);
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == RECORDS.length, 8000));
		// Exactly two busy reports before the list loads.
		assertEquals(2, received("BROADCAST_SD_CARD_IS_READING").size());
	}
}
