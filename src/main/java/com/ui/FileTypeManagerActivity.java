/*
 * Shows the same category menu as FileTypeActivity, but every button opens FileManagerActivity on
 * a local folder. The folder goes in the "filePath" extra and the category in the "type" extra.
 * The record, picture and protect folders are built under Const.download_path, while phone
 * pictures and phone records use the fixed Const.PHONE_SNAPSHOT_PATH and Const.PHONE_RECORD_PATH.
 * A full wake lock is held from onStart to onStop so the display stays on while the screen is
 * visible.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dash.Const;
import com.talrinex.smarp.R;

public class FileTypeManagerActivity extends Activity {
	TextView title_text;
	ImageView title_icon, btn_phone_pic;
	ProgressDialog pDialog;
	static final int AVAILABLE_STORAGE_SPACE = 0;
    static final int TOTAL_STORAGE_SPACE = 1;
    
    /**
	 * WakeLock
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * The null check means a second call keeps the existing lock rather than creating and
	 * acquiring another one. The tag is the class's canonical name, so the lock can be told apart
	 * from others.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}
	/**
	 * Only a held lock is released, and the field is then cleared so the next acquireWakeLock
	 * builds a fresh one.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Because the lock is paired with onStop rather than onPause, it stays held while the
		// screen is partly covered but still visible.
		acquireWakeLock();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is the same layout FileTypeActivity uses, but here all five buttons stay visible
		// and get handlers.
		setContentView(R.layout.activity_file_type);
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	private void initUI() {
		btn_phone_pic = (ImageView)findViewById(R.id.btn_phone_pic);
		btn_phone_pic.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				// Phone pictures use a fixed folder instead of one under download_path, but they
				// send the same "picture" type as the device picture button, so only the folder
				// tells the two apart.
				String filePath = Const.PHONE_SNAPSHOT_PATH;
				intent.putExtra("filePath", filePath);
				intent.putExtra("type", "picture");
				FileTypeManagerActivity.this.startActivity(intent);
			}
		});

		title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.device_file_type));
		

		title_icon = (ImageView)findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
							onBackPressed();				
			}
		});

		ImageView btn_record = (ImageView)findViewById(R.id.btn_record);
		btn_record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				// Where downloads land, so with storage at /storage/emulated/0 this gives
				// "/storage/emulated/0/CHIMED Cam/record".
				String filePath = Const.download_path + "/record";
				intent.putExtra("type", "record");
				intent.putExtra("filePath", filePath);
				FileTypeManagerActivity.this.startActivity(intent);
			}
		});
		ImageView btn_pic = (ImageView)findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				// This follows the same pattern as records, with the subfolder name matching the
				// type extra.
				String filePath = Const.download_path + "/picture";
				intent.putExtra("filePath", filePath);
				intent.putExtra("type", "picture");
				FileTypeManagerActivity.this.startActivity(intent);
			}
		});
		ImageView btn_protect = (ImageView)findViewById(R.id.btn_protect);
		btn_protect.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				// Protected files get their own subfolder and type, just like records and
				// pictures.
				String filePath = Const.download_path + "/protect";
				intent.putExtra("filePath", filePath);
				intent.putExtra("type", "protect");
				FileTypeManagerActivity.this.startActivity(intent);
			}
		});
		ImageView btn_phone_record = (ImageView)findViewById(R.id.btn_phone_record);
		btn_phone_record.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Log.d("XYQ", "FileManagerActivity   /phone_record");
				Intent intent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				intent.putExtra("filePath", Const.PHONE_RECORD_PATH);
				// This is the only type not shared with a download subfolder, so
				// FileManagerActivity can tell phone recordings from device recordings.
				intent.putExtra("type", "phone_record");
				FileTypeManagerActivity.this.startActivity(intent);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d("xyq", "Filetype Exit");
		// This ends the screen so control goes back to the previous one in the task.
		finish();
	}
}
