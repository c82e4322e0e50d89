/*
 * Shows and edits a camera device's settings from the phone, talking to the device through a bound
 * MessageService. onCreate builds the views, binds the service and registers a receiver. Once the
 * service connects, the activity requests the device parameters. Each control handler sends a JSON
 * command from cmd on a worker thread and usually opens a progress dialog. The device's replies
 * arrive as broadcasts, and the receiver updates the views and closes the dialog. Firmware and
 * font uploads take two steps: a command announces the payload size, the reply carries a port, and
 * the raw bytes are then streamed over a socket to the device IP.
 */
package com.ui;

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
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.sonix.fonttoollib.FontFileGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Fields here are shared between UI click handlers, background worker threads and the broadcast
 * receiver. Several of them are written just before a command is sent and read again when the
 * matching reply broadcast arrives.
 */
public class DeviceActivity extends Activity {
	/**
	 * Output paths for the generated 16- and 48-size font files, and the firmware file path. The
	 * upgrade handler overwrites fw_path with the first .bin file found in the firmware folder,
	 * and sendFWFile later reads it.
	 */
	private String font16_path = Environment.getExternalStorageDirectory() + "/CHIMED Cam/font16.bin";
	private String font48_path = Environment.getExternalStorageDirectory() + "/CHIMED Cam/font48.bin";
	private String fw_path = Environment.getExternalStorageDirectory() + "/CHIMED Cam/fw.bin";

	/**
	 * Builds the JSON commands; each one is sent by calling toString on the result and passing the
	 * text to MessageService.send.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * Set in onServiceConnected and null until binding completes, which is why most handlers check
	 * it before sending.
	 */
	private Service service;
	TextView  txt_iq_version, txt_fw_version;
	/**
	 * Tracks the binding so doUnbind calls unbindService at most once.
	 */
	private boolean isBinded = false;
	Button btn_set, btn_buffer_size;
	EditText edit_gsensor,et_buffer_size;
	/**
	 * Swallows the first onItemSelected callback, which the channel spinner fires after its
	 * adapter is set, so that callback does not send SetChannel.
	 */
	private boolean isFirst = true;
	/**
	 * Set by the receiver when it moves the channel spinner to the device's reported channel, so
	 * the callback that move triggers is not sent back to the device as a change.
	 */
	boolean isUpdatechannel = false;
	/**
	 * Last channel the user requested. It is written before SetChannel is sent and read by the
	 * receiver to update the label on success.
	 */
	int channel = 1;
	/**
	 * Values from the last device-parameter reply, forwarded to WiFiSettingActivity. Before any
	 * reply arrives they keep their defaults (0 and empty strings).
	 */
	int gl_wifi_channel;
	String gl_ssid = "", gl_iqversion = "", gl_fwversion = "", gl_pwd = "";
	private boolean isPowerFrequencyFirst = true;
	/**
	 * Held from onStart to onStop so the screen stays on while the activity is visible.
	 */
	private PowerManager.WakeLock  mWakeLock;
	ImageView iv_dropswitch;
	private String[] frequency_set = {"50", "60"};

	
	/**
	 * Takes the wake lock each time the activity becomes visible; onStop releases it.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		acquireWakeLock();
	}

	@Override
	protected void onStop(){
		super.onStop();
		releaseWakeLock();
	}

	/**
	 * Creates a lock only when none exists, so calls do not stack. FULL_WAKE_LOCK keeps the screen
	 * at full brightness, and the class name serves as the lock tag.
	 */
	private void acquireWakeLock(){
		if(mWakeLock == null){
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire(); 
		}
	}	

	/**
	 * Releases the lock only if it is actually held, then nulls it so the next onStart creates a
	 * fresh one.
	 */
	private void releaseWakeLock(){
		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	ImageView osd_switch; 
	TextView record_length,wifi_channel,gsensor_value,power_frequency, title_text, connect_device,
			 dis_status, scaling_status, contiuns_pic_count;
	RelativeLayout upgrade_layout,synctime_layout,set_wifi_layout,  set_password_layout,set_osd_layout,
			 connect_device_layout, rl_dis, rl_scaling;
	private RelativeLayout layout_reset;
	LinearLayout ll_dis_line, ll_scaling_line;

	/**
	 * Reference to the shown upgrade dialog, used so a second one is not opened while the first is
	 * showing.
	 */
	Dialog gl_upgradeFwDialog;
	ImageView title_icon;
	Spinner record_length_spinner;
	Spinner countinus_pic_count_spinner;
	
	/**
	 * A spinner position equals the channel minus one; the receiver relies on this when it selects
	 * the device's channel.
	 */
	private String[] channelSet = {"1", "2", "3","4","5","6","7","8","9","10","11"};
	/**
	 * onResume maps a stored length back to a position in this array, and any unlisted value falls
	 * back to the last position.
	 */
	private String[] record_length_set = {"1", "3", "5","10","30"} ;
    /**
     * A position equals the burst count minus one; onResume selects count - 1.
     */
    private String[] coutinus_pic = {"1", "2", "3","4","5"} ;
	private int gl_gsensor = 0;
	private int gl_power_frequency = 50;
	/**
	 * Mirrors the device's OSD on/off state. It is flipped only when a SET_OSD_ON_OFF reply
	 * reports success, and it decides which value the OSD switch sends next.
	 */
	private boolean isOsdEnable = false;
	/**
	 * Non-null while an OSD dialog exists. openSetOSDDialog builds a new dialog only when this is
	 * null or not showing.
	 */
	private CamAlertDialog osdDialog = null;
	/**
	 * Each openProgressDialog call replaces this reference, so closeProgressDialog dismisses only
	 * the most recently opened dialog.
	 */
	ProgressDialog pDialog;

	SharedPreferences prefs;
	/**
	 * Counts upgradeFW sends. sendFWFile resets it to 0 and each successful send adds 1. A BUSY
	 * reply retries only while the count is at most 5, so after the first send (count 1) there are
	 * at most five retries, with the count ending at 6.
	 */
	int gl_upgradeFwCount = 0;
	/**
	 * Inverse of the stored dropflag: false means dropflag 1 and the "on" image.
	 */
	boolean isdrop = false;
	Spinner set_channel_spinner;
	/**
	 * Scaling and DIS states. Click handlers toggle them before sending, and the receiver applies
	 * them on success or toggles them back on failure.
	 */
	private int mScalingStatus = 0;
	private int mDisStatus = 0;
	ToggleButton tgb_hw_switch;
	ImageView scaling_switch, dis_switch;
	
	/**
	 * Dispatches on the action string. Every branch ends at the closeProgressDialog call at the
	 * bottom, except two that return early: SEND_FW_FILE keeps the dialog open during the
	 * transfer, and a BUSY upgrade reply keeps it open for the retry.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing status extra defaults to 1. MessageToast decides what each status means
			// and what toast to show.
			if (action.equals("BROADCAST_SYNC_TIME")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(DeviceActivity.this, status);
			} else if (action.equals("BROADCAST_SET_CHANNEL")){
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(DeviceActivity.this, status);
				// The label is updated only on success, using the channel field that the spinner
				// handler set before sending.
				if(MessageToast.isCommandSuccess(status)) {
					wifi_channel.setText(getString(R.string.channel) + " " + channel);
				}
			} else if (action.equals("BROADCAST_SET_PWD")){
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(DeviceActivity.this, status);
			}else if(action.equals("BROADCAST_GET_DEVICE_PARAMETER")) {
				int resp_status 		= intent.getIntExtra("resp_status", 0);
				if(!MessageToast.isCommandSuccess(resp_status)) {
					MessageToast.show2(DeviceActivity.this, resp_status);
				}
				int year 				= intent.getIntExtra("year", 0);
				int month 				= intent.getIntExtra("month", 0);
				int day 				= intent.getIntExtra("day", 0);
				int hour 				= intent.getIntExtra("hour", 0);
				int min 				= intent.getIntExtra("min", 0);
				int sec 				= intent.getIntExtra("sec", 0);
				// -100 is a default that marks a feature the device did not report, and the
				// matching row is hidden below.
				int dis_status 		    = intent.getIntExtra("dis_status", -100);
				int scaling_status 		= intent.getIntExtra("scaling_status", -100);
				gl_iqversion 			= intent.getStringExtra("iqversion");
				gl_fwversion 			= intent.getStringExtra("fwversion");
				String timezone 		= intent.getStringExtra("timezone");
				// This local shadows the channel field, so the user's last requested channel is
				// not overwritten by the reported one.
				int channel 			= intent.getIntExtra("channel", 1);
				gl_wifi_channel         = intent.getIntExtra("channel", 1);
				gl_ssid 				= intent.getStringExtra("ssid");
				gl_pwd 					= intent.getStringExtra("pwd");
				gl_gsensor 				= intent.getIntExtra("gsensor_sensitivity", 0);
				gl_power_frequency 		= intent.getIntExtra("powerfrequency", 50);
				wifi_channel.setText(getString(R.string.channel) + " " + channel);
				gsensor_value.setText(""+gl_gsensor);
				txt_iq_version.setText(gl_iqversion);
				txt_fw_version.setText(gl_fwversion);
				// Only 50 and 60 change the label; any other value leaves the previous text.
				if(gl_power_frequency == 50) {
					isPowerFrequencyFirst = false;
					power_frequency.setText("50");
				}else if(gl_power_frequency == 60) {
					power_frequency.setText("60");
				}
				// For example, channel 6 selects position 5 ("6"). That selection fires
				// onItemSelected, which isUpdatechannel swallows. For channel 1 the spinner is
				// usually already at position 0, and setSelection on the current position fires no
				// callback, so the flag stays false.
				if(channel > 1){
					isUpdatechannel = true;
					set_channel_spinner.setSelection(channel - 1);
				}else{
					isUpdatechannel = false;
					set_channel_spinner.setSelection(0);
				}

				if(dis_status == -100){
					rl_dis.setVisibility(View.GONE);
					ll_dis_line.setVisibility(View.GONE);
				}else{
				 	// setDisConfig also saves the value to preferences and updates the switch
				 	// image and text.
				 	setDisConfig(dis_status);
					mDisStatus = dis_status;
					rl_dis.setVisibility(View.VISIBLE);
					ll_dis_line.setVisibility(View.VISIBLE);
				}

				if(scaling_status == -100){
					rl_scaling.setVisibility(View.GONE);
					ll_scaling_line.setVisibility(View.GONE);
				}else{
					setScalingConfig(scaling_status);
					mScalingStatus = scaling_status;
					rl_scaling.setVisibility(View.VISIBLE);
					ll_scaling_line.setVisibility(View.VISIBLE);
				}

			} else if(action.equals("BROADCAST_SEND_FONT_FILE")) {
				int status = intent.getIntExtra("status", 1);
				int port = intent.getIntExtra("port", 0);
				if(MessageToast.isCommandSuccess(status)) {
					sendFontFile(port);
				}else {
					MessageToast.show2(DeviceActivity.this, status);
				}
			} else if (action.equals("BROADCAST_SEND_FW_FILE")){
				int status = intent.getIntExtra("status", 1);
				int port = intent.getIntExtra("port", 0);
				if(MessageToast.isCommandSuccess(status)) {
					sendFWFile(port);
				}else {
					closeProgressDialog();
				}
				MessageToast.show2(DeviceActivity.this, status);
				return;
			}else if (action.equals("BROADCAST_UPGRADE_FW")) {
				final int status = intent.getIntExtra("status", 1);
				// getCommandStatus turns the raw status into a result category, and only the BUSY
				// category with the retry budget left takes the retry path.
				if(MessageToast.getCommandStatus(status) == MessageToast.RESULT_BUSY && gl_upgradeFwCount <= 5) {
					// Device is busy: retry the upgrade command after a short delay
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A successful retry raises the count, so the next BUSY reply is
							// checked against the higher value.
							boolean ret = ((MessageService)service).send(cmd.upgradeFW().toString());
							if(ret) {
								gl_upgradeFwCount++;
							}else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(DeviceActivity.this, getString(R.string.upgrade_fw_error), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
					// Returns without closing the progress dialog because another upgrade reply is
					// expected.
					return;
				}else {
					MessageToast.show2(DeviceActivity.this, status);
				}
			} else if (action.equals("BROADCAST_SET_POWER_FRQUENCY")){
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(DeviceActivity.this, status);
				// gl_power_frequency was set by the picker before sending, so on success the label
				// shows the requested value.
				if(MessageToast.isCommandSuccess(status)) {
					if(gl_power_frequency == 50) {
						isPowerFrequencyFirst = false;
						power_frequency.setText("50");
					}else if(gl_power_frequency == 60) {
						power_frequency.setText("60");
					}
				}
			}else if(action.equals("BROADCAST_SET_GSENSOR")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(DeviceActivity.this, status);
				if(MessageToast.isCommandSuccess(status)) {
					// The label takes whatever text the g-sensor box holds when the reply arrives.
					gsensor_value.setText(edit_gsensor.getText().toString());
				}
			} else if(action.equals("BROADCAST_GET_OSD_STATUS")) {
				int status = intent.getIntExtra("status", 1);
				int osd = intent.getIntExtra("osd", 0);
				String txt_osd = intent.getStringExtra("txt_osd");
				// The OSD dialog opens only from this reply and shows the device's current OSD
				// text and on/off state.
				openSetOSDDialog(getString(R.string.setting_title), getString(R.string.setting_osd_message), txt_osd, osd);
			}else if(action.equals("BROADCAST_SET_OSD_ON_OFF")) {
				int status = intent.getIntExtra("status", 1);
				// The state is flipped only on success. The switch image is redrawn either way so
				// it always matches isOsdEnable. osd_switch stays null until the first OSD dialog
				// is built.
				if(MessageToast.isCommandSuccess(status)) {
					isOsdEnable = !isOsdEnable;
				}
				if(isOsdEnable) {
					if(osd_switch != null) {
						osd_switch.setImageResource(R.drawable.on);
					}
				}else {
					if(osd_switch != null) {
						osd_switch.setImageResource(R.drawable.off);
					}
				}
			} else if (action.equals("BROADCAST_RESET_TO_DEFAULT")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(DeviceActivity.this, status);
				// After a successful reset, the service connection is closed, Wi-Fi is
				// disconnected, the device list opens, and local preferences are written back to
				// their defaults.
				if(MessageToast.isCommandSuccess(status)) {
					if(service != null) {
						((MessageService)service).close();
					}
					WifiAdmin tmp_admin = new WifiAdmin(DeviceActivity.this);
					tmp_admin.disconnectWifi();
					
					Intent i = new Intent(DeviceActivity.this, DeviceListActivity.class);
					i.putExtra("from", "setting");
					startActivity(i);
					prefs.edit().putString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_").commit();
					prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",1).commit();
					prefs.edit().putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH",30).commit();
					prefs.edit().putInt("SP_FORCE_I",1).commit();
					prefs.edit().putString("SP_APP_RECORD_TYPE","mp4").commit();
					prefs.edit().putInt("dropflag", 1).commit();
				}
			} else if (action.equals("BROADCAST_SET_SCALING_STATUS")){
				int status = intent.getIntExtra("status", 1);
				// On success the already-toggled value is applied and saved. On failure the toggle
				// is undone, for example 0 → 1 on click → back to 0 here.
				if(MessageToast.isCommandSuccess(status)) {
					setScalingConfig(mScalingStatus);
				}else {
					if(mScalingStatus == 1) {
						mScalingStatus = 0;
					}else {
						mScalingStatus = 1;
					}
				}
				MessageToast.show2(DeviceActivity.this, status);
			} else if (action.equals("BROADCAST_SET_DIS_STATUS")){
				int status = intent.getIntExtra("status", 1);
				if(MessageToast.isCommandSuccess(status)) {
					setDisConfig(mDisStatus);
				}else {
					if(mDisStatus == 1) {
						mDisStatus = 0;
					}else {
						mDisStatus = 1;
					}
				}
				MessageToast.show2(DeviceActivity.this, status);
			}
			closeProgressDialog();
		}
	};
	
	/**
	 * When binding completes, this stores the service, opens a progress dialog and asks for the
	 * device parameters on a worker thread. The receiver's GET_DEVICE_PARAMETER branch closes that
	 * dialog.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder)binder).getService();
			openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
			Thread t = new Thread(){
				@Override
				public void run() {
					boolean ret = ((MessageService)service).send(cmd.GetDeviceParameter().toString());
						if(!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
				}
			};
			t.start();
		}
	};
    /**
     * mkdir creates only the last directory level, so the download path itself must already exist.
     */
    private void checkIsFwFolderCreate(){
    	File f=new File(Const.download_path+"/firmware");
        if(!f.exists()) {
        	f.mkdir();
        }
    }

	/**
	 * Views are built before binding and before registering the receiver, because both the bind
	 * callback and the receiver write to those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		initUI();
		doBind();
		checkIsFwFolderCreate();

		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("BROADCAST_SYNC_TIME");
			intentFilter.addAction("BROADCAST_SET_CHANNEL");
			intentFilter.addAction("BROADCAST_SET_PWD");
			intentFilter.addAction("BROADCAST_GET_DEVICE_PARAMETER");
			intentFilter.addAction("BROADCAST_SEND_FONT_FILE");
			intentFilter.addAction("BROADCAST_SET_POWER_FRQUENCY");
			intentFilter.addAction("BROADCAST_SEND_FW_FILE");
			intentFilter.addAction("BROADCAST_UPGRADE_FW");
			intentFilter.addAction("BROADCAST_GET_OSD_STATUS");
			intentFilter.addAction("BROADCAST_SET_GSENSOR");
			intentFilter.addAction("BROADCAST_RESET_TO_DEFAULT");
			intentFilter.addAction("BROADCAST_SET_OSD_ON_OFF");
			intentFilter.addAction("BROADCAST_SET_SCALING_STATUS");
			intentFilter.addAction("BROADCAST_SET_DIS_STATUS");
			// The filter lists the fourteen actions handled in onReceive, and registration goes
			// through MessageService's helper.
			MessageService.registerAppReceiver(this, receiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends on a worker thread. On a failed send it closes the progress dialog and toasts. On
	 * success the dialog stays open until the receiver handles the reply.
	 */
	private void sendCmdToDevice(final JSONObject jsonObject) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = ((MessageService)service).send(jsonObject.toString());
				if(!ret) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeProgressDialog();
							Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
					
				}
			}
		});
		t.start();
	}

	private void initUI(){
		setContentView(R.layout.activity_device);
		rl_scaling = (RelativeLayout) findViewById(R.id.rl_scaling);
		rl_dis = (RelativeLayout) findViewById(R.id.rl_dis);
		ll_scaling_line = (LinearLayout) findViewById(R.id.ll_scaling_line);
		ll_dis_line = (LinearLayout) findViewById(R.id.ll_dis_line);
		dis_status = (TextView) findViewById(R.id.dis_status);
		scaling_status = (TextView) findViewById(R.id.scaling_status);
		scaling_switch = (ImageView) findViewById(R.id.scaling_switch);
		dis_switch = (ImageView) findViewById(R.id.dis_switch);



		// Scaling may be toggled only while the burst count is 1, because scaling and continuous
		// shooting cannot both be set.
		scaling_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int currentPicLength = prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",1);
				if(currentPicLength == 1) {
					Thread t = new Thread() {
						@Override
						public void run() {
							// The toggle happens on the worker thread before sending, and the
							// receiver undoes it if the device reports failure.
							if (mScalingStatus == 1) {
								mScalingStatus = 0;
							} else {
								mScalingStatus = 1;

							}
							// The dialog is posted to the UI thread, so it may appear after the
							// send has already started.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
								}
							});

							boolean ret = ((MessageService) service).send(cmd.setScalingStatus(mScalingStatus).toString());
							if (!ret) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
									}
								});

							}
						}
					};
					t.start();
				}else {
					Toast.makeText(DeviceActivity.this, R.string.Can_not_set_continuous_shooting_and_scaling_simultaneously, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Same toggle-then-send pattern as scaling, without the burst-count check.
		dis_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread t = new Thread() {
					@Override
					public void run() {
						if (mDisStatus == 1) {
							mDisStatus = 0;
						} else {
							mDisStatus = 1;

						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
							}
						});

						boolean ret = ((MessageService) service).send(cmd.setDisStatus(mDisStatus).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});

						}
					}
				};
				t.start();
			}
		});

		btn_buffer_size = (Button) findViewById(R.id.btn_buffer_size);
		// Input that cannot be parsed leaves the 300000 default, and that value is what gets
		// stored under RTSP_BUFFER.
		btn_buffer_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpBufferSIze = 300000;
				try{
					tmpBufferSIze = Integer.valueOf(et_buffer_size.getText().toString());
				}catch (Exception e){

				}
				prefs.edit().putInt("RTSP_BUFFER", tmpBufferSIze).commit();
			}
		});
		et_buffer_size = (EditText) findViewById(R.id.et_buffer_size);
		int sized = prefs.getInt("RTSP_BUFFER",300000);
		et_buffer_size.setText(String.valueOf(sized));

		findViewById(R.id.btn_frquency_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSpinnerDialog(0, frequency_set);
			}
		});


		iv_dropswitch = (ImageView) findViewById(R.id.iv_dropswitch);
		// dropflag 1 shows "on" with isdrop false, and 0 shows "off" with isdrop true. Any other
		// stored value leaves isdrop false and the image unchanged.
		int tmpDrop = prefs.getInt("dropflag",1);
		// Each click flips isdrop and stores its inverse as dropflag.
		iv_dropswitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isdrop = !isdrop;
				if(!isdrop) {
					iv_dropswitch.setImageResource(R.drawable.on);
					prefs.edit().putInt("dropflag", 1).commit();
				}else {
					iv_dropswitch.setImageResource(R.drawable.off);
					prefs.edit().putInt("dropflag", 0).commit();
				}
			}
		});
		if(tmpDrop == 1){
			isdrop = false;
			iv_dropswitch.setImageResource(R.drawable.on);
		}else if(tmpDrop == 0){
			isdrop = true;
			iv_dropswitch.setImageResource(R.drawable.off);
		}

        countinus_pic_count_spinner=(Spinner) findViewById(R.id.countinus_pic_count_spinner);
        ArrayAdapter<String> continusPicAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, coutinus_pic);
        countinus_pic_count_spinner.setAdapter(continusPicAdapter);
		contiuns_pic_count = (TextView) findViewById(R.id.contiuns_pic_count);
        // While scaling is on, only position 0 (a count of 1) is saved. Other choices show a toast
        // and leave the stored count unchanged.
        countinus_pic_count_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(mScalingStatus == 1) {
					if(position!=0) {

						Toast.makeText(DeviceActivity.this, R.string.Can_not_set_continuous_shooting_and_scaling_simultaneously, Toast.LENGTH_SHORT).show();
					}else {
						prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",Integer.valueOf(coutinus_pic[position])).commit();
						contiuns_pic_count.setText(String.valueOf(coutinus_pic[position]));
					}
				}else {
					prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",Integer.valueOf(coutinus_pic[position])).commit();
					contiuns_pic_count.setText(String.valueOf(coutinus_pic[position]));
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		record_length=(TextView) findViewById(R.id.record_length);
		record_length_spinner=(Spinner) findViewById(R.id.record_length_spinner);
		ArrayAdapter<String> minList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,record_length_set);
		record_length_spinner.setAdapter(minList);
		// Stores the chosen number itself, for example position 3 stores 10, not the position.
		record_length_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				prefs.edit().putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH",Integer.valueOf(record_length_set[position])).commit();
				record_length.setText(String.valueOf(record_length_set[position]));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		layout_reset=(RelativeLayout) findViewById(R.id.layout_reset);
		// Requires a bound service with a live socket. The result arrives in the RESET_TO_DEFAULT
		// branch of the receiver.
		layout_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				openProgressDialog(getString(R.string.reset_to_default), getString(R.string.please_wait));
				sendCmdToDevice(cmd.NvramResetToDefault());
			}
		});
		
		txt_iq_version=(TextView) findViewById(R.id.txt_iq_version);
		txt_fw_version=(TextView) findViewById(R.id.txt_fw_version);
		gsensor_value=(TextView) findViewById(R.id.show_gsensor_value);
		edit_gsensor=(EditText) findViewById(R.id.edit_gsensor);
		btn_set=(Button) findViewById(R.id.btn_set);
		power_frequency=(TextView) findViewById(R.id.power_frequency);
		title_text=(TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.device));
		title_icon=(ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Accepts whole numbers from 0 to 1999. Anything out of range or not parseable shows an
		// error toast and sends nothing.
		btn_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int value = Integer.parseInt(edit_gsensor.getText().toString());
					if(value > 1999 || value < 0) {
						Toast.makeText(DeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
						return;
					}
				}catch (Exception e) {
					Toast.makeText(DeviceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
					return;
				}
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread() {
					@Override
					public void run() {
						// The text is parsed again on the worker thread when the command is built.
						boolean ret = ((MessageService)service).send(cmd.SetGSensor(Integer.parseInt(edit_gsensor.getText().toString())).toString());
						if(!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}	
				};
				t.start();
			}
		});
		synctime_layout=(RelativeLayout) findViewById(R.id.synctime_layout);
		// Sends the phone's local date and time plus its UTC offset. The result comes back as
		// BROADCAST_SYNC_TIME.
		synctime_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				openProgressDialog(getString(R.string.synctime), getString(R.string.please_wait));
				Thread t = new Thread() {
					@Override
					public void run() {
						Calendar c = Calendar.getInstance(); 
						int year = c.get(Calendar.YEAR);
						// Calendar.MONTH counts from 0, so March (2) is sent as 3.
						int month = c.get(Calendar.MONTH) + 1;
						int day = c.get(Calendar.DAY_OF_MONTH);
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int min = c.get(Calendar.MINUTE);
						int sec = c.get(Calendar.SECOND);

						boolean ret = ((MessageService)service).send(cmd.SyncTime(year, month, day, hour, min, sec, getTimeZone()).toString());
						if(!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}	
				};
				t.start();
			}
		});

		set_wifi_layout=(RelativeLayout) findViewById(R.id.set_wifi_layout);
		// Forwards the channel, SSID and password from the last parameter reply.
		set_wifi_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DeviceActivity.this, WiFiSettingActivity.class);
				i.putExtra("channel", gl_wifi_channel);
				i.putExtra("ssid", gl_ssid);
				i.putExtra("pwd", gl_pwd);
				startActivity(i);
			}
		});

		connect_device_layout = (RelativeLayout) findViewById(R.id.connect_device_layout);
		connect_device_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_device = new Intent(DeviceActivity.this, DeviceListActivity.class);
				intent_device.putExtra("from", "setting");
				startActivity(intent_device);
			}
		});
		connect_device=(TextView) findViewById(R.id.connect_device);
		wifi_channel=(TextView) findViewById(R.id.wifi_channel);
		set_channel_spinner=(Spinner) findViewById(R.id.set_channel_spinner);
		ArrayAdapter<String> channelList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,channelSet);
		set_channel_spinner.setAdapter(channelList);
		set_channel_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skip the initial selection and selections made programmatically from device parameters
				if(isFirst) {
					isFirst = false;
					return;
				}else if(isUpdatechannel) {
					isUpdatechannel = false;
					return;
				}
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				// The position maps to the channel number, for example position 5 → channel 6.
				channel = Integer.valueOf(channelSet[position]);
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread() {
					@Override
					public void run() {
						boolean ret = ((MessageService)service).send(cmd.SetChannel(channel).toString());
						if(!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}
				};
				t.start();
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		set_password_layout=(RelativeLayout) findViewById(R.id.set_password_layout);
		set_password_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				openSetPwdDialog(getString(R.string.setting_title), getString(R.string.setting_password_message));
			}
		});
		
		set_osd_layout=(RelativeLayout) findViewById(R.id.set_osd_layout);
		// Only requests the current OSD status; the dialog opens when the GET_OSD_STATUS reply
		// arrives, and no progress dialog is shown meanwhile.
		set_osd_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						((MessageService)service).send(cmd.GetOSDStatus().toString());
					}
				}).start();
			}
		});
		upgrade_layout=(RelativeLayout) findViewById(R.id.upgrade_layout);
		upgrade_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first, so an empty path after the scan means no .bin file was found.
				fw_path = "";
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				Thread t = new Thread() {
					@Override
					public void run() {
								// Takes the first file whose name contains ".bin", in listing
								// order. An empty file is rejected. The announced size then lets
								// the device reply with a port on SEND_FW_FILE.
								File file = new File(Const.download_path + "/firmware");
								if(file.exists()) {
									File[] files=file.listFiles(); 
									for(int i=0;i<files.length;i++){
											if (files[i].getName().contains(".bin")) {
												fw_path = files[i].getPath();
												break;
											}
									}
									
									if(fw_path.equals("")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(DeviceActivity.this, getString(R.string.fw_not_exist)+"\n /CHIMED Cam/firmware", Toast.LENGTH_SHORT).show();
											}
										});
										return;
									}
									File f = new File(fw_path);
									if(f.length() == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(DeviceActivity.this, getString(R.string.fw_not_exist), Toast.LENGTH_SHORT).show();
											}
										});
										return;
									}

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											openProgressDialog(getString(R.string.upgrade_fw), getString(R.string.please_wait));
										}
									});
									
									
									// The file length is cast to int for the size announcement.
									boolean ret = ((MessageService)service).send(cmd.SendFWBin((int)f.length()).toString());
									if(!ret) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												closeProgressDialog();
												Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
											}
										});
									}
								}else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(DeviceActivity.this, getString(R.string.fw_not_exist)+"\n /CHIMED Cam/firmware", Toast.LENGTH_SHORT).show();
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
	 * The NumberPicker displays the given strings at indexes 0 to length - 1. The confirm handler
	 * looks the chosen index up in frequency_set, which is also the only array passed in here.
	 */
	private void openSpinnerDialog(int type, final String[] strArray) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(R.string.power_frequency);
		View choose_view = getLayoutInflater().inflate(R.layout.dialog_spinner_setting, null);
		final NumberPicker np_select = (NumberPicker) choose_view.findViewById(R.id.np_select);
		np_select.setMinValue(0);
		np_select.setMaxValue(strArray.length-1);
		np_select.setDisplayedValues(strArray);
		np_select.setWrapSelectorWheel(false);
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.setting_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int position = np_select.getValue();
				if(service == null) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!((MessageService)service).isSocketAlive()) {
					Toast.makeText(DeviceActivity.this, getString(R.string.connect_not_ready), Toast.LENGTH_SHORT).show();
					return;
				}
				// Stored before sending so the SET_POWER_FRQUENCY reply can update the label with
				// the requested value.
				gl_power_frequency = Integer.valueOf(frequency_set[position]);
				openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
				Thread t = new Thread() {
					@Override
					public void run() {
						boolean ret = ((MessageService)service).send(cmd.SetPowerFrequency(gl_power_frequency).toString());
						if(!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}
				};
				t.start();
			}
		});
		
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Builds the error-styled dialog only when none is showing. Cancel cancels it, and the OK
	 * handler is empty.
	 */
	private void upgradeFwDialog(String title) {
		if(gl_upgradeFwDialog == null || !gl_upgradeFwDialog.isShowing()) {
			CamAlertDialog.Builder upgradeFwDialog = new CamAlertDialog.Builder(this);
			upgradeFwDialog.setTitle(title);
			upgradeFwDialog.setMessage(getString(R.string.format_device_sd_scard_message));
			upgradeFwDialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}});
			upgradeFwDialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}});
			upgradeFwDialog.setIsError(true);
			gl_upgradeFwDialog = upgradeFwDialog.show();
		}
	}
	
	/**
	 * The Wi-Fi connection info wraps SSIDs in double quotes, which are stripped here.
	 */
	private String getCurrentSsid() {
		WifiManager mwifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return mwifiManager.getConnectionInfo().getSSID().replace("\"", "");
	}

	/**
	 * Re-syncs the spinners and labels from preferences each time the screen returns. A burst
	 * count of 3 selects position 2. A record length of 10 selects position 3, and an unlisted
	 * length keeps position 4.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int tmpLength = prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH",30);
		int continusPicLength = prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH",1);
		contiuns_pic_count.setText(String.valueOf(continusPicLength));
		countinus_pic_count_spinner.setSelection(continusPicLength - 1);
		record_length.setText(String.valueOf(tmpLength));
		int position = 4;
		switch(tmpLength){
			case 1:
				position = 0;
				break;
			case 3:
				position = 1;
				break;
			case 5:
				position = 2;
				break;
			case 10:
				position = 3;
				break;
			case 30:
				position = 4;
				break;
		}
		record_length_spinner.setSelection(position, true);

		// If the current SSID lacks the stored prefix, the last saved DEVICE_SSID is shown
		// instead. An empty name hides the label.
		String device_name = getCurrentSsid();
		String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_");
		if(!device_name.contains(currentPrefix)){
			device_name = prefs.getString("DEVICE_SSID", "");
		}
		
		if(!device_name.equals("")) {
			connect_device.setVisibility(View.VISIBLE);
			connect_device.setText(device_name);
		}else {
			connect_device.setVisibility(View.GONE);
			connect_device.setText("");
		}
	}

	/**
	 * Undoes the binding and the receiver registration made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Saves the value under DIS_SETTING and updates the switch and text. 1 means on and any other
	 * value means off.
	 */
	private void setDisConfig(int para) {
		prefs.edit().putInt("DIS_SETTING", para).commit();
		if(para == 1) {
			dis_switch.setImageResource(R.drawable.on);
			dis_status.setText(R.string.status_yes);
		}else {
			dis_switch.setImageResource(R.drawable.off);
			dis_status.setText(R.string.status_no);
		}
		mDisStatus = para;
	}

	/**
	 * Same as setDisConfig, for scaling, stored under SCALING_SETTING.
	 */
	private void setScalingConfig(int para) {
		prefs.edit().putInt("SCALING_SETTING", para).commit();
		if(para == 1) {
			scaling_switch.setImageResource(R.drawable.on);
			scaling_status.setText(R.string.status_yes);
		}else {
			scaling_switch.setImageResource(R.drawable.off);
			scaling_status.setText(R.string.status_no);
		}
		mScalingStatus = para;
	}

	/**
	 * Connects to the device IP at the port from the SEND_FW_FILE reply, with a 10-second read
	 * timeout. It reads the whole firmware file into memory sized by available() and writes it in
	 * one call. Any exception closes the dialog and shows a send failure.
	 */
	private void sendFWFile(final int port) {
		Thread t = new Thread(){
					@Override
					public void run() {
						try {
							InetAddress addr = InetAddress.getByName(Const.DEVICE_IP);
							Socket socket = new Socket(addr, port);
							socket.setSoTimeout(10000);
							OutputStream output = socket.getOutputStream();

							File fw = new File(fw_path);
							FileInputStream fin = new FileInputStream(fw);
							byte[] data = new byte[fin.available()];
							fin.read(data);
							fin.close();

							output.write(data);
							output.close();
							socket.close();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DeviceActivity.this, getString(R.string.send_fw_finish), Toast.LENGTH_SHORT).show();
								}
							});

							// Waits two seconds after the transfer before asking the device to
							// upgrade. The count is reset so BUSY retries start from 1 after this
							// send.
							Thread.sleep(2000);
							gl_upgradeFwCount = 0;
							boolean ret = ((MessageService)service).send(cmd.upgradeFW().toString());
							if(!ret) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(DeviceActivity.this, getString(R.string.upgrade_fw_error), Toast.LENGTH_SHORT).show();
									}
								});
							}else {
								gl_upgradeFwCount++;
							}

						} catch (UnknownHostException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_fw_fail), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_fw_fail), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(DeviceActivity.this, getString(R.string.send_fw_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
		};
		t.start();
		
	
	}
	
	/**
	 * For each font, the stream carries a byte with value 9 (the length of the 9-byte type block
	 * that follows), then the block whose first byte is the font size 16 or 48, then the data
	 * length as 4 little-endian bytes, then the file data. That is 14 + length bytes per font,
	 * matching the size announced in openSetOSDDialog.
	 */
	private void sendFontFile(final int port) {
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					InetAddress addr = InetAddress.getByName(Const.DEVICE_IP);
					Socket socket = new Socket(addr, port);
					OutputStream output = socket.getOutputStream();
					
					File file16 = new File(font16_path);
					FileInputStream fin = new FileInputStream(file16);
					byte[] data = new byte[fin.available()];
					fin.read(data);
					fin.close();
					
					output.write(9);
					output.write(new byte[] { 16, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });//Type
					byte[] dataLen = intToByteArray(data.length);
					output.write(dataLen);
					output.write(data);
					
					File file48 = new File(font48_path);
					FileInputStream fin1 = new FileInputStream(file48);
					data = new byte[fin1.available()];
					fin1.read(data);
					fin1.close();
					
					output.write(9);
					output.write(new byte[] { 48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });//Type
					byte[] dataLen48 = intToByteArray(data.length);
					output.write(dataLen48);
					output.write(data);
					
					output.close();
					socket.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DeviceActivity.this, getString(R.string.send_file_finish), Toast.LENGTH_SHORT).show();
						}
					});
					
				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		t.start();
	}
	
	// Little-endian 4-byte encoding
	private byte[] intToByteArray(int value) 
	{ 
		// For example, 300 = 0x12C becomes {0x2C, 0x01, 0x00, 0x00}.
		byte[] ret = {(byte)(value & 0xff), (byte)((value >> 8) & 0xff), (byte)((value >> 16) & 0xff), (byte)((value >> 24) & 0xff) };
		return ret;
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if needed. conn receives the binder asynchronously.
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only if the connection callback reported a binding.
	 */
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}
	
	/**
	 * Creates a new indeterminate dialog each time, and only the latest one is kept in pDialog.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(DeviceActivity.this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog exists or it has already been dismissed.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	private void openSetPwdDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog_set_pwd, null);
		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		final EditText edit_password = (EditText) choose_view.findViewById(R.id.edit_password);
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The password must be exactly five characters; otherwise a toast is shown and
				// nothing is sent.
				if(edit_password.getText().length() != 5) {
					Toast.makeText(DeviceActivity.this, getString(R.string.Please_input_five), Toast.LENGTH_SHORT).show();
				}else {
					openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
					Thread t = new Thread() {
						@Override
						public void run() {
							boolean ret = ((MessageService)service).send(cmd.SetPWD(edit_password.getText().toString()).toString());
							if(!ret) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
									}
								});
								
							}
						}	
					};
					t.start();
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();	
	}
	
	/**
	 * Builds at most one OSD dialog at a time. The text box filters emoji and allows 10
	 * characters, which matches the 10 preview image slots.
	 */
	private void openSetOSDDialog(String title, String message, String osdString, int osdStatus) {
		if(osdDialog == null || !osdDialog.isShowing()) {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
			builder.setTitle(title);
			View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog_set_osd, null);
			final TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
			osd_switch = (ImageView) choose_view.findViewById(R.id.osd_switch);
			text_message.setText(message);
			final EditText edit_osd = (EditText) choose_view.findViewById(R.id.edit_osd);
			edit_osd.setFilters(new InputFilter[] { new EmojiFilter(this), new InputFilter.LengthFilter(10)});
			edit_osd.setText(osdString);
			Button preview_osd = (Button) choose_view.findViewById(R.id.preview_osd);
			final LinearLayout layout_show_osd = (LinearLayout) choose_view.findViewById(R.id.layout_show_osd);
			final ImageView[] image_osd = new ImageView [10];
			// Sends the opposite of the current state. isOsdEnable itself changes only when the
			// SET_OSD_ON_OFF reply reports success.
			osd_switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(isOsdEnable) {
								((MessageService)service).send(cmd.SetOSDOnOff(0).toString());
							}else {
								((MessageService)service).send(cmd.SetOSDOnOff(1).toString());
							}
						}
					}).start();
					
				}
			});
			
			// Adds one ImageView per character, generates the 48-size font file into font48_path,
			// and shows one generated bitmap per view.
			preview_osd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layout_show_osd.removeAllViews();
					if(edit_osd.getText().toString().length() > 10) {
						Toast.makeText(DeviceActivity.this, getString(R.string.words_over_the_limit), Toast.LENGTH_SHORT).show();
					}else {
						for(int i = 0; i < edit_osd.getText().toString().length(); i++) {
							image_osd[i] = new ImageView(DeviceActivity.this);
							RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							para.addRule(RelativeLayout.CENTER_VERTICAL);
							image_osd[i].setLayoutParams(para);
							layout_show_osd.addView(image_osd[i]);
						}
						FontFileGenerator gen48 = new FontFileGenerator();
						gen48.setChip("98660");
						gen48.setSize(48);
						gen48.setOutPutFile(font48_path);
						gen48.setText(edit_osd.getText().toString());
						boolean isGen48OK = gen48.generateFile();
						if(isGen48OK) {
							List<Bitmap> bitmaps = gen48.getBitmapList();
							for(int i = 0; i < bitmaps.size(); i++) {
								image_osd[i].setImageBitmap(bitmaps.get(i));
							}
						}
					}
				}
			});
			builder.setView(choose_view);
			builder.setPositiveButton(R.string.Confirm_the_text_set, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming does nothing unless OSD is enabled, and empty text is rejected.
					if(isOsdEnable) {
						if(edit_osd.getText().toString().equals("")) {
							Toast.makeText(DeviceActivity.this, getString(R.string.osd_text_is_null), Toast.LENGTH_SHORT).show();
							return;
						}
						openProgressDialog(getString(R.string.setting_title), getString(R.string.please_wait));
						Thread t = new Thread() {
							@Override
							public void run() {
								boolean isGen16OK = true;
								FontFileGenerator gen16 = new FontFileGenerator();
								gen16.setChip("98660");
								gen16.setSize(16);
								gen16.setOutPutFile(font16_path);
								gen16.setText(edit_osd.getText().toString());
								isGen16OK = gen16.generateFile();
								
								boolean isGen48OK = true;
								FontFileGenerator gen48 = new FontFileGenerator();
								gen48.setChip("98660");
								gen48.setSize(48);
								gen48.setOutPutFile(font48_path);
								gen48.setText(edit_osd.getText().toString());
								isGen48OK = gen48.generateFile();
								
								// Both font files must be generated before the size and character
								// codes are announced. The device's SEND_FONT_FILE reply then
								// triggers sendFontFile.
								if(isGen16OK && isGen48OK) {
									Thread t = new Thread(){
										@Override
										public void run() {
											try {
												File file16 = new File(font16_path);
												File file48 = new File(font48_path);
												byte[] tmp16Len = intToByteArray((int)(file16.length()));
												byte[] tmp48Len = intToByteArray((int)(file48.length()));
												
												// Each font frame adds 9 + 4 header bytes, and the 2
												// covers the two single count bytes. For example,
												// 100- and 300-byte files give 100 + 4 + 9 + 2 + 300
												// + 4 + 9 = 428.
												int size = (int)(file16.length()) + tmp16Len.length + 9 + 2 + (int)(file48.length()) + tmp48Len.length + 9;
												
												String unicode = StrToUnicode(edit_osd.getText().toString());
												int [] code = new int [unicode.length()/6];
												for(int i = 0; i < unicode.length(); i+=6) {
													code[i/6] = UnicodeToInt(unicode.substring(i, i+6));
												}
												boolean ret = ((MessageService)service).send(cmd.SendFontFile(code, size).toString());
												if(!ret) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															closeProgressDialog();
															Toast.makeText(DeviceActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
														}
													});
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
									t.start();
								}else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(DeviceActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
					}
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					osdDialog = null;
				}
			});
			// 1 and 0 set the state and image. Any other value keeps the previous isOsdEnable.
			if(osdStatus == 1) {
				isOsdEnable = true;
				osd_switch.setImageResource(R.drawable.on);
			}else if(osdStatus == 0){
				isOsdEnable = false;
				osd_switch.setImageResource(R.drawable.off);
			}
			osdDialog = builder.show();
		}
	}
	
	private String StrToUnicode(String str) throws Exception
	{
	        StringBuffer outHexStrBuf = new StringBuffer();
	        char[] c = str.toCharArray();
	        for(char tmp : c){
	            String hexStr = Integer.toHexString(tmp);

	            outHexStrBuf.append("\\u");
	            for(int i = 0; i < 4 - hexStr.length(); i++){
	            	outHexStrBuf.append("0");
	            }
	            outHexStrBuf.append(hexStr);
	        }
	        return outHexStrBuf.toString();
	}
	
	/**
	 * StringTokenizer treats '\' and 'u' each as delimiters, so the tokens are the hex runs, and
	 * each is parsed as one char.
	 */
	private String UnicodeToStr(String uni) {  
	     String str = "";  
	     StringTokenizer tokens = new StringTokenizer(uni, "\\u");  
	    
	     while (tokens.hasMoreTokens()){  
	      int i = Integer.parseInt(tokens.nextToken(), 16);  
	      str = str + (char)i;  
	     }  
	     return str;
	}
	
	private int UnicodeToInt(String uni) {  
		int code = 0;
	     StringTokenizer tokens = new StringTokenizer(uni, "\\u");  
	     while (tokens.hasMoreTokens()){  
		      code = Integer.parseInt(tokens.nextToken(), 16);  
	     }  
	     return code;
	}
	
    /**
     * The "Z" pattern gives a sign and four digits, for example "+0800" → "GMT+08:00" or "-0530" →
     * "GMT-05:30".
     */
    private String getTimeZone() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        String str = new SimpleDateFormat("Z").format(cal.getTime());
        return "GMT" + str.substring(0,3) + ":" + str.substring(3,5);
    }
}
