package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dash.Const;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 */
public class MessageService extends Service {
	private static final String TAG = "MessageService";
	private static final int CONNECT_TIMEOUT = 3000;

	private final IBinder binder = new ServiceBinder();
	private Socket socket;
	private OutputStream output;
	private boolean connecting = false;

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
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line;
			while ((line = readLine(in)) != null) {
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
		sendBroadcast(intent);
	}

	/**
	 * One UTF-8 line, without its end; null at the end of the stream. It reads no further than the
	 * line's end, so raw data that follows a line stays in the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				return line.toString("UTF-8");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.size() > 0 ? line.toString("UTF-8") : null;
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
