/*
 * Part of the device stand-in (stands in for the Wi-Fi camera the app drives): its RTSP server,
 * which streams the live picture and the card's recordings as H.264 over RTP, interleaved in the
 * RTSP connection (RTP/AVP/TCP), paced in real time. JDK only.
 */
package device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Paths: Card.LIVE (media/stream2) is the live stream, a clip looped with ever-increasing
 * timestamps; "type/name" is a recording on the card (type 0 record, 1 protect). Methods:
 * OPTIONS, DESCRIBE (SDP with the length as a=range, the frame rate and the H.264 parameter sets),
 * SETUP (RTP/AVP/TCP, interleaved channels 0-1 only), PLAY (a recording from the key frame at or
 * before Range: npt=start-, the reply's Range giving where it starts), PAUSE, TEARDOWN; others
 * are answered 200. A recording's end is signalled by an RTCP BYE on channel 1.
 */
public class Rtsp {
	public static final int PORT = 554;
	private static final int PAYLOAD_TYPE = 96;
	/** The largest NAL unit sent in one RTP packet; larger ones go as FU-A fragments. */
	private static final int MTU = 1400;

	private final Card card;
	private final Server server = new Server("device-rtsp", new Server.Handler() {
		@Override
		public void serve(Socket link) throws IOException {
			new Session(link).serve();
		}
	});

	public Rtsp(Card card) {
		this.card = card;
	}

	public void start(String host, int port) throws IOException {
		server.start(host, port);
	}

	/** Closes the port and every session. */
	public void stop() {
		server.stop();
	}

	/** The RTSP session of one connection, with the thread that sends its RTP packets. */
	private class Session {
		final Socket link;
		final OutputStream out;
		final int ssrc = new Random().nextInt();
		final String id = Integer.toHexString(ssrc & 0x7FFFFFFF);
		/** RTP timestamps start here (never 0: FFmpeg takes 0 as unset). */
		final int timestampStart = 90000;
		int sequence;
		Card.Clip clip;
		/** The frame PLAY resumes from. */
		volatile int next;
		volatile boolean playing;
		Thread sender;

		Session(Socket link) throws IOException {
			this.link = link;
			this.out = link.getOutputStream();
		}

		void serve() throws IOException {
			InputStream in = new BufferedInputStream(link.getInputStream());
			try {
				while (true) {
					int c = in.read();
					if (c == -1) {
						return;
					}
					if (c == '$') {
						// interleaved data from the client (RTCP reports): skipped
						in.read();
						in.skipNBytes(in.read() << 8 | in.read());
						continue;
					}
					String[] request = ((char) c + line(in)).split(" ");
					Map<String, String> headers = new HashMap<String, String>();
					String header;
					while ((header = line(in)) != null && header.length() > 0) {
						int colon = header.indexOf(':');
						if (colon > 0) {
							headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
						}
					}
					if (headers.containsKey("content-length")) {
						in.skipNBytes(Integer.parseInt(headers.get("content-length")));
					}
					if (!answer(request[0], request.length > 1 ? request[1] : "", headers)) {
						return;
					}
				}
			} finally {
				pause();
			}
		}

		/** Answers one request; false when the session ends. */
		boolean answer(String method, String url, Map<String, String> headers) throws IOException {
			String status = "200 OK";
			StringBuilder more = new StringBuilder();
			byte[] body = new byte[0];
			switch (method) {
			case "OPTIONS":
				more.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n");
				break;
			case "DESCRIBE": {
				Card.Clip c = card.clip(path(url));
				if (c == null) {
					status = "404 Not Found";
					break;
				}
				body = sdp(c).getBytes(StandardCharsets.US_ASCII);
				more.append("Content-Base: ").append(url).append(url.endsWith("/") ? "" : "/").append("\r\n");
				more.append("Content-Type: application/sdp\r\n");
				break;
			}
			case "SETUP":
				if (clip == null) {
					clip = card.clip(path(url));
				}
				if (clip == null) {
					status = "404 Not Found";
				} else if (!String.valueOf(headers.get("transport")).contains("RTP/AVP/TCP")) {
					status = "461 Unsupported Transport";
				} else {
					more.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;ssrc=")
							.append(String.format("%08X", ssrc)).append("\r\n");
				}
				break;
			case "PLAY":
				pause();
				if (clip == null) {
					status = "455 Method Not Valid in This State";
					break;
				}
				String range = headers.get("range");
				if (!clip.live && range != null && range.matches("npt=[0-9.]+-.*")) {
					next = clip.keyFrameAt(Double.parseDouble(range.substring(4, range.indexOf('-'))));
				}
				if (!clip.live) {
					more.append(String.format(Locale.ROOT, "Range: npt=%.3f-%.3f\r\n", next / (double) Card.FPS, clip.length()));
				}
				// the reply goes first: a client skips the data that comes before it
				reply(status, headers.get("cseq"), more, body);
				play();
				return true;
			case "PAUSE":
				pause();
				break;
			case "TEARDOWN":
				pause();
				reply(status, headers.get("cseq"), more, body);
				return false;
			default:
				break;
			}
			reply(status, headers.get("cseq"), more, body);
			return true;
		}

		void reply(String status, String cseq, StringBuilder more, byte[] body) throws IOException {
			String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: device stand-in\r\n"
					+ (clip != null ? "Session: " + id + ";timeout=60\r\n" : "") + more
					+ (body.length > 0 ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n";
			synchronized (out) {
				out.write(head.getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			}
		}

		String sdp(Card.Clip c) {
			byte[] sps = c.sps;
			return "v=0\r\no=- " + id + " 1 IN IP4 127.0.0.1\r\ns=device stand-in\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
					+ "a=range:npt=0-" + (c.live ? "" : String.format(Locale.ROOT, "%.3f", c.length())) + "\r\n"
					+ "m=video 0 RTP/AVP " + PAYLOAD_TYPE + "\r\n"
					+ "a=rtpmap:" + PAYLOAD_TYPE + " H264/90000\r\n"
					+ "a=fmtp:" + PAYLOAD_TYPE + " packetization-mode=1;profile-level-id="
					+ String.format("%02X%02X%02X", sps[1], sps[2], sps[3]) + ";sprop-parameter-sets="
					+ Base64.getEncoder().encodeToString(sps) + "," + Base64.getEncoder().encodeToString(c.pps) + "\r\n"
					+ "a=framerate:" + Card.FPS + "\r\n"
					+ "a=control:trackID=0\r\n";
		}

		void play() {
			playing = true;
			sender = new Thread(new Runnable() {
				@Override
				public void run() {
					send();
				}
			}, "device-rtsp-send");
			sender.setDaemon(true);
			sender.start();
		}

		void pause() {
			playing = false;
			if (sender != null) {
				sender.interrupt();
				try {
					sender.join();
				} catch (InterruptedException e) {
				}
				sender = null;
			}
		}

		/** Sends the frames from next on, each at its time; at a recording's end an RTCP BYE. */
		void send() {
			int first = next;
			long start = System.nanoTime();
			try {
				for (int i = first; playing; i++) {
					if (!clip.live && i == clip.frames.size()) {
						bye();
						return;
					}
					long wait = start + (i - first) * 1000000000L / Card.FPS - System.nanoTime();
					if (wait > 0) {
						Thread.sleep(wait / 1000000, (int) (wait % 1000000));
					}
					if (playing) {
						frame(clip.frames.get(i % clip.frames.size()), timestampStart + i * (90000 / Card.FPS));
						next = i + 1;
					}
				}
			} catch (InterruptedException e) {
				// paused
			} catch (IOException e) {
				Server.close(link);
			}
		}

		/** One frame as RTP packets: single NAL unit packets or FU-A, the marker on the last. */
		void frame(byte[][] nals, int timestamp) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n = 0; n < nals.length; n++) {
				byte[] nal = nals[n];
				boolean last = n == nals.length - 1;
				if (nal.length <= MTU) {
					packet(b, last, timestamp, new byte[0], nal, 0, nal.length);
					continue;
				}
				for (int p = 1; p < nal.length; p += MTU) {
					int length = Math.min(MTU, nal.length - p);
					boolean end = p + length == nal.length;
					byte[] fu = { (byte) (nal[0] & 0xE0 | 28), (byte) ((p == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | nal[0] & 0x1F) };
					packet(b, last && end, timestamp, fu, nal, p, length);
				}
			}
			synchronized (out) {
				b.writeTo(out);
				out.flush();
			}
		}

		void packet(ByteArrayOutputStream b, boolean marker, int timestamp, byte[] head, byte[] data, int offset, int length) {
			int size = 12 + head.length + length;
			b.write('$');
			b.write(0);
			b.write(size >> 8);
			b.write(size);
			b.write(0x80);
			b.write((marker ? 0x80 : 0) | PAYLOAD_TYPE);
			b.write(sequence >> 8);
			b.write(sequence++);
			int32(b, timestamp);
			int32(b, ssrc);
			b.write(head, 0, head.length);
			b.write(data, offset, length);
		}

		/**
		 * The end of the recording on the RTCP channel: an empty receiver report and a BYE in one
		 * compound packet (FFmpeg ignores RTCP packets shorter than 12 bytes).
		 */
		void bye() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write('$');
			b.write(1);
			b.write(0);
			b.write(16);
			for (int type : new int[] { 201, 203 }) {
				b.write(type == 201 ? 0x80 : 0x81);
				b.write(type);
				b.write(0);
				b.write(1);
				int32(b, ssrc);
			}
			synchronized (out) {
				b.writeTo(out);
				out.flush();
			}
		}
	}

	/** The path of an RTSP URL without host, trailing slash and track. */
	static String path(String url) {
		return url.replaceFirst("^rtsp://[^/]*/?", "").replaceFirst("/?(trackID=\\d+)?/?$", "");
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return c == -1 && b.length() == 0 ? null : b.toString();
	}

	private static void int32(ByteArrayOutputStream b, int value) {
		b.write(value >> 24);
		b.write(value >> 16);
		b.write(value >> 8);
		b.write(value);
	}
}
