package com.bravador;

/**
 * One video frame on its way to the player: its bytes (kept, not copied), its timestamp in
 * microseconds and whether it is a key frame.
 */
public class FrameObject {
	byte[] mData;
	long mTimeStamp;
	boolean mIFlag = false;

	public FrameObject(byte[] data, long timeStamp) {
		mData = data;
		mTimeStamp = timeStamp;
	}

	public byte[] getData() {
		return mData;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public void setIFlag(boolean isIFrame) {
		mIFlag = isIFrame;
	}

	public boolean getIFlag() {
		return mIFlag;
	}
}
