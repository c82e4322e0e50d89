/*
 * Lets the user change a device's Wi-Fi channel and password through the bound MessageService.
 * onCreate builds the screen, binds the service and registers one receiver for three reply
 * actions. Once bound, the activity asks for the record status. Each command is sent as a
 * DeviceCommand string, and a progress dialog stays up until a reply broadcast arrives or the send
 * returns false; the receiver reports the reply's status with a toast. A full wake lock is held
 * between onStart and onStop.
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.service.MessageService;

public class WiFiSettingActivity extends Activity {
	/** Extra that tells who opened this screen; the engineering mode passes TAG_ENGINER. */
	public static final String WIFI_SETTING_TAG = "WIFI_SETTING_TAG";
	public static final int TAG_ENGINER = 1;
    /**
     * Created lazily in acquireWakeLock and set back to null on release, so each onStart gets a
     * fresh lock.
     */
    private PowerManager.WakeLock mWakeLock=null;
	
	Spinner set_channel_spinner;
	RelativeLayout set_password_layout;
	TextView wifi_channel;
	/**
	 * Channel labels, where spinner position p holds channel p+1; for example, position 5 holds
	 * "6".
	 */
	private String[] channelSet={"1","2","3","4","5","6","7","8","9","10","11","12","13","14"};
	
    /**
     * Null until onServiceConnected stores the bound MessageService; every send casts it back to
     * MessageService.
     */
    private Service service;
    /**
     * Replaced by each openProgressDialog call, and closeProgressDialog dismisses whichever dialog
     * it holds at that moment.
     */
    ProgressDialog pDialog;
    
    DeviceCommand cmd=new DeviceCommand();
    ImageView title_icon;
    TextView title_text;
    
    private void acquireWakeLock()
    {
        // The null check keeps a repeated onStart from acquiring a second lock while one is still
        // held.
        if (mWakeLock == null)
        {
            PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and keyboard light on while the activity is visible;
            // the lock is tagged with the class's canonical name.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
        
  
    }
     
    private void releaseWakeLock()
    {
        // Only a held lock is released, because releasing an unheld WakeLock throws; clearing the
        // field lets acquireWakeLock build a new one next time.
        if (mWakeLock != null && mWakeLock.isHeld())
        {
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
		initUI();
		// Binding completes asynchronously, so the first command goes out from onServiceConnected
		// rather than here.
		doBind();
		
	    // The same receiver is registered once per action, so it gets every reply; the single
	    // unregisterReceiver call in onDestroy removes all the registrations.
	    MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_CHANNEL"));
	    MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_PWD"));
	    MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
	}
    
    private void initUI()
    {
		setContentView(R.layout.activity_wireless);
		title_text=(TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.wireless));
	    title_icon=(ImageView)findViewById(R.id.title_icon);
	    title_icon.setVisibility(View.VISIBLE);
	    
	    wifi_channel=(TextView)findViewById(R.id.wifi_channel);
	    title_icon.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View v) {
				finish();
			}
	    
	    });
		set_channel_spinner=(Spinner)findViewById(R.id.set_channel_spinner);
        ArrayAdapter<String> channelList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,channelSet);
        set_channel_spinner.setAdapter(channelList);  //将适配器添加到下拉列表上  
        set_channel_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {  
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
            	// Skip the selection the spinner reports on its first layout
            	if(isFirst) {
            		isFirst = false;
            		return;
            	}
            	// Maps the position to a channel number; for example, position 10 gives channel
            	// 11. The value is kept in channel so the receiver can show it on success.
            	channel=Integer.valueOf(channelSet[position]);
            								openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
            								// This send runs on the UI thread. A false return
            								// closes the dialog at once and shows a failure toast;
            								// otherwise the reply broadcast closes it.
            								boolean ret= ((MessageService)service).send(cmd.SetChannel(channel).toString());
            								if(ret==false){
            									closeProgressDialog();
                								Toast.makeText(WiFiSettingActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
            								}
            
            
            } 

            @Override  
            public void onNothingSelected(AdapterView<?> parent) {  
            }  
        }); 
        // The device screen hands the device's channel; the spinner reports this selection once and isFirst skips it.
        int handed = getIntent().getIntExtra("channel", 0);
        if (handed > 0) {
        	// Channel n sits at position n-1, and passing false selects it without animation.
        	set_channel_spinner.setSelection(handed - 1, false);
        	wifi_channel.setText(getString(R.string.channel)+" "+handed);
        }
        
        set_password_layout=(RelativeLayout)findViewById(R.id.set_password_layout);
        set_password_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				openSetPwdDialog(getString(R.string.setting_title),getString(R.string.setting_password_message));	
			}
        	
        });
        
    }
    
    /**
     * 对象销毁
     */
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}
	/**
	 * 监听后退键
	 */
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	private void openSetPwdDialog(String title,String message)
	{
		final CamAlertDialog.Builder dialog_builder = new CamAlertDialog.Builder(this);
		dialog_builder.setTitle(title);				
		LayoutInflater inflater = getLayoutInflater();
		View choose_view = inflater.inflate(R.layout.layout_dialog_set_pwd, null);	
		TextView text_message=(TextView)choose_view.findViewById(R.id.text_message);
	    text_message.setText(message);
		// Declared final so the OK handler's worker thread can read the typed text.
		final EditText edit_password=(EditText)choose_view.findViewById(R.id.edit_password);
		dialog_builder.setView(choose_view);		
		dialog_builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        		openProgressDialog(getString(R.string.setting_title),getString(R.string.please_wait));
				
				// send the new password off the UI thread
				new Thread(new Runnable(){

					@Override
					public void run() {
						// The password is read and sent on this worker thread, so UI work must be
						// posted to the UI thread. closeProgressDialog posts itself, and the toast
						// is posted below.
						boolean ret= ((MessageService)service).send(cmd.SetPWD(edit_password.getText().toString()).toString());
						if(ret==false){
							closeProgressDialog();
							
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(WiFiSettingActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
								
							});
						}

					}
					
				}).start();

			}
		});

		// 设置“取消”按钮，啥也不做
		dialog_builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog_builder.show();
	}
	
    private boolean isBinded = false;
    int gl_default_channel;
	int channel=1;
	private boolean isFirst = true;
	/**
	 * isBinded records whether bindService accepted the request, so doUnbind only unbinds a
	 * binding that was made.
	 */
	private void doBind(){
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// 开始服务
		isBinded = this.bindService(intent, conn, BIND_AUTO_CREATE);
	}
	private void doUnbind(){
		if(isBinded) {
			this.unbindService(conn);
			isBinded = false;
		}
	}
	private ServiceConnection conn = new ServiceConnection(){
        
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // Marks the binding as live, then unwraps the binder to reach the MessageService
            // instance.
            isBinded = true;
	    	service = ((MessageService.ServiceBinder)binder).getService();
    		openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
			// The first request asks for the record status. Its reply action only closes the
			// progress dialog in the receiver.
			boolean ret= ((MessageService)service).send(cmd.GetRecordStatus().toString());
			if(ret==false){
				closeProgressDialog();
				Toast.makeText(WiFiSettingActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();         
        	// Every reply closes the progress dialog first, whatever its action, so
        	// BROADCAST_GET_RECORD_STATUS needs no branch of its own.
        	closeProgressDialog();
        	if(action.equals("BROADCAST_SET_CHANNEL")){
        		// A missing status extra reads as 0 and counts as success.
        		int status= intent.getIntExtra("status", 0);
        		if(!MessageToast.isCommandSuccess(status)){
        			Toast.makeText(WiFiSettingActivity.this, getString(R.string.setting_command_fail), Toast.LENGTH_SHORT).show();
        		}else{
        			// Shows the channel last chosen in the spinner, not a value read from the
        			// broadcast.
        			wifi_channel.setText(getString(R.string.channel)+" "+channel);
            	    Toast.makeText(WiFiSettingActivity.this, getString(R.string.setting_command_success), Toast.LENGTH_SHORT).show();
        		}

        	}
        	else if(action.equals("BROADCAST_SET_PWD")){
        		// Uses the same status rule as the channel reply; on success only a toast is shown
        		// and the screen text is left unchanged.
        		int status= intent.getIntExtra("status", 0);
        		if(!MessageToast.isCommandSuccess(status)){
        			Toast.makeText(WiFiSettingActivity.this, getString(R.string.setting_command_fail), Toast.LENGTH_SHORT).show();
        		}else{       		
            	    Toast.makeText(WiFiSettingActivity.this, getString(R.string.setting_command_success), Toast.LENGTH_SHORT).show();
        		}

        	}

        }
    };
    
	private void openProgressDialog(String title, String msg){
		// A new indeterminate dialog is built on every call, because replies carry no progress
		// value.
		pDialog = new ProgressDialog(WiFiSettingActivity.this);  
		pDialog.setTitle(title);  
		pDialog.setMessage(msg);  
		pDialog.setIndeterminate(true);  
		pDialog.show();
	}
	private void closeProgressDialog(){
	    // Posting to the UI thread lets the password worker thread call this as well, and the
	    // isShowing check makes repeated closes harmless.
	    runOnUiThread(new Runnable(){
	        
	        @Override
	        public void run(){
	    		if(pDialog!=null&&pDialog.isShowing()){
	    			  pDialog.dismiss();
	    		}
	        }
	    });  
		
	}
	
	
    


}
