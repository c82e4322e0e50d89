package com.talrinex.smarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dash.Const;
import com.service.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import device.Device;

/**
 * The thumbnail queues behind the file screens (DownloadFileUtil for protocol 1 and the protected
 * files, DownloadFileUtil1 for protocol 0 and the pictures) against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileUtilTest {
	/**
	 * Three recordings that have thumbnails on the device, queued by the tests in this order.
	 */
	private static final String[] THUMBNAILS = { "20261217_101500_12.jpg", "20261217_102000_5.jpg", "20261217_102500_8.jpg" };
	/** The damaged recording has no thumbnail. */
	private static final String MISSING = "20261217_103000_10.jpg";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One list for all three actions, in arrival order; broadcasts() filters it by action.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Device device;
	private MessageService service;
	private DownloadFileUtil queue;

	@Before
	public void setUp() throws Exception {
		// Clears what earlier tests cached, so a thumbnail counts as fetched only when this test
		// fetched it.
		TestHost.delete(new File(Const.download_path));
		for (String action : new String[] { DownloadFileUtil.BROADCAST_RENEW_LIST, "BROADCAST_DOWNLOAD_FILE", "BROADCAST_DOWNLOAD_FILE_FINISH" }) {
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, new IntentFilter(action));
		}
		device = TestHost.startDevice(1);
		// Waits until the service is linked and speaks protocol 1 before any queue is built.
		service = TestHost.linkService(1).get();
		queue = new DownloadFileUtil(service, app);
		queue.setDownloadThumbnailType(DownloadFileUtil.RECORD_THUMBNAIL);
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private List<Intent> broadcasts(String action) {
		return received.stream().filter(i -> i.getAction().equals(action)).collect(Collectors.toList());
	}

	private static File cached(String name) {
		// Where a fetched record thumbnail is cached on the phone.
		return new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, name);
	}

	@Test
	public void theLastQueuedIsFetchedFirstAndACachedOneIsNotQueued() {
		for (int i = 0; i < THUMBNAILS.length; i++) {
			// The third argument, i, is each object's position in the list.
			queue.putNodeFile(new DownloadObject(THUMBNAILS[i], DownloadFileUtil.RECORD_THUMBNAIL, i), DownloadFileUtil.RECORD_THUMBNAIL);
		}
		queue.setDownloadState(true);
		assertEquals(DownloadFileUtil.DOWNLOAD_CMD_SUCCESS, queue.StartDownload(0));
		// One RENEW_LIST broadcast per fetched thumbnail, three in all.
		assertTrue(TestHost.until(() -> broadcasts(DownloadFileUtil.BROADCAST_RENEW_LIST).size() == 3, 5000));
		// Fetch order is 2, 1, 0: the last one queued comes first.
		assertEquals(Arrays.asList(THUMBNAILS[2], THUMBNAILS[1], THUMBNAILS[0]), broadcasts(DownloadFileUtil.BROADCAST_RENEW_LIST)
				.stream().map(i -> i.getStringExtra("filename")).collect(Collectors.toList()));
		assertTrue(cached(THUMBNAILS[0]).exists());

		// THUMBNAILS[0] is already cached, so this put leaves the list empty, which StartDownload
		// reports as LIST_IS_EMPTY once the queue is idle and armed again.
		queue.putNodeFile(new DownloadObject(THUMBNAILS[0], DownloadFileUtil.RECORD_THUMBNAIL), DownloadFileUtil.RECORD_THUMBNAIL);
		assertTrue(TestHost.until(() -> !queue.isDownload(), 5000));
		queue.setDownloadState(true);
		assertEquals(DownloadFileUtil.LIST_IS_EMPTY, queue.StartDownload(0));
	}

	@Test
	public void itStopsWhenOffWhilePuttingWhenForcedAndWhileAFileIsOnItsWay() {
		queue.putNodeFile(new DownloadObject(THUMBNAILS[0], DownloadFileUtil.RECORD_THUMBNAIL), DownloadFileUtil.RECORD_THUMBNAIL);
		// Not yet armed, so the queue answers DOWNLOAD_STOP.
		assertEquals(DownloadFileUtil.DOWNLOAD_STOP, queue.StartDownload(0));
		queue.setDownloadState(true);
		queue.setPutThumbnailFlag(true);
		// While thumbnails are being put, the queue answers DOWNLOAD__PUT_THUMBNAIL instead of
		// fetching.
		assertEquals(DownloadFileUtil.DOWNLOAD__PUT_THUMBNAIL, queue.StartDownload(0));
		queue.setPutThumbnailFlag(false);
		// Armed again before the force-stop check so that only the force flag decides the result.
		queue.setDownloadState(true);
		queue.setForceStopFlag(true);
		assertEquals(DownloadFileUtil.DOWNLOAD_FORCE_STOP, queue.StartDownload(0));
		// A forced stop drops the state back to STAE_OF_NONE.
		assertEquals(DownloadFileUtil.STAE_OF_NONE, queue.getDownloadState());

		queue.setForceStopFlag(false);
		assertEquals(DownloadFileUtil.DOWNLOAD_CMD_SUCCESS, queue.StartDownload(0));
		// A second call while the first file is on its way answers DOWNLOADING, and the state
		// stays at STAE_OF_DONWLOAD_CMD until the finish.
		assertEquals(DownloadFileUtil.DOWNLOADING, queue.StartDownload(0));
		assertEquals(DownloadFileUtil.STAE_OF_DONWLOAD_CMD, queue.getDownloadState());
		assertTrue(TestHost.until(() -> queue.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH, 5000));
		assertTrue(cached(THUMBNAILS[0]).exists());
	}

	@Test
	public void aDownloadThatCannotBeSentLeavesTheQueueFreeForTheNext() throws Exception {
		DownloadFileUtil1 queue1 = new DownloadFileUtil1(service, app);
		queue1.setDownloadThumbnailType(DownloadFileUtil1.RECORD_THUMBNAIL);
		// Armed only here: its success at the end, with no re-arming, shows the failed send left
		// it ready.
		queue1.setDownloadState(true);
		for (int i = 0; i < 2; i++) {
			queue.putNodeFile(new DownloadObject(THUMBNAILS[i], DownloadFileUtil.RECORD_THUMBNAIL), DownloadFileUtil.RECORD_THUMBNAIL);
			queue1.putNodeFile(new DownloadObject(THUMBNAILS[i], DownloadFileUtil1.RECORD_THUMBNAIL), DownloadFileUtil1.RECORD_THUMBNAIL);
		}
		queue.setDownloadState(true);
		device.stop();
		assertTrue(TestHost.until(() -> !service.isSocketAlive(), 5000));
		// With the socket down, neither queue can send its command.
		assertEquals(DownloadFileUtil.DOWNLOAD_CMD_FAIL, queue.StartDownload(0));
		assertEquals(DownloadFileUtil1.DOWNLOAD_CMD_FAIL, queue1.StartDownload());

		// A new Device replaces the stopped one, so tearDown stops this one.
		device = TestHost.startDevice(1);
		service.reconnect();
		assertTrue(TestHost.until(() -> service.isSocketAlive(), 5000));
		// queue was armed before the failure and is retried without re-arming.
		assertEquals(DownloadFileUtil.DOWNLOAD_CMD_SUCCESS, queue.StartDownload(0));
		// the other queue's turn once this one is through
		assertTrue(TestHost.until(() -> !queue.isDownload(), 5000));
		assertEquals(DownloadFileUtil1.DOWNLOAD_CMD_SUCCESS, queue1.StartDownload());
	}

	@Test
	public void aThumbnailThatDoesNotComeIsTriedThreeTimesMoreThenTold() {
		// The toast text is the file name, a space, then the download_fail string.
		String told = MISSING + " " + app.getString(R.string.download_fail);
		queue.putNodeFile(new DownloadObject(MISSING, DownloadFileUtil.RECORD_THUMBNAIL), DownloadFileUtil.RECORD_THUMBNAIL);
		queue.setDownloadState(true);
		queue.StartDownload(0);
		assertTrue(TestHost.until(() -> ShadowToast.showedToast(told), 5000));
		// Four DOWNLOAD_FILE broadcasts: the first try plus three retries.
		assertEquals(4, broadcasts("BROADCAST_DOWNLOAD_FILE").size());
		assertEquals(130, broadcasts("BROADCAST_DOWNLOAD_FILE").get(0).getIntExtra("status", 0) & 0xFF);

		// protocol 0's queue: the same count, each try closed with a finish command
		queue.unRegisterReceiver();
		DownloadFileUtil1 queue1 = new DownloadFileUtil1(service, app);
		queue1.setDownloadThumbnailType(DownloadFileUtil1.RECORD_THUMBNAIL);
		// queue1 is neither armed nor started here: the put alone sets its fetch going, as the
		// second toast shows.
		queue1.putNodeFile(new DownloadObject(MISSING, DownloadFileUtil1.RECORD_THUMBNAIL), DownloadFileUtil1.RECORD_THUMBNAIL);
		assertTrue(TestHost.until(() -> ShadowToast.shownToastCount() == 2, 5000));
		// Eight in all: the first queue's four plus queue1's four tries.
		assertEquals(8, broadcasts("BROADCAST_DOWNLOAD_FILE").size());
		assertEquals(4, broadcasts("BROADCAST_DOWNLOAD_FILE_FINISH").size());
	}
}
