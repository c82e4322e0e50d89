/*
 * Shows a settings menu of six icon-and-label entries and opens a matching screen when an entry is
 * tapped. In onCreate it builds the list and binds to MessageService. The first three entries open
 * only after the binding has delivered the service and its socket reports alive; otherwise a short
 * toast is shown. A wake lock is held from onStart to onStop. Quick repeated taps on the title
 * open an engineering dialog, and the title icon closes the activity.
 */
package com.ui;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinex.smarp.R;
import com.service.MessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends Activity {

	ListView setting_list;

	TextView title_text;
	ImageView title_icon;
	SimpleAdapter adapter;
	Map<String, Object> filesMap;
	/**
	 * Icons in list order, paired by index with gl_nameArr; that index is also the click position
	 * handled in onItemClick, so reordering one array means reordering the other and the switch
	 * cases.
	 */
	int gl_icArr[] = { R.drawable.setting_sdcard, R.drawable.setting_record,
			R.drawable.setting_video, R.drawable.setting_device,
			R.drawable.setting_icon, R.drawable.setting_about, };
	int gl_nameArr[] = { R.string.memory_card, R.string.record,
			R.string.image, R.string.device, R.string.application,
			R.string.about, };
	/**
	 * Each row map holds an "image" drawable id and a "text" label, keys that must match the
	 * adapter's from-array.
	 */
	private List<Map<String, Object>> filesList = new ArrayList<Map<String, Object>>();
	/**
	 * Set only in onServiceConnected, so it stays null until the asynchronous bind completes; the
	 * first three list entries check it before use.
	 */
	private Service service;
	private boolean isBinded = false;

	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * get wakelock with cpu not standby
	 */
	private void acquireWakeLock() {
		// The null check keeps a second onStart without an onStop from creating and acquiring
		// another lock.
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen lit as well as the CPU running while the activity is
			// visible; the tag is the class's canonical name.
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK,
					getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * release wake lock
	 */
	private void releaseWakeLock() {

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			// Clearing the reference lets the next onStart create and acquire a fresh lock.
			mWakeLock = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();// get wakelock to make cpu not standby
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();// release wakelock
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		intView();
		doBind();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(SettingActivity.this, MessageService.class);
		// bindService only reports whether binding started; the service itself arrives later
		// through conn.
		isBinded = bindService(intent, conn, Service.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// isBinded holds from a successful bindService until here, connected or not, so the
		// binding is always released.
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			// The binder is cast to MessageService.ServiceBinder, so binding to a service that
			// returns another binder type would throw here.
			service = ((MessageService.ServiceBinder) binder).getService();
		}

	};

	private void intView() {
		setting_list = (ListView) findViewById(R.id.setting_list);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.setting_title));
		
		// rapid taps on the title open the engineering dialog
		title_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long nowTime = System.currentTimeMillis();
				// Each gap is measured from the previous tap, not the first: tap 1 resets the
				// count to 0, and taps 2 to 6, each under 1000 ms apart, raise it to 5.
				if ((nowTime - gl_engineer_time_start) < 1000) {
					gl_engineer_count++;
				} else {
					gl_engineer_count = 0;
				}
				gl_engineer_time_start = nowTime;
				// Equality rather than >= opens the dialog once per burst; further quick taps push
				// the count past 5 without reopening it.
				if (gl_engineer_count == 5) {
					Intent i = new Intent(SettingActivity.this, EngineDialogActivity.class);
					startActivity(i);
				}
			}
		});
		
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new SimpleAdapter(this, filesList,
				R.layout.item_setting_list, new String[] { "image", "text" },
				new int[] { R.id.setting_icon, R.id.setting_text });
		// The bound comes from gl_nameArr, so gl_icArr must have at least as many entries or the
		// loop throws.
		for (int i = 0; i < gl_nameArr.length; i++) {
			filesMap = new HashMap<String, Object>();
			filesMap.put("image", gl_icArr[i]);
			filesMap.put("text", getString(gl_nameArr[i]));

			filesList.add(filesMap);
		}
		setting_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					// Entries 0 to 2 need both a bound service and a live socket; a tap before
					// binding completes, or after the socket drops, only shows the toast.
					if (service == null) {
						// 未连接
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready),Toast.LENGTH_SHORT).show();	
					}else if(!((MessageService) service).isSocketAlive()){
						// 未连接
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready),Toast.LENGTH_SHORT).show();	
					}else {
						// 已连接
						Intent intent_memory = new Intent(SettingActivity.this,
								MemoryActivity.class);
						startActivity(intent_memory);
					}
					
					break;
				case 1:
					if (service == null) {
						// 未连接
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready),Toast.LENGTH_SHORT).show();	
					}else if(!((MessageService) service).isSocketAlive()){
						// 未连接
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready),Toast.LENGTH_SHORT).show();	
					}else {
						// 已连接
						Intent intent_record = new Intent(SettingActivity.this,
								RecordActivity.class);
						startActivity(intent_record);
					}

					break;
				case 2:
					if (service == null) {
						// 未连接
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready),Toast.LENGTH_SHORT).show();	
					}else if(!((MessageService) service).isSocketAlive()){
						// 未连接
						Toast.makeText(SettingActivity.this, getString(R.string.connect_not_ready),Toast.LENGTH_SHORT).show();	
					}else {
						// 已连接
						Intent intent_image = new Intent(SettingActivity.this,
								ImageActivity.class);
						startActivity(intent_image);
					}
					
					break;
					
				// Entries 3 to 5 open their screens whether or not the service is connected.
				case 3:
					Intent intent_device = new Intent(SettingActivity.this,
							DeviceActivity.class);
					startActivity(intent_device);
					break;
				case 4:
					Intent intent_appSetting = new Intent(SettingActivity.this,
							AppSettingActivity.class);
					startActivity(intent_appSetting);
					break;
				case 5:
					Intent intent_about = new Intent(SettingActivity.this,
							AboutActivity.class);
					startActivity(intent_about);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Starting at 0 makes the first tap's time gap huge, so that tap always resets the count.
	 */
	long gl_engineer_time_start = 0;
	int  gl_engineer_count = 0;
}
