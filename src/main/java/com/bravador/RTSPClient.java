package com.bravador;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.SettingActivity;

/**
 * The live screen. It keeps the control link to the device through MessageService, as RTSPClient2
 * does in live mode: each time the link connects it asks the device for the live stream, and keeps
 * the stream path that the reply names. The bottom bar leads to the other parts.
 */
public class RTSPClient extends Activity {

	private String strVideoPath = null;
	private String playbackFile = "";
	private volatile MessageService service;
	private boolean isBinded = false;
	Intent serviceIntent;
	DeviceCommand cmd = new DeviceCommand();
	private Button btn_setting;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BROADCAST_STREAM_VIDEO")) {
				playbackFile = intent.getStringExtra("filename");
				int status = intent.getIntExtra("status", 1);

				// Only status 70144 gives a stream; every other value shows a failure dialog that
				// closes the activity.
				if (status != 70144) {
					if (status == 70148) {
						openRTSPFailDialog(getString(R.string.play_file_fail),getString(R.string.file_damage));
					} else {
						openRTSPFailDialog(getString(R.string.play_file_fail),getString(R.string.device_error));
					}
				} else {
					strVideoPath = "rtsp://" + Const.DEVICE_IP + "/"+ playbackFile;
				}
			} else if (action.equals("broadcast_socket_connect")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// the link may connect before the binding arrives
						while (service == null && !isFinishing()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (service != null)
							service.send(cmd.StreamVideo("", 1, -1).toString());
					}
				}).start();
			}
		}// end.onReceive
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_live);
		serviceIntent = new Intent(this,MessageService.class);
		startService(serviceIntent);
		doBind();

		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RTSPClient.this, SettingActivity.class);
				startActivity(i);
			}
		});

		registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
	} // end.onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		doUnbind();
		if(serviceIntent!=null)
			stopService(serviceIntent);
	}

	private long exitTime = 0;
	/**
	 * Two back presses within 2 s exit.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				exitTime = System.currentTimeMillis();
				Toast.makeText(this,getString(R.string.press_back_again_to_exit),Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
			return true;
		}
		return false;
	} // end.onKeyDown

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(RTSPClient.this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	private void openRTSPFailDialog(String title,String message){
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView)view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(view);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.show();
		builder.setCancelable(false);
	}

	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder)binder).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};
}//end.
