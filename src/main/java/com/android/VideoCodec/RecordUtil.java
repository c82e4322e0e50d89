package com.android.VideoCodec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dash.Const;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RecordUtil {

	public static final String RECORD_FILE_IS_EXIST = "RECORD_FILE_IS_EXIST";
	public static final String RECORD_FILE_FAIL = "RECORD_FILE_FAIL";
	public static final String RECORD_THUMBNAIL = "RECORD_THUMBNAIL";
	public static final String LOCAL_SPACE_IS_NOT_ENOUGHT = "LOCAL_SPACE_IS_NOT_ENOUGHT";
	public static final String RECORD_PATH_IS_EMPTY = "RECORD_PATH_IS_EMPTY";
	public static final String TAG = "RecordUtil";

	// log level
	public static final int LOG_DEBUG = 0, LOG_WARING = 1, LOG_ERROR = 2;
	public static final int DEFAULT_RECORD_LENGTH = 1;

	/**
	 * Free-space threshold in MB. createFile refuses to record at or below it, and a storage that
	 * is not mounted counts as 0.
	 */
	private int mRemainingSpace = 200;

	public static final int DEFAULT_RECORD_FRAME_RATE = 30;

	private volatile boolean isRecording = false;
	/** True while the record thread opens the next file of a recording that passed its length. */
	private boolean mRollOver = false;

	private int mRecordFileLengthMinute = DEFAULT_RECORD_LENGTH;

	private int mFrameRate = DEFAULT_RECORD_FRAME_RATE;

	private int mWidth = 0;
	private int mHeight = 0;

	private int mPrev = 0;
	private int mPoc = 0;
	private int mPic = 0;
	private int mCount = 0;
	private int mFileLengthCount = 0;

	private double mRecordLength = 0;
	private double mSum = 0;

	private String mFilename = "";
	private String mThumbnailPath = "";

	private Context mContext;
	private byte[] mSPSPPS;
	private int mResolution = 0;

	private int mRecordMinimumCount = 0;

	public static final int NO = 0;
	public static final int YES = 1;

	private RecordFrameObj mPreFrame;

	private Activity mActivity;
	public String mRecordPath;
	public String mRecordName;
	public String mRecordThumbnailPath;
	public String mRecordThumbnailName;
	public int mRecordType = 0;

	private static byte[] decodeBuf_hd = new byte[1843200];
	private static byte[] decodeBuf_vga = new byte[460800];

	public RecordUtil(Context context) {
		isRecording = false;
		// With a capacity of 1000, putDataInQueue blocks the producer while the queue is full.
		mVideoRecord_Queue = new ArrayBlockingQueue<RecordFrameObj>(1000);
		mVideoRecord_Queue.clear();
		mContext = context;
		mThumbnailPath = "";
		File mFilePath = new File(Const.PHONE_RECORD_PATH);
		if(!mFilePath.exists()){
			mFilePath.mkdirs();
		}
		mFilePath = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
		if(!mFilePath.exists()){
			mFilePath.mkdirs();
		}
	}

	public void setRemainingSpace(int size) {
		mRemainingSpace = size;
	}

	public void setRecordPath(String videoPath, String thumbnailPath) {
		mRecordPath = videoPath;
		mRecordThumbnailPath = thumbnailPath;
	}

	public void setRecordName(String videoName, String imageName) {
		mRecordName = videoName;
		mRecordThumbnailName = imageName;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setResolution(int resolution) {
		mResolution = resolution;
	}

	public boolean getRecordStatus() {
		return isRecording;
	}

	/*
	 * set record Parameter, should be done before recording starts
	 * 
	 * @param width video width
	 * 
	 * @param height video height
	 * 
	 * @param frameRate record frame rate set
	 * 
	 * @param SPS_PPS video h264 spspps content byte array
	 * 
	 * @param recordType 1 for avi, 2 for mp4
	 */
	public void setRecordParameter(int width, int height, int frameRate,
			byte[] SPS_PPS, int recordType) {
		mFrameRate = frameRate;
		mWidth = width;
		mHeight = height;
		// Two seconds of frames, e.g. 60 at 30 fps. SaveThumbnail deletes files that have fewer
		// frames than this.
		mRecordMinimumCount = mFrameRate * 2;
		mSPSPPS = SPS_PPS;
		mRecordType = recordType;
		// SPS_PPS must not be null. Call this before StartRecord, because createFile reads the
		// width, height and frame rate.
		H264Decoder.setH264Header(mSPSPPS, mSPSPPS.length, mRecordType);
	}

	/*
	 * @param recordLength length of one record file in minutes
	 */
	public void setRecordLength(int recordLength) {
		mRecordFileLengthMinute = recordLength;
	}

	BlockingQueue<RecordFrameObj> mVideoRecord_Queue;
	RecordFrameObj gl_TampFrameObj;
	int mNonReference;

	/**
	 * put a frame into the record queue
	 * 
	 * @param frameObj
	 *            the frame to record
	 */
	public void putDataInQueue(RecordFrameObj frameObj) {
		try {
			// If interrupted while waiting, the frame is dropped.
			mVideoRecord_Queue.put(frameObj);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * start the record thread
	 */
	public void StartRecord() {
		// Frames queued before the start are discarded. A second call while recording starts no
		// new thread.
		if (null != mVideoRecord_Queue) {
			mVideoRecord_Queue.clear();
		}
		if (!isRecording) {
			isRecording = true;
			mRecordThread = new Thread(mRecordRunnable);
			mRecordThread.start();
		}
	}

	public void recordMinimumFrameCount(int count) {
		mRecordMinimumCount = count;
	}

	public void stopRecord() {
		if (null != mVideoRecord_Queue) {
			mVideoRecord_Queue.clear();
		}
		// isRecording is cleared before waiting so the record loop and the skip-frame loops can
		// exit. Frames still queued are not written.
		if (isRecording) {
			isRecording = false;
			WaitForThreadStop(mRecordThread);
			mRecordThread = null;
			printLog("thread stop ok");
		}
	}

	private String getRecordExtension(){
		return (mRecordType==1?".avi":".mp4");
	}
	
	public String getRecordName(Date curDate) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		String tmpName = "";
		if(mRecordType == 1){
			tmpName = formatter.format(curDate) + ".avi";
		}else if(mRecordType == 2){
			tmpName = formatter.format(curDate) + ".mp4";
		}
		String fileName = "";
		if(null != mRecordPath && !mRecordPath.equals("")){
			fileName = mRecordPath;
		}else{
			fileName = Const.PHONE_RECORD_PATH;
		}
		
		if(null != mRecordName && !mRecordName.equals("")){
			// A custom name names the first file; each later one adds its time.
			fileName = fileName+ "/"+ mRecordName+(mRollOver ? "_" + formatter.format(curDate) : "")+getRecordExtension();
		}else{
			fileName =fileName+ "/"+ tmpName;
		}
		
		return fileName;
	}

	public String getRecordThumbnailName(Date curDate) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		String tmpName = "";
		if(mRecordType == 1){
			tmpName = formatter.format(curDate) + ".avi";
		}else if(mRecordType == 2){
			tmpName = formatter.format(curDate) + ".mp4";
		}
		String fileName = "";
		if(null != mRecordThumbnailPath && !mRecordThumbnailPath.equals("")){
			fileName = mRecordThumbnailPath;
		}else{
			fileName = Const.PHONE_RECORD_THUMBNAIL_PATH;
		}
		
		if(null != mRecordThumbnailName && !mRecordThumbnailName.equals("")){
			fileName =fileName+ "/"+ mRecordThumbnailName+(mRollOver ? "_" + formatter.format(curDate) : "")+getRecordExtension();
		}else{
			fileName = fileName+ "/"+ tmpName;
		}
		
		return fileName;
	}
	/**
	 * Resets the per-file counters. Returns true only once the recorder is initialized; every
	 * failure path broadcasts its own intent instead.
	 */
	private boolean createFile() {
		boolean result = false;
		 gl_TampFrameObj = null;

		 mFileLengthCount = 0;
		 mCount = 0;
		 mPrev = 0;
		 mSum = 0;
		 
		Date curDate = new Date(System.currentTimeMillis());
		String tmpName = mFilename = getRecordName(curDate);
		mThumbnailPath = getRecordThumbnailName(curDate);
		if(null != tmpName && !tmpName.equals("")){
			File file = new File(tmpName);
			if (file.exists()) {
				Intent mintent = new Intent(RECORD_FILE_IS_EXIST);
				mContext.sendBroadcast(mintent);
				
			} else {

				long size = getSDCardFreeSize();
				Log.d("Jordan", "print mRemainingSpace=" + mRemainingSpace);
				if (size <= mRemainingSpace) {
					Intent mintent = new Intent(LOCAL_SPACE_IS_NOT_ENOUGHT);
					mContext.sendBroadcast(mintent);
				}else{
					H264Decoder.initRecoder(tmpName, mWidth, mHeight, mFrameRate);

					Intent mintent = new Intent(RECORD_THUMBNAIL);
					mintent.putExtra("ThumbnailPath", mThumbnailPath);
					mContext.sendBroadcast(mintent);
					result = true;
				}
			}
		}else{
			Intent mintent = new Intent(RECORD_PATH_IS_EMPTY);
			mContext.sendBroadcast(mintent);
		}
		return result;
	}

	private void SaveThumbnail(String path){
		// Only a file with fewer than mRecordMinimumCount frames is removed, along with the jpg of
		// the same base name.
		if (mFileLengthCount < mRecordMinimumCount) {

			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}

			String tmpName = "";
			String[] pathParts = path.split("/");
			if(mRecordType == 1){
				tmpName = pathParts[pathParts.length-1].replace("avi", "jpg");
			}else if(mRecordType == 2){
				tmpName = pathParts[pathParts.length-1].replace("mp4", "jpg");	
			}

			File snapshotFile = new File(Const.PHONE_RECORD_THUMBNAIL_PATH, tmpName);
			if (snapshotFile.exists()) {
				snapshotFile.delete();
			}
			Intent mintent = new Intent(RECORD_FILE_FAIL);
			mContext.sendBroadcast(mintent);
		}
	}
	public long getSDCardFreeSize() {
		long sdFreeMB = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 获取SD卡根目录
			File sdcardDir = Environment.getExternalStorageDirectory();
			// 获取SD卡的可用空间大小，返回MB
			StatFs stat = new StatFs(sdcardDir.getPath());
			// Counts blocks available to the app: 262144 blocks of 4096 bytes give 1024 MB.
			long bSize = stat.getBlockSize();
			long bCount = stat.getBlockCount();
			long aCount = stat.getAvailableBlocks();
			long fCount = stat.getFreeBlocks();
			long mTotal = bSize * bCount / 1024 / 1024;
			sdFreeMB = aCount * bSize / 1024 / 1024;
		}
		return sdFreeMB;
	}

	Thread mRecordThread;
	Runnable mRecordRunnable = new Runnable() {
		public void run() {

			mPrev = 0;
			mPoc = 0;
			mPic = 0;
			mCount = 0;
			mFileLengthCount = 0;

			mRecordLength = 0;
			mSum = 0;
			mRollOver = false;
			if (createFile()) {

				while (isRecording) {
					RecordFrameObj recordFrame = null;

					// Checking first means take never blocks, so the loop still sees isRecording
					// change. The 1 ms sleep keeps the empty-queue poll from spinning.
					if (!mVideoRecord_Queue.isEmpty()) {
						try {
							recordFrame = mVideoRecord_Queue.take();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}

					if (null != recordFrame) {

						// Files roll over only at a key frame, so each file starts with one. The
						// limit is minutes*60*fps frames, e.g. 1*60*30 = 1800.
						if (recordFrame.getIframeTag()) {

							if (mFileLengthCount >= mRecordFileLengthMinute
									* 60 * mFrameRate) {
								H264Decoder.closeRecoder();

								SaveThumbnail(mFilename);
								H264Decoder.closeVideoRecorder();
								// Both recorders are already closed here, so a failed create ends
								// the thread and the recording with nothing open.
								mRollOver = true;
								if (!createFile()) {
									isRecording = false;
									return;
								}
							}
						}

						/** write the record frame **/
						recordFrame(recordFrame);
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				H264Decoder.closeRecoder();
				SaveThumbnail(mFilename);
				H264Decoder.closeVideoRecorder();
			} else {
				isRecording = false;
			}
		}
	};
	/** HD skip frame template **/
	public static final byte[] HD_skip = { 0, 0, 0, 1, 1, (byte) 0x9A, 0x4,
			11, (byte) 0xAF, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0,
			0, 3, 0, 0, 3, 0, 0, 3, 0, 1, 3 };

	/** FHD skip frame template **/
	public static final byte[] FHD_Skip = { 0, 0, 0, 1, 1, (byte) 0x9A,
			0x6, 11, (byte) 0xAF, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3,
			0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0,
			0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0,
			(byte) 0x8D, (byte) 0x80 };

	/**
	 * record main frame operation
	 * 
	 * @param frameObj
	 *            the frame to be written
	 */
	private void recordFrame(RecordFrameObj frameObj) {
		// Frames are written one call late: mPreFrame is written once the next timestamp is known.
		// Non-key frames before the first key frame are dropped.
		if (mPrev == 0 && frameObj.getIframeTag()) {
			mFileLengthCount = 0;
			mPrev = frameObj.getTimeStamp();
			mRecordLength = System.currentTimeMillis();
			mNonReference = 0;
			mPreFrame = frameObj;
		} else {
			if (mPrev != 0) {
				// Timestamps count 90000 ticks per second; mSum adds up the ticks exactly (3000 a frame
				// at 30 fps), as a sum of fractions of a second would drift and pad a needless frame.
				mSum += frameObj.getTimeStamp() - mPrev;
				if (frameObj.isKeyFrame) {
					if (mPreFrame.getNonReference() == 1) {
						// Skip frames pad until the written count matches the elapsed time, e.g.
						// up to mCount 60 at 30 fps and mSum 180000 (2 s). This happens only when
						// a key frame arrives.
						while (mFrameRate * mSum > mCount * 90000.0 && isRecording) {
							writeSkipFrame();
						}
						writePreFrame(mPreFrame, true);
						
					} else {
						writePreFrame(mPreFrame, false);
						while (mFrameRate * mSum > mCount * 90000.0 && isRecording) {
							writeSkipFrame();
						}
					}
				} else {
					writePreFrame(mPreFrame, false);
				}
				mPrev = frameObj.getTimeStamp();
				mPreFrame = frameObj;
			}
		}
	}
	/**
	 * 
	 * @param frameObj
	 *            the frame to write
	 * @param isModify
	 *            whether to patch the pic/poc bytes
	 */
	private void writePreFrame(RecordFrameObj frameObj, boolean isModify) {
		if (frameObj.getNonReference() == 1 && isModify) {
			frameObj.getData()[6] = (byte) mPic;
			frameObj.getData()[7] = (byte) mPoc;
		}
		int tmpFlag;
		if (frameObj.getIframeTag()) {
			tmpFlag = 1;
		} else {
			tmpFlag = 0;
		}
		H264Decoder.recordVideo(frameObj.getData(), frameObj.getData().length, tmpFlag,
				mCount);
		// Read back from the written bytes so the next frame continues the sequence. The byte cast
		// wraps: 0xFE reads as -2, and adding 2 gives 0.
		mPic = frameObj.getData()[6];
		mPoc = frameObj.getData()[7];
		mPoc += 2;
		mCount++;
		// mCount is the per-file index passed to the recorder. mFileLengthCount drives the
		// roll-over and the minimum-length checks.
		mFileLengthCount++;
	}

	/**
	 * write a skip frame, used while the written frame count lags behind
	 * the elapsed time
	 */
	private void writeSkipFrame() {
		// Copied so the shared static template is never modified. The template covers the
		// picture's macroblocks: HD's up to 1280 wide, FHD's above.
		byte[] skip = mWidth > 1280 ? FHD_Skip : HD_skip;
		byte[] buf = new byte[skip.length];
		System.arraycopy(skip, 0, buf, 0, skip.length);
		buf[6] = (byte) mPic;
		buf[7] = (byte) mPoc;
		H264Decoder.recordVideo(buf, skip.length, 0, mCount);
		mPoc += 2;
		mCount++;
		mFileLengthCount++;
	}

	/**
	 * judge the frame is the small,or big P frame
	 * 
	 * @param frameobj
	 * @return true if byte 4 of the frame data is 1
	 */
	private boolean isSmallP(RecordFrameObj frameobj) {
		if (frameobj.getData()[4] == 0x01) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * interrupt the thread and wait for it to stop, force stop if still alive
	 * 
	 * @param t
	 */
	private boolean WaitForThreadStop(Thread t) {

		// The interrupt only wakes the record thread's sleep; the loop ends on isRecording. Waits
		// about 40 ms, then until the thread has closed its file; false if that wait is
		// interrupted.
		int i = 0;
		if (null != t) {
			t.interrupt();
			for (i = 0; i < 2; i++) {
				if (t.isAlive()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					return true;
				}
			}

			if (t.isAlive()) {
				try {
					t.join();
					return true;
				} catch (Exception e) {
					// an interrupted wait reports failure
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private void printLog(String msg) {
		printLog(LOG_DEBUG, msg);
	}

	private void printLog(int level, String msg) {
	}
}
