package com.component.gridviewlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.bravador.RTSPClient2;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;
import com.ui.CamAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The device's recordings through FileTypeActivity's record button: FileActivity for protocol 1,
 * FileActivity1 for protocol 0, against the device stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RecordFilesTest extends FileScreens {
	/**
	 * Protocol version of this run, 0 or 1, taken from versions().
	 */
	private final int version;
	/**
	 * Set by openRecords: the opened screen and its grid, which every test reads afterwards.
	 */
	private Activity records;
	private GridView grid;

	@ParameterizedRobolectricTestRunner.Parameters(name = "protocol {0}")
	public static Collection<Object[]> versions() {
		// Runs every test twice, once per protocol, and the name pattern labels each run "protocol
		// 0" or "protocol 1".
		return Arrays.asList(new Object[][] { { 0 }, { 1 } });
	}

	public RecordFilesTest(int version) {
		this.version = version;
	}

	/** Opens the record screen and waits for its list (count entries). */
	private void openRecords(String card, boolean breaks, int count) throws Exception {
		start(version, card, breaks);
		records = open(R.id.btn_record);
		// Version 1 must land on FileActivity and version 0 on FileActivity1, so a wrong mapping
		// fails before any list check.
		assertEquals(version == 1 ? FileActivity.class : FileActivity1.class, records.getClass());
		grid = records.findViewById(R.id.gridView);
		// untilClocked moves the main looper's clock on 20 ms a pass so the screen's delayed
		// loading runs; after 5000 ms of wall time it returns false and the assertion fails.
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == count, 5000));
	}

	private String name(int position) {
		// Each adapter item is a map whose "text" entry holds the recording's file name.
		return (String) ((Map<?, ?>) grid.getAdapter().getItem(position)).get("text");
	}

	@Test
	public void listsTheRecordingsWithTheirThumbnails() throws Exception {
		openRecords(null, false, RECORDS.length);
		for (int i = 0; i < RECORDS.length; i++) {
			assertEquals(RECORDS[i], name(i));
		}
		// Only the first three recordings have thumbnails; the fourth is the damaged one checked
		// below.
		for (int i = 0; i < 3; i++) {
			// The first path names the card's file and the second the phone's cached copy under
			// tmp/record, the folder the phone() check below reads.
			assertSame("record/" + jpg(RECORDS[i]), "tmp/record/" + jpg(RECORDS[i]));
			// the grid has shown it
			Map<?, ?> item = (Map<?, ?>) grid.getAdapter().getItem(i);
			// The item is captured once so that each pass reads the same map until its
			// "thumbnailFinish" entry turns true.
			assertTrue(TestHost.untilClocked(() -> Boolean.TRUE.equals(item.get("thumbnailFinish")), 5000));
		}
		// the damaged recording has none: tried again three times, then told
		assertTrue(TestHost.untilClocked(() -> toasted(jpg(RECORDS[3]) + " " + records.getString(R.string.download_fail)), 5000));
		// No partial thumbnail may be left behind in the phone's cache.
		assertFalse(phone("tmp/record/" + jpg(RECORDS[3])).exists());
	}

	@Test
	public void downloadsTheJpgThenTheVideoWithProgress() throws Exception {
		openRecords(null, false, RECORDS.length);
		// Progress values recorded before the click are skipped, so only this download's percents
		// count.
		int before = percents().size();
		choose(grid, 0).findViewById(R.id.positive_btn).performClick();
		// The jpg goes to the phone's record/thumbnail folder, the video itself to record.
		assertSame("record/" + jpg(RECORDS[0]), "record/thumbnail/" + jpg(RECORDS[0]));
		assertSame("record/" + RECORDS[0], "record/" + RECORDS[0]);
		assertTrue(TestHost.untilClocked(() -> toasted(R.string.setting_command_success), 5000));
		List<Integer> percents = percents().subList(before, percents().size());
		// More than three updates ending at exactly 100 show stepwise progress rather than one
		// jump; the list itself is the failure message.
		assertTrue(percents.toString(), percents.size() > 3 && percents.get(percents.size() - 1) == 100);
		// pDialog is the screen's private progress dialog, read by reflection; it must end at 100
		// and be closed.
		ProgressDialog progress = ReflectionHelpers.getField(records, "pDialog");
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void aBrokenDownloadContinuesFromItsPosition() throws Exception {
		openRecords(null, true, RECORDS.length);
		choose(grid, 0).findViewById(R.id.positive_btn).performClick();
		CamAlertDialog carryOn = dialog(records.getString(R.string.download_fail));
		assertEquals(records.getString(R.string.continue_downloading), text(carryOn, R.id.text_message));
		assertTrue(toasted(R.string.download_fail));
		// The phone keeps the half it got; for example, a 2,000,000-byte file leaves 1,000,000
		// bytes, and continuing starts from that position.
		assertEquals(card("record/" + RECORDS[0]).length() / 2, phone("record/" + RECORDS[0]).length());

		// Confirming the continue dialog resumes the same file, and the finished copy must then
		// match the card's.
		carryOn.findViewById(R.id.positive_btn).performClick();
		assertSame("record/" + RECORDS[0], "record/" + RECORDS[0]);
		assertTrue(TestHost.untilClocked(() -> toasted(R.string.setting_command_success), 5000));
	}

	@Test
	public void tooLittleSpaceIsToldAndTheWaitGoes() throws Exception {
		openRecords(null, false, RECORDS.length);
		// Set only after the list has loaded, so just the download meets the 100 MB free.
		TestHost.phoneStorage(100);
		choose(grid, 0).findViewById(R.id.positive_btn).performClick();
		assertTrue(TestHost.untilClocked(() -> toasted(R.string.less_than_available_space), 5000));
		// The wait overlay must be gone once the toast has shown.
		assertEquals(View.GONE, records.findViewById(R.id.rl_progress_wait).getVisibility());
	}

	@Test
	public void deleteRemovesTheEntryAndTheDevicesFile() throws Exception {
		openRecords(null, false, RECORDS.length);
		// The neutral button deletes; entry 1 is chosen so that entry 2 can be seen moving into
		// its place.
		choose(grid, 1).findViewById(R.id.Neutral_btn).performClick();
		assertTrue(TestHost.untilClocked(() -> grid.getAdapter().getCount() == RECORDS.length - 1, 5000));
		assertEquals(RECORDS[2], name(1));
		// Both the video and its jpg must be gone from the card.
		assertFalse(card("record/" + RECORDS[1]).exists());
		assertFalse(card("record/" + jpg(RECORDS[1])).exists());
		assertTrue(toasted(R.string.setting_command_success));
	}

	@Test
	public void playOpensThePlayerWithTheFile() throws Exception {
		openRecords(null, false, RECORDS.length);
		// The negative button plays the entry.
		choose(grid, 2).findViewById(R.id.negative_btn).performClick();
		Intent play = shadowOf(records).getNextStartedActivity();
		assertEquals(RTSPClient2.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("isPlayback", false));
		assertEquals(RECORDS[2], play.getStringExtra("playbackFile"));
		// The default of -1 makes a missing type extra fail, so this checks both that it is
		// present and that it is 0.
		assertEquals(0, play.getIntExtra("type", -1));
	}

	@Test
	public void aMissingCardIsTold() throws Exception {
		// A missing card leaves the list empty, so openRecords waits for a count of 0.
		openRecords("missing", false, 0);
		assertTrue(TestHost.untilClocked(() -> toasted(R.string.please_input_sdcard), 5000));
		// The empty-state image shows, and the progress dialog must not be left open.
		assertEquals(View.VISIBLE, records.findViewById(R.id.image_no_data).getVisibility());
		assertFalse(((ProgressDialog) ReflectionHelpers.getField(records, "pDialog")).isShowing());
	}
}
