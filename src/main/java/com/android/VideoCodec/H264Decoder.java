package com.android.VideoCodec;

/**
 * The recorder behind RecordUtil: the native library H264Decoder writes the H.264 frames it is
 * given (Annex B, 4-byte start codes) into an .avi or .mp4 file, one recording at a time.
 */
public class H264Decoder {

	static {
		System.loadLibrary("H264Decoder");
	}

	/**
	 * The stream's SPS and PPS (Annex B) and the type of the files recorded next: 1 avi, 2 mp4.
	 */
	public static native void setH264Header(byte[] header, int length, int type);

	/** Creates the file and starts a recording of width x height at frameRate frames a second. */
	public static native void initRecoder(String fileName, int width, int height, int frameRate);

	/**
	 * Writes one frame; isKeyFrame is 1 for a key frame, index the frame's place in the file,
	 * which gives its time (index / frameRate).
	 */
	public static native void recordVideo(byte[] frame, int length, int isKeyFrame, int index);

	/** Ends the file (writes its index) and closes it. */
	public static native void closeRecoder();

	/** Frees the recorder. */
	public static native void closeVideoRecorder();
}
