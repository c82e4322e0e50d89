/*
 * Drives MemoryActivity against a device started at a given protocol version, covering the card's
 * space, the SD format and the SD speed test. open waits for total_storage to read 32 GB; start
 * alone is used where that never happens. The private fields mDataList, mFormatWaitCount,
 * mSdTestWaitCount, pDialog and service are read by reflection, so renaming them in MemoryActivity
 * breaks these tests.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.component.xclcharts.PieChart3DView;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xclcharts.chart.PieData;

import java.util.List;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class MemoryActivityTest {
	private Device device;
	private MemoryActivity memory;

	@After
	public void tearDown() {
		if (device != null) {
			device.stop();
		}
	}

	/** The device of that protocol version, the service linked to it, and the screen with the card's space. */
	private void open(int version) throws Exception {
		start(version);
		assertTrue(TestHost.until(() -> text(R.id.total_storage).equals("32 GB"), 5000));
	}

	private void start(int version) throws Exception {
		device = TestHost.startDevice(version);
		TestHost.linkService(version);
		memory = Robolectric.buildActivity(MemoryActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) memory.findViewById(id)).getText().toString();
	}

	/** The chart's free slice, in percent. */
	private double freeSlice() {
		PieChart3DView chart = (PieChart3DView) memory.findViewById(R.id.pieChart_view);
		List<PieData> slices = ReflectionHelpers.getField(chart, "mDataList");
		// Slice 1 is the free part; with 24 GB free of 32 GB it reads 75.
		return slices.get(1).getPercentage();
	}

	/** Taps format and confirms it. */
	private void format() {
		memory.findViewById(R.id.format_sd_scard_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
	}

	@Test
	public void showsTheSpaceFormatsWithStatusPollingAndRunsTheSpeedTest() throws Exception {
		open(1);
		assertEquals("24.0 GB", text(R.id.available_storage_space));
		assertEquals(75, freeSlice(), 0);

		format();
		// Formatting takes several status polls, hence the longer wait.
		assertTrue(TestHost.until(() -> text(R.id.available_storage_space).equals("32.0 GB"), 10000));
		// two polls answered 210 (formatting), the third success with the new space
		assertEquals(3, (int) ReflectionHelpers.getField(memory, "mFormatWaitCount"));
		// The device now reports the whole card free, and the chart follows at 100 percent.
		assertEquals(100, device.sdAvailable());
		assertEquals(100, freeSlice(), 0);
		// The progress dialog must be dismissed once the format ends.
		assertTrue(!((Dialog) ReflectionHelpers.getField(memory, "pDialog")).isShowing());

		memory.findViewById(R.id.sd_scard_test_layout).performClick();
		assertTrue(TestHost.until(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog, 10000));
		// two polls answered 212 (testing), the third success with the speeds
		assertEquals(3, (int) ReflectionHelpers.getField(memory, "mSdTestWaitCount"));
		// Both speeds are printed with one decimal and MB/s, one per line.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().matches(
				memory.getString(R.string.write_speed) + "=\\d+\\.\\d MB/s\n" + memory.getString(R.string.read_speed) + "=\\d+\\.\\d MB/s"));
	}

	@Test
	public void withNoCardTheSpaceQueryAsksForOne() throws Exception {
		// The property is set only around start so later tests get a device with a card; finally
		// clears it even when start throws.
		System.setProperty("device.card", "missing");
		try {
			start(1);
		} finally {
			System.clearProperty("device.card");
		}
		assertTrue(TestHost.until(() -> memory.getString(R.string.please_input_sdcard).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// With no card the space fields stay empty.
		assertEquals("", text(R.id.total_storage));
	}

	@Test
	public void protocolZeroFormatsAtOnceThenAsksForTheSpaceAndHasNoSpeedTest() throws Exception {
		open(0);
		// Protocol 0 hides the speed test row.
		assertEquals(View.GONE, memory.findViewById(R.id.sd_scard_test_layout).getVisibility());

		format();
		assertTrue(TestHost.until(() -> text(R.id.available_storage_space).equals("32.0 GB"), 5000));
		// Zero waits means the space was asked for straight after the format, with no status
		// polling.
		assertEquals(0, (int) ReflectionHelpers.getField(memory, "mFormatWaitCount"));
	}

	@Test
	public void aFormatWhileTheLinkIsDownFailsAndLeavesTheSpace() throws Exception {
		open(1);
		device.stop();
		// Reads the activity's own service through reflection to wait until it sees the socket
		// down.
		assertTrue(TestHost.until(() -> !((MessageService) ReflectionHelpers.getField(memory, "service")).isSocketAlive(), 5000));

		format();
		assertTrue(TestHost.until(() -> memory.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("24.0 GB", text(R.id.available_storage_space));
		// The device's free space stays at 75, so the format never reached it.
		assertEquals(75, device.sdAvailable());

		// Clearing the toast makes the next wait depend on the speed test's own failure toast.
		ShadowToast.reset();
		memory.findViewById(R.id.sd_scard_test_layout).performClick();
		assertTrue(TestHost.until(() -> memory.getString(R.string.send_command_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The progress dialog must not be left showing after a failed send.
		assertFalse(((Dialog) ReflectionHelpers.getField(memory, "pDialog")).isShowing());
	}
}
