/*
 * Shows a loading screen whose outcome depends on the "from" extra. For "Player" it opens
 * PlayerActivity after 700 ms, passing the same playFile extra. Any other value shows the loading
 * layout, switches its text to connecting for "RTSP2" and "RETRY", and closes the screen after 900
 * ms. A full wake lock is held from onStart to onStop; onStop cancels the pending player start,
 * and onRestart posts it again with the full delay.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.talrinex.smarp.R;

public class LoadingActivity extends Activity 
{
	private PowerManager.WakeLock mWakeLock;
	Handler h;
	Runnable start; // the player's pending start
	
	private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
            Log.d("WakeLockDebug", "Lock acquireWakeLock 0000");
        }
    }
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
		// A screen left within its delay opens no player while away; onRestart gives it the
		// delay again.
		h.removeCallbacks(start);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// start is set only on the player path, so only that screen re-arms here.
		if (start != null)
			h.postDelayed(start, 700);
	}
	private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
        	
            Log.d("WakeLockDebug", "Lock releaseWakeLock 111");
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
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String strType = getIntent().getStringExtra("from");
		// The "from" extra must be present, since equals is called on it directly.
		if(strType.equals("Player"))
		{
			setContentView(R.layout.activity_loading_player);
			h = new Handler();
			h.postDelayed(start = new Runnable()
			{
				@Override
				public void run()
				{
						// A screen closed by Back within the delay opens nothing.
						if (isFinishing())
							return;
						Intent i = new Intent(LoadingActivity.this, PlayerActivity.class);
						i.putExtra("playFile", getIntent().getStringExtra("playFile"));
						startActivity(i);
						finish();
				}
			}, 700);
		}else
		{
			setContentView(R.layout.activity_loading);
			if(strType.equals("RTSP2"))
			{
				TextView txt_switch_resolution = (TextView)findViewById(R.id.txt_switch_resolution);
				txt_switch_resolution.setText(R.string.connecting);
			}
			if(strType.equals("RETRY"))
			{
				TextView txt_switch_resolution = (TextView)findViewById(R.id.txt_switch_resolution);
				txt_switch_resolution.setText(R.string.connecting);
			}
			// This finish is not tied to start, so onStop leaves it pending and it runs even while
			// the screen is hidden.
			h = new Handler();
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			}, 900);
		}
	}
}
