/*
 * Shows a title bar and a menu of file categories, with each button opening its own screen. The
 * phone picture and phone record buttons are hidden here, and the title icon acts as back. The
 * record button reads the shared Const.Current_version at click time to pick its list screen, so a
 * version set elsewhere takes effect on the next tap.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.component.gridviewlist.FileActivity;
import com.component.gridviewlist.FileActivity1;
import com.component.gridviewlist.FilePicActivity1;
import com.component.gridviewlist.FileProtectActivity;
import com.dash.Const;
import com.talrinex.smarp.R;

public class FileTypeActivity extends Activity {
	TextView title_text;
	ImageView title_icon, btn_phone_pic;
	ProgressDialog pDialog;
	static final int AVAILABLE_STORAGE_SPACE = 0;
    static final int TOTAL_STORAGE_SPACE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android refuses a window feature request
		// once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_type);
		// This runs after setContentView because findViewById returns null until the layout is
		// inflated.
		initUI();
		Log.d("AppDebug","current versionaaaa="+Const.Current_version);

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
		// The layout is shared with FileTypeManagerActivity, which uses these two phone buttons,
		// so this screen hides them instead of leaving them without handlers.
		btn_phone_pic.setVisibility(View.GONE);
		ImageView btn_phone_record = (ImageView)findViewById(R.id.btn_phone_record);
		btn_phone_record.setVisibility(View.GONE);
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
				Intent intent = null;
				Log.d("AppDebug", "current version="+Const.Current_version);
				// The file list screen depends on the device protocol version
				if (Const.Current_version == 1) {
					// Only version 1 opens FileActivity, and every other value, including zero or
					// a negative number, falls through to FileActivity1.
					intent = new Intent(FileTypeActivity.this, FileActivity.class);
				} else {
					intent = new Intent(FileTypeActivity.this, FileActivity1.class);
				}
				FileTypeActivity.this.startActivity(intent);
			}
		});
		ImageView btn_pic = (ImageView)findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent intent = null;
				// Pictures have one screen for both protocol versions.
				if (Const.Current_version == 1) {
					intent = new Intent(FileTypeActivity.this, FilePicActivity1.class);
				} else {
					intent = new Intent(FileTypeActivity.this, FilePicActivity1.class);
				}				
				FileTypeActivity.this.startActivity(intent);
			}
		});
		ImageView btn_protect = (ImageView)findViewById(R.id.btn_protect);
		btn_protect.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Protected files always open FileProtectActivity, whatever the protocol version.
				Intent intent = new Intent(FileTypeActivity.this, FileProtectActivity.class);
				FileTypeActivity.this.startActivity(intent);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This ends the screen so the user goes back to the previous one in the task.
		finish();
	}
}
