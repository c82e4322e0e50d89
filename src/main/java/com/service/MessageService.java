package com.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dash.Const;
import com.device.DeviceCommand;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Keeps the control socket to the device (Const.DEVICE_IP, Const.CONTROL_PORT). Commands go out as
 * one JSON object per line; every line the device sends back is one JSON object too:
 * the first, {"cmd":"hello","version":n}, gives the device's protocol version; each reply names the
 * action it is broadcast under in "action" and carries its extras grouped by type in "int", "long",
 * "string" and "boolean" objects, so the receivers read them with the getter of that type.
 * A reply to a list, an index file or a download names in "port" the data port
 * where the device sends the file's bytes from "offset" to its "size", then closes it.
 */
public class MessageService extends Service {
	private static final String TAG = "MessageService";
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int DATA_TIMEOUT = 10000;

	/** Grid thumbnails of the file screens, and the .jpg of each downloaded record. */
	public static final String RECORD_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/record";
	public static final String PIC_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/pic";
	public static final String PROTECT_THUMBNAILPICTURE_TEMP = Const.download_path + "/tmp/protect";
	public static final String RECORD_FILE_THUMBNAIL = Const.download_path + "/record/thumbnail";
	/** Index tags of setIndexfileTag: where an index file is written. */
	public static final int PROTECT_INDEX = 100;
	public static final int PICTURE_INDEX = 101;
	public static final int RECORD_INDEX = 102;
	/** The status of a download cut short; "pos" tells where to continue. */
	private static final int DOWNLOAD_INCOMPLETE = 1110033;
	private static final int INDEX_FAIL = DeviceCommand.GET_INDEX_FILE << 8 | 1;

	/** The manifest's signature permission that only this app's own senders hold. */
	public static final String APP_BROADCAST_PERMISSION = "com.talrinex.smarp.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

	private final IBinder binder = new ServiceBinder();
	private Socket socket;
	private OutputStream output;
	private boolean connecting = false;
	private int indexfileTag = RECORD_INDEX;
	private String downloadFile = "";
	private boolean downloadContinue;
	private int downloadFileType;
	private boolean downloadContinueFlag;
	private File recordFile;

	public class ServiceBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connect();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		connect();
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}

	/**
	 * Registers a receiver of this app's own broadcasts so that no other app can reach it: not
	 * exported from API 33, and before that open only to senders with this app's signature.
	 */
	public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return context.registerReceiver(receiver, filter, APP_BROADCAST_PERMISSION, null);
	}

	public synchronized boolean isSocketAlive() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Sends one command line. False when the link is down or the write fails; a failed write closes
	 * the link so that isSocketAlive() tells it.
	 */
	public boolean send(String command) {
		Socket s;
		OutputStream out;
		synchronized (this) {
			s = socket;
			out = output;
		}
		if (s == null || out == null || s.isClosed()) {
			return false;
		}
		try {
			synchronized (out) {
				out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			return true;
		} catch (IOException e) {
			Log.d(TAG, "send failed: " + e);
			closeSocket(s);
			return false;
		}
	}

	/** The next list or index file is the record list, unless setIndexfileTag names another. */
	public synchronized void getList() {
		indexfileTag = RECORD_INDEX;
	}

	public synchronized void setIndexfileTag(int tag) {
		indexfileTag = tag;
	}

	/** The file the next download reply brings; continuing appends it to what the phone has. */
	public synchronized void setDownloadFile(String filename, boolean isContinue) {
		downloadFile = filename;
		downloadContinue = isContinue;
	}

	/**
	 * Where the next download goes: 0 record, 1 protect, 2 picture (in download_path), 3, 4 and 7
	 * the grid thumbnails of pictures, records and protected files, 5 and 6 the .jpg of a record
	 * or a protected file (in the thumbnail folder beside it).
	 */
	public synchronized void setDownloadFileType(int type) {
		downloadFileType = type;
	}

	/** Set while a broken download is started again: the start reply then says "restart". */
	public synchronized void setDownloadContinueFlag(boolean flag) {
		downloadContinueFlag = flag;
	}

	/** Deletes the record or protected file that the last video download left incomplete. */
	public synchronized void deleteRecordFile() {
		if (recordFile != null) {
			recordFile.delete();
		}
	}

	public void reconnect() {
		close();
		connect();
	}

	public void close() {
		Socket s;
		synchronized (this) {
			s = socket;
		}
		closeSocket(s);
	}

	/** Connects on a background thread unless the link is up or a connect is already under way. */
	private synchronized void connect() {
		if (connecting || isSocketAlive()) {
			return;
		}
		connecting = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(Const.DEVICE_IP, Const.CONTROL_PORT), CONNECT_TIMEOUT);
					synchronized (MessageService.this) {
						socket = s;
						output = s.getOutputStream();
						connecting = false;
					}
				} catch (IOException e) {
					Log.d(TAG, "connect failed: " + e);
					synchronized (MessageService.this) {
						connecting = false;
					}
					try {
						s.close();
					} catch (IOException e1) {
					}
					return;
				}
				read(s);
			}
		}, "MessageService-reader").start();
	}

	/** Reads reply lines until the device closes the link, broadcasting each. */
	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				try {
					handleReply(new JSONObject(line));
				} catch (Exception e) {
					Log.d(TAG, "bad reply: " + line + " " + e);
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "link lost: " + e);
		}
		closeSocket(s);
	}

	private void handleReply(JSONObject reply) throws Exception {
		if ("hello".equals(reply.optString("cmd"))) {
			Const.Current_version = reply.getInt("version");
			sendBroadcast(new Intent("broadcast_socket_connect"));
			return;
		}
		String action = reply.optString("action", "");
		if (action.length() == 0) {
			return;
		}
		Intent intent = new Intent(action);
		JSONObject group = reply.optJSONObject("int");
		if (group != null) {
			for (Iterator<String> it = group.keys(); it.hasNext();) {
				String key = it.next();
				intent.putExtra(key, group.getInt(key));
			}
		}
		group = reply.optJSONObject("long");
		if (group != null) {
			for (Iterator<String> it = group.keys(); it.hasNext();) {
				String key = it.next();
				intent.putExtra(key, group.getLong(key));
			}
		}
		group = reply.optJSONObject("string");
		if (group != null) {
			for (Iterator<String> it = group.keys(); it.hasNext();) {
				String key = it.next();
				intent.putExtra(key, group.getString(key));
			}
		}
		group = reply.optJSONObject("boolean");
		if (group != null) {
			for (Iterator<String> it = group.keys(); it.hasNext();) {
				String key = it.next();
				intent.putExtra(key, group.getBoolean(key));
			}
		}
		if (intent.hasExtra("port") && (action.equals("BROADCAST_DOWNLOAD_FILE")
				|| action.equals("BROADCAST_GET_INDEX_FILE") || action.equals("BROADCAST_GET_VIDEO_LIST"))) {
			receiveFile(reply.optString("cmd"), intent);
		}
		if (action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
			synchronized (this) {
				intent.putExtra("restart", downloadContinueFlag);
			}
		}
		sendBroadcast(intent);
	}

	/**
	 * Receives the file the reply names from the device's data port. A list or index file goes to
	 * its Const path; its digit lines make the seed (BROADCAST_SEED) and its error lines tell a
	 * card being read or missing. A download goes where its type puts it, appended when
	 * continuing, with broadcast_download_percent as it comes in; cut short, its reply gets status
	 * 1110033 and "pos", the bytes the phone has (a long for downloadFile, else an int).
	 */
	private void receiveFile(String cmd, Intent intent) {
		boolean list = !intent.getAction().equals("BROADCAST_DOWNLOAD_FILE");
		File file;
		boolean append;
		synchronized (this) {
			file = list ? listFile(intent.getAction()) : destination(downloadFile, downloadFileType);
			append = !list && downloadContinue;
			if (!list && downloadFileType <= 1) {
				recordFile = file;
			}
		}
		long size = intent.getIntExtra("size", 0);
		long done = intent.getIntExtra("offset", 0);
		file.getParentFile().mkdirs();
		try (Socket data = new Socket(); OutputStream out = new FileOutputStream(file, append)) {
			data.connect(new InetSocketAddress(Const.DEVICE_IP, intent.getIntExtra("port", 0)), CONNECT_TIMEOUT);
			data.setSoTimeout(DATA_TIMEOUT);
			InputStream in = data.getInputStream();
			byte[] buffer = new byte[65536];
			int percent = -1;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (!list && size > 0 && done * 100 / size != percent) {
					percent = (int) (done * 100 / size);
					sendBroadcast(new Intent("broadcast_download_percent").putExtra("percent", percent));
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "file transfer failed: " + e);
		}
		if (list) {
			if (done != size && intent.getAction().equals("BROADCAST_GET_INDEX_FILE")) {
				intent.setAction("BROADCAST_GET_INDEX_FILE_FILE_FAIL").putExtra("status", INDEX_FAIL);
			} else {
				readList(file);
			}
		} else if (done != size) {
			intent.putExtra("status", DOWNLOAD_INCOMPLETE);
			if (cmd.equals("downloadFile")) {
				intent.putExtra("pos", file.length());
			} else {
				intent.putExtra("pos", (int) file.length());
			}
		}
	}

	private File listFile(String action) {
		if (action.equals("BROADCAST_GET_INDEX_FILE") && indexfileTag == PROTECT_INDEX) {
			return new File(Const.protect_file_index_path);
		} else if (action.equals("BROADCAST_GET_INDEX_FILE") && indexfileTag == PICTURE_INDEX) {
			return new File(Const.pic_file_index_path);
		}
		return new File(Const.file_list_path);
	}

	/** Where a download of the type (see setDownloadFileType) is written. */
	private static File destination(String filename, int type) {
		String[] folders = { Const.download_path + "/record", Const.download_path + "/protect",
				Const.download_path + "/picture", PIC_THUMBNAILPICTURE_TEMP, RECORD_THUMBNAILPICTURE_TEMP,
				RECORD_FILE_THUMBNAIL, Const.download_path + "/protect/thumbnail", PROTECT_THUMBNAILPICTURE_TEMP };
		return new File(folders[type], filename);
	}

	/** Broadcasts the seed of a received list (its digit lines in order) and the card's state. */
	private void readList(File file) {
		String seed = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.matches("[0-9]+")) {
					seed += line;
				} else if (line.contains("error") && line.contains("reading")) {
					sendBroadcast(new Intent("BROADCAST_SD_CARD_IS_READING"));
				} else if (line.contains("error") && line.contains("exist")) {
					sendBroadcast(new Intent("BROADCAST_SD_CARD_DOES_NOT_EXIST"));
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "list unreadable: " + e);
		}
		if (seed.length() > 0) {
			sendBroadcast(new Intent("BROADCAST_SEED").putExtra("seed", Integer.parseInt(seed)));
		}
	}

	private void closeSocket(Socket s) {
		if (s == null) {
			return;
		}
		synchronized (this) {
			if (socket == s) {
				socket = null;
				output = null;
			}
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
