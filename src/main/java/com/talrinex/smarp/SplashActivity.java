/*
 * Shows a logo for one second, then opens RTSPClient if Wi-Fi is enabled, or shows an error dialog
 * whose button closes the activity. On first launch it also stores a preview setting in shared
 * preferences, chosen from the device maker and model. The pending step lives in showNext so
 * onStop can cancel it and onRestart can post it again, and the step clears the field once it
 * runs. The receiver acts only while isNeedConnect is true.
 */
package com.talrinex.smarp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.network.WifiAdmin;
import com.bravador.RTSPClient;
import com.ui.CamAlertDialog;

public class SplashActivity extends Activity {
    Handler handler = new Handler();
    WifiManager wifiManager;
    WifiAdmin wifiAdmin;
    String device_ssid = "";
    String device_pwd = "";
    int device_authtype = 3;
    SharedPreferences prefs;
    boolean isNeedConnect = false;
    ProgressDialog pDialog;
    NetworkInfo gl_wifiInfo; 
    Runnable showNext; // the logo's next step, null once it has run

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wifiManager = ((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE));
		wifiAdmin = new WifiAdmin(this);
        
       // A stored 0 means the setting was never chosen; the result is 2, or 1 when "maker-model"
       // contains any listed entry, so a maker X with model Y gives "X-Y", which matches none and
       // stores 2.
       int st =prefs.getInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", 0);
       if (st == 0){
    	   int performanceResult = 2;
    	   String tmpSpec = Build.MANUFACTURER + "-" + Build.MODEL;
    	   String CAMConfig = "LeMobile-Le X620,HUAWEI-HUAWEI MT,Xiaomi-HM 1S," +
   			  			   "Xiaomi-MI PAD,HUAWEI-HUAWEI G6-U00";   		  
    	   String[] CompareArr = CAMConfig.split(",");
   	   		for (int i =0;i<CompareArr.length;i++) {
   	   			if (tmpSpec.contains(CompareArr[i])){
   	   				performanceResult = 1;
   	   				break;
   	   			}
   	   		}
   	   		Log.d("Dana","performanceResult ="+performanceResult);
       		// Once a non-zero value is committed, this block never runs again.
       		prefs.edit().putInt("SHARED_PREFERENCE_SPECIAL_PREVIEW", performanceResult).commit();
       	}
       
       
	   ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
	   gl_wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);    
	   // A short time to view logo image
	   handler.postDelayed(showNext = new Runnable() {
	            @Override
	            public void run(){
	                  showNext = null;
	                  // A screen closed by Back within the logo's second opens nothing.
	                  if (isFinishing())
	                	  return;
	                  if (wifiManager.isWifiEnabled()){
	                	   // Quotes are stripped from the SSID so it can be compared in its bare
	                	   // form.
	                	   device_ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
	     			       device_authtype = prefs.getInt("DEVICE_AUTHTYPE", 3);
	     			       Intent intent = new Intent(SplashActivity.this, RTSPClient.class);
	     			       startActivity(intent);
	     			       finish();
	               }
	                  else
	                	  showWifiErrorDialog();
	            }
	    }, 1000);
	}
	
	private void showWifiErrorDialog(){
		CamAlertDialog.Builder cDialog = new CamAlertDialog.Builder(this);
		cDialog.setTitle(getString(R.string.wifi_not_open));
		cDialog.setMessage(getString(R.string.please_open_wifi));
		cDialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SplashActivity.this.finish();
			} 				    					
		});
		cDialog.setIsError(true);
		cDialog.show();
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing happens unless a reconnect was requested.
			if (!isNeedConnect)
				return;
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){				
				WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			   	WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		        // Both the bare and the quoted SSID are accepted, since getSSID can return the
		        // name in quotes.
		        if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals(device_ssid)){
		        	closeProgressDialog();
		        	isNeedConnect = false;
    				Intent it = new Intent(SplashActivity.this, RTSPClient.class);
    				startActivity(it);
    				finish();		        	
		        }
		        else if (mWifiInfo.getSSID() != null && mWifiInfo.getSSID().equals("\"" + device_ssid + "\"")){
		        	closeProgressDialog();
		        	isNeedConnect = false;
    				Intent it = new Intent(SplashActivity.this, RTSPClient.class);
    				startActivity(it);
    				finish();		        	
		        }
			}
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// A screen left within the logo's second (Home, or Back from Android 12) opens nothing
		// while away, and shows its logo's second again when it comes back.
		handler.removeCallbacks(showNext);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// showNext is still set only when the step never ran, and it is posted again with the full
		// one-second delay.
		if (showNext != null)
			handler.postDelayed(showNext, 1000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    private void openProgressDialog(String title,String msg){
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);        
        pDialog.setIndeterminate(true);
        pDialog.show();
    }
    
    private void closeProgressDialog(){
        // Does nothing when no dialog was opened or it is already hidden.
        if(pDialog!=null && pDialog.isShowing()){        
        	pDialog.dismiss();             
        }
    }
    
}
