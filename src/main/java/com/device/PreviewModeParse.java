package com.device;

import java.util.ArrayList;

/**
 * The video modes a device offers. Its capability word has one bit per mode, bit 0 first, in this
 * order: FHD@30fps, HD@60fps, HD@30fps, each at HIGH, MID and LOW bitrate (bits 0-8). A word with
 * none of these bits set offers all nine. Resolution codes are 0 VGA, 1 HD, 2 FHD. The type picks
 * the bitrates: 0 the preview stream, 1 recording.
 */
public class PreviewModeParse {
	private static final int RESOLUTION_VGA = 0;
	private static final int RESOLUTION_HD = 1;
	private static final int RESOLUTION_FHD = 2;

	private static final int[] MODE_RESOLUTION = { RESOLUTION_FHD, RESOLUTION_FHD, RESOLUTION_FHD,
			RESOLUTION_HD, RESOLUTION_HD, RESOLUTION_HD, RESOLUTION_HD, RESOLUTION_HD, RESOLUTION_HD };
	private static final int[] MODE_FPS = { 30, 30, 30, 60, 60, 60, 30, 30, 30 };
	private static final String[] MODE_LEVEL = { "HIGH", "MID", "LOW", "HIGH", "MID", "LOW",
			"HIGH", "MID", "LOW" };
	/** Bits per second, [type][mode]. */
	private static final int[][] MODE_BITRATE = {
			{ 4000000, 3000000, 2000000, 3000000, 2000000, 1000000, 2000000, 1500000, 1000000 },
			{ 12000000, 8000000, 4000000, 10000000, 6000000, 3000000, 6000000, 4000000, 2000000 } };
	private static final String[] RESOLUTION_NAME = { "VGA", "HD", "FHD" };

	/** The offered modes, as indexes into the MODE_ tables. */
	private ArrayList<Integer> mModes = new ArrayList<Integer>();
	private int mType = 0;

	public PreviewModeParse() {
		parseCapability(0, 0);
	}

	public void parseCapability(int capability, int type) {
		mType = type;
		mModes.clear();
		for (int i = 0; i < MODE_FPS.length; i++) {
			if ((capability & (1 << i)) != 0) {
				mModes.add(i);
			}
		}
		if (mModes.isEmpty()) {
			for (int i = 0; i < MODE_FPS.length; i++) {
				mModes.add(i);
			}
		}
	}

	/** The labels of the offered modes, e.g. "FHD@30fps HIGH". */
	public String[] getShowArray() {
		String[] show = new String[mModes.size()];
		for (int i = 0; i < show.length; i++) {
			int mode = mModes.get(i);
			show[i] = RESOLUTION_NAME[MODE_RESOLUTION[mode]] + "@" + MODE_FPS[mode] + "fps "
					+ MODE_LEVEL[mode];
		}
		return show;
	}

	public int getBitrate(int position) {
		return MODE_BITRATE[mType][mModes.get(position)];
	}

	public int getFPS(int position) {
		return MODE_FPS[mModes.get(position)];
	}

	public int getResolution(int position) {
		return MODE_RESOLUTION[mModes.get(position)];
	}

	/** The position in getShowArray() of the mode with these values, or -1 when none has them. */
	public int getShowArrayPosition(int resolution, int fps, int bitrate) {
		for (int i = 0; i < mModes.size(); i++) {
			int mode = mModes.get(i);
			if (MODE_RESOLUTION[mode] == resolution && MODE_FPS[mode] == fps
					&& MODE_BITRATE[mType][mode] == bitrate) {
				return i;
			}
		}
		return -1;
	}
}
