/*
 * Displays one image file, whose path comes from the "filename" intent extra, with the file's name
 * as the title. onCreate wires the back icon to finish, reads the extra, and then loads the bitmap
 * into the image view; a full wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinex.smarp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PhotoShowActivity extends Activity {

	ImageView img_pic;
	TextView title_text;
    private ImageView title_icon;
	private String gl_img_file_path;
	private String gl_title_text;
	private PowerManager.WakeLock mWakeLock;

	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
							PowerManager.FULL_WAKE_LOCK,
							getClass().getCanonicalName());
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_show);
        title_icon = (ImageView) findViewById(R.id.title_icon);
        title_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
		getVarFromIntent();
		initUI();
	}
	
	/**
	 * The title is the text after the last slash; for example, "/sdcard/DCIM/a.jpg" gives "a.jpg".
	 * A missing extra makes split throw, and both fields then fall back to empty strings.
	 */
	private void getVarFromIntent(){
		try {
			gl_img_file_path	= this.getIntent().getStringExtra("filename");
			String[] tmp=gl_img_file_path.split("/"); 
			gl_title_text		= tmp[tmp.length-1];
		} catch (Exception e) {
			gl_title_text = "";
			gl_img_file_path	= "";
		}
	}
	
	private void initUI() {
		img_pic			= (ImageView) findViewById(R.id.img_pic);
		title_text		= (TextView)findViewById(R.id.title_text);
		title_text.setText(gl_title_text);
		
		// An empty path skips loading, which leaves the image view blank.
		if(gl_img_file_path != null && !gl_img_file_path.equals("") )
		{
			try {
				img_pic.setImageBitmap(getBitmapFromFile(gl_img_file_path) );
			}catch (Exception e) {
				Toast.makeText(this, getString(R.string.file_crash), Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	/**
	 * Returns null when the file does not exist or reading it throws an IOException.
	 */
	private Bitmap getBitmapFromFile(String pathString) {
		Bitmap cameraBitmap = null ;
		File cameraFile = new File(pathString);

		if (cameraFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			try {
				FileInputStream in = new FileInputStream(
						cameraFile.getAbsolutePath());

				cameraBitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cameraBitmap;
	}
}
