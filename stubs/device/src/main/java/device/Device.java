/*
 * Stand-in for the Wi-Fi camera the app drives (the "device"). It listens on the control port,
 * greets each connection with its protocol version, keeps its settings in memory and answers every
 * command of com.device.DeviceCommand the way the app's screens expect; OSD font and firmware
 * uploads come in on ports it opens and names in its replies, and are stored in its folder; its
 * live picture and its card's recordings (Card) are streamed over RTSP on port 554 (Rtsp); its
 * card's files are listed, sent on data ports it names, and deleted (FileServer).
 * The JDK, org.json (the app's own JSON library) and Debian's ffmpeg (to make the card's content):
 * it runs in-process from the tests and on its own from the command line.
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wire: one JSON object per line each way (UTF-8). On connect the device sends
 * {"cmd":"hello","version":v}. A command is {"cmd":name,"id":commandId,...arguments}; its reply is
 * {"cmd":name,"action":broadcastAction,"int":{...},"long":{...},"string":{...},"boolean":{...}},
 * the extras grouped by the type the app's receivers read them with. A status is
 * (commandId << 8) | result code, result 0 meaning success.
 *
 * Usage: java device.Device <version 0|1> [port, default 8080] [folder, default a new temp folder];
 * -Ddevice.card=reading|missing and -Ddevice.break=true set the card's state and a download that
 * breaks half-way (see FileServer).
 */
public class Device {
	public static final int DEFAULT_PORT = 8080;

	/** Result codes (the low byte of a status). */
	static final int OK = 0;
	static final int FAIL = 1;
	static final int BUSY = 127;
	static final int SD_FORMATTING = 210;
	static final int SD_TESTING = 212;
	static final int SD_TEST_FAILED = 213;
	static final int FILE_DAMAGED = 4;

	/** How many status polls a format or a speed test stays busy. */
	static final int FORMAT_POLLS = 2;
	static final int SD_TEST_POLLS = 2;
	/** How many megabytes the speed test writes to the card and reads back. */
	static final int SD_TEST_MB = 8;

	/**
	 * The mode bits of GetRecordCapability (bit 0 first: FHD@30, HD@60, HD@30, each at HIGH, MID and
	 * LOW bitrate): this device offers FHD@30 and HD@30, no HD@60.
	 */
	static final int CAPABILITY = 0x1C7;

	private static final String HOST = "127.0.0.1";

	private final File folder;
	private int version;
	private final Server control = new Server("device-link", new Server.Handler() {
		@Override
		public void serve(Socket link) throws IOException {
			Device.this.serve(link);
		}
	});
	private final Card card;
	private final FileServer files;
	private Rtsp rtsp;
	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();

	/** Seconds between the device's clock and the host's, set by SyncTime. */
	private long clockOffset;
	/** SD card: size in GB and free space in percent. */
	private int sdTotal = 32;
	private int sdAvailable = 75;
	private int formatPolls;
	private boolean formatPending;
	private int sdTestPolls;
	/** Firmware upload: none, receiving, received (busy reported or not). */
	private boolean fwReceiving;
	private boolean fwReceived;
	private boolean fwBusyReported;

	public Device(File folder) {
		this.folder = folder;
		folder.mkdirs();
		card = new Card(folder);
		files = new FileServer(folder);
		reset();
	}

	public Device() throws IOException {
		this(Files.createTempDirectory("device").toFile());
	}

	public File getFolder() {
		return folder;
	}

	public int getPort() {
		return control.getPort();
	}

	/** A setting as the device holds it (Integer, Long or String), by the name of its reply extra. */
	public synchronized Object setting(String name) {
		return settings.get(name);
	}

	/** Free space of the card in percent. */
	public synchronized int sdAvailable() {
		return sdAvailable;
	}

	/** Starts listening on 127.0.0.1:port (0 picks a free port) speaking protocol version 0 or 1. */
	public synchronized void start(int version, int port) throws IOException {
		this.version = version;
		card.make();
		rtsp = new Rtsp(card);
		rtsp.start(HOST, Rtsp.PORT);
		control.start(HOST, port);
	}

	/** Closes the control port and every open link; settings stay as they are. */
	public synchronized void stop() {
		control.stop();
		if (rtsp != null) {
			rtsp.stop();
			rtsp = null;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || !(args[0].equals("0") || args[0].equals("1"))) {
			System.err.println("usage: device.Device <version 0|1> [port] [folder]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		Device device = args.length > 2 ? new Device(new File(args[2])) : new Device();
		device.start(Integer.parseInt(args[0]), port);
		System.out.println("device stand-in: protocol " + args[0] + " on " + HOST + ":" + device.getPort()
				+ ", folder " + device.getFolder());
		Thread.currentThread().join();
	}

	private void serve(Socket link) throws IOException {
		OutputStream out = link.getOutputStream();
		int v;
		synchronized (this) {
			v = version;
		}
		write(out, "{\"cmd\":\"hello\",\"version\":" + v + "}");
		BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			Reply reply;
			try {
				reply = answer(new JSONObject(line));
			} catch (JSONException | RuntimeException e) {
				System.err.println("device: bad command " + line + ": " + e);
				continue;
			}
			if (reply != null) {
				write(out, reply.toString());
			}
		}
	}

	private static void write(OutputStream out, String line) throws IOException {
		synchronized (out) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/**
	 * The card's speed test: writes SD_TEST_MB megabytes to a file in the card folder, reads them
	 * back, and gives the write and read speeds that took.
	 */
	private String[] speedTest() throws IOException {
		File file = new File(folder, "card/speed.test");
		byte[] block = new byte[1 << 20];
		long start = System.nanoTime();
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < SD_TEST_MB; i++) {
				out.write(block);
			}
			out.getFD().sync();
		}
		long written = System.nanoTime();
		try (FileInputStream in = new FileInputStream(file)) {
			while (in.read(block) > 0) {
			}
		} finally {
			file.delete();
		}
		long read = System.nanoTime();
		return new String[] { speed(written - start), speed(read - written) };
	}

	private static String speed(long nanos) {
		return String.format(Locale.ROOT, "%.1f MB/s", SD_TEST_MB * 1e9 / Math.max(nanos, 1));
	}

	/** One command's reply; null for a command the device does not know. */
	synchronized Reply answer(JSONObject c) {
		String name = String.valueOf(c.opt("cmd"));
		int id = (int) num(c, "id", 0);
		switch (name) {
		// device
		case "GetDeviceParameter": {
			Reply r = new Reply(name, "BROADCAST_GET_DEVICE_PARAMETER").i("resp_status", status(id, OK));
			LocalDateTime now = LocalDateTime.now().plusSeconds(clockOffset);
			r.i("year", now.getYear()).i("month", now.getMonthValue()).i("day", now.getDayOfMonth())
					.i("hour", now.getHour()).i("min", now.getMinute()).i("sec", now.getSecond());
			r.copy(settings, "channel", "gsensor_sensitivity", "powerfrequency", "iqversion", "fwversion",
					"timezone", "ssid", "pwd");
			if (version == 1) {
				// protocol 0 devices have neither DIS nor scaling: the screen hides their rows
				r.copy(settings, "dis_status", "scaling_status");
			}
			return r;
		}
		case "SyncTime": {
			LocalDateTime time = LocalDateTime.of((int) num(c, "year", 2000), (int) num(c, "month", 1),
					(int) num(c, "day", 1), (int) num(c, "hour", 0), (int) num(c, "min", 0), (int) num(c, "sec", 0));
			clockOffset = ChronoUnit.SECONDS.between(LocalDateTime.now(), time);
			settings.put("timezone", String.valueOf(c.opt("timezone")));
			return new Reply(name, "BROADCAST_SYNC_TIME").i("status", status(id, OK));
		}
		case "SetChannel":
			return set(name, "BROADCAST_SET_CHANNEL", id, "channel", c, 1, 11);
		case "SetPWD": {
			String pwd = c.opt("pwd") == null ? "" : String.valueOf(c.opt("pwd"));
			if (pwd.length() > 0) {
				settings.put("pwd", pwd);
			}
			return new Reply(name, "BROADCAST_SET_PWD").i("status", status(id, pwd.length() > 0 ? OK : FAIL));
		}
		case "SetGSensor":
			return set(name, "BROADCAST_SET_GSENSOR", id, "gsensor_sensitivity", c, 0, 1999);
		case "SetPowerFrequency": {
			long f = num(c, "powerfrequency", 0);
			if (f == 50 || f == 60) {
				settings.put("powerfrequency", (int) f);
			}
			return new Reply(name, "BROADCAST_SET_POWER_FRQUENCY").i("status", status(id, f == 50 || f == 60 ? OK : FAIL));
		}
		case "GetOSDStatus":
			return new Reply(name, "BROADCAST_GET_OSD_STATUS").i("status", status(id, OK)).copy(settings, "osd", "txt_osd");
		case "SetOSDOnOff":
			return set(name, "BROADCAST_SET_OSD_ON_OFF", id, "osd", c, 0, 1);
		case "SendFontFile":
			return upload(name, "BROADCAST_SEND_FONT_FILE", id, c);
		case "SendFWBin":
			return upload(name, "BROADCAST_SEND_FW_FILE", id, c);
		case "upgradeFW": {
			int result;
			if (fwReceiving || (fwReceived && !fwBusyReported)) {
				fwBusyReported = fwReceived;
				result = BUSY;
			} else if (fwReceived) {
				fwReceived = false;
				fwBusyReported = false;
				result = OK;
			} else {
				result = FAIL;
			}
			return new Reply(name, "BROADCAST_UPGRADE_FW").i("status", status(id, result));
		}
		case "NvramResetToDefault":
			reset();
			return new Reply(name, "BROADCAST_RESET_TO_DEFAULT").i("status", status(id, OK));
		case "setDisStatus":
			return set(name, "BROADCAST_SET_DIS_STATUS", id, "dis_status", c, 0, 1);
		case "setScalingStatus":
			return set(name, "BROADCAST_SET_SCALING_STATUS", id, "scaling_status", c, 0, 1);
		case "getHeartBeatByte":
			return new Reply(name, "BROADCAST_HEART_BEAT").i("status", status(id, OK));

		// memory card: with no card in, each command answers that
		case "GetSDSpace":
			if (files.missing)
				return new Reply(name, "BROADCAST_GET_SD_SPACE").i("errorcode", status(id, FileServer.NO_SD_CARD));
			return new Reply(name, "BROADCAST_GET_SD_SPACE").i("errorcode", status(id, OK))
					.i("total", sdTotal).i("available", sdAvailable);
		case "SetSDFormat":
			if (files.missing)
				return new Reply(name, "BROADCAST_SET_SD_FORMAT").i("status", status(id, FileServer.NO_SD_CARD));
			if (version == 0) {
				// protocol 0 formats at once; the screen then asks for the space
				sdAvailable = 100;
			} else {
				formatPending = true;
				formatPolls = FORMAT_POLLS;
			}
			return new Reply(name, "BROADCAST_SET_SD_FORMAT").i("status", status(id, OK));
		case "getFormatStatus": {
			Reply r = new Reply(name, "BROADCAST_GET_FORMAT_STATUS");
			if (files.missing)
				return r.i("status", status(id, FileServer.NO_SD_CARD));
			if (formatPending && formatPolls > 0) {
				formatPolls--;
				return r.i("status", status(id, SD_FORMATTING));
			}
			if (formatPending) {
				formatPending = false;
				sdAvailable = 100;
			}
			return r.i("status", status(id, OK)).i("total", sdTotal).i("available", sdAvailable);
		}
		case "setSdTest":
			if (files.missing)
				return new Reply(name, "BROADCAST_SET_SD_TEST").i("status", status(id, FileServer.NO_SD_CARD));
			sdTestPolls = SD_TEST_POLLS;
			return new Reply(name, "BROADCAST_SET_SD_TEST").i("status", status(id, OK));
		case "getSdTest": {
			Reply r = new Reply(name, "BROADCAST_GET_SD_TEST");
			if (files.missing)
				return r.i("status", status(id, FileServer.NO_SD_CARD));
			if (sdTestPolls > 0) {
				sdTestPolls--;
				return r.i("status", status(id, SD_TESTING));
			}
			try {
				String[] speeds = speedTest();
				return r.i("status", status(id, OK)).s("avg_write", speeds[0]).s("avg_read", speeds[1]);
			} catch (IOException e) {
				return r.i("status", status(id, SD_TEST_FAILED));
			}
		}

		// recording
		case "GetRecordStatus":
			return new Reply(name, "BROADCAST_GET_RECORD_STATUS").i("resp_status", status(id, OK))
					.copy(settings, "recstatus", "volume", "length", "loop", "rec_fps", "rec_resolution", "rec_bitrate",
							"rec_gop", "rec_ext_pframe_num", "rec_ext_qp_range", "rec_ext_qp_max",
							"rec_ext_upper_pframe", "rec_qp_max", "rec_qp_min")
					.rename("rec_fps", "fps").rename("rec_resolution", "resolution").rename("rec_bitrate", "bitrate")
					.rename("rec_gop", "gop").i("capability", CAPABILITY);
		case "SetRecordStatus":
			return set(name, "BROADCAST_SET_RECORD_STATUS", id, "recstatus", c, 0, 1);
		case "SetLoopRecordStatus":
			return set(name, "BROADCAST_SET_LOOP_RECORD", id, "loop", c, 0, 1);
		case "SetRecordAudioStatus":
			return set(name, "BROADCAST_SET_RECORD_VOLUMN", id, "volume", c, 0, 100);
		case "SetRecordLength": {
			Reply r = set(name, "BROADCAST_SET_RECORD_LENGTH", id, "length", c, 1, 9999);
			long length = num(c, "length", 0);
			// "MAX" (9999) has no number of minutes to echo; the screen shows its own choice then
			return length == 9999 ? r : r.i("rec_length", (int) length);
		}
		case "SetRecordParameters":
			return parameters(name, "BROADCAST_SET_RECORD_PARAMETER", id, c, "rec_");
		case "GetRecordCapability":
			return new Reply(name, "BROADCAST_GET_RECORD_CAPABILITY").i("status", status(id, OK)).i("capability", CAPABILITY);
		case "TakePicture":
			return new Reply(name, "BROADCAST_TAKE_PICTURE").i("status", status(id, OK));

		// image
		case "GetVideoStatus":
			return new Reply(name, "BROADCAST_GET_VIDEO_STATUS").i("status", status(id, OK))
					.copy(settings, "wdr", "mirror", "flip", "pre_fps", "pre_resolution", "pre_bitrate", "pre_gop",
							"pre_ext_pframe_num", "pre_ext_qp_range", "pre_ext_qp_max", "pre_ext_upper_pframe",
							"pre_ext_upper_pframe_dup1", "pre_qp_max", "pre_qp_min", "resume", "suspend")
					.rename("pre_fps", "fps").rename("pre_resolution", "resolution").rename("pre_bitrate", "bitrate")
					.rename("pre_gop", "gop");
		case "SetVideoParameters":
			return parameters(name, "BROADCAST_SET_VIDEO_PARAMETER", id, c, "pre_");
		case "SetWDR":
			return set(name, "BROADCAST_SET_WDR", id, "wdr", c, 0, 1);
		case "SetMIRROR":
			return set(name, "BROADCAST_SET_MIRROR", id, "mirror", c, 0, 1);
		case "SetFLIP":
			return set(name, "BROADCAST_SET_FLIP", id, "flip", c, 0, 1);

		// live stream and playback: the paths the RTSP server (Rtsp) streams
		case "StreamVideo": {
			boolean live = num(c, "live", 1) == 1;
			Reply r = new Reply(name, "BROADCAST_STREAM_VIDEO").i("live", live ? 1 : 0);
			if (live) {
				return r.i("status", status(id, OK)).s("filename", Card.LIVE);
			}
			// the path the app appends to rtsp://<address>/, as protocol 1 builds it: type/name (a
			// file screen that gets this reply opens the player with it, which sends it back)
			String file = String.valueOf(c.opt("filename"));
			String type = num(c, "type", 0) + "/";
			String path = file.startsWith(type) ? file : type + file;
			if (clip(path) != null) {
				return r.i("status", status(id, OK)).s("filename", path);
			}
			return r.i("status", status(id, FILE_DAMAGED)).s("filename", file);
		}
		case "StreamVideoFinish":
			return new Reply(name, "BROADCAST_STREAM_VIDEO_FINISH").i("status", status(id, OK));

		// files: the card's lists, downloads and delete (FileServer)
		case "GetVideoList":
		case "GetIndexFile":
		case "DownloadFile":
		case "downloadFile":
		case "DownloadFileFinish":
		case "downloadFileFinish":
		case "downloadFileStart":
		case "DeleteFile":
			return files.answer(name, id, c);
		default:
			System.err.println("device: unknown command " + name);
			return null;
		}
	}

	/** The settings a new device has, and a reset restores. */
	private void reset() {
		settings.clear();
		clockOffset = 0;
		settings.put("ssid", "CHIMED_0001");
		settings.put("pwd", "12345");
		settings.put("channel", 1);
		settings.put("gsensor_sensitivity", 100);
		settings.put("powerfrequency", 50);
		settings.put("iqversion", "IQ 1.0.3");
		settings.put("fwversion", "FW 2.1.0");
		settings.put("timezone", "GMT+00:00");
		settings.put("dis_status", 0);
		settings.put("scaling_status", 0);
		settings.put("osd", 0);
		settings.put("txt_osd", "");
		settings.put("recstatus", 1);
		settings.put("volume", 50);
		settings.put("length", 3);
		settings.put("loop", 1);
		settings.put("wdr", 1);
		settings.put("mirror", 0);
		settings.put("flip", 0);
		for (String p : new String[] { "rec_", "pre_" }) {
			settings.put(p + "fps", 30);
			settings.put(p + "resolution", 2);
			settings.put(p + "bitrate", 8000000L);
			settings.put(p + "gop", 30);
			settings.put(p + "ext_pframe_num", 3);
			settings.put(p + "ext_qp_range", 6);
			settings.put(p + "ext_qp_max", 45);
			settings.put(p + "ext_upper_pframe", 2);
			settings.put(p + "qp_max", 42);
			settings.put(p + "qp_min", 20);
		}
		// recording FHD@30fps MID, preview HD@30fps HIGH
		settings.put("pre_resolution", 1);
		settings.put("pre_bitrate", 2000000L);
		settings.put("pre_ext_upper_pframe_dup1", 1);
		settings.put("resume", 5);
		settings.put("suspend", 10);
	}

	/** Sets one int setting from the command's argument of the same name if it lies in min..max. */
	private Reply set(String name, String action, int id, String key, JSONObject c, int min, int max) {
		long value = num(c, key, Long.MIN_VALUE);
		boolean ok = value >= min && value <= max;
		if (ok) {
			settings.put(key, (int) value);
		}
		return new Reply(name, action).i("status", status(id, ok ? OK : FAIL));
	}

	/** SetRecordParameters / SetVideoParameters, 3 arguments or the full set; prefix rec_ or pre_. */
	private Reply parameters(String name, String action, int id, JSONObject c, String prefix) {
		long resolution = num(c, "resolution", -1);
		long fps = num(c, "fps", 0);
		long bitrate = num(c, "bitrate", 0);
		boolean ok = resolution >= 0 && resolution <= 2 && fps > 0 && bitrate > 0;
		if (ok) {
			settings.put(prefix + "resolution", (int) resolution);
			settings.put(prefix + "fps", (int) fps);
			settings.put(prefix + "bitrate", bitrate);
			if (c.has("gop")) {
				settings.put(prefix + "gop", (int) num(c, "gop", 0));
			}
			for (String key : c.keySet()) {
				if (key.startsWith(prefix) || key.equals("resume") || key.equals("suspend")) {
					settings.put(key, (int) num(c, key, 0));
				}
			}
		}
		return new Reply(name, action).i("status", status(id, ok ? OK : FAIL));
	}

	/**
	 * Opens an upload port for a font (SendFontFile) or firmware (SendFWBin) and names it in the
	 * reply. The bytes that come in are stored in the folder: the firmware as fw.bin; the font
	 * stream, in DeviceActivity's layout (per font: 1 byte 9, 9 type bytes whose first is the size,
	 * 4 bytes little-endian length, the data), as font16.bin and font48.bin.
	 */
	private Reply upload(String name, String action, int id, JSONObject c) {
		final boolean font = name.equals("SendFontFile");
		final ServerSocket port;
		try {
			port = new ServerSocket(0, 1, InetAddress.getByName(HOST));
			port.setSoTimeout(60000);
		} catch (IOException e) {
			return new Reply(name, action).i("status", status(id, FAIL));
		}
		final StringBuilder text = new StringBuilder();
		JSONArray codes = font ? c.optJSONArray("code") : null;
		for (int i = 0; codes != null && i < codes.length(); i++) {
			text.appendCodePoint(codes.optInt(i));
		}
		if (!font) {
			fwReceiving = true;
			fwReceived = false;
			fwBusyReported = false;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = null;
				try (Socket s = port.accept()) {
					data = readAll(s.getInputStream());
				} catch (IOException e) {
					System.err.println("device: upload failed: " + e);
				} finally {
					Server.close(port);
				}
				synchronized (Device.this) {
					try {
						if (data != null && font) {
							storeFont(data);
							settings.put("txt_osd", text.toString());
						} else if (data != null) {
							Files.write(new File(folder, "fw.bin").toPath(), data);
							fwReceived = true;
						}
					} catch (IOException e) {
						System.err.println("device: storing the upload failed: " + e);
					}
					if (!font) {
						fwReceiving = false;
					}
				}
			}
		}, "device-upload");
		t.setDaemon(true);
		t.start();
		return new Reply(name, action).i("status", status(id, OK)).i("port", port.getLocalPort());
	}

	private void storeFont(byte[] data) throws IOException {
		int p = 0;
		while (p + 14 <= data.length) {
			int type = data[p + 1] & 0xFF;
			int length = (data[p + 10] & 0xFF) | (data[p + 11] & 0xFF) << 8 | (data[p + 12] & 0xFF) << 16
					| (data[p + 13] & 0xFF) << 24;
			p += 14;
			if (length < 0 || p + length > data.length) {
				throw new IOException("font stream cut short");
			}
			Files.write(new File(folder, "font" + type + ".bin").toPath(), java.util.Arrays.copyOfRange(data, p, p + length));
			p += length;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private Card.Clip clip(String path) {
		try {
			return card.clip(path);
		} catch (IOException e) {
			return null;
		}
	}

	static int status(int id, int result) {
		return id << 8 | result;
	}

	/** A command's number argument, or otherwise when it has none. */
	static long num(JSONObject c, String key, long otherwise) {
		Object value = c.opt(key);
		return value instanceof Number ? ((Number) value).longValue() : otherwise;
	}

	/** A reply line: its command, its broadcast action and its extras by type. */
	static class Reply {
		final String cmd;
		final String action;
		final Map<String, Object> extras = new LinkedHashMap<String, Object>();

		Reply(String cmd, String action) {
			this.cmd = cmd;
			this.action = action;
		}

		Reply i(String key, int value) {
			extras.put(key, value);
			return this;
		}

		Reply s(String key, String value) {
			extras.put(key, value);
			return this;
		}

		/** Copies settings under their own names, each with its own type (Integer, Long or String). */
		Reply copy(Map<String, Object> settings, String... keys) {
			for (String key : keys) {
				extras.put(key, settings.get(key));
			}
			return this;
		}

		Reply rename(String from, String to) {
			extras.put(to, extras.remove(from));
			return this;
		}

		@Override
		public String toString() {
			String[] groups = { "int", "long", "string", "boolean" };
			Class<?>[] types = { Integer.class, Long.class, String.class, Boolean.class };
			try {
				JSONObject line = new JSONObject().put("cmd", cmd).put("action", action);
				for (int g = 0; g < groups.length; g++) {
					for (Map.Entry<String, Object> e : extras.entrySet()) {
						if (types[g].isInstance(e.getValue())) {
							if (!line.has(groups[g])) {
								line.put(groups[g], new JSONObject());
							}
							line.getJSONObject(groups[g]).put(e.getKey(), e.getValue());
						}
					}
				}
				return line.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
