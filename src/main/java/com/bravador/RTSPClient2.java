/*
 * Plays a camera's RTSP stream, live or as playback of a recorded file, through native session
 * calls, and drives the screen, seek bar and Wi-Fi/socket setup around them. onStart builds the
 * pacing and audio threads and calls connect, which joins the device network or sends a stream
 * request over the bound MessageService. The device's broadcast reply leads to ConnectThread,
 * which opens the session and runs its event loop. In playback mode, packets reach the static show
 * method, which filters them and feeds SyncThread, which hands frames to PlayerUtil in 99 ms
 * ticks. The packet thread, the pacing thread and the UI thread share static fields, and onStart
 * resets many of them.
 */
package com.bravador;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.VideoCodec.H264HeaderParser;
import com.android.VideoCodec.VideoHeader;
import com.component.DualTextureView;
import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Most playback state is static, so it outlives an instance; onStart and onStop reset the fields
 * that show and SyncThread depend on.
 */
public class RTSPClient2 extends Activity {

	static {
		// The static block runs when the class loads, so the library is in place before any native
		// method below can be called.
		System.loadLibrary("SonixLive2");
	}
	/**
	 * mHandler dispatches on this what-code; the three codes below travel as the "Result" value in
	 * its bundle, not as a what-code.
	 */
	public static final int MSG_TYPE_RESULT = 1;
	final int MSG_PROGRAM_EXIT = -1;
	final int MSG_SHOW_CONNECT_DIALOG = 101;
	final int MSG_DISMISS_CONNECT_DIALOG = 102;
	/**
	 * The no-data watchdog's repeat period in milliseconds; its first run is scheduled 15000 ms
	 * after start.
	 */
	private static final int CHECK_RECEIVE_TIME = 10000;
	private static final int MESSAGE_START_FPS_THREAD = 103;
	/**
	 * Shares the value 102 with MSG_DISMISS_CONNECT_DIALOG, but the two go to different handlers,
	 * so they do not clash.
	 */
	private static final int MESSAGE_UPDATE_UI = 102;

	/**
	 * URL is static, so it is set before this instance field whatever the order of declaration.
	 */
	private String strVideoPath = "rtsp://" + URL + "/media/stream2";
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	/**
	 * Built in CreateMessageHandler during onCreate and handed to each ConnectThread, so a
	 * ConnectThread must not start before onCreate has run.
	 */
	private static Handler mHandler = null;
	private static boolean isFirst = true;
	private static boolean isPlayback = false;
	private static int gl_playbackType = 0;
	private static boolean isShowResolution = true;
	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;
	private static int frameCount = 0;

	private static final String URL = Const.DEVICE_IP;
	private static final Lock onscreenLock = new ReentrantLock();
	private static Timer gl_FpsTimer;
	/**
	 * Made by the no-argument constructor at class load, so it posts to the looper of the thread
	 * that loads the class; its runnables touch views, so that must be the UI thread.
	 */
	private static Handler uiHandler = new Handler();
	private static boolean gl_isfirstSetResolution = true;
	private static boolean gl_isFirstStartStream = true;
	private static int CURR_RESOLUTION = 0;
	/**
	 * Set by show when a packet arrives and read and cleared by the watchdog task; both sides take
	 * lock around the change.
	 */
	private static boolean isGetData = false;
	static Timer checkReceiveDataTimer;
	static Lock lock = new ReentrantLock();
	private static Lock Vgalock = new ReentrantLock();
	/**
	 * Set in onStop so that show ignores packets that still arrive while the session shuts down;
	 * onStart clears it.
	 */
	private static boolean gl_isStopGetVideo = false;
	private static String strFPS = "";
	private static String strResolution = "";
	static int gl_framecount = 0;
	/**
	 * Created lazily in show on the first playback frame once the stream header is known; onStart
	 * and onDestroy set it back to null.
	 */
	private static PlayerUtil gl_PlayerUtil = null; 
	private PowerManager.WakeLock mWakeLock;
	Intent serviceIntent;
	static Activity mActivity=null;
	static FileOutputStream output = null;
	static int testCount = 0;
	
	public static Activity gl_activity;
	ProgressDialog pDialog;
	private ImageView title_icon,battery_status;
	private TextView title_text;
	WifiAdmin wifiAdmin;
	private Service service;

	private ConnectThread mConnectThread = null;
	private Dialog dialog = null;
	private WifiManager wifiManager;
	private boolean isScan = false;
	private boolean isPause = true;
	SharedPreferences prefs;
	private boolean isBinded = false;

	private RelativeLayout mMainLayout;
	private TextureView mTexture_l, mTexture_r;
	/**
	 * mSurface_l is set when the left texture becomes available and is passed to the player when
	 * show opens it.
	 */
	private static Surface mSurface_l, mSurface_r;
	private boolean isShowClick = true;
	private boolean mIsConnection = false;
	private boolean isAlreadyAlert = false;
	private boolean isConnectDevice = false;
	
	LinearLayout Llayout_preview;
	private View preview_title;
	private int mDisplayWidth, mDisplayHeight;
	static Timer t_video = null, t_audio = null;
	/**
	 * bVideoQueueFirst stays true until the first queued frame opens the player and starts
	 * SyncThread; onStop sets it back to true.
	 */
	static boolean bVideoQueueFirst = true, bAudioQueueFirst=true;
	DeviceCommand cmd = new DeviceCommand();
	private String playbackFile = "";
	private String gl_device_ssid="";
	private String gL_wifiManager_ssid="";
	private boolean gl_isFirstStartActivity=true;
	
	//dual
	private boolean dualState=false;
	private Button btn_dual;
	private static DualTextureView dual;

	//bottom bar
	RelativeLayout top_layout;
	LinearLayout bot_layout;
	RelativeLayout time_layout;
	static SeekBar seekBar;
	private SeekBar sk_dual;
	private long preTimeMillis = 0;
	/**
	 * Holds 250 until ConnectThread replaces it with the stream length reported by the native
	 * session.
	 */
	private int SEEKBAR_MAX_VALUE = 250;
	private boolean gl_isHomekeyPress = false;
	TextView total_time, now_time;
	int seekPosition = 0;
	/**
	 * While true, renewCurrentTime does not move the bar, so a drag is not overwritten by ticks.
	 */
	private boolean gl_isSeeking = false;
	static RelativeLayout rl_loading;
	private static TextView fps_text,resolution_text;
	private LinearLayout ll_dual;

	/**
	 * Tracks playback position: each renew broadcast moves the bar one step, and the queue-empty
	 * broadcast lets the bar reach its end.
	 */
	BroadcastReceiver playerUtilReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BROADCAST_RENEW_SEEKBAR")) {
				renewCurrentTime();
			}else if(action.equals("BROADCAST_VIDEO_QUEUE_EMPTY")){
				// After the end marker, when the bar is one short of its maximum and SyncThread
				// holds 3 frames or fewer, the bar is pushed to the end; with a maximum of 120 and
				// progress 119 it moves to 120 and shows "00:02:00/".
				int tmpPosition = seekBar.getProgress();
				if(gl_getEndFlag && tmpPosition == (SEEKBAR_MAX_VALUE-1)){
					if(mSyncThread.getVideoSize() <= 3){
						tmpPosition++;
						seekBar.setProgress(tmpPosition);
						now_time.setText(intToDate(tmpPosition) + "/");
					}
				}
			}
		}
	};

	/**
	 * Handles service replies, Wi-Fi scan and connectivity changes, and home-key or screen-off
	 * events; any dialog opened by openProgressDialog is closed first on every broadcast.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			closeProgressDialog();
			// Ignored while the activity is stopped. Status 70144 is the reply that starts the
			// session; 70148 and any other status stop the watchdog and open a dialog whose OK
			// button finishes the activity.
			if (action.equals("BROADCAST_STREAM_VIDEO")) {
				if (!isPause) {
					playbackFile = intent.getStringExtra("filename");
					int status = intent.getIntExtra("status", 1);

					if (status != 70144) {
						if (status == 70148) {
							closeCheckReceiveTimer();
							openRTSPFailDialog(getString(R.string.play_file_fail),getString(R.string.file_damage));
						} else {
							closeCheckReceiveTimer();
							openRTSPFailDialog(getString(R.string.play_file_fail),getString(R.string.device_error));
						}
					} else {
						getFpsInfo();
						// The file path here has no type segment, unlike the one startPlayback
						// builds.
						strVideoPath = "rtsp://" + URL + "/"+ playbackFile;
						if (!mIsConnection) {
							StartConnectThread();
						}
					}
				}
			}else if (intent.getAction().equals( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// isScan is cleared at once, so only the first scan result after scan() is
				// handled.
				if (!isPause && isScan) {
					isScan = false;
					List<ScanResult> scanResults = wifiManager.getScanResults();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
					String device_ssid = prefs.getString("DEVICE_SSID", "");
					boolean isFind = false;
					for (ScanResult scanResult : scanResults) {
						// Both the bare and the double-quoted form of the stored name are
						// accepted, so a name reported with or without quotes still matches.
						if (scanResult.SSID.equals(device_ssid)) {
							isFind = true;
							break;
						} else if (scanResult.SSID.equals("\"" + device_ssid + "\"")) {
							isFind = true;
							break;
						}
					}
					if (isFind) {
						if (Wifi.getWIFISSID(gl_activity) != null && Wifi.getWIFISSID(gl_activity).equals(device_ssid)) {
							Log.d("Sonix", "WiFi Connected(Scan): "+ device_ssid);
							if (!mIsConnection && strVideoPath != null && !isPlayback) {
								// When the socket is up, the live stream command is sent on a new
								// thread so that network I/O stays off the UI thread; otherwise
								// the service reconnects and the flag makes the later
								// socket-connect broadcast send the command.
								if(((MessageService) service).isSocketAlive()){
									if(isPlayback){
										sendCmdToDevice();
									}else{
										new Thread(new Runnable() {
											@Override
											public void run() {
												((MessageService) service).send(cmd.StreamVideo("", 1, -1)
														.toString());
											}
										}).start();
									}
								}else{
									new Thread(new Runnable() {
										@Override
										public void run() {
											((MessageService) service).reconnect();
										}
									}).start();
									gl_isFirstStartActivity = true;
								}
							}
							return;
						}else if(Wifi.getWIFISSID(gl_activity) != null && Wifi.getWIFISSID(gl_activity).equals(("\"" + device_ssid + "\""))){
							Log.d("Sonix", "WiFi Connected(Scan): "+ device_ssid);
							if (!mIsConnection && strVideoPath != null && !isPlayback) {
								if(((MessageService) service).isSocketAlive()){
									if(isPlayback){
										sendCmdToDevice();
									}else{
										new Thread(new Runnable() {
											@Override
											public void run() {
												((MessageService) service).send(cmd.StreamVideo("", 1, -1)
														.toString());
											}
										}).start();
									}
								}else{
									new Thread(new Runnable() {
										@Override
										public void run() {
											((MessageService) service).reconnect();
										}
									}).start();
									gl_isFirstStartActivity = true;
								}
							}
							return;
						} else {
							// The device is visible but not joined: the network is added with the
							// stored password and auth type, and isConnectDevice lets the next
							// connectivity broadcast finish the join.
							isConnectDevice = true;
							openProgressDialog(getString(R.string.connecting),getString(R.string.please_wait));
							wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(
									device_ssid,
									prefs.getString("DEVICE_PWD", "sonix123"),
									prefs.getInt("DEVICE_AUTHTYPE", 3)));
							Log.d("Rtsp client","rtsp  add network....");
							return;
						}
					} else {
						if (!isAlreadyAlert) {
							isAlreadyAlert = true;
						}
					}
				}
			} else if (intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Acts only after this activity started a join; once the current SSID matches, the
				// service reconnects, and the raised flag makes the socket-connect broadcast send
				// the live stream command.
				if (!isPause) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
					String device_ssid = prefs.getString("DEVICE_SSID", "");
					if(isConnectDevice){
						if (Wifi.getWIFISSID(gl_activity) != null &&Wifi.getWIFISSID(gl_activity).equals(device_ssid)) {
							Log.d("Sonix", "WiFi Connected: "+ device_ssid);
							closeProgressDialog();
							isConnectDevice = false;
							if(service!=null)
								((MessageService) service).reconnect();
							gl_isFirstStartActivity = true;
						}else if(Wifi.getWIFISSID(gl_activity) != null &&Wifi.getWIFISSID(gl_activity).equals(("\"" + device_ssid + "\""))){
							Log.d("Sonix", "WiFi Connected: "+ device_ssid);
							closeProgressDialog();
							isConnectDevice = false;
							if(service!=null)
								((MessageService) service).reconnect();
							gl_isFirstStartActivity = true;
						}
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// A home-key close is remembered so that connect asks for the playback file again
				// when the activity returns.
				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
					gl_isHomekeyPress = true;
				}
			} else if (intent.getAction().equals("BROADCAST_GET_RECORD_STATUS")) {
				
			}else if (action.equals("BROADCAST_TAKE_PICTURE")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RTSPClient2.this, status);
			} else if (action.equals("broadcast_socket_connect")) {
				// Starts the socket poller. In live mode the stream command is sent once for each
				// raised gl_isFirstStartActivity; in playback mode the file request is sent on
				// every connect.
				getConnectStatus();
				if(!isPlayback){
					if(gl_isFirstStartActivity){
						try{
							new Thread(new Runnable() {
								@Override
								public void run() {										
									((MessageService) service).send(cmd.StreamVideo("", 1, -1).toString());
								}
							}).start();
						}catch(Exception e){
							if(service==null){
							}
							if(cmd==null){
							}
						}
						gl_isFirstStartActivity = false;
					}
				}else{
					sendCmdToDevice();
				}
			}else if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
				
			}else if (action.equals("android.intent.action.SCREEN_OFF")) {
				// Screen-off is handled like the home key, so the playback request is resent on
				// return.
				gl_isHomekeyPress = true;
			}
		}// end.onReceive
	};
	
	public static void audioCallback(byte[] buffer, double timeStamp){
	}

	static BlockingQueue<FrameObject> video_Queue = new ArrayBlockingQueue<FrameObject>(10000);
    static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);
	/**
	 * Playback frame-filter state used by show; onStart resets it to 0, 0 and dropping.
	 */
	static int _pic=0, _poc=0;
	static boolean _drop=true;
	/**
	 * Set by the end-of-stream packet; cleared by any other packet and by releasing the seek bar
	 * at its maximum.
	 */
	static boolean gl_getEndFlag = false;
	static long preTime=0;
	static long preAudioTime=0;
	static byte[] tmpAudioOutput = new byte[50000];
	static SyncThread mSyncThread;
	static AudioThread gl_audioThread;
    /**
     * In live mode a packet only marks data as received; in playback mode it also passes the frame
     * filter and is queued to SyncThread, and the first queued frame opens the player.
     */
    public static void show(byte[] buffer, double timeStamp) {
    	// an 8-byte packet starting with "SN" marks the end of the stream
    	if(buffer.length == 8){
        	if(buffer[0] == 'S' && buffer[1] == 'N'){
        		// The end marker is handled once: it disables the bar, hides the loading view, and
        		// drops both SyncThread thresholds to 1, so the frames left in the queue drain
        		// instead of waiting for 90 to build up.
        		if(!gl_getEndFlag){
	        		gl_getEndFlag = true;
	        		uiHandler.post(new Runnable() {
						@Override
						public void run() {
							seekBar.setEnabled(false);
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									rl_loading.setVisibility(View.GONE);
								}
							});
							if(mSyncThread!=null){
								if(mSyncThread.isSyncThreadRun()){
									mSyncThread.setCurrentAudioQueueSizeLimit(1);
									mSyncThread.setCurrentVideoQueueSizeLimit(1);
								}
							}
						}
	        		});
        		}
        	}        	
        } else {
        	gl_getEndFlag = false;
        	preTime = (long)timeStamp;
        	gl_framecount++;
        	if(!gl_isStopGetVideo){
				// The flag is read without the lock first, so the lock is taken at most once until
				// the watchdog clears the flag again.
				if(!isGetData){
					lock.lock();
					isGetData = true;
					lock.unlock();
				}
		        try {
		        	if(isPlayback){
		        		// buffer[4] is the NAL header byte, buffer[6] carries the picture counter
		    		    if(buffer[4] == 103){
		    				if(mVideoHeader.getSPS() == null)
		    					mVideoHeader.parseHeader(buffer);
		    				_pic =2;
		    				_poc =3;
		    				_drop = false;
		    			}
		    			else if(buffer[4] == 65){
		    				if(_pic != buffer[6]){
		    					_drop = true;
		    				}
		    				_pic +=2;
		    			}else if(buffer[4] == 1){
		    				if(_pic != buffer[6]){
		    					return;
		    				}
		    			}
		    			
		    			// A dropped frame is only logged; nothing is queued until the next 103
		    			// packet clears _drop.
		    			if(_drop){
		    				Log.d("RTSPClient2","Frame drop ");
		    			}else{
		    				FrameObject frameObj = new FrameObject(buffer, (long)timeStamp);
		    				// 103 packets are flagged as key frames; SyncThread uses that flag to
		    				// end its wait after a seek or a jump back in time.
		    				if(buffer[4] == 103){
		    					frameObj.setIFlag(true);
		    				}
		    				
		    				mSyncThread.putVideo(frameObj);
		    				// Until the header has been parsed, later frames keep trying. After
		    				// that, the player is created once with the header's size and the
		    				// native frame rate, and SyncThread is started once because the flag
		    				// is cleared.
		    				if(bVideoQueueFirst){
		    					if(mVideoHeader.getSPS()!=null){
		    		        		if(gl_PlayerUtil == null){
		    		        			gl_PlayerUtil = new PlayerUtil(mActivity);
		    		        			openPlayerWithConfig(getFramerate(), 4, mSurface_l,mSurface_r);
		    		        			gl_width = mVideoHeader.getWidth();
		    						}
		    						mSyncThread.start();
		    						bVideoQueueFirst = false;
		    					}
		    				}
		    			}//end._drop
		        	}//end. isPlayback
				}catch(Exception e){
					Log.d("RtspClient2","receive show Exception: "+e.toString());
				}
        	}//end isStopGetVideo      	
        }
	}

    /**
     * The shown call order is: initLive in connect; setupLive, subsessionLive, playLive and then
     * runEventLoopLive2 on ConnectThread; stopLive followed by tearDown on stop; and rtspSeek
     * followed by runEventLoopLive2 again after a seek.
     */
    private static native int getFramerate();
    private native int getRtspVideoLength();
    private native void playLive();
	private native void resetSDCardStatus();
    private native int setupLive(String url);
    private native int subsessionLive(int timeout);
    private native void initLive();
    private native void runEventLoopLive2();
    private native void stopLive();
    private native void tearDown();
    private native void rtspSeek(double start, double end);
    public static native void audioDeAlloc();

    private static void writeToFile(byte[] data,String id, boolean isclose) {
        File mFilePath = new File(Const.download_path+"/tmp1");
		if (!mFilePath.exists()) {
			mFilePath.mkdirs();
		}
		FileOutputStream output;
		try {
			output = new FileOutputStream(Const.download_path+"/tmp1/testfile"+id+".bin");
			output.write(data);
			if (isclose) {
				output.close();
		    }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

    /**
     * Buffers PCM chunks until size chunks are queued, then writes one chunk per pass to
     * gl_audioTrack. For example, with 24 it waits for 24 chunks; size then drops to 0, so every
     * later pass writes, until an empty queue sets size back to 24 for rebuffering.
     */
    class AudioThread extends Thread{
    	private boolean isAudioRun = false;
    	int size = 0;
    	int AUDIO_QUEUE_SIZE = 0;
		BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);
		
		public AudioThread(int queueSize){
			super();
			isAudioRun = false;
			audio_data_Queue.clear();
			size = queueSize;
			AUDIO_QUEUE_SIZE = queueSize;
		}
		
		public boolean isAudioThreadRun(){
			return isAudioRun;
		}
		
		@Override
		public synchronized void start() {
			isAudioRun = true;
			super.start();
		}
		
		@Override
		public void run() {
			super.run();
			while(isAudioRun){
				if(audio_data_Queue.size() >= size){
					size = 0;
					if(!audio_data_Queue.isEmpty()){
						try {
							byte[] tmp = audio_data_Queue.take();
							if(tmp!=null)
								gl_audioTrack.write(tmp, 0, tmp.length);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						size = AUDIO_QUEUE_SIZE;
					}
				}
			}
		}
		
		public void putData(byte[] data){
			try {
				audio_data_Queue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The loop ends at its next check; take is only called when the queue is not empty, so it
		 * does not block the exit.
		 */
		public void stopPlay(){
			isAudioRun = false;
		}
		
    }
    
    /**
     * Paces playback frames into PlayerUtil by timestamp. It first waits for VIDEO_SIZE frames,
     * then on each 99 ms tick it hands over the frames due for the current clock.
     */
    class SyncThread extends Thread{
		boolean isVideoRun;
		BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
		BlockingQueue<FrameObject> Video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
		boolean isRun = false;
		long currentTime = 0;
		int AUDIO_SIZE=24;
		int VIDEO_SIZE=90;
		int audioSize = 0;
		int videoSize = 0;
		boolean isAudioTake = false;
		boolean isVideoTake = false;
		long current_audio = 0;
		long current_video = 0;
		long audio_diff = 0;
		long video_diff = 0;
		long currentTimeforSeek = 0;
		boolean isWaitI = false;
		long baseTime = 0;
		int waitI = 0;
		boolean isWaitBigNum = false;
		boolean isWaitBigNumVideo = false;
		public SyncThread(int queueSizeinTime){
			super();
			audio_data_Queue.clear();
			Video_data_Queue.clear();
			isRun = false;
			audioSize = AUDIO_SIZE;
			videoSize = VIDEO_SIZE;
			currentTimeforSeek = 0;
			baseTime = 0;
		}
		public boolean getWaitIFlag(){
			return isWaitI;
		}
		
		/**
		 * Raising the flag discards frames until a key frame and until a large jump back in time;
		 * when the end flag is set, all three wait flags are cleared so the remaining frames play
		 * out.
		 */
		public void setWaitIFlag(boolean isWait){
			isWaitI = isWait;
			isWaitBigNum = isWait;
			isWaitBigNumVideo = isWait;
			if(gl_getEndFlag){
				isWaitBigNum = false;
				isWaitBigNumVideo = false;
				isWaitI = false;
			}
		}
		
		public void setCurrentVideoQueueSizeLimit(int limitSize){
			videoSize = limitSize;
		}
		public void setCurrentAudioQueueSizeLimit(int limitSize){
			audioSize = limitSize;
		}
		
		/**
		 * Used before and after a seek: both queues are emptied and the thresholds go back to 24
		 * and 90, so the thread buffers 90 new frames before playing.
		 */
		public void resetState(){
			audio_data_Queue.clear();
			Video_data_Queue.clear();
			audioSize = AUDIO_SIZE;
			videoSize = VIDEO_SIZE;
		}
		
		public boolean isSyncThreadRun(){
			return isRun;
		}
		
		@Override
		public synchronized void start() {
			isRun = true;
			super.start();
		}
		@Override
		public void run() {
			super.run();
			while(isRun){
				// Once the threshold is met, the loading view is hidden unless a key frame is
				// awaited, and the threshold drops to 1 so later passes go on while any frame is
				// left.
				if(Video_data_Queue.size() >= videoSize){
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if(!getWaitIFlag()){
								rl_loading.setVisibility(View.GONE);
							}
						}
					});
					videoSize = 1;

					if(!Video_data_Queue.isEmpty()){
						try {
							// A clock of 0 means not started: the first frame sets the time base.
							// While waiting for a key frame, other frames are discarded and a key
							// frame ends the wait; the clock is already set, so the next pass takes
							// the tick path.
							if(currentTime == 0){
								FrameObject video = Video_data_Queue.take();
								if(baseTime == 0)
									baseTime = video.getTimeStamp();
								currentTime = video.getTimeStamp();
								gl_PlayerUtil.setTimeBase(currentTime);
								if(getWaitIFlag()){
									if(video.getIFlag()){
										setWaitIFlag(false);
										gl_PlayerUtil.putVideoQueue(video);
									}
									continue;
								}
									
								gl_PlayerUtil.putVideoQueue(video);
							}else{
								isAudioTake = true;
								isVideoTake = true;
								audio_diff = 0;
								long audiotime = System.currentTimeMillis();
								do{
									if(!Video_data_Queue.isEmpty()){
										FrameObject video = Video_data_Queue.take();
										video_diff = video.getTimeStamp() - currentTime;
										// a big jump back in time means a new stream (e.g. after a seek)
										if(video_diff < -99000)
										{
											currentTime = video.getTimeStamp();
											gl_PlayerUtil.setTimeBase(currentTime);
											isWaitBigNum = false;

											if(video.getIFlag()){
												setWaitIFlag(false);
												gl_PlayerUtil.videoDecoderFlush();
												RTSPClient2.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														rl_loading.setVisibility(View.GONE);
													}
												});
												gl_PlayerUtil.putVideoQueue(video);
											}
										}
										else{
											// continue in a do-while re-tests the condition, which
											// is still true, so the next frame is taken; frames
											// from before the seek are skipped this way.
											if(isWaitBigNum)
												continue;
											
											if(getWaitIFlag()){
												if(video.getIFlag()){
													gl_PlayerUtil.videoDecoderFlush();
													RTSPClient2.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															rl_loading.setVisibility(View.GONE);
														}
													});
													setWaitIFlag(false);
												}else{
													// While a key frame is awaited, non-key frames are
													// discarded and the player's queue is cleared so no
													// stale frames stay in it.
													gl_PlayerUtil.clearVideoQueue();
													continue;
												}
											}										
											gl_PlayerUtil.putVideoQueue(video);
											if(video.getTimeStamp() > currentTime)	isVideoTake = false;
										}
									}else{
										// An empty queue ends the tick and restores the 90-frame
										// threshold, so playback pauses to rebuffer.
										isVideoTake = false;
										videoSize = VIDEO_SIZE;
										break;
									}
								}while(isVideoTake);
								// The clock moves 99000 timestamp units per tick, and the sleep
								// subtracts the time spent in the tick; for example, 30 ms of work
								// sleeps 69 ms, and 150 ms is capped at 99 and sleeps 0.
								currentTime = currentTime+99*1000;
								currentTimeforSeek = currentTimeforSeek + 99;
								long gap = System.currentTimeMillis() - audiotime;
								if(gap > 99)
									gap = 99;
								Thread.sleep(99-gap);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						videoSize = VIDEO_SIZE;
						currentTime = 0;
					}
				}else{
					if(Video_data_Queue.size() == 0)
						videoSize = VIDEO_SIZE;
					// Below the threshold the clock is reset, so the next tick takes its time base
					// from the first frame again; the thread polls every 20 ms.
					currentTime = 0;
					currentTimeforSeek = 0;
					try {
						sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public int getVideoSize(){
			return Video_data_Queue.size();
		}
		
		/**
		 * put blocks once 10000 frames are waiting, which stalls the caller's packet thread until
		 * SyncThread takes some.
		 */
		public void putVideo(FrameObject obj){

			try {
				Video_data_Queue.put(obj);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		

		public void putAudio(FrameObject obj){
			try {
				audio_data_Queue.put(obj);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The loop exits at its next check; WaitForThreadStop also interrupts any current sleep.
		 */
		public void stopPlay(){
			isRun = false;
			isVideoRun = false;
		}
    }
    
    /**
     * Nulled after cancel because a cancelled Timer cannot take new tasks; openCheckReceiveTimer
     * then builds a fresh one.
     */
    private static void closeCheckReceiveTimer() {
		if (checkReceiveDataTimer != null) {
			checkReceiveDataTimer.cancel();
		}
		checkReceiveDataTimer = null;
	}

    // restarts the stream when no data arrived since the last check
    private void openCheckReceiveTimer() {
		if (checkReceiveDataTimer == null) {
			checkReceiveDataTimer = new Timer();
		}
		TimerTask tTask = new TimerTask() {
			@Override
			public void run() {
				lock.lock();
				// The first check that finds data clears the flag and cancels the timer, so after
				// that the watchdog no longer runs. Without data it restarts the session and fires
				// again every period until a packet arrives.
				if (isGetData) {
					isGetData = false;
					lock.unlock();
					closeCheckReceiveTimer();
				}else{
					lock.unlock();
					// Runs on the UI thread 20 ms later, because the restart shows a dialog and
					// calls connect, which can open dialogs.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							stopJniLive();
							ProgressDialog progressDialog = new ProgressDialog(RTSPClient2.this);
							progressDialog.setMessage(getString(R.string.initializing));
							progressDialog.setIndeterminate(false);
							progressDialog.setCancelable(false);
							progressDialog.setProgressNumberFormat(null);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
							// Clearing the flag makes connect() send the stream command directly
							// in live mode, instead of waiting for a socket-connect broadcast, and
							// ask for the file again in playback mode.
							gl_isFirstStartActivity = false;
							connect();
							progressDialog.dismiss();
						}
					}, 20);
				}
			}
		};
		checkReceiveDataTimer.schedule(tTask, 15000, CHECK_RECEIVE_TIME);
	}

	/**
	 * Rounds dp times density to the nearest pixel; 50 dp at density 2.0 gives 100.5, which
	 * becomes 100.
	 */
	public float getPixels(int dp){
		float scale = getResources().getDisplayMetrics().density;
		int px = (int) (dp * scale + 0.5f);
		return px;
	}

	
	H264HeaderParser mHeadParser;
	static VideoHeader mVideoHeader;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The header holder exists before any view is set up. Views must be inflated before init
		// looks them up, and the handler must exist before a ConnectThread can post to it.
		super.onCreate(savedInstanceState);
		mVideoHeader = new VideoHeader();
		setContentView(R.layout.activity_preview1);
		mHeadParser = new H264HeaderParser();
		gl_isHomekeyPress=false;
		gl_isfirstSetResolution = true;
		gl_framecount = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		// isPlayback is read here before onStart loads it from the intent, so it holds the static
		// value left by an earlier instance, which is false after onDestroy.
		if(!isPlayback){
			serviceIntent = new Intent(this,MessageService.class);				
			startService(serviceIntent);
		}
		
		CreateMessageHandler();
		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);
		init(1);
		doBind();
		// The title bar is hidden in the two landscape rotations.
		if(getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_90 || getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_270){
			preview_title.setVisibility(View.GONE);
		}else{
			preview_title.setVisibility(View.VISIBLE);
		}
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(RTSPClient2.this);
		gl_isFirstStartActivity = true;
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_RECORD_STATUS"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_BATTERY_STATUS"));
		registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_TAKE_PICTURE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("broadcast_socket_connect"));
		registerReceiver(receiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		MessageService.registerAppReceiver(this, playerUtilReceiver, new IntentFilter("BROADCAST_RENEW_SEEKBAR"));
		MessageService.registerAppReceiver(this, playerUtilReceiver, new IntentFilter("BROADCAST_VIDEO_QUEUE_EMPTY"));
	} // end.onCreate

	/**
	 * Opens a streaming track for mono 16-bit PCM at 11025 Hz with the minimum buffer size; play
	 * is posted to uiHandler. releaseAudioTrack stops and frees it in onStop.
	 */
	private void setAudioTrack(){
		int sampleRate = 11025;
		int bufsize = AudioTrack.getMinBufferSize(sampleRate, 
				AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		
		gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				sampleRate, 
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 
				bufsize,
				AudioTrack.MODE_STREAM);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				gl_audioTrack.play();
			}
		});
	}
	private static AudioTrack gl_audioTrack;

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * A full wake lock is taken at most once, in onStart, and released in onStop, so the screen
	 * stays on during playback.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager power_manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = power_manager.newWakeLock(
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

	/**
	 * Each renew broadcast moves the bar one step unless the user is dragging, and the text is
	 * clamped to the maximum; progress 59 becomes 60 and shows "00:01:00/".
	 */
	private void renewCurrentTime(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(seekBar != null){
					int seekPosition = seekBar.getProgress();
					if(!gl_isSeeking){
						seekPosition++;
						seekBar.setProgress(seekPosition);
					}
					if(now_time!=null){
						if(seekPosition > SEEKBAR_MAX_VALUE){
							seekPosition = SEEKBAR_MAX_VALUE;
						}
						now_time.setText(intToDate( seekPosition) + "/");
					}
				}
			}
		});
	}

	//for bottom bar layout(seekbar,time..)
	private void seekBarLayoutSetting(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		if(mDisplayHeight > mDisplayWidth){ //screen is vertical
			RelativeLayout.LayoutParams botPara = new RelativeLayout.LayoutParams( 
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)getPixels(50));
			botPara.addRule(RelativeLayout.BELOW, Llayout_preview.getId());
			time_layout.setLayoutParams(botPara);

			RelativeLayout.LayoutParams dualBtnPara = new RelativeLayout.LayoutParams(
					(int)getPixels(50),
					(int)getPixels(50));
			dualBtnPara.addRule(RelativeLayout.BELOW, time_layout.getId());
			dualBtnPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			dualBtnPara.setMargins(0, (int)getPixels(10), 0, 0);
			btn_dual.setLayoutParams(dualBtnPara);
		}else{
			RelativeLayout.LayoutParams botPara = new RelativeLayout.LayoutParams( 
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)getPixels(50));
			botPara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			time_layout.setLayoutParams(botPara);
			time_layout.setVisibility(View.VISIBLE);
			time_layout.bringToFront();
  
			RelativeLayout.LayoutParams dualBtnPara = new RelativeLayout.LayoutParams(
					(int)getPixels(50),
					(int)getPixels(50));
			dualBtnPara.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			dualBtnPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			dualBtnPara.setMargins(0, 0, (int)getPixels(10), 0);
			btn_dual.setLayoutParams(dualBtnPara);
			
		}
	}
	
	private void init(int ori_config) {
		sk_dual = (SeekBar) findViewById(R.id.sk_dual);
		sk_dual.setMax(SEEKBAR_MAX_VALUE);
		sk_dual.bringToFront();
		sk_dual
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Progress p sets the middle padding and shrinks each half to width/2 − p;
					// with a width of 1080 and p = 40, each half is 500 wide and (500/16)*9 = 279
					// high after integer division.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						
						dual.setPaddingMeddle(seekBar.getProgress());
						dual.setImageSize(
								mDisplayWidth / 2 - seekBar.getProgress(),
								((mDisplayWidth / 2 - seekBar
										.getProgress()) / 16) * 9);
					}
				});
		ll_dual = (LinearLayout) findViewById(R.id.ll_dual);
		
		time_layout = (RelativeLayout) findViewById(R.id.time_layout);
		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);

		Button seek = (Button) findViewById(R.id.seek);
		seek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears SyncThread's queues and asks the native session to seek with start 240
				// and end 60.
				mSyncThread.resetState();
				rtspSeek(60*4, 60.0);
			}
		});
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		rl_loading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume touches so they do not reach the views below
				return true;
			}
		});
		rl_loading.bringToFront();
		preview_title = findViewById(R.id.preview_title);
		title_text = (TextView) findViewById(R.id.title_text);
		try {
			title_text.setText(getIntent().getStringExtra("playbackFile"));		
		} catch (Exception e) {
			title_text.setText("");
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		title_icon = (ImageView) findViewById(R.id.title_icon);
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_preview);
		Llayout_preview = (LinearLayout) findViewById(R.id.Llayout_preview);
		dual = (DualTextureView) findViewById(R.id.dual);
        mTexture_l = dual.getViewLeft();
        // Only the left view gets a listener; mSurface_l exists only after its texture is
        // available, and show opens the player with it.
        mTexture_l.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning false leaves the release of the SurfaceTexture to the app, and it is
				// released here just before.
				surface.release();
				return false;
			}
			
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				Log.d("Allen", "onSurfaceTextureAvailable");
			    mSurface_l = new Surface(surface);
			}
		});
		mTexture_r = dual.getViewRight();
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDisplayWidth = metrics.widthPixels;
		mDisplayHeight = metrics.heightPixels;
		btn_dual = (Button) findViewById(R.id.btn_dual);
		
		dual.setDualView(dualState);
		// In dual view the preview is width*9/32 high, so two 16:9 halves sit side by side; a
		// width of 1080 gives 303, with halves 540 wide.
		if(dualState){
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
					mDisplayWidth,
					(mDisplayWidth * 9) / 32);
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(para);
			sk_dual.setVisibility(View.VISIBLE);
			dual.setImageSize(
					mDisplayWidth / 2,
					((mDisplayWidth / 2) * 9) / 16);
		}else{
			Log.d("Allen", "((mDisplayWidth * 9) / 16) ="+(mDisplayWidth*9)/16);
			dual.setImageSize(
			mDisplayWidth,
			(mDisplayWidth*9)/16);
			sk_dual.setVisibility(View.GONE);
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
					mDisplayWidth,
					(mDisplayWidth * 9) / 16);
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(para);
		}
		
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// the file name ends with "_<length in seconds>"
		String filename = title_text.getText().toString();
		if(filename.contains("avi"))
			filename = filename.replace(".avi", "");
		else if(filename.contains("mp4"))
			filename = filename.replace(".mp4", "");
		String[] tmpStringname_array = filename.split("_");
		// Live mode has no file name, and a name without that field gives no length: 0.
		int time = 0;
		// For example, "clip_120.mp4" becomes "clip_120", whose last field gives 120 and the text
		// 00:02:00.
		try {
			time = Integer.valueOf(tmpStringname_array[tmpStringname_array.length-1]);
		} catch (NumberFormatException e) {
		}
		total_time.setText(intToDate(time));
		seekBar.setProgress(0);
		seekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Releasing at the maximum clears the end flag first, so setWaitIFlag below keeps
				// its wait flags set.
				if(seekBar.getProgress() == SEEKBAR_MAX_VALUE){
					gl_getEndFlag = false;
				}
				rl_loading.setVisibility(View.VISIBLE);
				
				// The native session is stopped and given 200 ms on the UI thread before the
				// queues are cleared and a key frame is awaited, so stale frames from before the
				// seek are not shown.
				stopLive();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mSyncThread.resetState();
				mSyncThread.setWaitIFlag(true);
				final Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						int pos;
						// A release at the maximum seeks two steps before the end; with a maximum
						// of 120, the seek goes to 118.
						if(seekPosition == SEEKBAR_MAX_VALUE)
							pos = SEEKBAR_MAX_VALUE-2;
						else 
							pos = seekPosition;
						rtspSeek(pos, 0);
						RTSPClient2.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								now_time.setText(intToDate( seekPosition) + "/");
							}
						});
						// The event loop is restarted on this worker thread after the seek, as
						// ConnectThread does after the first play.
						runEventLoopLive2();
					}
				});
          	    t.start();
          	    gl_isSeeking = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				gl_isSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also updated by programmatic setProgress calls from renewCurrentTime and
				// ConnectThread, not only by drags.
				seekPosition = progress;
			}
		});
		if(dualState){
			btn_dual.setBackgroundResource(R.drawable.ic_single);
		}else{
			btn_dual.setBackgroundResource(R.drawable.ic_dual);
		}
		btn_dual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling recomputes the preview from the current display metrics: 9/32 height
				// for two halves, 9/16 for one view.
				dualState = !dualState;
				
				if(dualState){
					btn_dual.setBackgroundResource(R.drawable.ic_single);
				}else{
					btn_dual.setBackgroundResource(R.drawable.ic_dual);
				}
				dual.setDualView(dualState);
				if(dual.getDualView()){
					sk_dual.setVisibility(View.VISIBLE);
				}else{
					sk_dual.setVisibility(View.GONE);
				}
				if(dualState){
					dual.setPaddingMeddle(0);
					sk_dual.setProgress(0);
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						mDisplayWidth = dm.widthPixels;
						mDisplayHeight = dm.heightPixels;
						RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
								mDisplayWidth, (mDisplayWidth * 9) / 32);
						para.addRule(RelativeLayout.CENTER_IN_PARENT);
						dual.setImageSize(
								mDisplayWidth / 2 - (SEEKBAR_MAX_VALUE / 2),
								((mDisplayWidth / 2 - (SEEKBAR_MAX_VALUE / 2)) / 16) * 9);
						dual.setImageSize(
								mDisplayWidth / 2,
								((mDisplayWidth / 2) / 16) * 9);
						if(Llayout_preview!=null)
							Llayout_preview.setLayoutParams(para);
				}else{
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						mDisplayWidth = dm.widthPixels;
						mDisplayHeight = dm.heightPixels;
						RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
								mDisplayWidth, (mDisplayWidth * 9) / 16);
						para.addRule(RelativeLayout.CENTER_IN_PARENT);
						dual.setImageSize(mDisplayWidth, (mDisplayWidth*9)/16);
						if(Llayout_preview!=null)
							Llayout_preview.setLayoutParams(para);
				}
			}
		});
		resolution_text = (TextView) findViewById(R.id.resolution_text);
		fps_text = (TextView) findViewById(R.id.fps_text);
		fps_text.setText(getString(R.string.fps));

		
		// Taps on the video toggle the top and bottom bars through barDisplay.
		dual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				barDisplay();
			}
		});
		
		mIsConnection = false;
		battery_status = (ImageView) findViewById(R.id.battery_status);

		top_layout = (RelativeLayout) findViewById(R.id.top_layout);
		bot_layout = (LinearLayout) findViewById(R.id.bot_layout);
		top_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume touches so they do not reach the views below
				return true;
			}
		});
		seekBarLayoutSetting();
		
	}
	
	/**
	 * Each tap on the video shows the top and bottom bars when isShowClick is set, else hides
	 * them, and flips the flag.
	 */
	private void barDisplay(){
		if(isShowClick){
			top_layout.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}else{
			top_layout.setVisibility(View.INVISIBLE);
			bot_layout.setVisibility(View.INVISIBLE);
		}
		isShowClick = !isShowClick;
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("Allen","onConfigurationChanged 00");
		// Clearing the flag makes barDisplay hide both bars and set it again, so the next tap
		// shows them.
		isShowClick = false;
		barDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		
		if(dualState){
			dual.setPaddingMeddle(0);
			sk_dual.setProgress(0);
		}
		
		RelativeLayout.LayoutParams para;
		// Portrait keeps a 16:9 preview with the title bar; landscape fills the whole display and
		// hides the title.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			para = new RelativeLayout.LayoutParams(
					mDisplayWidth,
					(mDisplayWidth * 9) / 16);
			preview_title.setVisibility(View.VISIBLE);
		} else {
			preview_title.setVisibility(View.GONE);
			para = new RelativeLayout.LayoutParams(
					mDisplayWidth,
					mDisplayHeight);
		}
		
		if(dualState){
			dual.setImageSize(mDisplayWidth / 2, ((mDisplayWidth / 2) * 9) / 16);
		}else{
			dual.setImageSize(mDisplayWidth,(mDisplayWidth / 16) * 9);
		}
		   
		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		Llayout_preview.setLayoutParams(para);
		
		seekBarLayoutSetting();
	}
	
    /**
     * The dialog cannot be dismissed by the back key or by touch, and its OK button finishes the
     * activity.
     */
    private void openRTSPFailDialog(String title,String message){
    	CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView)view.findViewById(R.id.text_message);
		text_message.setText(message);
	    builder.setView(view);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int which) {
		            dialog.dismiss();
		            finish();
		        }
		    });
		builder.show();
		builder.setCancelable(false);
    }
    
    
    private void openAlertDialogNoTitle(String message){
    	CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
    	View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,null);
    	TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
    	text_message.setText(message);
    	builder.setView(choose_view);
    	builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			finish();
    		}
    	});
    	builder.show();
    	builder.setCancelable(false);
    }
	
	private void scan() {
		// With Wi-Fi off, only an alert is shown; otherwise isScan lets the receiver handle the
		// next scan result once.
		if (!wifiManager.isWifiEnabled()) {
			openAlertDialog(getString(R.string.device_scan_failure), getString(R.string.please_open_wifi));
		} else {
			wifiManager.startScan();
			isScan = true;
			openProgressDialog(getString(R.string.scan_wifi),getString(R.string.please_wait));
		}
	}

    private ServiceConnection conn = new ServiceConnection() {
    	 
        // isBinded also keeps the socket poller and the FPS thread running. Live mode starts the
        // poller; playback mode shows a wait dialog and requests the file at once.
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBinded = true;
            RTSPClient2.this.service = ((MessageService.ServiceBinder)service).getService();

            if(!isPlayback){
	        	getConnectStatus();
        	}else{
        		openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
        		sendCmdToDevice();
        	}
        }
        
        public void onServiceDisconnected(ComponentName name) {
            isBinded = false;
        }
    };
    
    /**
     * Fields below their threshold stay "00"; 3725 gives 01:02:05, and hours are not capped, so
     * 360000 gives "100:00:00".
     */
    private String intToDate(int second) {
		String hours = "00";
		String minute = "00";
		if(second >= 3600){
			hours = String.format("%02d", second/3600);
			second = second%3600;
		}
		if(second >= 60){
			minute = String.format("%02d", second/60);
			second = second%60;
		}
		return hours + ":" + minute + ":" + String.format("%02d", second);
	}
    
    public void CreateMessageHandler(){
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				int iResult ;
				
				// Only MSG_TYPE_RESULT is handled; the error and text messages ConnectThread can
				// post fall through and are ignored.
				switch(msg.what){
					case MSG_TYPE_RESULT: 
						iResult = msg.getData().getInt("Result");
						ProcessResult(iResult);
						break;
				}
			}
		};
	}

	private void closeFpsTimer(){
		if(gl_FpsTimer!=null)
			gl_FpsTimer.cancel();
		gl_FpsTimer = null;
	}
	
	
	/**
	 * Creates the timer only when none exists; after 200 ms it sends MESSAGE_UPDATE_UI every
	 * second, but only while a player exists.
	 */
	static private void openFpsTimer(){
		if(gl_FpsTimer == null){
			gl_FpsTimer = new Timer();
			TimerTask tTask = new TimerTask() {				
				@Override
				public void run() {
					uiHandler.post(new Runnable() {
						public void run() {
						}
					});
					if(gl_PlayerUtil!=null){
						Message msg = messageHandler.obtainMessage(MESSAGE_UPDATE_UI);
						messageHandler.sendMessage(msg);
					}
				}
			};
			gl_FpsTimer.schedule(tTask, 200, 1000);
		}
	}
	

    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		mActivity = this;
		gl_getEndFlag = false;
		gl_isSeeking = false;
		rl_loading.setVisibility(View.VISIBLE);
		
		// Fresh pacing and audio threads are built on every start, because onStop stops and drops
		// the previous ones.
		mSyncThread = new SyncThread(30);
		gl_audioThread  = new AudioThread(24);
		
		_pic =0;
		_poc = 0;
		_drop = true;
		isGetData = false;
		setAudioTrack();
		openFpsTimer();
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.initializing));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat(null);//hide the number of progress
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

        // Clearing the width and the player makes show build a new player on the next header, with
        // the current surface.
        gl_width = 0;
        gl_PlayerUtil = null;
        strFPS = getString(R.string.fps);
        strResolution = getString(R.string.resolution);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		acquireWakeLock();
		
		try {
			isPlayback = getIntent().getBooleanExtra("isPlayback", false);
			playbackFile = getIntent().getStringExtra("playbackFile");
			gl_playbackType = getIntent().getIntExtra("type", 0);
		} catch (Exception e) {
		}
		// Playback hides both bars and shows the back icon; live mode shows the bars and hides the
		// icon.
		if(isPlayback){
			top_layout.setVisibility(View.GONE);
			bot_layout.setVisibility(View.GONE);
			title_icon.setVisibility(View.VISIBLE);
		}else{
			seekBar.setVisibility(View.VISIBLE);
			title_icon.setVisibility(View.GONE);
			top_layout.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}
		
		if(video_Queue!=null)
			video_Queue.clear();

		gl_isStopGetVideo = false;
		isShowResolution = true;
		fps_text = (TextView) findViewById(R.id.fps_text);
		resolution_text = (TextView) findViewById(R.id.resolution_text);
		try {
			isPlayback = getIntent().getBooleanExtra("isPlayback", false);
		} catch (Exception e) {
		}
		
		isPause = false;
		gl_device_ssid = prefs.getString("DEVICE_SSID","").replace("\"", "");
		gL_wifiManager_ssid = Wifi.getWIFISSID(gl_activity);
		
		// connect runs after isPlayback is loaded from the intent, so it picks the right mode;
		// only playback arms the watchdog.
		connect();
		if(isPlayback)
			openCheckReceiveTimer();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		progressDialog.dismiss();
	}

	private void sendCmdToDevice(){
		// With Current_version 1, the RTSP session starts directly from the file path; otherwise
		// the request goes through the service on a background thread, and the device answers with
		// BROADCAST_STREAM_VIDEO.
		if(Const.Current_version == 1){
			startPlayback();
		}else{
			Thread deviceCmdThread = new Thread(){
				public void run(){
					boolean ret = ((MessageService) service).send(cmd.StreamVideo(playbackFile,0,gl_playbackType).toString());
					// When the send fails, the service reconnects and a toast is shown on the UI
					// thread.
					if (!ret) {
						((MessageService) service).reconnect();
						RTSPClient2.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(RTSPClient2.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			deviceCmdThread.start();
		}
	}
	
    /**
     * initLive runs on every call. If Wi-Fi is on a network whose SSID contains the stored prefix
     * (default "CHIMED_"), no scan is made. In live mode a first start waits for the
     * socket-connect broadcast; otherwise the stream command is sent, or the service reconnects.
     * In playback mode the request is resent after the home key, and after a stop or the
     * no-data restart (which clear gl_isFirstStartActivity). Any other network starts a scan.
     */
    private void connect(){
    	initLive();
    	
        gl_device_ssid = prefs.getString("DEVICE_SSID","").replace("\"", "");
        gL_wifiManager_ssid = Wifi.getWIFISSID(this);
        
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // When Wi-Fi is connected but its SSID lacks the prefix, the code falls through to scan,
        // as it does when Wi-Fi is not connected.
        if (mWifi.isConnected()) {
        	String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_");
        	if(gL_wifiManager_ssid.contains(currentPrefix)){
	        	if(!isPlayback){
					if(gl_isFirstStartActivity){
						return;
					}else{
						if(((MessageService) service).isSocketAlive()){
							new Thread(new Runnable() {
								@Override
								public void run() {
									((MessageService) service).send(cmd.StreamVideo("", 1, -1).toString());
								}
							}).start();
							return;
						}else{
							((MessageService) service).reconnect();
							gl_isFirstStartActivity = true;
							return;
						}
					}
	        	}else{
	        		if(gl_isHomekeyPress || !gl_isFirstStartActivity){
	        			sendCmdToDevice();
	        		}
	        		return;
	        	}
        	}
        }
        scan();
    }


	private void sendRTSPCMD() {
		rtspCount = 0;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (rtspCount < 30) {
					if (service == null) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						rtspCount++;
						continue;
					}
					if (((MessageService) service).isSocketAlive()) {
						((MessageService) service).send(cmd.StreamVideo("",	1, -1).toString());
						break;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					rtspCount++;
				}// end. while
			}// end.run
		});
		t.start();
	}

	// polls the socket state and sends a heartbeat every 40 rounds
	private Thread t_connect;
	int count_test = 0;
	/**
	 * Only one poller runs at a time, and it stops once unbinding clears isBinded. While the
	 * socket is up, a heartbeat goes out every 40 rounds of 500 ms, about 20 s; while it is down,
	 * it polls every 50 ms without counting.
	 */
	private void getConnectStatus() {
		if ((t_connect == null)||!t_connect.isAlive()) {
			t_connect = new Thread() {
				@Override
				public void run() {
					while (isBinded) {
						boolean ret = ((MessageService) service).isSocketAlive();
						if (!ret) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							if(count_test == 40){
								((MessageService) service).send(cmd.getHeartBeatByte().toString());
								count_test = 0;
							}
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							count_test++;
						}
					}
				}
			};
			t_connect.start();
		}
	}

	@Override
	protected void onStop() {
		releaseWakeLock();
		if (gl_PlayerUtil!=null)
			gl_PlayerUtil.videoStop();
		gl_isFirstStartActivity = false;
		gl_isStopGetVideo = true;
		closeCheckReceiveTimer();
		gl_isfirstSetResolution = true;
		gl_isFirstStartStream = true; 
		isPause = true;
		
		// With Current_version 0, the device is told to finish the stream on a background thread,
		// and a toast reports a failed send.
		if (service != null && Const.Current_version == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!((MessageService) service).send(cmd.StreamVideoFinish(playbackFile).toString())) {
						RTSPClient2.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(RTSPClient2.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}

		stopLive();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(mIsConnection){
			 tearDown();
			 mIsConnection = false;
		}
		
		if(mSyncThread!=null){
			mSyncThread.stopPlay();
			WaitForThreadStop(mSyncThread);
			mSyncThread = null;
		}
		
		// The audio thread is only stopped when it was started.
		if(gl_audioThread.isAudioThreadRun()){
			gl_audioThread.stopPlay();
			WaitForThreadStop(gl_audioThread);
		}
		
		audioDeAlloc();
		releaseAudioTrack();
		StopConnectThread();
		
		System.gc();
		// Reset so the next start opens the player and starts SyncThread again on the first frame.
		bVideoQueueFirst = true;
		super.onStop();
	}
	
	/**
	 * The track is stopped before its native resources are released.
	 */
	private void releaseAudioTrack(){
		gl_audioTrack.stop();
		gl_audioTrack.release();
	}

    @Override
    public void onPause()
    {
        super.onPause();
    }
	
	/**
	 * The same stop sequence as in onStop, used by the watchdog before it reconnects.
	 */
	private void stopJniLive(){
		stopLive();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(mIsConnection){
			 tearDown();
			 mIsConnection = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinding ends the poller and FPS loops, which run while isBinded holds. Both receivers
		// are unregistered, and the service is stopped only when this activity started it in live
		// mode.
		closeFpsTimer();
		
		if(gl_PlayerUtil!=null){
			gl_PlayerUtil.clearVideoQueue();
			gl_PlayerUtil.videoRelease();
			gl_PlayerUtil = null;
		}
		gl_isHomekeyPress = false;
		if(t_video!=null){
			t_video.cancel();
			t_video = null;
		}
		if(t_audio!=null){
			t_audio.cancel();
			t_audio = null;
		}
		closeProgressDialog();
		if(!isPlayback){
		}

		isPlayback = false;
		doUnbind();
		if (t_connect != null){
			WaitForThreadStop(t_connect);
			t_connect = null;
		}
		unregisterReceiver(playerUtilReceiver);
		unregisterReceiver(receiver);
		if(serviceIntent!=null)
			stopService(serviceIntent);
	}

	private long exitTime = 0;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)) {
			closeProgressDialog();
			if(!isPlayback){
				// In live mode, a second back press within 2000 ms finishes the activity; in
				// playback mode the first press finishes with RESULT_CANCELED.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					exitTime = System.currentTimeMillis();
					Toast.makeText(this,getString(R.string.press_back_again_to_exit),Toast.LENGTH_SHORT).show();
				} else {
					finish();
				}
			}else{
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return false;
	} // end.onKeyDown

	public void startPlayback(){
		if(!isPause){
			getFpsInfo();
			strVideoPath = "rtsp://" + URL + "/" + gl_playbackType + "/" + playbackFile;
			Log.d("Allen","strVideoPath ="+strVideoPath);
			if (!mIsConnection) {
				StartConnectThread();
			}
		}
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(RTSPClient2.this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// Unbinding only when bound stops a second unbindService call after onServiceDisconnected
		// has cleared the flag.
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}
	
	private void openAlertDialog(String title,String message){
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
	    builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
	 
	        public void onClick(DialogInterface dialog,int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.show();
	  }

	private Thread t_fps;
	/**
	 * Starts the one thread that runs while the service stays bound; a live one is left alone.
	 */
	private void getFpsInfo(){
		if (t_fps != null && t_fps.isAlive())
			return;
		Thread t = new Thread(){
			@Override
			public void run(){
				while(isBinded){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only live mode shows the count, and only for widths 640 or 1280; the
							// count is reset every second.
							if(!isPlayback){
								if(fps_text != null && (gl_width == 640 || gl_width == 1280)){
									String tmp = getString(R.string.fps) + " " + frameCount;
									fps_text.setText(tmp);
								}
								frameCount = 0;
							}
						}
					});
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
		t_fps = t;
	}
	
	int rtspCount = 0;
	private boolean StartConnectThread() {
		openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
		Thread t = new Thread(){
			public void run(){
				while(service==null){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				if(!isPlayback){
				}
			}
		};
		t.start();
		// Only one ConnectThread runs at a time; a call while one is alive only reopens the
		// progress dialog.
		if (mConnectThread == null || !mConnectThread.isAlive()) {
			mConnectThread = new ConnectThread(mHandler);
			mConnectThread.setRunning(true);
			mConnectThread.start();
		}
		return true;
	}

	private void StopConnectThread() {
		if (mConnectThread != null && mConnectThread.isAlive()) {
			mConnectThread.setRunning(false);
			WaitForThreadStop(mConnectThread);
			mConnectThread = null;
		}
	}

	/**
	 * Interrupts the thread and checks twice, 20 ms apart, then calls Thread.stop. On Android stop
	 * throws UnsupportedOperationException, which is caught, so a thread still alive gives false.
	 */
	private boolean WaitForThreadStop(Thread t) {
		boolean ret = true;
		int waitCount = 0;
		if (t != null) {
			t.interrupt();
			while (waitCount < 2) {
				if (!t.isAlive()){
					return ret;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitCount++;
			}

			if (t.isAlive()) {
				try {
					t.stop();
					return ret;
				} catch (Exception e4) {
				}
			}
			ret = false;
		}
		return ret;
	}

	private void ProcessResult(int iResult) {

		// Maps ConnectThread results to dialogs; a failed connect clears mIsConnection and opens
		// an alert whose OK button finishes the activity.
		switch (iResult) {
		case MSG_PROGRAM_EXIT:
			mIsConnection = false;
			openAlertDialogNoTitle("RTSP Fail");
			break;
		case MSG_SHOW_CONNECT_DIALOG: // start connect rtsp
			openProgressDialog(getString(R.string.connecting),getString(R.string.please_wait));
			break;
		case MSG_DISMISS_CONNECT_DIALOG: // connect rtsp result
			closeProgressDialog();
			break;
		default:
			break;
		}
	}
	/**
	 * Needs the header to be parsed first, since width, height and the two parameter sets come
	 * from it; state is only logged.
	 */
	static private void openPlayerWithConfig(int framerate, int state,Surface left, Surface right) {
		Log.d("Allen","videoConfiguration state="+state);
		gl_PlayerUtil.videoConfiguration(mVideoHeader.getWidth(), mVideoHeader.getHeight(), framerate, left, mVideoHeader.getSPS(), mVideoHeader.getPPS(), right);
		gl_PlayerUtil.VideoStart(true);
		gl_PlayerUtil.videoRun();
	}

	private void openProgressDialog(final String title, final String message) {
		// Any open dialog is closed first, so at most one is shown, and none is opened while the
		// activity is stopped.
		closeProgressDialog();
		if (!isPause) {
				pDialog = new ProgressDialog(RTSPClient2.this);
				pDialog.setTitle(title);
				pDialog.setMessage(message);
				pDialog.setIndeterminate(true);
				pDialog.show();
		}
	}

	@SuppressWarnings("all")
	final void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
		}
	}
	
	public class ConnectThread extends Thread {
		public final int MSG_TYPE_RESULT = 1;
		public final int MSG_TYPE_SHOW_IMAGE = 2;
		public final int MSG_TYPE_SHOW_MESSAGE = 3;
		public final int MSG_TYPE_ERROR_CODE = 4;
		public boolean bRunning = false;
		Handler mHandler = null;
		String strResult = null;
		int ConnectCount = 0;

		ConnectThread(Handler h) {
			mHandler = h;
		}

		public void setRunning(boolean bRun) {
			bRunning = bRun;
		}

		public void PostErrorMessage(int iErrorCode) {
			Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
			Bundle b = new Bundle();
			b.putInt("ErrorCode", iErrorCode);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void PostResultMessage(int iResult) {
			Message msg = mHandler.obtainMessage(MSG_TYPE_RESULT);
			Bundle b = new Bundle();
			b.putInt("Result", iResult);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void PostResultMessage(String strMessage) {
			Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_MESSAGE);
			Bundle b = new Bundle();
			b.putString("Message", strMessage);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		@Override
		public void run() {
			boolean bConnection = false;
			
			try {
				Thread.sleep(100);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
			
			// ConnectCount reaches 1 on the first pass, so a failed setup leaves the loop after
			// one attempt.
			while (bRunning) {
				ConnectCount++;
				PostResultMessage(MSG_SHOW_CONNECT_DIALOG);
				Log.d("Allen","rtsp 000000000000");
				if (strVideoPath != null && setupLive(strVideoPath) == 0) {
					Log.d("Allen","rtsp 11111");
					subsessionLive(1200000);
					Log.d("Allen","rtsp 22222");
					// The bar's maximum and total time come from the native stream length and are
					// set on the UI thread before play begins.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final int videoLength = getRtspVideoLength();
							Log.d("Allen","videoLength="+videoLength);
							seekBar.setMax(videoLength);
							seekBar.setProgress(0);
							now_time.setText(intToDate(0) + "/");
							SEEKBAR_MAX_VALUE = videoLength;
							total_time.setText(intToDate(videoLength));
						}
					});
					playLive();
					Log.d("Allen","rtsp 33333");
					bConnection = true;
					PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
					break;
				}
				PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
				if (ConnectCount >= 1) {
					break;
				}else{
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}// end. while
			if (bConnection) {
				// If a connection is already marked, this thread ends without running a second
				// event loop.
				if(mIsConnection)	return;
				mIsConnection = true;
				runEventLoopLive2();
			} else {
				PostResultMessage(MSG_PROGRAM_EXIT);
			}
			bRunning = false;
		}
	}// end. ConnectThread

	/**
	 * Static, so it is bound to the looper of the thread that loads the class. In playback it
	 * shows a fixed 16:9 resolution for widths 1920, 1280 and 640, leaves other widths unchanged,
	 * and shows the player's FPS.
	 */
	private static class MessageHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_UPDATE_UI:
					if(isPlayback){
						if(gl_width == 1920){
							resolution_text.setText(strResolution+" 1920 x 1080");
						}else if(gl_width == 1280){
							resolution_text.setText(strResolution+" 1280 x 720");
						}else if(gl_width == 640){
							resolution_text.setText(strResolution+" 640 x 360");
						}
						
						if (gl_PlayerUtil != null) {
							int fps = gl_PlayerUtil.getFps();
							fps_text.setText(strFPS + " " + fps);
						}
					}
				break;
				case MESSAGE_START_FPS_THREAD:
					
				break;
				
				default:
					super.handleMessage(msg);
				
			}
		}
	}
	private static MessageHandler messageHandler = new MessageHandler();
	
	/**
	 * Set from the parsed header when show opens the player, and reset to 0 in onStart.
	 */
	private static int gl_width = 0;

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("surface","surface create");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("surface","surface destroy");
	}
}//end.
