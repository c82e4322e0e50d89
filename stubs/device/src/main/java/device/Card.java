/*
 * Part of the device stand-in (stands in for the Wi-Fi camera the app drives): its SD card and the
 * video its RTSP server sends. The content is real H.264 made with Debian's ffmpeg (libx264); the
 * video is sent the way the camera's encoder writes it (see Clip).
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's folder holds:
 * card/record/ (.avi and .mp4) and card/protect/ (.avi, the protected files' one format, whose
 * thumbnails the app finds by that extension): recordings named date_time_length, the last "_" field
 * being the length in seconds, each with a .jpg thumbnail of the same name beside it; in
 * card/record also a damaged recording (DAMAGED, cut short, no thumbnail);
 * card/picture/: pictures (.jpg);
 * live.mp4: the clip the live stream loops.
 * The content is made once per machine into a template folder in the system's temp folder
 * (generation takes a few seconds) and linked (or copied) into each stand-in's folder that lacks
 * it.
 * The RTSP server addresses the live stream as LIVE and a recording as "type/name", type 0 for
 * card/record and 1 for card/protect.
 */
public class Card {
	public static final String LIVE = "media/stream2";
	public static final String DAMAGED = "20261217_103000_10.avi";
	static final int FPS = 30;

	/** Folder, name and length in seconds of each recording. */
	private static final String[][] RECORDINGS = {
			{ "record", "20261217_101500_12.avi", "12" },
			{ "record", "20261217_102000_5.mp4", "5" },
			{ "record", "20261217_102500_8.avi", "8" },
			{ "protect", "20261217_101700_6.avi", "6" },
			{ "protect", "20261217_102200_4.avi", "4" } };
	private static final String[] PICTURES = { "20261217_101600.jpg", "20261217_102100.jpg", "20261217_102600.jpg" };
	private static final String LIVE_SECONDS = "6";
	/**
	 * Baseline profile, no B-frames, an IDR every 30 frames and no other I frames (so a P slice
	 * header carries the frame number where RTSPClient2.show() reads it, see Clip).
	 */
	private static final String[] ENCODE = { "-c:v", "libx264", "-preset", "ultrafast", "-profile:v", "baseline",
			"-bf", "0", "-g", "30", "-sc_threshold", "0", "-b:v", "2M", "-pix_fmt", "yuv420p", "-threads", "1" };
	/** The template's name; a new recipe needs a new name. */
	private static final String TEMPLATE = "device-card-2";

	private final File folder;
	private final Map<String, Clip> clips = new HashMap<String, Clip>();

	public Card(File folder) {
		this.folder = folder;
	}

	/** Puts the content into the folder unless it holds a card already. */
	public void make() throws IOException {
		if (new File(folder, "card").isDirectory()) {
			return;
		}
		File template = new File(System.getProperty("java.io.tmpdir"), TEMPLATE);
		if (!template.isDirectory()) {
			generate(template);
		}
		copy(template, folder);
	}

	/** The recording "type/name", or null for another type. */
	public File video(String path) {
		int slash = path.indexOf('/');
		String type = slash < 0 ? "" : path.substring(0, slash);
		String dir = type.equals("0") ? "record" : type.equals("1") ? "protect" : null;
		return dir == null ? null : new File(folder, "card/" + dir + "/" + path.substring(slash + 1));
	}

	/** The video at path (LIVE or "type/name"); null when there is no such video or it is damaged. */
	public synchronized Clip clip(String path) throws IOException {
		File video = path.equals(LIVE) ? new File(folder, "live.mp4") : video(path);
		if (video == null || !video.isFile()) {
			return null;
		}
		Clip clip = clips.get(path);
		if (clip == null) {
			// the H.264 elementary stream (Annex B) taken out of the file
			Process run = ffmpeg("-i", video.getPath(), "-map", "0:v:0", "-c", "copy", "-f", "h264", "-");
			byte[] annexB = run.getInputStream().readAllBytes();
			if (!done(run)) {
				return null;
			}
			clip = new Clip(annexB, path.equals(LIVE));
			if (clip.frames.isEmpty()) {
				return null;
			}
			clips.put(path, clip);
		}
		return clip;
	}

	/** Makes the content into a new folder, then moves it to the template's place at once. */
	private static void generate(File template) throws IOException {
		File made = Files.createTempDirectory(template.getParentFile().toPath(), TEMPLATE + "-").toFile();
		List<Process> runs = new ArrayList<Process>();
		for (String[] r : RECORDINGS) {
			File video = new File(made, "card/" + r[0] + "/" + r[1]);
			video.getParentFile().mkdirs();
			String thumbnail = video.getPath().replaceFirst("\\.[^.]*$", ".jpg");
			runs.add(encode("testsrc2", r[2], video, "-vf", "scale=320:180", "-frames:v", "1", thumbnail));
		}
		runs.add(encode("testsrc", LIVE_SECONDS, new File(made, "live.mp4")));
		File pictures = new File(made, "card/picture");
		pictures.mkdirs();
		List<String> args = new ArrayList<String>();
		String[] patterns = { "smptehdbars", "testsrc", "testsrc2" };
		for (String p : patterns) {
			args.addAll(Arrays.asList("-f", "lavfi", "-i", p + "=size=1280x720"));
		}
		for (int i = 0; i < PICTURES.length; i++) {
			args.addAll(Arrays.asList("-map", String.valueOf(i), "-frames:v", "1", new File(pictures, PICTURES[i]).getPath()));
		}
		runs.add(ffmpeg(args.toArray(new String[0])));
		for (Process run : runs) {
			if (!done(run)) {
				throw new IOException("ffmpeg could not make the card's content");
			}
		}
		// a recording cut short: its header only
		byte[] whole = Files.readAllBytes(new File(made, "card/record/" + RECORDINGS[0][1]).toPath());
		Files.write(new File(made, "card/record/" + DAMAGED).toPath(), Arrays.copyOf(whole, 1024));
		try {
			Files.move(made.toPath(), template.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// another stand-in made it meanwhile
			delete(made);
			if (!template.isDirectory()) {
				throw e;
			}
		}
	}

	/** A moving test pattern of the given length, encoded as the camera does, plus further outputs. */
	private static Process encode(String pattern, String seconds, File video, String... more) throws IOException {
		List<String> args = new ArrayList<String>(Arrays.asList("-f", "lavfi", "-t", seconds, "-i",
				pattern + "=size=1280x720:rate=" + FPS));
		args.addAll(Arrays.asList(ENCODE));
		args.add(video.getPath());
		args.addAll(Arrays.asList(more));
		return ffmpeg(args.toArray(new String[0]));
	}

	private static Process ffmpeg(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Waits for the run; true when it succeeded. */
	private static boolean done(Process run) throws IOException {
		try {
			return run.waitFor() == 0;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Links the template's files (a stand-in adds and deletes files, never writes one in place). */
	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list()) {
				copy(new File(from, name), new File(to, name));
			}
		} else if (!to.exists()) {
			try {
				Files.createLink(to.toPath(), from.toPath());
			} catch (IOException e) {
				// another file system
				Files.copy(from.toPath(), to.toPath());
			}
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	/**
	 * A video as the camera sends it: its frames in order, each as its NAL units (no start
	 * codes), a key frame being SPS, PPS and IDR. The camera's encoder differs from x264 in what
	 * the app reads: its SPS has no VUI (VideoHeader finds SPS, PPS and the IDR start code in a
	 * key frame's first 40 bytes) and its frame numbers are 8 bits wide, so that the second byte
	 * of a P slice (buffer[6] after the start code and NAL header) is twice the frame number,
	 * the picture counter RTSPClient2.show() checks (2, 4, 6, ... after each IDR). So the SPS is
	 * rewritten (log2_max_frame_num 8, no VUI) and so is each slice's frame_num field.
	 */
	public static final class Clip {
		static final int LOG2_MAX_FRAME_NUM = 8;
		public final boolean live;
		public final List<byte[][]> frames = new ArrayList<byte[][]>();
		byte[] sps;
		byte[] pps;
		/** log2_max_frame_num of the encoder's SPS. */
		private int log2MaxFrameNum;

		Clip(byte[] annexB, boolean live) {
			this.live = live;
			int frameNum = 0;
			for (byte[] nal : nals(annexB)) {
				int type = nal[0] & 0x1F;
				if (type == 7) {
					sps = sps(nal);
				} else if (type == 8) {
					pps = nal;
				} else if ((type == 5 || type == 1) && sps != null && pps != null && (type == 5 || !frames.isEmpty())) {
					Bits r = new Bits(unescape(nal), 8);
					r.ue();
					r.ue();
					r.ue();
					// the frame number unwrapped from the encoder's narrower field
					frameNum = type == 5 ? 0 : frameNum + ((r.u(log2MaxFrameNum) - frameNum) & ((1 << log2MaxFrameNum) - 1));
					byte[] slice = slice(nal, frameNum & ((1 << LOG2_MAX_FRAME_NUM) - 1));
					frames.add(type == 5 ? new byte[][] { sps, pps, slice } : new byte[][] { slice });
				}
			}
		}

		public boolean key(int frame) {
			return (frames.get(frame)[0][0] & 0x1F) == 7;
		}

		/** Seconds. */
		public double length() {
			return frames.size() / (double) FPS;
		}

		/** The last key frame at or before the second. */
		public int keyFrameAt(double second) {
			int frame = Math.max(0, Math.min(frames.size() - 1, (int) Math.round(second * FPS)));
			while (frame > 0 && !key(frame)) {
				frame--;
			}
			return frame;
		}

		/** The SPS without VUI and with 8-bit frame numbers (baseline profile fields). */
		private byte[] sps(byte[] nal) {
			Bits r = new Bits(unescape(nal), 0);
			Out w = new Out();
			w.u(r.u(32), 32); // NAL header, profile, constraint flags, level
			w.ue(r.ue()); // seq_parameter_set_id
			log2MaxFrameNum = r.ue() + 4;
			w.ue(LOG2_MAX_FRAME_NUM - 4);
			int pocType = r.ue();
			w.ue(pocType);
			if (pocType == 0) {
				w.ue(r.ue());
			}
			w.ue(r.ue()); // max_num_ref_frames
			w.u(r.u(1), 1); // gaps_in_frame_num_value_allowed_flag
			w.ue(r.ue()); // width
			w.ue(r.ue()); // height
			int frameMbsOnly = r.u(1);
			w.u(frameMbsOnly, 1);
			if (frameMbsOnly == 0) {
				w.u(r.u(1), 1);
			}
			w.u(r.u(1), 1); // direct_8x8_inference_flag
			int cropping = r.u(1);
			w.u(cropping, 1);
			for (int i = 0; i < 4 * cropping; i++) {
				w.ue(r.ue());
			}
			w.u(0, 1); // vui_parameters_present_flag
			return escape(w.trailing());
		}

		/** The slice with its frame_num field written 8 bits wide. */
		private byte[] slice(byte[] nal, int frameNum) {
			byte[] rbsp = unescape(nal);
			Bits r = new Bits(rbsp, 0);
			Out w = new Out();
			w.u(r.u(8), 8);
			w.ue(r.ue()); // first_mb_in_slice
			w.ue(r.ue()); // slice_type
			w.ue(r.ue()); // pic_parameter_set_id
			r.u(log2MaxFrameNum);
			w.u(frameNum, LOG2_MAX_FRAME_NUM);
			int last = rbsp.length - 1;
			while (rbsp[last] == 0) {
				last--;
			}
			int stop = last * 8 + 7 - Integer.numberOfTrailingZeros(rbsp[last]);
			while (r.pos < stop) {
				int n = Math.min(16, stop - r.pos);
				w.u(r.u(n), n);
			}
			return escape(w.trailing());
		}

		/** The NAL units of an Annex B stream. */
		private static List<byte[]> nals(byte[] b) {
			List<byte[]> nals = new ArrayList<byte[]>();
			int start = -1;
			for (int i = 0; i + 2 < b.length; i++) {
				if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
					if (start >= 0) {
						nals.add(Arrays.copyOfRange(b, start, i));
					}
					start = i + 3;
					i += 2;
				}
			}
			if (start >= 0) {
				nals.add(Arrays.copyOfRange(b, start, b.length));
			}
			// the first zero of a 4-byte start code trails the NAL before it
			for (int n = 0; n < nals.size(); n++) {
				byte[] nal = nals.get(n);
				int end = nal.length;
				while (end > 0 && nal[end - 1] == 0) {
					end--;
				}
				nals.set(n, Arrays.copyOf(nal, end));
			}
			nals.removeIf(nal -> nal.length == 0);
			return nals;
		}

		/** Drops the emulation prevention bytes (00 00 03). */
		private static byte[] unescape(byte[] nal) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
			int zeros = 0;
			for (byte x : nal) {
				if (zeros >= 2 && x == 3) {
					zeros = 0;
					continue;
				}
				out.write(x);
				zeros = x == 0 ? zeros + 1 : 0;
			}
			return out.toByteArray();
		}

		private static byte[] escape(byte[] rbsp) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
			int zeros = 0;
			for (byte x : rbsp) {
				if (zeros >= 2 && (x & 0xFF) <= 3) {
					out.write(3);
					zeros = 0;
				}
				out.write(x);
				zeros = x == 0 ? zeros + 1 : 0;
			}
			return out.toByteArray();
		}
	}

	/** Reads bits, most significant first. */
	private static final class Bits {
		final byte[] b;
		int pos;

		Bits(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		int u(int n) {
			int v = 0;
			for (int i = 0; i < n; i++, pos++) {
				v = v << 1 | (b[pos >> 3] >> (7 - (pos & 7)) & 1);
			}
			return v;
		}

		int ue() {
			int zeros = 0;
			while (u(1) == 0) {
				zeros++;
			}
			return (1 << zeros) - 1 + u(zeros);
		}
	}

	/** Writes bits, most significant first. */
	private static final class Out {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits;
		int count;

		void u(int value, int n) {
			for (int i = n - 1; i >= 0; i--) {
				bits = bits << 1 | (value >>> i & 1);
				if (++count == 8) {
					out.write(bits);
					bits = 0;
					count = 0;
				}
			}
		}

		void ue(int value) {
			int length = 32 - Integer.numberOfLeadingZeros(value + 1);
			u(0, length - 1);
			u(value + 1, length);
		}

		/** Ends the RBSP with its stop bit and alignment. */
		byte[] trailing() {
			u(1, 1);
			while (count != 0) {
				u(0, 1);
			}
			return out.toByteArray();
		}
	}
}
