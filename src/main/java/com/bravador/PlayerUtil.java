package com.bravador;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes H.264 frames onto a surface with MediaCodec. Frames wait in a queue and each is released
 * at its time: a frame stamped t (microseconds) shows t - timeBase after setTimeBase was called.
 * While it plays it broadcasts BROADCAST_RENEW_SEEKBAR once per second of video, and
 * BROADCAST_VIDEO_QUEUE_EMPTY when its queue runs dry.
 */
public class PlayerUtil {
	private static final String TAG = "PlayerUtil";
	private static final String MIME = "video/avc";
	/** A frame due further ahead than this is shown at once, as after a jump in the stream. */
	private static final long MAX_WAIT_US = 1000000;

	private Context mContext;
	private MediaCodec mDecoder;
	private final BlockingQueue<FrameObject> mVideoQueue = new LinkedBlockingQueue<FrameObject>();
	private final Object mDecoderLock = new Object();
	private Thread mThread;
	private volatile boolean isRun = false;

	private volatile long mTimeBase = 0;
	private volatile long mStartClock = 0;
	private long mPlayedSeconds = 0;
	private volatile boolean isEmptyTold = false;

	private int mFrameCount = 0;
	private long mFpsClock = 0;
	private volatile int mFps = 0;

	public PlayerUtil(Context context) {
		mContext = context;
	}

	/**
	 * Builds the decoder for the stream's size, frame rate and SPS/PPS, drawing on surface. The
	 * second surface of a dual view is not decoded to.
	 */
	public void videoConfiguration(int width, int height, int framerate, Surface surface, byte[] sps, byte[] pps, Surface right) {
		MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
		if (sps != null)
			format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
		if (pps != null)
			format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
		if (framerate > 0)
			format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
		try {
			mDecoder = MediaCodec.createDecoderByType(MIME);
			mDecoder.configure(format, surface, null, 0);
		} catch (IOException e) {
			Log.d(TAG, "no decoder: " + e);
			mDecoder = null;
		}
	}

	public void VideoStart(boolean flush) {
		if (flush)
			mVideoQueue.clear();
		if (mDecoder != null)
			mDecoder.start();
	}

	/** Starts the thread that releases the queued frames to the decoder at their time. */
	public void videoRun() {
		if (isRun)
			return;
		isRun = true;
		mFpsClock = System.currentTimeMillis();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isRun) {
					FrameObject frame;
					try {
						frame = mVideoQueue.poll(20, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						break;
					}
					if (frame == null) {
						if (!isEmptyTold) {
							isEmptyTold = true;
							mContext.sendBroadcast(new Intent("BROADCAST_VIDEO_QUEUE_EMPTY"));
						}
						countFps(false);
						continue;
					}
					isEmptyTold = false;
					waitForTime(frame.getTimeStamp());
					countFps(decode(frame));
				}
			}
		}, TAG);
		mThread.start();
	}

	public void putVideoQueue(FrameObject frame) throws InterruptedException {
		mVideoQueue.put(frame);
	}

	/** The frame stamped timeBase shows now; later frames follow at their distance from it. */
	public void setTimeBase(long timeBase) {
		mTimeBase = timeBase;
		mStartClock = System.nanoTime() / 1000;
		mPlayedSeconds = 0;
	}

	public void videoDecoderFlush() {
		synchronized (mDecoderLock) {
			if (mDecoder != null) {
				try {
					mDecoder.flush();
				} catch (IllegalStateException e) {
					Log.d(TAG, "flush: " + e);
				}
			}
		}
	}

	/** Empties the queue, which then runs dry anew: the next wait for a frame tells it. */
	public void clearVideoQueue() {
		mVideoQueue.clear();
		isEmptyTold = false;
	}

	/** Frames shown in the last whole second. */
	public int getFps() {
		return mFps;
	}

	public void videoStop() {
		isRun = false;
		if (mThread != null) {
			mThread.interrupt();
			try {
				mThread.join(500);
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
		synchronized (mDecoderLock) {
			if (mDecoder != null) {
				try {
					mDecoder.stop();
				} catch (IllegalStateException e) {
					Log.d(TAG, "stop: " + e);
				}
			}
		}
	}

	public void videoRelease() {
		synchronized (mDecoderLock) {
			if (mDecoder != null) {
				mDecoder.release();
				mDecoder = null;
			}
		}
	}

	private void waitForTime(long timeStamp) {
		long wait = mStartClock + (timeStamp - mTimeBase) - System.nanoTime() / 1000;
		if (wait > 0 && wait <= MAX_WAIT_US) {
			try {
				Thread.sleep(wait / 1000, (int) (wait % 1000) * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		long played = (timeStamp - mTimeBase) / 1000000;
		if (played > mPlayedSeconds) {
			mPlayedSeconds = played;
			mContext.sendBroadcast(new Intent("BROADCAST_RENEW_SEEKBAR"));
		}
	}

	/**
	 * Queues the frame's bytes to the decoder and renders whatever output is ready; false when the
	 * decoder did not take the frame.
	 */
	private boolean decode(FrameObject frame) {
		synchronized (mDecoderLock) {
			if (mDecoder == null)
				return false;
			try {
				int in = mDecoder.dequeueInputBuffer(10000);
				if (in < 0)
					return false;
				ByteBuffer buffer = mDecoder.getInputBuffer(in);
				buffer.clear();
				buffer.put(frame.getData());
				mDecoder.queueInputBuffer(in, 0, frame.getData().length, frame.getTimeStamp(), 0);
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				int out;
				while ((out = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (out >= 0)
						mDecoder.releaseOutputBuffer(out, true);
				}
				return true;
			} catch (RuntimeException e) {
				Log.d(TAG, "decode: " + e);
				return false;
			}
		}
	}

	private void countFps(boolean shown) {
		if (shown)
			mFrameCount++;
		long now = System.currentTimeMillis();
		if (now - mFpsClock >= 1000) {
			mFps = mFrameCount;
			mFrameCount = 0;
			mFpsClock = now;
		}
	}
}
