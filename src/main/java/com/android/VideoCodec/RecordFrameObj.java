/*
 * Holds one encoded video frame for the record queue: its bytes, a timestamp, a key-frame flag and
 * a non-reference tag. The constructor and setData keep the caller's array, not a copy, so later
 * changes to it show through, and the setters let a queued frame be retagged.
 */
package com.android.VideoCodec;

public class RecordFrameObj {
	byte[] framedata;
	int mTimeStamp;
	boolean isKeyFrame = false;
	int mNonReference = 0;

	public RecordFrameObj(byte[] arraybyte, int time, boolean type) {
		mTimeStamp = time;
		framedata = arraybyte;
		isKeyFrame = type;
		mNonReference = 0;
	}

	public void setTimeStamp(int timeStamp) {
		mTimeStamp = timeStamp;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	public void setIFramTag(boolean isIframe) {
		isKeyFrame = isIframe;
	}

	public boolean getIframeTag() {
		return isKeyFrame;
	}

	public void setData(byte[] arraybyte) {
		framedata = arraybyte;
	}

	public byte[] getData() {
		return framedata;
	}

	public void setNonReference(int tag) {
		mNonReference = tag;
	}

	public int getNonReference() {
		return mNonReference;
	}
}
