/*
 * Lets the user pick a camera's Wi-Fi access point from a filtered scan and join it with a typed
 * password. Once joined, it moves on to the RTSPClient screen, or, when opened from settings, asks
 * the bound MessageService to reconnect. onStart registers WifiReceiver and schedules a scan. Scan
 * results are filtered by an SSID prefix kept in shared preferences and shown through ListAdapter.
 * Tapping a row sets gl_wifiConfigIndex and fills in the password stored in SQLiteCMD. The
 * next-step button checks the password length for the detected auth type and asks WifiAdmin to add
 * the network. WifiReceiver then watches connectivity changes, and when the chosen SSID is
 * connected it saves the SSID, password and auth type to SQLiteCMD and preferences.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.database.SQLiteCMD;
import com.talrinex.smarp.R;
import com.network.WifiAdmin;
import com.bravador.RTSPClient;
import com.service.MessageService;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity{
	ListView wifi_list;
	ImageView iv_setting, scan_wifi, title_icon, mShowPasswordBtn;
	TextView next_step;
	EditText password_input;
	RelativeLayout next_step_layout;
	LinearLayout layout_scaning;
	/**
	 * Static, so it is shared by every instance. It is set true only when the splash flow launches
	 * RTSPClient, and the 10-second connect timeout reads it to decide whether to close the
	 * progress dialog. onStart and scan reset it.
	 */
	private static boolean gl_isConnectdevice = false;
	protected ListAdapter mListAdapter;
	List<ScanResult> scans;
	WifiReceiver receiverWifi;
	Handler ui_Handler;
	ProgressDialog pDialog;
	private WifiManager wifiManager;
	/**
	 * Position in scans of the selected row; -1 means no row is chosen. The rescan button sets it
	 * back to -1.
	 */
	private int gl_wifiConfigIndex = -1;
	/**
	 * True from an accepted next-step click until a connectivity broadcast finds the chosen SSID
	 * fully connected. The receiver ignores CONNECTIVITY_ACTION while it is false.
	 */
	private boolean isConnectDevice = false;
	private boolean isBinded = false;
	/**
	 * Set by scan() so the receiver rebuilds the list only for scans this screen asked for. It is
	 * cleared by the first results broadcast that follows.
	 */
	private boolean isScan = false;
	String device_name = "";
	String gl_from = "";
	/**
	 * Time in milliseconds of the last accepted next-step click, used for a one-second debounce.
	 * onStart sets it to 0 so the first click always passes.
	 */
	private long gl_lastClick = 0;
	private Service service;
	SharedPreferences prefs;
	SQLiteCMD sql = null;
	/**
	 * Code returned by getAuth. It drives the password checks, is passed to
	 * WifiAdmin.CreateWifiInfo and is saved as DEVICE_AUTHTYPE.
	 */
	int mAuthType = 0;
	int gl_connect_count;
	private WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_devicelist);
		
		sql = new SQLiteCMD(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this);
		getObjectFromExtra();
		findViewById();

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		wifiAdmin = new WifiAdmin(this);
		receiverWifi = new WifiReceiver();
		
		ui_Handler = new Handler();
		
		// From splash the settings icon is shown and no service is bound. Otherwise MessageService
		// is bound so the settings flow can call reconnect after joining.
		if (gl_from.equals("splash")) iv_setting.setVisibility(ImageView.VISIBLE);
		else {
			doBind();
			iv_setting.setVisibility(ImageView.GONE);
		}
	}

	public boolean isrefresh = false;

	private void getObjectFromExtra() {
		// getExtras() returns null when the intent carries no extras; the resulting exception
		// lands in the catch and the screen acts as if launched from splash.
		try {
			gl_from = getIntent().getExtras().getString("from", "splash");
		} catch (Exception e) {
			gl_from = "splash";
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// doUnbind checks isBinded, so on the splash path, where doBind never ran, this does
		// nothing.
		doUnbind();
	}
	
	private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        // isBinded and service are only set later, in onServiceConnected, so service can still be
        // null when a connection succeeds; the receiver checks for that.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
    }
	
	private void acquireWakeLock() {
        // The null check keeps a second lock from being created if onStart runs again before
        // onStop. FULL_WAKE_LOCK keeps the screen on while this screen is started.
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass()
                    .getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            // Clearing the field lets the next acquireWakeLock create a fresh lock.
            mWakeLock = null;
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		gl_isConnectdevice = false;
		gl_lastClick = 0;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);//is called when a Wi-Fi scan returns a list of access points.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//is called when state of network change
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);//carries supplicantError for a wrong password
		// Registered here and unregistered in onStop, so system Wi-Fi broadcasts reach this screen
		// only while it is started.
		registerReceiver(receiverWifi, mFilter);
		
		IntentFilter broadcastFilter = new IntentFilter("broadcast_socket_connect");
        // The same receiver also gets the socket-connect broadcast through MessageService, handled
        // in the last branch of onReceive.
        MessageService.registerAppReceiver(this, receiverWifi, broadcastFilter);
		// The scan runs 500 ms later on a worker thread, which is why scan() posts its view
		// changes and dialogs to the UI thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				scan();
			}
		});
		t.start();
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart registers the receiver again.
		try {
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// swallowed here.
			unregisterReceiver(receiverWifi);
		} catch (Exception e) {
		}
		releaseWakeLock();
	}

	private void findViewById() {
		iv_setting = (ImageView) findViewById(R.id.iv_setting);
		iv_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DeviceListActivity.this, AppSettingActivity.class);
				i.putExtra("START_FROM", 1);
				startActivity(i);
			}
		});

		TextView welcom_text = (TextView) findViewById(R.id.welcom_text);

		wifi_list = (ListView) findViewById(R.id.wifi_list);

		scan_wifi = (ImageView) findViewById(R.id.scan_wifi);

		next_step = (TextView) findViewById(R.id.next_step);

		title_icon = (ImageView) findViewById(R.id.title_icon);
		
		layout_scaning = (LinearLayout) findViewById(R.id.layout_scaning);

		if (gl_from.equals("splash")) {
			welcom_text.setText(getString(R.string.welcome_to_use_smarp_cam));
			next_step.setText(getString(R.string.next));
			title_icon.setVisibility(ImageView.GONE);
		} else {
			welcom_text.setText(getString(R.string.setting_connect_device));
			next_step.setText(getString(R.string.setting_title));
			title_icon.setVisibility(ImageView.VISIBLE);
		}

		password_input = (EditText) findViewById(R.id.password_input);
		next_step_layout = (RelativeLayout) findViewById(R.id.next_step_layout);
		mShowPasswordBtn = (ImageView) findViewById(R.id.show_password_btn);
		
		mShowPasswordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 togglePassword(password_input, mShowPasswordBtn);
			}
		});
		
		next_step_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// One-second debounce. Clicks at 5000 ms and 5600 ms: the second is ignored. A
				// click at 6100 ms is accepted.
				if ((System.currentTimeMillis() - gl_lastClick) >= 1000) {
					gl_lastClick = System.currentTimeMillis();
					if (gl_wifiConfigIndex < 0) {
						Toast.makeText(DeviceListActivity.this, R.string.toast_choose_device, Toast.LENGTH_SHORT).show();
					} else {
						gl_connect_count = 0;
						// The index is checked against the current scans list, which a later scan
						// may have replaced with a shorter one. When it is out of range the click
						// does nothing.
						if (gl_wifiConfigIndex <= (scans.size() - 1)) {
				            // "[ESS]" is removed before classifying: "[WPA2-PSK-CCMP][ESS]"
				            // becomes "[WPA2-PSK-CCMP]", which gives 3, and a bare "[ESS]" becomes
				            // "", which gives 0 (open).
				            mAuthType = getAuth(scans.get(gl_wifiConfigIndex).capabilities.replace("[ESS]", ""));
	                        String pwd = password_input.getText().toString();
	                        // 2 = WPA, 3 = WPA2
	                        if (mAuthType == 2 || mAuthType == 3)
	                        {
	                        	// A WPA or WPA2 passphrase must be 8 to 63 characters. A
	                        	// 7-character entry gets a toast and no network is added.
	                        	if (pwd.length() < 8 || pwd.length() > 63)
	                        	{
	                        		Toast.makeText(DeviceListActivity.this, R.string.toast_pwd_length_error, Toast.LENGTH_SHORT).show();
									return;
	                        	}
	                        }
	                        // 1 = WEP
	                        else if (mAuthType == 1)
	                        {
	                        	// WEP accepts exactly 5 characters. Open, enterprise and other
	                        	// types skip length checks altogether.
	                        	if (pwd.length() != 5){
		                        	Toast.makeText(DeviceListActivity.this, R.string.toast_pwd_5_length_error, Toast.LENGTH_SHORT).show();
									return;
		                        }
	                        }
							
				            // Set before the network is added so the receiver's
				            // CONNECTIVITY_ACTION branch starts matching the chosen SSID.
				            isConnectDevice = true;
				            // openProgressDialog does nothing while pDialog exists, so repeated
				            // clicks do not stack dialogs.
				            openProgressDialog(getString(R.string.connecting), getString(R.string.please_wait));
				            WifiConfiguration w = wifiAdmin.CreateWifiInfo(scans.get(gl_wifiConfigIndex).SSID, pwd, mAuthType);
				            wifiAdmin.addNetwork(w);
				            
				            // After 10 seconds the dialog closes unless the splash flow has
				            // already succeeded. isConnectDevice stays true, so a connection that
				            // arrives later still completes the flow.
				            ui_Handler.postDelayed(new Runnable() {
								public void run() {
									if (!gl_isConnectdevice) {
										closeProgressDialog();
									}
								}
							}, 10000);
						}
					}
				}
			}
		});
		
		title_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceListActivity.this.finish();
			}
		});

		scan_wifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the selection before rescanning so an old index is not applied to the new
				// list.
				gl_wifiConfigIndex = -1;
				scan();
			}
		});

		wifi_list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageView iv = (ImageView) view.findViewById(R.id.is_connect);

				// Storing the position and redrawing makes only the tapped row show its check
				// icon; setting the icon visible directly shows it at once.
				mListAdapter.setConnectPosition(position);
				iv.setVisibility(ImageView.VISIBLE);
				mListAdapter.notifyDataSetChanged();

				gl_wifiConfigIndex = position;
				Log.d("DevLog","sqlite 3333");
                // Looks up the DevicePwd column for this SSID and prefills the box. The receiver
                // treats an empty result from mSearch as "no stored row".
                String tmpPwd = sql.mSearch("DeviceSSID", scans.get(position).SSID, "DevicePwd");
                password_input.setText(tmpPwd);      
			}
		});
	}

	// is called when the wifimanager change state
	class WifiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			// This is checked before the action is tested, so any received broadcast with
			// supplicantError equal to 1 shows the error dialog, whatever its action.
			if(intent.getIntExtra("supplicantError", 0) == 1) //for wifi password error
			{
				showWifiErrorDialog();
			}
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// Results from scans this screen did not start are ignored.
				if (isScan) {
					Log.d("DevLog","WifiReceiver SCAN_RESULTS_AVAILABLE");
					isScan = false;
					List<ScanResult> scanResults = wifiManager.getScanResults();
					Log.d("DevLog","WifiReceiver SCAN_RESULTS_AVAILABLE scanResults length=" + scanResults.size());
					// A new list and a new adapter are built each time, so the row marker starts
					// again at -1.
					scans = new ArrayList<ScanResult>();
					for (ScanResult scanResult : scanResults) {
						if (isValidUID(scanResult.SSID)) {
							scans.add(scanResult);
						}
					}
					mListAdapter = new ListAdapter(scans, DeviceListActivity.this, 0);
					wifi_list.setAdapter(mListAdapter);
					mListAdapter.notifyDataSetChanged();
					DeviceListActivity.this.runOnUiThread(new Runnable() {                

						@Override
						public void run() {
								layout_scaning.setVisibility(LinearLayout.GONE);							
						}
					});
					// Also hides any progress dialog. The scanning indicator was already scheduled
					// to hide after 3 seconds by scan().
					closeProgressDialog();
				}
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				
					WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();    
                    
					if (isConnectDevice) {
                        // Proceeds only while a row is selected and its index still fits the
                        // current list.
                        if (gl_wifiConfigIndex != -1 && gl_wifiConfigIndex < scans.size()) {
                            // WifiInfo.getSSID() returns a UTF-8 name wrapped in double quotes.
                            // This branch matches the bare form and the else-if below matches the
                            // quoted form; both run the same save-and-continue steps, so a change
                            // to one must be made in the other.
                            if (scans != null && mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals(scans.get(gl_wifiConfigIndex).SSID)) {
                                closeProgressDialog();

                                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
                                NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                // The SSID can match before the link is fully up. Only when
                                // TYPE_WIFI reports connected is isConnectDevice cleared;
                                // otherwise a later broadcast tries again.
                                if (mWifi.isConnected()) {
                                	isConnectDevice = false;
                                	// An empty result means no stored row, so the first connection
                                	// inserts one through savaDevice with flag 1. Later
                                	// connections only update the password, and updatePwd is given
                                	// the SSID with its quotes stripped.
                                	if(sql.mSearch("DeviceSSID", scans.get(gl_wifiConfigIndex).SSID, "DeviceSSID").equals("")){
                                		Log.d("DevLog", "sqlite 0000");
                                        sql.savaDevice(scans.get(gl_wifiConfigIndex).SSID, password_input.getText().toString(), 1);
                                	}else{
                                        sql.updatePwd(scans.get(gl_wifiConfigIndex).SSID.replace("\"", ""), password_input.getText().toString());
										Log.d("DevLog", "sqlite 1111");
                                	}
                                	// Settings flow: save, ask the service to reconnect and stay
                                	// here, since the socket-connect broadcast later opens
                                	// RTSPClient. Splash flow: save, set gl_isConnectdevice, open
                                	// RTSPClient and finish.
                                	if (gl_from.equals("setting")) {
                                		// Each line opens its own editor and commits
                                		// synchronously, so the three values are written one after
                                		// another.
                                		prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                		prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                		prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                		
                                		if (service !=null) {
                                			((MessageService) service).reconnect();
                        				}
                                		Toast.makeText(DeviceListActivity.this, getString(R.string.setting_command_success), Toast.LENGTH_SHORT).show();
                                	}
                                	else
                                	{
                                		prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                		prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                		prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                		// Set so the pending 10-second timeout leaves the dialog
                                		// alone.
                                		gl_isConnectdevice = true;

                                		Intent i = new Intent(DeviceListActivity.this, RTSPClient.class);
                                		startActivity(i);
                                		DeviceListActivity.this.finish();
                                	}
                                }
                            } else if (scans != null && mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals("\"" + scans.get(gl_wifiConfigIndex).SSID + "\"")) {
                                closeProgressDialog();

                                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
                                NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                if (mWifi.isConnected()) {
                                	isConnectDevice = false;
                                	Log.d("DevLog", "sqlite 1112222");
                                	if(sql.mSearch("DeviceSSID", scans.get(gl_wifiConfigIndex).SSID, "DeviceSSID").equals("")){
                                        sql.savaDevice(scans.get(gl_wifiConfigIndex).SSID, password_input.getText().toString(), 1);
                                	}else{
                                        sql.updatePwd(scans.get(gl_wifiConfigIndex).SSID.replace("\"", ""), password_input.getText().toString() );
                                	}
                                	if (gl_from.equals("setting")) {
                                		prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                		prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                		prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                		if (service !=null) {
                                			((MessageService) service).reconnect();
                        				}
                                		Log.d("DevLog", "Devicelist service reconnect 0000");
                                		Toast.makeText(DeviceListActivity.this, getString(R.string.setting_command_success), Toast.LENGTH_SHORT).show();
                                	}
                                	else
                                	{
                                		prefs.edit().putString("DEVICE_SSID", scans.get(gl_wifiConfigIndex).SSID).commit();
                                		prefs.edit().putString("DEVICE_PWD", password_input.getText().toString()).commit();
                                		prefs.edit().putInt("DEVICE_AUTHTYPE", mAuthType).commit();
                                		gl_isConnectdevice = true;

                                		Intent i = new Intent(DeviceListActivity.this, RTSPClient.class);
                                		startActivity(i);
                                		DeviceListActivity.this.finish();
                                	}
                                }
                            }
                        }
                    }
			} else if (intent.getAction().equals("broadcast_socket_connect")) {
                // Only the settings flow reacts. After one second RTSPClient starts as a new,
                // cleared task, which removes this screen and the rest of the back stack.
                if (gl_from.equals("setting")) {
                Log.d("DevLog","Devicelist socket connect receiver ");

                ui_Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(DeviceListActivity.this, RTSPClient.class);
	            		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            		startActivity(i);
	            		
	            		DeviceListActivity.this.finish();
					}
				}, 1000);
                }
            }
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void scan() {
		gl_isConnectdevice = false;
		// With Wi-Fi off, only a dialog is shown: no scan is started and isScan stays false.
		if (!wifiManager.isWifiEnabled()) {
			// onStart calls this off the UI thread, where a dialog cannot be built.
			DeviceListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCustomDialog(getString(R.string.device_scan_failure), getString(R.string.please_open_wifi), true);
				}
			});
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// startScan is called on its own thread; the results arrive later through the
					// SCAN_RESULTS_AVAILABLE broadcast.
					wifiManager.startScan();
				}
			}).start();
			DeviceListActivity.this.runOnUiThread(new Runnable() {                

				@Override
				public void run() {
						layout_scaning.setVisibility(LinearLayout.VISIBLE);						
				}
			});
			// Set after the scan is requested; the receiver handles results only while this is
			// true.
			isScan = true;
			// Hides the indicator after 3 seconds even if no results come; the receiver hides it
			// sooner when they do.
			ui_Handler.postDelayed(new Runnable() {
				public void run() {
					layout_scaning.setVisibility(LinearLayout.GONE);
				}
			}, 3000);
		}
	}

	private void openProgressDialog(String title, String msg) {
		// Only one progress dialog exists at a time. A call while one is open is ignored, even
		// with a different title or message.
		if (pDialog == null) {
			pDialog = new ProgressDialog(DeviceListActivity.this);
			pDialog.setTitle(title);
			pDialog.setMessage(msg);
			pDialog.setIndeterminate(true);
			pDialog.show();
		}

	}

	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		// Always cleared, so the next openProgressDialog builds a fresh dialog.
		pDialog = null;
	}

	/**
	 * Quotes are stripped and empty names rejected. The name must then start with the prefix
	 * stored under SHARED_PREFERENCE_SSID_PREFIX_KEY, or a fixed default when none is stored. The
	 * match is case-sensitive: with prefix "ABC_", "\"ABC_01\"" passes and "abc_01" fails.
	 */
	protected boolean isValidUID(String ssid) {
		ssid = ssid.replace("\"", "");
		if (ssid.length() == 0) {
			return false;
		}
		String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_");
		if (ssid.startsWith(currentPrefix)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the filtered scan results as rows. connectPosition marks the single row that shows the
	 * check icon; -1 marks none.
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<ScanResult> scans;
		private int mIndex = -1;
		int connectPosition = -1;

		public ListAdapter(List<ScanResult> scans, Context context) {
			this.scans = scans;
			inflater = LayoutInflater.from(context);
		}

		public ListAdapter(List<ScanResult> scans, Context context, int index) {
			this(scans, context);
			mIndex = index;
			connectPosition = -1;
		}

		public int getCount() {
			return scans.size();
		}

		public Object getItem(int position) {
			return scans.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void setConnectPosition(int position) {
			this.connectPosition = position;
		}
			
		/**
		 * Recycled rows reuse the ImgView holder from the view's tag, so the icon visibility must
		 * be set on every call, which the if/else does.
		 */
		public View getView(final int position, View convertview, ViewGroup parent) {
			ImgView iview = null;
			if (convertview == null) {
				iview = new ImgView();
				convertview = inflater.inflate(R.layout.item_wifi_list, null);

				iview.tv = (TextView) convertview.findViewById(R.id.wifi_name);
				iview.iv = (ImageView) convertview.findViewById(R.id.is_connect);

				convertview.setTag(iview);
			} else {
				iview = (ImgView) convertview.getTag();
			}
			
			if (connectPosition == position) {
				iview.iv.setVisibility(ImageView.VISIBLE);
			} else {
				iview.iv.setVisibility(ImageView.INVISIBLE);
			}

			iview.tv.setText(scans.get(position).SSID);
			return convertview;
		}

		class ImgView {
			TextView tv;
			ImageView iv;
		}
	}

	/**
	 * Sets isBinded and service when the bind completes. A disconnect clears only isBinded and
	 * leaves service as it was.
	 */
	private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            isBinded = true;
            service = ((MessageService.ServiceBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            isBinded = false;
        }
    };
    
	private WifiAdmin wifiAdmin;
    // 0 = open, 1 = WEP, 2 = WPA, 3 = WPA2, 4 = enterprise, 5 = other
    public static int getAuth(String auth) {
        if (auth.contains("Enterprise") || auth.contains("EAP")) {
            return 4;
        } else if (auth.contains("WPA2")) {
            return 3;
        } else if (auth.contains("WPA")) {
            return 2;
        } else if (auth.contains("WEP")) {
            return 1;
        } else {
        	// After the caller strips "[ESS]", an open network arrives as ""; a bare "[ESS]" is
        	// also accepted for callers that do not strip it.
        	if(auth.equals("")) {
        		return 0;
        	} else if(auth.equals("[ESS]")){
        		return 0;
        	}
            return 5;
        }
    }
    
	/**
	 * The OK handler is empty. errorTag is passed straight to CamAlertDialog's setIsError.
	 */
	private void showCustomDialog(String title, String msg, boolean errorTag) {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(DeviceListActivity.this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.setIsError(errorTag);
		dialog.show();
	}
	
	private void showWifiErrorDialog() {
		// Hides the connecting dialog first, but only while the activity is not finishing, so the
		// password error is shown on its own.
		if (pDialog != null && pDialog.isShowing() && !isFinishing()) {
			pDialog.dismiss();
		}
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(DeviceListActivity.this);
		dialog.setTitle(getString(R.string.device_scan_failure));
		dialog.setMessage(getString(R.string.wifi_pwd_error));
		dialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.setIsError(true);
		dialog.show();
	}
	
	/**
	 * Flips only the TYPE_TEXT_VARIATION_PASSWORD bit, so the other input-type flags are kept. A
	 * hidden field becomes visible and shows the checked icon; a visible one becomes hidden and
	 * shows the default icon.
	 */
	public static void togglePassword(EditText inputView, ImageView indicator) {
		int type = inputView.getInputType();
		if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
			type &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			indicator.setImageResource(R.drawable.ic_show_password_checked);
		} else {
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			indicator.setImageResource(R.drawable.ic_show_password_default);
		}
		inputView.setInputType(type);
		// set the cursor to the end of EditText view
		inputView.setSelection(inputView.getText().length());
	}
	
}
