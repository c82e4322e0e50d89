/*
 * Plays a local video file by driving a native decoding library and a PlayerUtil decoder helper,
 * with audio sent to an AudioTrack. onCreate checks the file named by the playFile extra, opens it
 * through decodeinit4, and sizes a SurfaceView and a seek bar from the file's duration. Once the
 * surface exists, a background thread calls stepFrame4 once per frame period until the file ends.
 * Encoded frames passed to onReceiveVideoData are queued to PlayerUtil, but only after the first
 * header frame has configured it; PCM passed to onReceiveAudioData goes straight to the
 * AudioTrack. Much of the state is static and shared by the playback thread, those entry points
 * and the UI thread, so onCreate, onStart and seeks reset flags such as mIsInit, gl_isSeekbar and
 * isSetBaseTimestamp.
 */
package com.android.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.VideoCodec.VideoHeader;
import com.dash.Const;
import com.talrinex.smarp.R;
import com.bravador.FrameObject;
import com.bravador.PlayerUtil;
import com.ui.CamAlertDialog;
import com.service.MessageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback
{
	private static byte[] decodeBuf_hd = new byte[1280 * 720 * 2];
	private static byte[] decodeBuf_fhd = new byte[1920 * 1080 * 2];
	/**
	 * Loop condition of the playback thread; closeVideoTimer and onStop clear it to end that
	 * thread.
	 */
	private static volatile boolean isRunning = false;
	/**
	 * Set when the user releases the seek bar. While it is set, renewCurrentTime(int) holds the
	 * bar until gl_currTime reaches the target, and the play button will not rewind to zero.
	 */
	private static volatile boolean gl_isSeek = false;
	/**
	 * While true, onReceiveVideoData drops frames until one with 0x67 at index 4 arrives. onStart
	 * sets it, and so does every seek, so decoding always restarts at a header frame.
	 */
	private static volatile boolean gl_isSeekbar = false;
	private RelativeLayout mMainLayout;

	private int mDisplayWidth, mDisplayHeight;
	static Handler gl_handler = new Handler();

	private static Activity gl_activity;	
	private static SurfaceView sv;
	static TextView tv_resolution;
	static TextView tv_fps;
	
	private static  ImageView mImageView;
	static boolean isFirst = true;
	static boolean isFirstAudio = true;
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;

	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;


	private static SurfaceHolder gl_holder;
	static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(10000);
	static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);

	static int gl_int_resolution = -1;
	static  boolean gl_isFileError = false;

	static boolean gl_isMp4 = false;
	private static VideoHeader mVideoHeader;
	private static PlayerUtil pUtil;
	private static AudioTrack gl_audioTrack;
	private static Bitmap bmp;

	/**
	 * Cleared on start and on every seek, so the next frame's timestamp becomes PlayerUtil's time
	 * base.
	 */
	static boolean isSetBaseTimestamp = false;

	/**
	 * Whether the decoder has been configured from a header frame since the last onStart.
	 */
	private static boolean mIsInit = false;
	/**
	 * Chooses the dump file name in writeToFile(byte[]): 0 gives test_record1.mp4 and any other
	 * value gives test_record2.avi.
	 */
	static int tmpSwitch = 1;
	/**
	 * Frames counted through onReceiveVideoData since onStart; multiplied by the frame step to
	 * build timestamps.
	 */
	static int tmpCount = 0;
	static int count = 0;
	private static final String OPEN_MEDIACODEC_SETTING = "OPEN_MEDIACODEC_SETTING";

	static {
		// If the library fails to load, the error is only printed, and the first native call then
		// throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("Player");
		}
		catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(Player),"+ ule.getMessage());
		}
	}

	/**
	 * onCreate treats a result of -1 as a damaged file; type is mCurrentType, either a FileType
	 * value or 0.
	 */
	public static native int decodeinit4(String file_name, int type);

	/**
	 * The playback thread calls this once per frame period, and a result of 0 is taken as end of
	 * file.
	 */
	public static native int stepFrame4();
	
	public static native int currentTime4();
	
	public static native void stopStepFrame4();
	
	/**
	 * onCreate truncates the result to whole seconds for the seek bar maximum and the time labels.
	 */
	public static native double duration4();
	
	public static native int getWidth4();
	
	public static native int getHeigth4();
	
	public static native void seekTime4(int time);
	
	public static native void decodeClose4();

	public static native int getFrameRate();
	
	/**
	 * Container types passed to decodeinit4; a name matching neither leaves mCurrentType at 0.
	 */
	public class FileType{
		public final static int AVI = 1;
		public final static int MP4 = 2;
	}


	private boolean isplay = false;
	private int sbProgress = 0;
	
	private SeekBar seekBar;
	private TextView total_time, now_time;
	private RelativeLayout bot_layout;
	private ImageView play_btn;
	private View preview_common_title;
	private int gl_getFrameresult = 0;
	   
	/**
	 * gl_currTime is written by the playback thread from currentTime4, in seconds, and compared
	 * with gl_videoSizeInSecond to detect the end.
	 */
	private int gl_videoSizeInSecond = 0, gl_videoSizeInFrame = 0, gl_currTime;
	private String path = "";
	private int gl_GOP = 30, mCurrentType = 0;
	/**
	 * Pause flag: while true the playback thread loops without stepping frames.
	 */
	private volatile boolean gl_isStop;
	boolean gl_isScreenOff = false;
	boolean gl_isTouchSeekBar = false;
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	/**
	 * A single receiver handles both the system screen and dialog broadcasts and two app
	 * broadcasts, branching on the action string.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{			
			String action = intent.getAction();
			// 按下Home鍵，重送目前位置到Native層
			if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
		        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
		        	seekTime4(gl_currTime);
					renewCurrentTime(gl_currTime);  
		        }
			} else if(action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)){
				
			} else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
				// After the screen goes off, the next play-button press reconfigures the decoder
				// with a flush instead of toggling pause. The native side is also re-seeked to the
				// current second.
				gl_isScreenOff = true;
				seekTime4(gl_currTime);
				renewCurrentTime(gl_currTime);
			} else if(action.equals(Intent.ACTION_USER_FOREGROUND) || action.equals(Intent.ACTION_VIEW)){
				
			} else if(action.equals("BROADCAST_RENEW_SEEKBAR")) {
				// Advances the seek bar by one second.
				renewCurrentTime();				
			} else if(action.equals("BROADCAST_VIDEO_QUEUE_EMPTY")) {
				// Only when playback has already reached the end does the bar jump to the full
				// duration; an empty queue in mid-file leaves the bar alone.
				if(gl_currTime == gl_videoSizeInSecond)
					renewCurrentTime(gl_videoSizeInSecond);
			}
		}		
	};

	static FileOutputStream output=null;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * FULL_WAKE_LOCK keeps the screen on during playback. onStart acquires it and onStop releases
	 * it and nulls it, so each start gets a fresh lock and a repeated call gets no second one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK, getClass()
									.getCanonicalName());
			mWakeLock.acquire();
		}
	}
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	public void setWriteFileSwitch(int switcher){
		tmpSwitch = switcher;
	}
	/**
	 * Appends each buffer to a single dump stream, opened on first use under Const.download_path
	 * and creating the folder if needed. The name follows tmpSwitch at that moment, and a later
	 * change does not reopen the file. I/O errors are printed and the data is dropped.
	 */
	private static void writeToFile(byte[] data){
		try {
			if(output==null){
				File mFilePath=new File(Const.download_path);
				if(!mFilePath.exists())
					mFilePath.mkdirs();
				if(tmpSwitch == 0)
					output =  new FileOutputStream(Const.download_path+"/test_record1.mp4");
				else
					output =  new FileOutputStream(Const.download_path+"/test_record2.avi");
			}
			output.write(data);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void onReceiveVideoData(byte[] video){
		// wait for the first SPS frame before configuring the decoder
		if(!mIsInit){
			// Frames before the first 0x67 frame are discarded, because the decoder is configured
			// from the SPS and PPS that parseHeader reads from that frame.
			if(video[4]!=0x67)
				return;
			mVideoHeader.parseHeader(video);
			openPlayerWithConfig(false);
			mIsInit = true;
		}
		if(pUtil!=null) {
			try {
				// The step is 1000/getFrameRate() in integer division, scaled by 1000. At 30 fps
				// it is 33 * 1000 = 33000, so the frame counted with tmpCount 10 is stamped
				// 330000; the truncation lets the stamps drift slightly from real time.
				FrameObject obj = new FrameObject(video,tmpCount *(1000/getFrameRate()*1000));
				// The base comes from the first frame after a start or seek, even when the seek
				// check below then drops that frame.
				if(!isSetBaseTimestamp) {
					pUtil.setTimeBase(obj.getTimeStamp());
					isSetBaseTimestamp = true;
				}
				tmpCount++;
				// After a seek only a header frame is let through, and it clears the flag so later
				// frames flow again.
				if (!gl_isSeekbar) {
					pUtil.putVideoQueue(obj);
				} else {
					if (video[4] == 0x67) {
						pUtil.putVideoQueue(obj);
						gl_isSeekbar = false;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns a new array holding the bytes from start to the end; for a 10-byte array and start 4
	 * it holds the last 6 bytes. A start beyond the length gives a negative array size and throws.
	 */
	private static byte[] RemoveByteBefore(byte[] text, int start) {
		byte[] remove = new byte[text.length - start];
		System.arraycopy(text, start, remove, 0, (text.length - start));
		return remove;
	}
	public static void onReceiveAudioData(byte[] audio){
		// PCM is written as is, so the bytes must match the 11025 Hz mono 16-bit format set in
		// setAudioTrack.
		gl_audioTrack.write(audio, 0, audio.length);
	}


	private void releaseAudioTrack(){
		gl_audioTrack.stop();
		gl_audioTrack.release();
	}
	/**
	 * Builds a streaming track for 11025 Hz mono 16-bit PCM with the smallest buffer the platform
	 * reports. play() is posted through gl_handler rather than called inline.
	 */
	private void setAudioTrack(){
		int samplerate = 11025;
		int buffsize = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,AudioFormat.CHANNEL_OUT_MONO,  AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
		gl_handler.post(new Runnable() {
			@Override
			public void run() {
				gl_audioTrack.play();
			}
		});
	}

	@Override
	protected void onStart() {
// Resets the video path so the next header frame reconfigures the decoder and timestamps restart
// at zero. Setting gl_isSeekbar here also forces the first queued frame to be a header frame.
isSetBaseTimestamp = false;
		acquireWakeLock();
		super.onStart();
		mIsInit = false;
		gl_isTouchSeekBar = false;
		gl_isSeekbar = true;
		tmpCount = 0;
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These statics outlive a single activity instance, so each new instance resets them.
		isFirst = true;
		isFirstAudio = true;
		gl_isSeek = false;
		gl_int_resolution = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		gl_isScreenOff = false;
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		mVideoHeader = new VideoHeader();
		setContentView(R.layout.activity_player1); 
//-----------------------------------------------------------------------------------Broadcast receiver
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		// All of these registrations share one receiver; onDestroy unregisters it.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON)); 
		// 關閉螢幕的broadcast
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_FOREGROUND));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_RENEW_SEEKBAR"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_VIDEO_QUEUE_EMPTY"));
//-----------------------------------------------------------------------------------
		
		gl_activity = this;

		pUtil = new PlayerUtil(this);
		setAudioTrack();
		tv_resolution = (TextView)findViewById(R.id.tv_resolution);
		tv_fps = (TextView)findViewById(R.id.tv_fps);
		//================================================================= bar setting
		ImageView title_refresh = (ImageView)findViewById(R.id.title_refresh);
		title_refresh.setVisibility(View.GONE);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.playback_file));
		ImageView title_icon = (ImageView)findViewById(R.id.title_icon);
		
		preview_common_title = findViewById(R.id.preview_common_title);
		//back
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeVideoTimer();
				finish();
			}
		});
//================================================================= seek bar	
		bot_layout = (RelativeLayout)findViewById(R.id.bot_layout);
		total_time = (TextView)findViewById(R.id.total_time);
		now_time = (TextView)findViewById(R.id.now_time);
		play_btn = (ImageView)findViewById(R.id.play_btn);
		play_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After a screen-off, the decoder is reconfigured with a flush instead of toggling
				// pause.
				if(gl_isScreenOff) {
					gl_isScreenOff = false;
					openPlayerWithConfig(true);
				} else {
					// toggle pause while playing
					if(isplay) {
						// gl_isStop pauses the playback thread. The icon shows play while paused
						// and stop while playing.
						if(!gl_isStop) {
							gl_isStop = true;
							setPlayPic();
						} else {
							gl_isStop = false;
							setStopPic();
						}
						
					} else {
						// If the last stepFrame4 hit end of file and the time sits at the end,
						// playback rewinds to zero before a new thread starts.
						if((gl_getFrameresult == 0) && (gl_currTime == gl_videoSizeInSecond) && !gl_isSeek) {
							seekTime4(0);
							renewCurrentTime(0);
						}
						getVideoTimer();
					}
				}
			}
		});
		
		try {
			// The type comes from the last path segment. A name containing "avi" selects AVI, one
			// containing "mp4" selects MP4, and any other name leaves mCurrentType at 0; the
			// extension is stripped for the title.
			path = getIntent().getStringExtra("playFile");
			String[] name = path.split("/");
			if(name[name.length-1].contains("avi")) {
				mCurrentType = FileType.AVI;
				gl_isMp4 = false;
				title_text.setText(name[name.length-1].replace(".avi", ""));
			} else if(name[name.length-1].contains("mp4")) {
				mCurrentType = FileType.MP4;
				title_text.setText(name[name.length-1].replace(".mp4", ""));
				gl_isMp4 = true;
			} else {
				gl_isMp4 = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		File localFile = new File(path);
		// File.length returns 0 for a missing file as well as an empty one, so both are reported
		// as damaged without calling the native decoder.
		if(localFile.length() <= 0) {
			gl_isFileError = true;
			openFileFailDialog(getString(R.string.play_file_fail), getString(R.string.file_damage));
		} else {
			gl_isFileError = false;
			if(-1 == decodeinit4(path, mCurrentType)) {
				openFileFailDialog(getString(R.string.play_file_fail), getString(R.string.file_damage));
				gl_isFileError = true;
			} else {

				mMainLayout = (RelativeLayout) findViewById(R.id.layout);
				sv = (SurfaceView) findViewById(R.id.sv);
				sv.getHolder().addCallback(this);
				// The surface is sized 16:9 from the screen width; a 1080-pixel-wide display gives
				// 1080 x 607 because the division truncates.
				RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
				para2.addRule(RelativeLayout.CENTER_IN_PARENT);
				sv.setLayoutParams(para2);
				gl_holder = sv.getHolder();
				seekBarLayoutSetting();
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.BELOW, bot_layout.getId());
				tv_resolution.setLayoutParams(p);
				setFps("");
				setResolution("");
				
				seekBar = (SeekBar)findViewById(R.id.seek);
				
				gl_videoSizeInSecond =  (int)duration4();
				// A negative duration is clamped to 0, and the check below then disables the seek
				// bar.
				if(gl_videoSizeInSecond < 0)
					gl_videoSizeInSecond = 0;
				
				total_time.setText(intToDate(gl_videoSizeInSecond));
				// Frame estimate that assumes gl_GOP frames per second: 120 s gives 3600.
				gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
				seekBar.setMax(gl_videoSizeInSecond);
				if(gl_videoSizeInSecond == 0)
					seekBar.setEnabled(false);
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
						// Queues are emptied and the time base reset before the native seek, and
						// the decoder is flushed after it, so frames from the old position are
						// discarded. The flags then make the video path wait for a header frame
						// and make the bar wait for playback to reach the target.
						video_Queue.clear();
						pUtil.clearVideoQueue();
						isSetBaseTimestamp = false;
						seekTime4(sbProgress);
						pUtil.videoDecoderFlush();
						renewCurrentTime(sbProgress);
						System.gc();
						gl_isSeek = true;	
						gl_isSeekbar = true;
						gl_isTouchSeekBar = false;
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {				
						// While the user drags, automatic bar updates are suppressed.
						gl_isTouchSeekBar = true;
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only recorded here; the seek itself happens when the bar is released.
						sbProgress = progress;
					}
				});
			}
		}
	}
	
	/**
	 * Re-reads the display size. In portrait (height greater than width) the 50 dp bar sits under
	 * the video; otherwise it is pinned to the bottom of the parent and raised above the video.
	 */
	private void seekBarLayoutSetting() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		
		if(mDisplayHeight > mDisplayWidth) {
			RelativeLayout.LayoutParams botPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getPixels(50));
			botPara.addRule(RelativeLayout.BELOW, R.id.sv);
			bot_layout.setLayoutParams(botPara);
		} else {
			RelativeLayout.LayoutParams botPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getPixels(50));
			botPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			bot_layout.setLayoutParams(botPara);
			bot_layout.setVisibility(View.VISIBLE);
			bot_layout.bringToFront();
		}
	}
	
	private void openFileFailDialog(String title, String message) {
		// Shows the message in a dialog whose OK button closes the activity.
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view =  getLayoutInflater().inflate(R.layout.layout_dialog,null);
		TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
        builder.setCancelable(false);
	}

	public void openOrClose(View v){

	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() 
	{	
		super.onPause();
		if(gl_isFileError) {
		}
	}

	@Override
	public void onBackPressed() {
		// Stops frame stepping before finishing so the playback thread leaves its loop.
		closeVideoTimer();
		finish();
		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onResume() 
	{
		super.onResume();
		if(sv != null)
			sv.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy()
	{
		// Native resources exist only if the file opened, so on a file error both the thread wait
		// and decodeClose4 are skipped. The thread is waited for first so that no stepFrame4 call
		// runs against a closed decoder.
		if (!gl_isFileError) 
		{
			WaitForThreadStop(receiveDataThread);
			decodeClose4();
		}
		releaseAudioTrack();
		unregisterReceiver(receiver);
		if(!gl_isFileError){
			System.gc();
			bVideoQueueFirst = true;
			bAudioQueueFirst = true;
		}
		pUtil.clearVideoQueue();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onStop() 
	{
		// Shutdown order: end the loop and native stepping, stop the decoder, wait up to about 10
		// s for the playback thread, then release the decoder and the wake lock.
		closeVideoTimer();
		isFirst = true;
		isFirstAudio = true;
		isRunning = false;
		pUtil.videoStop();
		
		if(!gl_isFileError)
		{	
			WaitForThreadStop(receiveDataThread);
		}

		pUtil.videoRelease();
		releaseWakeLock();
		super.onStop();
	}
	/**
	 * Maps the native width to a height for 640, 1280 and 1920; any other width leaves height 0
	 * and sets no resolution text. isFlush goes to VideoStart: the play button passes true after a
	 * screen-off, and the first header frame passes false.
	 */
	private static void openPlayerWithConfig(boolean isFlush){
		if(!gl_isFileError)
		{
			int height = 0;
			if(getWidth4() == 640)
			{
				setResolution("640 x 360");
				height = 360;
			}
			else if(getWidth4() == 1280)
			{
				setResolution("1280 x 720");
				height = 720;
			}
			else if(getWidth4() == 1920)
			{
				height = 1080;
				setResolution("1920 x 1080");
			}
			pUtil.videoConfiguration(getWidth4(),height,getFrameRate(),gl_holder.getSurface(),mVideoHeader.getSPS(),mVideoHeader.getPPS(),null);
			pUtil.VideoStart(isFlush);
			pUtil.videoRun();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RelativeLayout.LayoutParams para;
		// Portrait keeps the 16:9 box and the title bar; landscape lets the video fill the parent
		// and hides the title.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

			DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mDisplayWidth = dm.widthPixels;
            mDisplayHeight = dm.heightPixels;
            para = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
			preview_common_title.setVisibility(View.VISIBLE);
        }else{
        	para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        	preview_common_title.setVisibility(View.GONE);
        }
		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		if(sv != null)
			sv.setLayoutParams(para);
		seekBarLayoutSetting();  
	}
	
	
	/**
	 * Polls every 50 ms. It gives up after more than 200 live checks, about 10 s, then interrupts
	 * the thread and goes on. Returns true only if the thread ended by itself.
	 */
	private boolean WaitForThreadStop(Thread thread)
	{
		boolean stopped = false;
		int WaitCount = 0;
		
		while(true)
		{
			try {
				// Sleeping before each check makes every wait last at least 50 ms, even for a
				// thread that has already ended. An interrupt of this sleep is printed and the
				// loop continues.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!thread.isAlive()) 
			{
				stopped = true;
				break;
			}
			else
			{				
				WaitCount++; 
				if(WaitCount > 200)
				{
					thread.interrupt();
					break;
				}
			}
		}
		
		return stopped;
	}
	
	private void renewCurrentTime()
	{
		// Posted to the UI thread because it changes views. The bar advances one second per call
		// unless the user is dragging, and the label shows the position either way.
		runOnUiThread(new Runnable()
	    {
	          public void run()
	          {      
	        	  if(seekBar != null) 
	        	  {
		        	  int seekPosition = seekBar.getProgress();	        	  
		        	  if(!gl_isTouchSeekBar) {
		        		  seekPosition++;
		        		  seekBar.setProgress(seekPosition); 
		        	  }
		        	  if(now_time != null )
		        		  now_time.setText(intToDate(seekPosition) + "/"); 
		        	  
	        	  }
	          } 
	    });
	}
	
	private void renewCurrentTime(final int currTime)
	{
		// The bar is left alone while the user drags, but the label always shows currTime.
		runOnUiThread(new Runnable()
	    {
	          public void run()
	          {     
	        	  if(seekBar != null && !gl_isTouchSeekBar)
	        	  {
	        		  
		        	  if(gl_isSeek) {
		        		// while seeking, only move the bar once playback has reached the target
		        		  if(currTime == gl_currTime) {
		        			  seekBar.setProgress(currTime); 
		        			  gl_isSeek = false;
		        		  }
		        	  } else {
		        		  seekBar.setProgress(currTime);
		        	  }
	        	  }
	        	  if(now_time != null )
	        		  now_time.setText(intToDate(currTime) + "/"); 
	          } 
	    });
	}
	
	/**
	 * Formats seconds as HH:MM:SS; for example 3725 gives hours 01 with 125 left, minutes 02 with
	 * 5 left, so "01:02:05". Hours of 100 or more print with three digits.
	 */
	private String intToDate(int second)
	{
		String hours = "00";
		String minute = "00";
		
		if(second >= 3600) 
		{
			hours = String.format("%02d", second/3600);
			second = second%3600; 
		}
		
		if(second >= 60) 
		{
			minute = String.format("%02d", second/60);
			second = second%60;
		}
		
		return (hours + ":" + minute + ":" + String.format("%02d", second));
	}
	
	private void setPlayPic() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(play_btn != null)
					play_btn.setBackgroundResource(R.drawable.play);
			}
		});		
	}
	
	private void setStopPic() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(play_btn != null)
					play_btn.setBackgroundResource(R.drawable.stop);
			}
		});		
	}
	
	Thread receiveDataThread = null;
	Thread receiveDataThread1 = null;
	long start_t = 0, stop_t = 0, diff_t = 0;
	long start_t1 = 0, stop_t1 = 0, diff_t1 = 0;
	private void getVideoTimer()
	{
		// Always clears pause, so a call while already playing just resumes; a new thread starts
		// only when isplay is false.
		gl_isStop = false;
		if(!isplay)
        {
			setStopPic();	
			isRunning = true;
			gl_isSeek = false;
			setFps(String.valueOf(getFrameRate()));
			
			receiveDataThread = new Thread(new Runnable(){
	            public void run() 
	            {
	               while (isRunning) 
	               {
	            	   if(gl_isStop) {
	            		   // paused: keep looping until resumed
	   	               } else {
						    // Each step is padded to one frame period. At 25 fps the period is 40
						    // ms, so a step that took 12 ms is followed by a 28 ms sleep; a step
						    // longer than the period gets no sleep.
						    start_t = System.currentTimeMillis();
		            		gl_getFrameresult = stepFrame4();
		            		gl_currTime = currentTime4();
		            		// A result of 0 means end of file. Time is pinned to the duration so
		            		// the play button can rewind, and the loop stops.
		            		if(gl_getFrameresult == 0) {
		            			gl_currTime = gl_videoSizeInSecond;
								closeVideoTimer();
		            			break;
							}else {
								stop_t = System.currentTimeMillis();
								diff_t = (stop_t - start_t);
								try {
									if(diff_t < 1000 / getFrameRate())
									{
										Thread.sleep((1000 / getFrameRate()) - diff_t);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}catch (Exception e1) {
									Log.d("PlayerActivity", "Exception =" + e1.toString());
								}
							}
	            	   }
	               }
	               // However the loop ends, the decoder queue is emptied and the play icon is
	               // shown.
	               if(pUtil!=null)
	            	   pUtil.clearVideoQueue();
	               setPlayPic();
	            }
	         });
			receiveDataThread.start();
	        isplay = true;
        }      
	}
	
	private void closeVideoTimer() 
	{
		// Clearing isRunning ends the playback loop at its next check, and isplay false lets the
		// play button start a new thread.
		isRunning = false;
		isplay = false;
		stopStepFrame4();
		setFps("");
		setPlayPic();
	}
	
	private static void setFps(final String fps) {
		
		// Posted through gl_handler and writes to the static views of the latest instance.
		gl_handler.post(new Runnable()
	    {
	          public void run()
	          {     
	        	  tv_fps.setText(gl_activity.getString(R.string.fps) + " " + fps);  
	          } 
	    });
	}
	private static void writeToFile(byte[] data,String id,boolean isclose){
		try {
			// Each call creates or truncates file<id>.bin under a fixed storage folder and writes
			// one buffer; errors are ignored.
			FileOutputStream output =  new FileOutputStream("/sdcard/storefile1/file"+id+".bin");
			output.write(data);
			if(isclose)
				output.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	private static void setResolution(final String resolution) {
		
		gl_handler.post(new Runnable()
	    {
	          public void run()
	          {     
	        	  tv_resolution.setText(gl_activity.getString(R.string.resolution) + " " + resolution);  
	          } 
	    });
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		gl_holder = holder;
		// Playback starts on its own once the surface exists, with the new holder supplying the
		// decoder's output surface.
		getVideoTimer();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Drops the holder, empties both queues and releases the surface.
		gl_holder = null;
		if(video_Queue!= null){
			video_Queue.clear();
		}
		if(audio_Queue!= null){
			audio_Queue.clear();
		}
		holder.getSurface().release();
	}
	
	public float getPixels(int dp) 
	{
		
		float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 50 dp at density 2.75 gives 137.5 + 0.5 = 138.
		int px = (int) (dp * scale + 0.5f);
		return px;
	}
}
