/*
 * Part of the device stand-in (stands in for the Wi-Fi camera the app drives): a listening TCP port,
 * as its control link and its RTSP server use it. Each link is served on a thread of its own; stop()
 * closes the port and every open link.
 */
package device;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

class Server {
	/** Serves one link until it ends; the server closes the link afterwards. */
	interface Handler {
		void serve(Socket link) throws IOException;
	}

	private final String name;
	private final Handler handler;
	private ServerSocket server;
	private Thread acceptor;
	private final List<Socket> links = new ArrayList<Socket>();

	Server(String name, Handler handler) {
		this.name = name;
		this.handler = handler;
	}

	/** Listens on host:port (0 picks a free port). */
	synchronized void start(String host, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		final ServerSocket s = server;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				accept(s);
			}
		}, name + "-accept");
		t.setDaemon(true);
		t.start();
		acceptor = t;
	}

	synchronized int getPort() {
		return server == null ? -1 : server.getLocalPort();
	}

	/** Returns once the port is free: a closed port stays bound until the thread in accept() leaves it. */
	void stop() {
		Thread t;
		synchronized (this) {
			close(server);
			server = null;
			for (Socket link : links) {
				close(link);
			}
			links.clear();
			t = acceptor;
			acceptor = null;
		}
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void accept(ServerSocket s) {
		while (!s.isClosed()) {
			final Socket link;
			try {
				link = s.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				links.add(link);
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						handler.serve(link);
					} catch (IOException e) {
						// the link is gone
					} finally {
						synchronized (Server.this) {
							links.remove(link);
						}
						close(link);
					}
				}
			}, name);
			t.setDaemon(true);
			t.start();
		}
	}

	static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
