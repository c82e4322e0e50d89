/*
 * Part of the device stand-in (stands in for the Wi-Fi camera the app drives): the files on its
 * card as the app's file screens reach them: the record list, the index files, downloads from a
 * position, the finish/start handshake of a download and delete.
 */
package device;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

/**
 * A list is one line per file, "name,size", after the card's seed (8 digits in two lines of 4,
 * new at each start: the app drops its cached thumbnails when it changes); a card that is missing
 * or being read answers one line instead, "error: sd card does not exist" or "error: sd card is
 * reading". GetIndexFile's type picks the list: 0 records, 1 pictures, 2 protected files;
 * GetVideoList gives the records. A download's type: 0 record, 1 protected file, 2 picture,
 * 4 and 5 the .jpg beside a record or a protected file.
 * Every file (list or download) goes out on a data port opened for it and named in the reply
 * ("port"), from "offset" to the file's "size", then the port closes.
 *
 * Set when the stand-in starts (system properties): device.card=reading (the first READING_LISTS
 * lists say the card is being read) or device.card=missing (no card), and device.break=true
 * (every video download from position 0 stops half-way, so that the app continues it).
 */
class FileServer {
	static final int NO_FILE = 2;
	static final int NO_THUMBNAIL = 130;
	static final int NO_SD_CARD = 201;
	static final int READING_LISTS = 2;
	private static final String[] FOLDERS = { "record", "protect", "picture", null, "record", "protect" };
	private static final int CHUNK = 65536;

	private final File card;
	final boolean missing;
	private final boolean breakTransfer;
	private int readingLists;
	private final String seed = String.valueOf(10000000 + new Random().nextInt(90000000));

	FileServer(File folder) {
		card = new File(folder, "card");
		String state = System.getProperty("device.card", "ready");
		missing = state.equals("missing");
		readingLists = state.equals("reading") ? READING_LISTS : 0;
		breakTransfer = Boolean.getBoolean("device.break");
	}

	/** The reply to a file command. */
	Device.Reply answer(String name, int id, JSONObject c) {
		String filename = c.opt("filename") == null ? null : String.valueOf(c.opt("filename"));
		int tag = (int) Device.num(c, "tag", 0);
		int type = (int) Device.num(c, "type", 0);
		switch (name) {
		case "GetVideoList":
			return list(new Device.Reply(name, "BROADCAST_GET_VIDEO_LIST"), id, "record");
		case "GetIndexFile":
			return list(new Device.Reply(name, "BROADCAST_GET_INDEX_FILE"), id,
					type == 1 ? "picture" : type == 2 ? "protect" : "record");
		case "DownloadFile":
		case "downloadFile": {
			Device.Reply r = new Device.Reply(name, "BROADCAST_DOWNLOAD_FILE").s("filename", filename).i("tag", tag);
			File file = file(type, filename);
			int result = missing ? NO_SD_CARD : file != null && file.isFile() ? Device.OK : type >= 4 ? NO_THUMBNAIL : NO_FILE;
			if (result != Device.OK) {
				return r.i("status", Device.status(id, result)).i("error", Device.status(id, result));
			}
			byte[] data;
			try {
				data = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				return r.i("status", Device.status(id, Device.FAIL));
			}
			int offset = (int) Math.min(Math.max(Device.num(c, "pos", 0), 0), data.length);
			boolean cut = breakTransfer && type <= 1 && offset == 0;
			return send(r, id, data, offset, cut);
		}
		case "DownloadFileFinish":
		case "downloadFileFinish": {
			Device.Reply r = new Device.Reply(name, "BROADCAST_DOWNLOAD_FILE_FINISH").i("status", Device.status(id, Device.OK))
					.i("tag", tag).i("download_method", (int) Device.num(c, "download_method", 2));
			return filename == null ? r : r.s("filename", filename);
		}
		case "downloadFileStart":
			return new Device.Reply(name, "BROADCAST_DOWNLOAD_FILE_START").i("status", Device.status(id, Device.OK))
					.i("tag", tag).i("download_method", (int) Device.num(c, "download_method", 2));
		default: { // DeleteFile: the file, and a video's .jpg beside it
			File file = type <= 2 ? file(type, filename) : null;
			int result = missing ? NO_SD_CARD : file != null && file.delete() ? Device.OK : NO_FILE;
			if (result == Device.OK && type != 2) {
				new File(file.getParentFile(), jpg(filename)).delete();
			}
			return new Device.Reply(name, "BROADCAST_DELETE_FILE").i("status", Device.status(id, result)).s("filename", filename);
		}
		}
	}

	/** The list of the folder's videos (or pictures), or the card's error line. */
	private Device.Reply list(Device.Reply r, int id, String folder) {
		StringBuilder text = new StringBuilder();
		if (missing) {
			text.append("error: sd card does not exist\n");
		} else if (readingLists > 0) {
			readingLists--;
			text.append("error: sd card is reading\n");
		} else {
			text.append(seed, 0, 4).append('\n').append(seed, 4, 8).append('\n');
			File[] files = new File(card, folder).listFiles();
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().endsWith(".jpg") == folder.equals("picture")) {
					text.append(f.getName()).append(',').append(f.length()).append('\n');
				}
			}
		}
		return send(r, id, text.toString().getBytes(StandardCharsets.UTF_8), 0, false);
	}

	/** Opens a data port that sends data from offset (to half the rest when cut), names it in r. */
	private Device.Reply send(Device.Reply r, int id, final byte[] data, final int offset, boolean cut) {
		final int end = cut ? offset + (data.length - offset) / 2 : data.length;
		final ServerSocket port;
		try {
			port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			port.setSoTimeout(60000);
		} catch (IOException e) {
			return r.i("status", Device.status(id, Device.FAIL));
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try (ServerSocket p = port; Socket s = p.accept(); OutputStream out = s.getOutputStream()) {
					for (int i = offset; i < end; i += CHUNK) {
						out.write(data, i, Math.min(CHUNK, end - i));
					}
				} catch (IOException e) {
					System.err.println("device: file transfer failed: " + e);
				}
			}
		}, "device-file");
		t.setDaemon(true);
		t.start();
		return r.i("status", Device.status(id, Device.OK)).i("port", port.getLocalPort()).i("offset", offset)
				.i("size", data.length);
	}

	/** The card's file of a download or delete type, null for another type. */
	private File file(int type, String filename) {
		return type >= 0 && type < FOLDERS.length && FOLDERS[type] != null && filename != null
				? new File(card, FOLDERS[type] + "/" + filename) : null;
	}

	private static String jpg(String video) {
		return video.replaceFirst("\\.[^.]*$", ".jpg");
	}
}
