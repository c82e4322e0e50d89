/*
 * Shows and changes the connected device's image settings: the WDR, mirror and flip switches, and
 * a recording mode picked from a list. Once MessageService is bound, the activity asks for the
 * recording capability. That reply feeds PreviewModeParse and triggers a video status request,
 * whose reply fills the switch fields, the gl_ mode fields and the views. Each user change opens a
 * progress dialog and sends its command from a worker thread; the matching broadcast closes the
 * dialog, reports the status and, on success, updates the stored state and the views.
 */
package com.ui;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.talrinex.smarp.R;
import com.service.MessageService;

public class ImageActivity extends Activity 
{
	TextView wdr_status,mirror_status,record_mode,title_text,flip_status;
	ImageView wdr_switch,mirror_switch,flip_switch;
	ProgressDialog pDialog;
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * Set in onServiceConnected; the send paths behind the switches and the mode dialog check it
	 * for null, since a tap can come before the binding completes.
	 */
	private Service service;
	private boolean isBinded = false;
	ImageView title_icon;
	private SharedPreferences prefs;
	/**
	 * Switch states, with 1 meaning on and 0 off as the views show them; they start at 1 to agree
	 * with the status_yes text initUI puts up, and each toggle request sends the opposite of the
	 * current value.
	 */
	private int switch_status =1;
	private int switch_status_mirror =1;
	private int switch_status_flip =1;
	
	PreviewModeParse previewModeParse;
	/**
	 * Recording mode values, filled either from the video status broadcast or from the row chosen
	 * in the mode dialog, and shown again when the device accepts a video parameter change.
	 */
	private int gl_fps = 0;
	private long gl_bitrate = 0 ;
	private int gl_resolution = 0;
	private boolean gl_mode_first = true;
	private boolean gl_mode_first2 = true;
	
	private RelativeLayout layout_debug;
	/**
	 * Tap counter and time of the previous title tap, used to spot a run of fast taps.
	 */
	private int debugCount = 0;
	private long preTime = 0L;
	private boolean bDebugMode = false ;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Takes a full wake lock only when the field is empty, so onStart cannot stack acquisitions;
	 * releaseWakeLock nulls the field, so the next onStart creates a fresh lock.
	 */
	private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

	
	private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
	}



	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The views are built before binding, so the service callback and the broadcasts find
		// their widgets; one receiver handles all six command replies, each with its own
		// IntentFilter.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		previewModeParse = new PreviewModeParse();
		initUI();
		gl_mode_first = true;

		doBind();

		findViewById(R.id.title_icon).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_WDR"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_MIRROR"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_FLIP"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_VIDEO_STATUS"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_VIDEO_PARAMETER"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_RECORD_CAPABILITY"));

	}
	private void initUI()
	{
		setContentView(R.layout.activity_image);
		// The picker lists PreviewModeParse's show array, which the capability broadcast fills.
		findViewById(R.id.btn_mode_set).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
					openSpinnerDialog(0,previewModeParse.getShowArray());
			}
		});
		record_mode = (TextView)findViewById(R.id.record_mode);
		layout_debug = (RelativeLayout)findViewById(R.id.layout_debug);
		title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.image));
		// quick repeated taps on the title toggle the debug display
		title_text.setOnClickListener(new OnClickListener() {  
            public void onClick(View v) {  
                // Example: preTime starts at 0, so the first tap resets debugCount to 0; four more
                // taps, each within 1000 ms of the one before, raise it to 1, 2, 3 and 4, so the
                // fifth quick tap toggles the panel and the count starts over.
                long nowTime = System.currentTimeMillis();  
                if (nowTime - preTime <  1000) {  
                    debugCount++;  
                } else {  
                	debugCount = 0;  
                }  
                preTime = nowTime;  
                if (debugCount == 4) {  
                	bDebugMode = !bDebugMode;
                	if( bDebugMode )
                	{
                		layout_debug.setVisibility(View.VISIBLE);
                	}else
                	{
                		layout_debug.setVisibility(View.GONE);
                	}
                	 debugCount = 0;  
                }  
            }  
        });  
		wdr_status = (TextView)findViewById(R.id.wdr_status);
		wdr_status.setText(getString(R.string.status_yes));
		mirror_status = (TextView)findViewById(R.id.mirror_status);
		mirror_status.setText(getString(R.string.status_yes));
		flip_status = (TextView)findViewById(R.id.flip_status);
		flip_status.setText(getString(R.string.status_yes));
		title_icon = (ImageView)findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		wdr_switch = (ImageView)findViewById(R.id.wdr_switch);
		mirror_switch = (ImageView)findViewById(R.id.mirror_switch);
		flip_switch = (ImageView)findViewById(R.id.flip_switch);
		//wdr status
		wdr_switch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests the opposite of the current state: 0 gives 1, and any other value gives
				// 0.
				int status;
				if(switch_status == 0)
				{
					status = 1;
				}else
				{
					status = 0;
				}
				// This dialog is closed by the SET_WDR broadcast, or at once on the UI thread when
				// the send fails or no service is bound.
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				final int i = status;
				// MessageService.send runs on a new thread so the UI thread does not wait on it;
				// only the dialog and the toast go back through runOnUiThread.
				Thread t = new Thread()
				{
					@Override
					public void run() 
					{
						boolean ret = service != null && ((MessageService) service).send(cmd.SetWDR(i).toString());
						if(!ret)
						{
							runOnUiThread(new Runnable() 
							{								
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		//mirror status
		mirror_switch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same request flow as the WDR switch, using SetMIRROR and answered by the
				// SET_MIRROR broadcast.
				int status;
				if(switch_status_mirror == 0)
				{
					status = 1;
				}else
				{
					status = 0;
				}
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				final int i = status;
				Thread t = new Thread()
				{
					@Override
					public void run() 
					{
						boolean ret = service != null && ((MessageService) service).send(cmd.SetMIRROR(i).toString());
						if(!ret)
						{
							runOnUiThread(new Runnable() 
							{								
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		//flip status
		flip_switch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same request flow as the WDR switch, using SetFLIP and answered by the SET_FLIP
				// broadcast.
				int status;
				if(switch_status_flip == 0)
				{
					status = 1;
				}else
				{
					status = 0;
				}
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				final int i = status;
				Thread t = new Thread()
				{
					@Override
					public void run() 
					{
						boolean ret = service != null && ((MessageService) service).send(cmd.SetFLIP(i).toString());
						if(!ret)
						{
							runOnUiThread(new Runnable() 
							{								
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		
		
	}
	
	/**
	 * The NumberPicker runs from 0 to the last index of strArray, shows its strings as labels and
	 * does not wrap; the chosen index is the position handed to PreviewModeParse.
	 */
	private void openSpinnerDialog(int type,String[] strArray)
	{
		final CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.preview_mode);
		View choose_view = getLayoutInflater().inflate(R.layout.dialog_spinner_setting, null);
		final NumberPicker np_select = (NumberPicker) choose_view.findViewById(R.id.np_select);
		np_select.setMinValue(0);
		np_select.setMaxValue(strArray.length-1);
		np_select.setDisplayedValues(strArray);
		np_select.setWrapSelectorWheel(false);
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.setting_text, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				int position = np_select.getValue();
				// The values are stored before sending so that the SET_VIDEO_PARAMETER success
				// broadcast can display them through showCurrentRecordStatus.
				gl_bitrate = previewModeParse.getBitrate(position);
				gl_fps = previewModeParse.getFPS(position);
				gl_resolution = previewModeParse.getResolution(position);
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread()
				{
					@Override
					public void run() 
					{
						boolean ret = service != null && ((MessageService) service).send(cmd.SetVideoParameters(gl_bitrate,gl_fps,gl_resolution).toString());
						if(!ret)
						{
							runOnUiThread(new Runnable() 
							{								
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(ImageActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	
	@Override
	protected void onDestroy() 
	{
		// Drops the service binding through doUnbind, then the broadcast receiver.
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * Labels a mode with the matching show array entry. When getShowArrayPosition returns -1, it
	 * builds a label from the resolution code and the fps: resolution 1 with fps 30 gives
	 * "HD@30fps", and a code other than 0, 1 or 2 leaves just "30fps". Bitrate is used only for
	 * the lookup.
	 */
	private void showCurrentRecordStatus(int resolution,int fps,int bitrate)
	{
		// The lookup runs on the caller's thread; only the view update is posted to the UI thread.
		final int tmp = previewModeParse.getShowArrayPosition(resolution, fps, bitrate);
		runOnUiThread(new Runnable() 
		{					
			@Override
			public void run() 
			{
				if(tmp == -1)
				{
					String tmpStatus = "";
					if(resolution == 0)
					{
						tmpStatus = "VGA@";
					}else if(resolution == 1)
					{
						tmpStatus = "HD@";
					}else if(resolution == 2)
					{
						tmpStatus = "FHD@";
					}
					record_mode.setText(tmpStatus+fps+"fps");
				}else
				{
					record_mode.setText(previewModeParse.getShowArray()[tmp]);
				}
				if(tmp == 0)
				{
					gl_mode_first = false;
					gl_mode_first2 = false;
				}
			}
		});
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every reply closes the progress dialog first, the capability reply too, so the
			// status request it triggers runs with no dialog showing.
			closeProgressDialog();
			if(action.equals("BROADCAST_SET_WDR"))
			{
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				// On success the stored state is flipped from its current value rather than read
				// from the intent.
				if(MessageToast.isCommandSuccess(status))
				{
					if(switch_status == 0)
					{
						switch_status = 1;
						wdr_status.setText(getString(R.string.status_yes));
						wdr_switch.setImageResource(R.drawable.on);
					}else
					{
						switch_status = 0;
						wdr_status.setText(getString(R.string.status_no));
						wdr_switch.setImageResource(R.drawable.off);
					}
				}
			}else if(action.equals("BROADCAST_GET_VIDEO_STATUS"))
			{
				// The reply replaces all six stored values; a missing extra becomes 0, which the
				// views show as off.
				switch_status = intent.getIntExtra("wdr", 0);
				switch_status_mirror = intent.getIntExtra("mirror", 0);
				switch_status_flip = intent.getIntExtra("flip", 0);
				gl_fps = intent.getIntExtra("fps", 0);
				gl_resolution = intent.getIntExtra("resolution", 0);
				gl_bitrate = intent.getLongExtra("bitrate", 0);
				// The long bitrate is narrowed to int for the mode lookup.
				showCurrentRecordStatus(gl_resolution, gl_fps,(int)gl_bitrate);
				if(switch_status == 1)//WDR
				{
					wdr_status.setText(getString(R.string.status_yes));
					wdr_switch.setImageResource(R.drawable.on);
				}else
				{
					wdr_status.setText(getString(R.string.status_no));
					wdr_switch.setImageResource(R.drawable.off);
				}
				if(switch_status_mirror == 1)
				{
					mirror_status.setText(getString(R.string.status_yes));
					mirror_switch.setImageResource(R.drawable.on);
				}else
				{
					mirror_status.setText(getString(R.string.status_no));
					mirror_switch.setImageResource(R.drawable.off);
				}
				if(switch_status_flip == 1)
				{
					flip_status.setText(getString(R.string.status_yes));
					flip_switch.setImageResource(R.drawable.on);
				}else
				{
					flip_status.setText(getString(R.string.status_no));
					flip_switch.setImageResource(R.drawable.off);
				}
			}
			else if(action.equals("BROADCAST_SET_MIRROR"))
			{
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				if(MessageToast.isCommandSuccess(status))
				{
					if(switch_status_mirror == 0)
					{
						switch_status_mirror = 1;
						mirror_status.setText(getString(R.string.status_yes));
						mirror_switch.setImageResource(R.drawable.on);
					}else
					{
						switch_status_mirror = 0;
						mirror_status.setText(getString(R.string.status_no));
						mirror_switch.setImageResource(R.drawable.off);
					}
				}
			}else if(action.equals("BROADCAST_SET_FLIP"))
			{
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				if(MessageToast.isCommandSuccess(status))
				{
					if(switch_status_flip == 0)
					{
						switch_status_flip = 1;
						flip_status.setText(getString(R.string.status_yes));
						flip_switch.setImageResource(R.drawable.on);
					}else
					{
						switch_status_flip = 0;
						flip_status.setText(getString(R.string.status_no));
						flip_switch.setImageResource(R.drawable.off);
					}
				}
			}
			else if(action.equals("BROADCAST_SET_VIDEO_PARAMETER"))
			{
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(ImageActivity.this, status);
				// The values picked in the dialog are shown once the device has taken them.
				if(MessageToast.isCommandSuccess(status))
				{
					showCurrentRecordStatus(gl_resolution, gl_fps,(int)gl_bitrate);
				}
			}else if(action.equals("BROADCAST_GET_RECORD_CAPABILITY"))
			{
				int capability = intent.getIntExtra("capability", 0);
				// The capability is parsed before the status request goes out, so the show array
				// exists when the status reply looks up the mode in it.
				previewModeParse.parseCapability(capability,0);
				// Like the other sends, the status request goes out from a worker thread.
				Thread t = new Thread(new Runnable() { 
					@Override
					public void run() {
						((MessageService) service).send(cmd.GetVideoStatus().toString());
					}
				});
				t.start();
			}
			
		}
	};
	
	/**
	 * On connection, records the binding, keeps the MessageService instance and starts the load by
	 * asking for the recording capability; the receiver carries on from the reply.
	 */
	private ServiceConnection conn = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
			Thread t = new Thread()
			{
				@Override
				public void run() 
				{
					boolean ret = ((MessageService) service).send(cmd.GetRecordCapability().toString());
					if(!ret)
					{
						runOnUiThread(new Runnable() 
						{
							
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(ImageActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			t.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * isBinded takes bindService's result, so a failed bind never reaches unbindService.
	 */
	private void doBind()
	{
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		isBinded = bindService(intent,conn,Service.BIND_AUTO_CREATE);
	}
	
	private void doUnbind()
	{
		// isBinded holds from a successful bindService until here, connected or not, so the
		// binding is always released.
		if(isBinded)
		{
			unbindService(conn);
			isBinded = false;
		}
	}
	
	/**
	 * Each call makes a new dialog and replaces pDialog, so closeProgressDialog can dismiss only
	 * the most recent one.
	 */
	private void openProgressDialog(String title,String msg) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog was opened or it is already gone, so the receiver can call it
	 * for every broadcast.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
}
