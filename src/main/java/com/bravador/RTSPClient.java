package com.bravador;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.VideoCodec.RecordFrameObj;
import com.android.VideoCodec.RecordUtil;
import com.android.VideoCodec.VideoHeader;
import com.component.DualTextureView;
import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.FileTypeActivity;
import com.ui.FileTypeManagerActivity;
import com.ui.LoadingActivity;
import com.ui.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The live screen. It keeps the control link to the device through MessageService, as RTSPClient2
 * does in live mode: each time the link connects it asks the device for the live stream, opens the
 * stream path that the reply names through the native RTSP library and decodes its frames with
 * PlayerUtil onto the left view of the DualTextureView. It stops and tears the session down when it
 * goes to the background, and asks for the stream again when it comes back. The bottom bar leads
 * to the other parts: settings, the device's files, the phone's files, and recording or pictures of
 * the live video on the phone.
 */
public class RTSPClient extends Activity {

	static {
		System.loadLibrary("SonixLive2");
	}

	private String strVideoPath = null;
	private volatile MessageService service;
	private boolean isBinded = false;
	Intent serviceIntent;
	DeviceCommand cmd = new DeviceCommand();
	private Button btn_setting;

	private static Handler uiHandler = new Handler();
	private static Activity mActivity = null;
	private static VideoHeader mVideoHeader = new VideoHeader();
	private static PlayerUtil gl_PlayerUtil = null;
	private static Surface mSurface_l, mSurface_r;
	private static int gl_width = 0;
	private static TextView fps_text, resolution_text;
	private static String strFPS = "", strResolution = "";
	private Timer gl_FpsTimer;
	private Thread mConnectThread;
	private volatile boolean mIsConnection = false;
	private boolean isFirstStart = true;
	// set while the screen is stopped: the stream replies and connects then belong to other screens
	private boolean isPause = true;

	//dual
	private boolean dualState = false;
	private Button btn_dual;
	private SeekBar sk_dual;
	private DualTextureView dual;
	private LinearLayout Llayout_preview;
	private int mDisplayWidth;
	private static final int SEEKBAR_MAX_VALUE = 250;

	//phone recording and snapshots
	private static RecordUtil mRecordUtil = null;
	private static volatile boolean isRecording = false;
	private Button btn_record;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BROADCAST_STREAM_VIDEO") && !isPause) {
				String playbackFile = intent.getStringExtra("filename");
				int status = intent.getIntExtra("status", 1);

				// Only status 70144 gives a stream; every other value shows a failure dialog that
				// closes the activity.
				if (status != 70144) {
					if (status == 70148) {
						openRTSPFailDialog(getString(R.string.play_file_fail),getString(R.string.file_damage));
					} else {
						openRTSPFailDialog(getString(R.string.play_file_fail),getString(R.string.device_error));
					}
				} else {
					strVideoPath = "rtsp://" + Const.DEVICE_IP + "/"+ playbackFile;
					StartConnectThread();
				}
			} else if (action.equals("broadcast_socket_connect") && !isPause) {
				sendStreamVideo();
			} else if (action.equals(RecordUtil.RECORD_THUMBNAIL)) {
				// the recording's picture: its name with .jpg for the video's extension
				String path = intent.getStringExtra("ThumbnailPath");
				savePicture(currentPicture(), new File(path.substring(0, path.lastIndexOf('.')) + ".jpg"));
			} else if (action.equals(RecordUtil.RECORD_FILE_FAIL)) {
				Toast.makeText(RTSPClient.this, getString(R.string.record_file_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals(RecordUtil.LOCAL_SPACE_IS_NOT_ENOUGHT)) {
				stopPhoneRecord();
				Toast.makeText(RTSPClient.this, getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
			} else if (action.equals(RecordUtil.RECORD_FILE_IS_EXIST)) {
				stopPhoneRecord();
				Toast.makeText(RTSPClient.this, getString(R.string.record_file_is_exist), Toast.LENGTH_SHORT).show();
			} else if (action.equals(RecordUtil.RECORD_PATH_IS_EMPTY)) {
				stopPhoneRecord();
				Toast.makeText(RTSPClient.this, getString(R.string.record_path_is_empty), Toast.LENGTH_SHORT).show();
			}
		}// end.onReceive
	};

	/**
	 * Asks the device for the live stream; the reply comes as BROADCAST_STREAM_VIDEO. With the link
	 * down the service reconnects, and the socket-connect broadcast asks again.
	 */
	private void sendStreamVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// the link may connect before the binding arrives
				while (service == null && !isFinishing()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (service != null && !service.send(cmd.StreamVideo("", 1, -1).toString()))
					service.reconnect();
			}
		}).start();
	}

	/**
	 * Native callback for each video frame. The player is built on the first key frame, from its SPS
	 * and PPS, for whatever the left surface holds then; that frame sets its time base.
	 */
	public static void show(byte[] buffer, double timeStamp) {
		// an 8-byte packet starting with "SN" marks the end of a stream; the live one has none
		if (buffer.length == 8 && buffer[0] == 'S' && buffer[1] == 'N')
			return;
		if (gl_PlayerUtil == null) {
			if (buffer[4] != 103)
				return;
			mVideoHeader.parseHeader(buffer);
			PlayerUtil player = new PlayerUtil(mActivity);
			player.videoConfiguration(mVideoHeader.getWidth(), mVideoHeader.getHeight(), getFramerate(), mSurface_l, mVideoHeader.getSPS(), mVideoHeader.getPPS(), mSurface_r);
			player.VideoStart(true);
			player.videoRun();
			player.setTimeBase((long) timeStamp);
			gl_width = mVideoHeader.getWidth();
			gl_PlayerUtil = player;
		}
		if (isRecording) {
			// RecordUtil counts 90 kHz ticks and patches the bytes it gets, so it gets a copy
			RecordFrameObj recordFrame = new RecordFrameObj(buffer.clone(), (int) (timeStamp * 9 / 100), buffer[4] == 103);
			recordFrame.setNonReference(buffer[4] == 1 ? 1 : 0);
			mRecordUtil.putDataInQueue(recordFrame);
		}
		FrameObject frame = new FrameObject(buffer, (long) timeStamp);
		frame.setIFlag(buffer[4] == 103);
		try {
			gl_PlayerUtil.putVideoQueue(frame);
		} catch (InterruptedException e) {
			Log.d("RTSPClient", "receive show Exception: " + e);
		}
	}

	private static native int getFramerate();
	private native void playLive();
	private native int setupLive(String url);
	private native int subsessionLive(int timeout);
	private native void initLive();
	private native void runEventLoopLive2();
	private native void stopLive();
	private native void tearDown();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_live);
		serviceIntent = new Intent(this,MessageService.class);
		startService(serviceIntent);
		doBind();

		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RTSPClient.this, SettingActivity.class);
				startActivity(i);
			}
		});
		findViewById(R.id.btn_device_files).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RTSPClient.this, FileTypeActivity.class));
			}
		});
		findViewById(R.id.btn_phone_files).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RTSPClient.this, FileTypeManagerActivity.class));
			}
		});
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording)
					stopPhoneRecord();
				else
					startPhoneRecord();
			}
		});
		findViewById(R.id.btn_snapshot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeSnapshots();
			}
		});
		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);
		fps_text = (TextView) findViewById(R.id.fps_text);
		resolution_text = (TextView) findViewById(R.id.resolution_text);
		initDual();

		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("broadcast_socket_connect"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(RecordUtil.RECORD_THUMBNAIL));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(RecordUtil.RECORD_FILE_FAIL));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(RecordUtil.LOCAL_SPACE_IS_NOT_ENOUGHT));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(RecordUtil.RECORD_FILE_IS_EXIST));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(RecordUtil.RECORD_PATH_IS_EMPTY));
	} // end.onCreate

	/**
	 * Records the live frames on the phone, from the stream's size, frame rate and SPS/PPS, in the
	 * type and file length that the application settings hold. Nothing starts before the first key
	 * frame has come.
	 */
	private void startPhoneRecord() {
		byte[] spspps = mVideoHeader.getSPSPPS();
		if (gl_PlayerUtil == null || spspps == null)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int frameRate = getFramerate() > 0 ? getFramerate() : RecordUtil.DEFAULT_RECORD_FRAME_RATE;
		mRecordUtil = new RecordUtil(this);
		mRecordUtil.setActivity(this);
		mRecordUtil.setRecordParameter(mVideoHeader.getWidth(), mVideoHeader.getHeight(), frameRate, spspps,
				prefs.getString("SP_APP_RECORD_TYPE", "mp4").equals("avi") ? 1 : 2);
		mRecordUtil.setRecordLength(prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 30));
		mRecordUtil.StartRecord();
		isRecording = true;
		btn_record.setText(R.string.btn_record_stop);
	}

	private void stopPhoneRecord() {
		if (!isRecording)
			return;
		isRecording = false;
		mRecordUtil.stopRecord();
		btn_record.setText(R.string.btn_record);
	}

	/** Saves SHARED_PREFERENCE_CONTINUS_PIC_LENGTH pictures of the live video, 100 ms apart. */
	private void takeSnapshots() {
		final int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);
		final String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
		for (int i = 0; i < count; i++) {
			final int index = i;
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					savePicture(currentPicture(), new File(Const.PHONE_SNAPSHOT_PATH, name + "_" + (index + 1) + ".jpg"));
					if (index == count - 1)
						Toast.makeText(RTSPClient.this, getString(R.string.snapshot_saved), Toast.LENGTH_SHORT).show();
				}
			}, i * 100);
		}
	}

	/** The picture on the left view: its video where the view has one, else the view as drawn. */
	private Bitmap currentPicture() {
		TextureView view = dual.getViewLeft();
		Bitmap bitmap = view.getBitmap();
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	private static void savePicture(Bitmap bitmap, File file) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.d("RTSPClient", "picture not saved: " + e);
		}
	}

	/** The left view's surface, the dual button and the middle padding bar, as in RTSPClient2. */
	private void initDual() {
		Llayout_preview = (LinearLayout) findViewById(R.id.Llayout_preview);
		dual = (DualTextureView) findViewById(R.id.dual);
		dual.getViewLeft().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				mSurface_l = new Surface(surface);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				mSurface_l = null;
				surface.release();
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		dual.setImageSize(mDisplayWidth, (mDisplayWidth * 9) / 16);
		sk_dual = (SeekBar) findViewById(R.id.sk_dual);
		sk_dual.setMax(SEEKBAR_MAX_VALUE);
		sk_dual.setVisibility(View.GONE);
		sk_dual.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dual.setPaddingMeddle(progress);
				dual.setImageSize(mDisplayWidth / 2 - progress, ((mDisplayWidth / 2 - progress) / 16) * 9);
			}
		});
		btn_dual = (Button) findViewById(R.id.btn_dual);
		btn_dual.setBackgroundResource(R.drawable.ic_dual);
		btn_dual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dualState = !dualState;
				btn_dual.setBackgroundResource(dualState ? R.drawable.ic_single : R.drawable.ic_dual);
				dual.setDualView(dualState);
				sk_dual.setVisibility(dualState ? View.VISIBLE : View.GONE);
				if (dualState) {
					dual.setPaddingMeddle(0);
					sk_dual.setProgress(0);
					dual.setImageSize(mDisplayWidth / 2, ((mDisplayWidth / 2) / 16) * 9);
				} else {
					dual.setImageSize(mDisplayWidth, (mDisplayWidth * 9) / 16);
				}
			}
		});
	}

	/**
	 * Coming back from the background asks for the stream again, behind the loading screen; the
	 * first start waits for the socket-connect broadcast instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mActivity = this;
		isPause = false;
		openFpsTimer();
		if (!isFirstStart) {
			startLoading("RETRY");
			sendStreamVideo();
		}
		isFirstStart = false;
	}

	/** The native loop is stopped 200 ms before the session is torn down, as in RTSPClient2. */
	@Override
	protected void onStop() {
		isPause = true;
		closeFpsTimer();
		stopPhoneRecord();
		stopLive();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mIsConnection) {
			tearDown();
			mIsConnection = false;
		}
		if (gl_PlayerUtil != null) {
			gl_PlayerUtil.videoStop();
			gl_PlayerUtil.clearVideoQueue();
			gl_PlayerUtil.videoRelease();
			gl_PlayerUtil = null;
		}
		mVideoHeader = new VideoHeader();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		doUnbind();
		if(serviceIntent!=null)
			stopService(serviceIntent);
	}

	private void startLoading(String from) {
		Intent i = new Intent(this, LoadingActivity.class);
		i.putExtra("from", from);
		startActivity(i);
	}

	/**
	 * Opens the stream on a thread of its own, which then runs the blocking native event loop until
	 * stopLive. A session already open is left alone.
	 */
	private void StartConnectThread() {
		if (mIsConnection || (mConnectThread != null && mConnectThread.isAlive()))
			return;
		startLoading("RTSP2");
		final String url = strVideoPath;
		mConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				initLive();
				if (setupLive(url) == 0) {
					subsessionLive(1200000);
					playLive();
					mIsConnection = true;
					runEventLoopLive2();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openRTSPFailDialog(getString(R.string.play_file_fail), getString(R.string.device_error));
						}
					});
				}
			}
		});
		mConnectThread.start();
	}

	/** Shows the player's frame rate and the stream's resolution once a second, worded as in RTSPClient2. */
	private void openFpsTimer() {
		if (gl_FpsTimer == null) {
			gl_FpsTimer = new Timer();
			gl_FpsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					uiHandler.post(new Runnable() {
						public void run() {
							if (gl_PlayerUtil == null)
								return;
							if (gl_width == 1920) {
								resolution_text.setText(strResolution + " 1920 x 1080");
							} else if (gl_width == 1280) {
								resolution_text.setText(strResolution + " 1280 x 720");
							} else if (gl_width == 640) {
								resolution_text.setText(strResolution + " 640 x 360");
							}
							fps_text.setText(strFPS + " " + gl_PlayerUtil.getFps());
						}
					});
				}
			}, 200, 1000);
		}
	}

	private void closeFpsTimer() {
		if (gl_FpsTimer != null)
			gl_FpsTimer.cancel();
		gl_FpsTimer = null;
	}

	private long exitTime = 0;
	/**
	 * Two back presses within 2 s exit.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				exitTime = System.currentTimeMillis();
				Toast.makeText(this,getString(R.string.press_back_again_to_exit),Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
			return true;
		}
		return false;
	} // end.onKeyDown

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(RTSPClient.this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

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

	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder)binder).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};
}//end.
