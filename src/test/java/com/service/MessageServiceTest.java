package com.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Registered twice, once per action, so received keeps every broadcast in the order it came.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private final DeviceCommand cmd = new DeviceCommand();
	private Device device;
	private MessageService service;

	@Before
	public void setUp() throws Exception {
		// Set to 1 before the protocol-0 device links, so reading 0 afterwards proves the connect
		// itself set the version.
		Const.Current_version = 1;
		app.registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
		app.registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
		device = TestHost.startDevice(0);
		service = TestHost.registerService().startCommand(0, 1).get();
		// Exactly one broadcast, the connect, must arrive before a test runs, and later counts
		// build on it.
		assertTrue(TestHost.until(() -> received.size() == 1, 5000));
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/**
	 * Returns null while no broadcast of that action has come, which the waits poll for.
	 */
	private Intent reply(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(action)) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void eachConnectTellsTheDevicesVersionAndRepliesComeWithTypedExtras() {
		assertEquals("broadcast_socket_connect", received.get(0).getAction());
		assertEquals(0, Const.Current_version);

		assertTrue(service.send(cmd.GetRecordStatus().toString()));
		assertTrue(TestHost.until(() -> reply("BROADCAST_GET_RECORD_STATUS") != null, 5000));
		Intent status = reply("BROADCAST_GET_RECORD_STATUS");
		assertTrue(status.getIntExtra("resp_status", -1) >= 0);
		// getLongExtra returns its default when the extra was put as an int, so matching 8000000L
		// proves the bitrate comes as a long and, likewise, fps as an int.
		assertEquals(8000000L, status.getLongExtra("bitrate", 0));
		assertEquals(30, status.getIntExtra("fps", 0));
	}

	@Test
	public void aSendWhileTheLinkIsDownFailsUntilReconnect() throws Exception {
		device.stop();
		assertTrue(TestHost.until(() -> !service.isSocketAlive(), 5000));
		assertFalse(service.send(cmd.GetRecordStatus().toString()));

		// The same Device object restarts on protocol 1, so tearDown still stops it; the second
		// broadcast is this new connect.
		device.start(1, Const.CONTROL_PORT);
		service.reconnect();
		assertTrue(TestHost.until(() -> received.size() == 2, 5000));
		assertEquals(1, Const.Current_version);
		assertTrue(service.send(cmd.GetRecordStatus().toString()));
		assertTrue(TestHost.until(() -> reply("BROADCAST_GET_RECORD_STATUS") != null, 5000));
	}
}
