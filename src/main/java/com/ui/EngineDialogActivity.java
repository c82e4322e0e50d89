/*
 * Shows an engineering-mode settings screen of on/off switches and links to further setting
 * screens. Each switch reads an int flag from the default SharedPreferences when the screen is
 * created, and copies it into a boolean field and an on/off icon. Each click flips the boolean,
 * saves the new 0 or 1 with commit(), and swaps the icon. The record, preview and WiFi rows start
 * other activities, and the title icon acts as back. findViewById() reads prefs right away, so it
 * must run after setContentView and after prefs is assigned.
 */
package com.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrinex.smarp.R;

public class EngineDialogActivity extends Activity {

	/**
	 * All click listeners share this prefs object; it is assigned in onCreate before any view is
	 * wired.
	 */
	SharedPreferences prefs;
	// 录制与预览设置入口
	RelativeLayout layout_preview, layout_record;
	// 顶部标题相关UI
	TextView title_text;
	ImageView title_icon;
	// dropflag开关
	ImageView iv_dropswitch;
	//强制继出I帧按钮状态
	ImageView iv_forceswitch;
	//调试信息开关
	ImageView iv_debug_switch;
	//自动连接WiFi状态
	ImageView iv_wifiswitch;
	//连入WiFi按钮
	RelativeLayout set_wifi_layout;

	/**
	 * isdrop is the inverse of the stored dropflag: true means dropflag is 0 and the switch shows
	 * off.
	 */
	boolean isdrop = false;
	boolean isForeceI = false;
	boolean isWifiAutoConn = false;
	boolean isOpenDebugmsg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_engine_mode);
		// This must come before findViewById(), which reads the saved flags at once.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		findViewById();
	}

	/**
	 * Tells EngineSettingActivity which group to show through the MODE extra, here RECORD or
	 * PREVIEW.
	 */
	private void StartSettingActivity(int mode) {
		Intent i = new Intent(this, EngineSettingActivity.class);
		i.putExtra(EngineSettingActivity.MODE, mode);
		startActivity(i);
	}

	/**
	 * This no-argument method has the same name as Activity's findViewById(int); the calls inside
	 * that pass an id go to the framework method.
	 */
	private void findViewById() {
		iv_debug_switch=(ImageView) findViewById(R.id.iv_debug_switch);
		iv_forceswitch=(ImageView) findViewById(R.id.iv_forceswitch);
		iv_wifiswitch=(ImageView) findViewById(R.id.iv_wifiswitch);
		
		// A missing key reads as 0, so debug is off by default; any nonzero value, such as 2,
		// shows the switch on.
		int tmpDebugFlag = prefs.getInt("SP_DEBUG_MODE",0);
		if (tmpDebugFlag == 0) {
			isOpenDebugmsg = false;
			iv_debug_switch.setImageResource(R.drawable.off);
		} else {
			isOpenDebugmsg = true;
			iv_debug_switch.setImageResource(R.drawable.on);
		}

		iv_debug_switch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isOpenDebugmsg = !isOpenDebugmsg;
				if (isOpenDebugmsg) {
					prefs.edit().putInt("SP_DEBUG_MODE", 1)
							.commit();
					iv_debug_switch
							.setImageResource(R.drawable.on);
				} else {
					prefs.edit().putInt("SP_DEBUG_MODE", 0)
							.commit();
					iv_debug_switch
							.setImageResource(R.drawable.off);
				}
			}
		});
		
		int tmpWifiFlag = prefs.getInt("SP_AUTO_WIFI_CONNECT",0);
		if (tmpWifiFlag == 0) {
			isWifiAutoConn = false;
			iv_wifiswitch.setImageResource(R.drawable.off);
		} else {
			isWifiAutoConn = true;
			iv_wifiswitch.setImageResource(R.drawable.on);
		}

		iv_wifiswitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isWifiAutoConn = !isWifiAutoConn;
				if (isWifiAutoConn) {
					prefs.edit().putInt("SP_AUTO_WIFI_CONNECT", 1)
							.commit();
					iv_wifiswitch
							.setImageResource(R.drawable.on);
				} else {
					prefs.edit().putInt("SP_AUTO_WIFI_CONNECT", 0)
							.commit();
					iv_wifiswitch
							.setImageResource(R.drawable.off);
				}
			}
		});
		
		// Only exactly 1 or 0 sets the state here; any other stored value leaves isForeceI false
		// and the icon as laid out, so the first click saves 1.
		int tmpForceIFlag = prefs.getInt("SP_FORCE_I",0);
		if(tmpForceIFlag == 1){
			isForeceI = true;
			iv_forceswitch.setImageResource(R.drawable.on);
		}else if(tmpForceIFlag == 0){
			isForeceI = false;
			iv_forceswitch.setImageResource(R.drawable.off);
		}
		iv_forceswitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isForeceI = !isForeceI;
				if (isForeceI) {
					iv_forceswitch.setImageResource(R.drawable.on);
					prefs.edit().putInt("SP_FORCE_I", 1)
							.commit();
				} else {
					prefs.edit().putInt("SP_FORCE_I", 0)
							.commit();
					iv_forceswitch
							.setImageResource(R.drawable.off);
				}
			}
		});
		
		set_wifi_layout = (RelativeLayout) findViewById(R.id.set_wifi_layout);
		set_wifi_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EngineDialogActivity.this, WiFiSettingActivity.class);
				i.putExtra(WiFiSettingActivity.WIFI_SETTING_TAG, WiFiSettingActivity.TAG_ENGINER);
				startActivity(i);
			}
		});
		
		iv_dropswitch = (ImageView) findViewById(R.id.iv_dropswitch);
		// The default of 1 makes the drop switch show on when it has never been saved.
		int tmpDrop = prefs.getInt("dropflag",1);
		// dropflag为1时开关显示为开
		iv_dropswitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is inverted: when isdrop becomes false the switch saves 1 and shows on, and
				// when true it saves 0.
				isdrop = !isdrop;
				if (!isdrop) {
					iv_dropswitch.setImageResource(R.drawable.on);
					prefs.edit().putInt("dropflag", 1).commit();
				} else {
					iv_dropswitch.setImageResource(R.drawable.off);
					prefs.edit().putInt("dropflag", 0).commit();
				}
			}
		});
		
		// For a stored value other than 0 or 1, isdrop stays false, so the first click saves 0 and
		// shows off.
		if (tmpDrop == 1) {
			isdrop = false;
			iv_dropswitch.setImageResource(R.drawable.on);
		} else if (tmpDrop == 0) {
			isdrop = true;
			iv_dropswitch.setImageResource(R.drawable.off);
		}

		layout_record = (RelativeLayout) findViewById(R.id.layout_record);
		layout_preview = (RelativeLayout) findViewById(R.id.layout_preview);

		layout_record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StartSettingActivity(EngineSettingActivity.RECORD);
			}
		});

		layout_preview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StartSettingActivity(EngineSettingActivity.PREVIEW);
			}
		});

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.engineering_mode);
		title_text.setVisibility(View.VISIBLE);
		title_icon = (ImageView) findViewById(R.id.title_icon);
		// The title icon sends the user back through the same onBackPressed path as the device
		// back key.
		title_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Both the device back key and the title icon end up here.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
