package com.talrinex.smarp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dash.Const;
import com.device.DeviceCommand;
import com.service.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import device.Device;

/** Where MessageService writes what the device sends: each download type's folder, each list's file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDestinationTest {
	private final DeviceCommand cmd = new DeviceCommand();
	private final List<Intent> received = new ArrayList<>();
	private Device device;
	private MessageService service;

	@Before
	public void setUp() throws Exception {
		TestHost.delete(new File(Const.download_path));
		for (String action : new String[] { "BROADCAST_DOWNLOAD_FILE", "BROADCAST_GET_VIDEO_LIST", "BROADCAST_GET_INDEX_FILE" }) {
			RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, new IntentFilter(action));
		}
		device = TestHost.startDevice(1);
		service = TestHost.registerService().startCommand(0, 1).get();
		assertTrue(TestHost.until(service::isSocketAlive, 5000));
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private long replies(String action) {
		return received.stream().filter(i -> i.getAction().equals(action)).count();
	}

	/** Sends the command and waits for its reply (the file is in by then). */
	private void ask(String command, String action) {
		long before = replies(action);
		assertTrue(service.send(command));
		assertTrue(TestHost.until(() -> replies(action) > before, 5000));
	}

	@Test
	public void eachDownloadTypeHasItsFolder() throws Exception {
		String record = "20261217_102500_8.avi";
		String protect = "20261217_101700_6.avi";
		String picture = "20261217_102100.jpg";
		// download type, the device's file type, file, the phone's folder
		Object[][] types = { { 0, 0, record, "record" }, { 1, 1, protect, "protect" }, { 2, 2, picture, "picture" },
				{ 3, 2, picture, "tmp/pic" }, { 4, 4, "20261217_102500_8.jpg", "tmp/record" },
				{ 5, 4, "20261217_102500_8.jpg", "record/thumbnail" }, { 6, 5, "20261217_101700_6.jpg", "protect/thumbnail" },
				{ 7, 5, "20261217_101700_6.jpg", "tmp/protect" } };
		String[] cardFolders = { "record", "protect", "picture", null, "record", "protect" };
		for (Object[] t : types) {
			String name = (String) t[2];
			service.setDownloadFile(name, false);
			service.setDownloadFileType((Integer) t[0]);
			ask(cmd.DownloadFile(name, 0, (Integer) t[1], 9).toString(), "BROADCAST_DOWNLOAD_FILE");
			File sent = new File(device.getFolder(), "card/" + cardFolders[(Integer) t[1]] + "/" + name);
			File got = new File(Const.download_path + "/" + t[3], name);
			assertArrayEquals(got.getPath(), Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));
		}
	}

	@Test
	public void eachListGoesWhereItsTagPutsIt() throws Exception {
		service.getList();
		ask(cmd.GetVideoList().toString(), "BROADCAST_GET_VIDEO_LIST");
		assertTrue(lines(Const.file_list_path).contains("20261217_102500_8.avi"));
		service.setIndexfileTag(101);
		ask(cmd.GetIndexFile(1).toString(), "BROADCAST_GET_INDEX_FILE");
		assertTrue(lines(Const.pic_file_index_path).contains("20261217_102100.jpg"));
		service.setIndexfileTag(100);
		ask(cmd.GetIndexFile(2).toString(), "BROADCAST_GET_INDEX_FILE");
		assertTrue(lines(Const.protect_file_index_path).contains("20261217_101700_6.avi"));
		service.getList();
		new File(Const.file_list_path).delete();
		ask(cmd.GetIndexFile(0).toString(), "BROADCAST_GET_INDEX_FILE");
		assertTrue(lines(Const.file_list_path).contains("20261217_102500_8.avi"));
	}

	/** The names of a list. */
	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath()).stream().map(l -> l.split(",")[0]).collect(Collectors.toList());
	}
}
