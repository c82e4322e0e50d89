/*
 * Lets the user read and change a device's video encoding settings in one of two modes, preview or
 * record, chosen by an intent extra. On create it binds to MessageService. Once connected, it
 * shows a progress dialog and sends a status request built by DeviceCommand. Replies arrive as
 * broadcasts whose extras fill the input fields through settingStatus, and the receiver then
 * closes the dialog. The settings button checks that every visible field is filled, then sends a
 * set command whose result comes back as another broadcast. Sends run on a worker thread, and a
 * failed send closes the dialog and shows a toast.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.service.MessageService;

import org.json.JSONObject;

public class EngineSettingActivity extends Activity {
	
	Button btn_setting;
	
	ImageView title_icon;
	TextView title_text;
	
	Spinner sp_resolution;
	EditText et_fpsInput;
	EditText et_gopInput;
	EditText et_bitrateInput;
	EditText et_extend_pframe_num_Input;
	EditText et_extend_qp_range_Input;
	EditText et_extend_qp_max_Input;
	EditText et_upper_pframe_Input;
	EditText et_upper_pframe_dup1_Input;	// Image
	EditText et_qp_max_Input;
	EditText et_qp_min_Input;
	EditText et_resume_Input;				// Image
	EditText et_suspend_Input;				// Image
	
	ImageView resume_line;						// Image
	ImageView suspend_line;						// Image
	
	RelativeLayout layout_resume;				// Image
	RelativeLayout layout_suspend;				// Image
	RelativeLayout layout_extend_upper_pframe_dup1;	// Image
	
	ImageView iv_upper_pframe_dup1_line;		// Image
	
	ProgressDialog pDialog;
	
	/**
	 * The position in this array is the resolution value sent to the device and the index that
	 * settingStatus selects from a reply, so reordering it changes which value each label stands
	 * for.
	 */
	String[] gl_resolution_array = {"VGA", "HD", "FHD"};
	
	/**
	 * Intent extra key read by getExtra; a missing extra gives 0, which is PREVIEW.
	 */
	public static String MODE = "mode";
	/**
	 * Mode checks compare only against PREVIEW, so any other value, RECORD included, takes the
	 * record path.
	 */
	public static int PREVIEW = 0;
	public static int	RECORD = 1;
	/**
	 * Set in getExtra before any view is configured, then read by layout setup, validation, the
	 * initial status request and the send path.
	 */
	private int gl_current_mode;
    
    /**
     * True from a successful bindService call until doUnbind clears it; onServiceConnected also
     * sets it.
     */
    private boolean isBinded = false;
    /**
     * Assigned in onServiceConnected and cast to MessageService in sendCmdToDevice, so a send
     * requires the connection to have arrived first.
     */
    private Service service;
    
    /**
     * Builds the JSON request objects handed to sendCmdToDevice.
     */
    DeviceCommand cmd = new DeviceCommand();
    
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engine_setting);
		// Mode and views are set up before binding, so the connection callback finds
		// gl_current_mode set and the inputs ready to fill.
		findViewById();
		doBind();
		// One receiver serves all four actions; onReceive branches on the action string.
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_VIDEO_PARAMETER"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_VIDEO_STATUS"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_RECORD_PARAMETER"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
	}
    
    protected void onDestroy() {
	    super.onDestroy();
	    // doUnbind checks isBinded, so it does nothing if bindService had returned false.
	    doUnbind();
	    unregisterReceiver(receiver);
    }
	
	private void getExtra() {
		// The default 0 equals PREVIEW, so starting the activity without this extra opens preview
		// mode; an extra of 1 opens record mode.
		gl_current_mode = getIntent().getIntExtra(MODE, 0);
	}
	
	/**
	 * Takes no arguments, so it is a separate method from the Activity.findViewById(int) that the
	 * calls inside it use; it reads the mode first because the visibility and title choices depend
	 * on it.
	 */
	private void findViewById() {
		getExtra();
		resume_line = (ImageView)findViewById(R.id.resume_line);					// Image
		suspend_line = (ImageView)findViewById(R.id.suspend_line);					// Image
		layout_resume = (RelativeLayout)findViewById(R.id.layout_resume);			// Image
		layout_suspend = (RelativeLayout)findViewById(R.id.layout_suspend);			// Image
		et_suspend_Input = (EditText)findViewById(R.id.et_suspend_Input);
		et_resume_Input = (EditText)findViewById(R.id.et_resume_Input);
		iv_upper_pframe_dup1_line = (ImageView)findViewById(R.id.iv_upper_pframe_dup1_line);			// Image
		et_extend_pframe_num_Input = (EditText)findViewById(R.id.et_extend_pframe_num_Input);
		et_extend_qp_range_Input = (EditText)findViewById(R.id.et_extend_qp_range_Input);
		et_extend_qp_max_Input = (EditText)findViewById(R.id.et_extend_qp_max_Input);
		et_upper_pframe_Input = (EditText)findViewById(R.id.et_upper_pframe_Input);
		et_upper_pframe_dup1_Input = (EditText)findViewById(R.id.et_upper_pframe_dup1_Input);		// Image
		et_qp_max_Input = (EditText)findViewById(R.id.et_qp_max_Input);
		et_qp_min_Input = (EditText)findViewById(R.id.et_qp_min_Input);
		layout_extend_upper_pframe_dup1 = (RelativeLayout)findViewById(R.id.layout_extend_upper_pframe_dup1);	// Image
		
		// Image
		if(gl_current_mode == PREVIEW) {
			// Preview shows the three preview-only rows and their lines; the else branch removes
			// them with GONE so they take no space, and validation skips those fields in that
			// mode.
			iv_upper_pframe_dup1_line.setVisibility(View.VISIBLE);				// Image
			layout_extend_upper_pframe_dup1.setVisibility(View.VISIBLE);		// Image
			layout_resume.setVisibility(View.VISIBLE);							// Image
			layout_suspend.setVisibility(View.VISIBLE);							// Image
			resume_line.setVisibility(View.VISIBLE);							// Image
			suspend_line.setVisibility(View.VISIBLE);							// Image
			
		} else {
			layout_extend_upper_pframe_dup1.setVisibility(View.GONE);				// Image
			iv_upper_pframe_dup1_line.setVisibility(View.GONE);						// Image
			layout_resume.setVisibility(View.GONE);									// Image
			layout_suspend.setVisibility(View.GONE);								// Image
			resume_line.setVisibility(View.GONE);									// Image
			suspend_line.setVisibility(View.GONE);									// Image
		}
		
		title_text = (TextView)findViewById(R.id.title_text);
		
		// The title string resource is chosen by mode.
		if(gl_current_mode == PREVIEW) {
			title_text.setText(R.string.image);
		}
		else {
			title_text.setText(R.string.record);
		}

		btn_setting = (Button)findViewById(R.id.btn_setting);
		
		// The listener reads et_fpsInput, et_gopInput, et_bitrateInput and sp_resolution only when
		// clicked, after this method has assigned them further down.
		btn_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are checked in order and the first empty one gets a toast and stops the
				// send; for example, with fps filled and gop empty the toast names gop, and in
				// record mode an empty resume field is never checked. Only emptiness is tested
				// here.
				if(et_fpsInput.getText().toString().equals("")) {
					toastMessage("Plase input fps");
				}
				else if(et_gopInput.getText().toString().equals("")) {
					toastMessage("Plase input gop");
				}
				else if(et_bitrateInput.getText().toString().equals("")) {
					toastMessage("Plase input bitrate");
				}
				else if(et_extend_pframe_num_Input.getText().toString().equals("")) {
					toastMessage("Plase input extend pframe num");
				}
				else if(et_extend_qp_range_Input.getText().toString().equals("")) {
					toastMessage("Plase input extend QP range");
				}
				else if(et_extend_qp_max_Input.getText().toString().equals("")) {
					toastMessage("Plase input extend QP max");
				}
				else if(et_upper_pframe_Input.getText().toString().equals("")) {
					toastMessage("Plase input input Upper pframe");
				}
				// Image
				else if(gl_current_mode == PREVIEW && et_upper_pframe_dup1_Input.getText().toString().equals("")) {
					toastMessage("Plase input Upper pframe dup1");
				}
				else if(et_qp_max_Input.getText().toString().equals("")) {
					toastMessage("Plase input QP max");
				}
				else if(et_qp_min_Input.getText().toString().equals("")) {
					toastMessage("Plase input QP min");
				}
				// Image
				else if(gl_current_mode == PREVIEW && et_resume_Input.getText().toString().equals("")) {
					toastMessage("Plase input resume");
				}
				else if(gl_current_mode == PREVIEW && et_suspend_Input.getText().toString().equals("")) {
					toastMessage("Plase input suspend");
				}
				else {
					// The dialog stays up until a reply broadcast reaches onReceive or the send
					// fails.
					openProgressDialog(getString(R.string.setting), getString(R.string.please_wait));
			    	// Preview sends thirteen values, including dup1, resume and suspend. The
			    	// argument order here is bitrate, fps, resolution, gop, unlike settingStatus,
			    	// which takes fps, gop, bitrate, resolution.
			    	if(gl_current_mode == PREVIEW) {
			    		sendCmdToDevice(cmd.SetVideoParameters(Integer.valueOf(et_bitrateInput.getText().toString()),
														Integer.valueOf(et_fpsInput.getText().toString()),			// fps
														sp_resolution.getSelectedItemPosition(),					// VGA, HD, FHD = 0, 1, 2
														Integer.valueOf(et_gopInput.getText().toString()),			// GOP
														Integer.valueOf(et_extend_pframe_num_Input.getText().toString()),
														Integer.valueOf(et_extend_qp_range_Input.getText().toString()),
														Integer.valueOf(et_extend_qp_max_Input.getText().toString()),
														Integer.valueOf(et_upper_pframe_Input.getText().toString()),
														Integer.valueOf(et_upper_pframe_dup1_Input.getText().toString()),
														Integer.valueOf(et_qp_max_Input.getText().toString()),
														Integer.valueOf(et_qp_min_Input.getText().toString()),
														Integer.valueOf(et_resume_Input.getText().toString()),
														Integer.valueOf(et_suspend_Input.getText().toString())));
			    	}
			    	else {
			    		// The record command takes ten values and leaves out dup1, resume and
			    		// suspend, which are hidden in this mode.
			    		sendCmdToDevice(cmd.SetRecordParameters(Integer.valueOf(et_bitrateInput.getText().toString()),
														Integer.valueOf(et_fpsInput.getText().toString()),			// fps
														sp_resolution.getSelectedItemPosition(),					// VGA, HD, FHD = 0, 1, 2
														Integer.valueOf(et_gopInput.getText().toString()),			// GOP
														Integer.valueOf(et_extend_pframe_num_Input.getText().toString()),
														Integer.valueOf(et_extend_qp_range_Input.getText().toString()),
														Integer.valueOf(et_extend_qp_max_Input.getText().toString()),
														Integer.valueOf(et_upper_pframe_Input.getText().toString()),
														Integer.valueOf(et_qp_max_Input.getText().toString()),
														Integer.valueOf(et_qp_min_Input.getText().toString())));
			    	}
				}
			}
		});
		et_fpsInput = (EditText)findViewById(R.id.et_fpsInput);
		et_gopInput = (EditText)findViewById(R.id.et_gopInput);	
		et_bitrateInput = (EditText)findViewById(R.id.et_bitrateInput);
		
		title_icon = (ImageView)findViewById(R.id.title_icon);
		// Tapping the title icon behaves like the back key.
		title_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		sp_resolution = (Spinner) findViewById(R.id.sp_resolution);
		// simple_spinner_item labels each position with its array string, so the selected position
		// is the array index.
		ArrayAdapter<String> modeList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, gl_resolution_array);
		sp_resolution.setAdapter(modeList);
	}
	
	/**
	 * Posts through runOnUiThread so it can be called from any thread; on the UI thread, as from
	 * the button listener, the toast shows at once.
	 */
	private void toastMessage(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
            		Toast.makeText(EngineSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
	/**
	 * Reached from both the back key and the title icon.
	 */
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();
	}
	
	private void doBind() {
	    Intent intent = new Intent();
	    intent.setClass(this, MessageService.class);
	    // BIND_AUTO_CREATE creates MessageService if needed; the result is kept so doUnbind knows
	    // whether to unbind.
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
	
	/**
	 * Each connection fetches the service through its binder, opens the loading dialog and
	 * requests the current settings for the mode, so the form is filled from the device.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) { 
	        isBinded = true;
	        service = ((MessageService.ServiceBinder) rawBinder).getService(); 
	        openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
	    	if(gl_current_mode == PREVIEW) {
	    		sendCmdToDevice(cmd.GetVideoStatus());
	    	}
	    	else {
	    		sendCmdToDevice(cmd.GetRecordStatus());
	    	}
	    }
	
	    // Nothing is reset here; service keeps its last reference.
	    public void onServiceDisconnected(ComponentName className) {
	    }
	};

	/**
	 * SET replies carry a status that defaults to 1 when absent; GET replies carry setting values
	 * that each default to 0 and are copied into the form.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("BROADCAST_SET_VIDEO_PARAMETER")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(EngineSettingActivity.this, status);
			}
			else if(action.equals("BROADCAST_GET_VIDEO_STATUS")) {
				int fps = intent.getIntExtra("fps", 0);
				int resolution = intent.getIntExtra("resolution", 0);
				long bitrate = intent.getLongExtra("bitrate", 0);
				int gop = intent.getIntExtra("gop", 0);
				int pre_ext_pframe_num = intent.getIntExtra("pre_ext_pframe_num", 0);	// Image
				int pre_ext_qp_range = intent.getIntExtra("pre_ext_qp_range", 0);		// Image
				int pre_ext_qp_max = intent.getIntExtra("pre_ext_qp_max", 0);			// Image
				int pre_ext_upper_pframe = intent.getIntExtra("pre_ext_upper_pframe", 0);	// Image
				int pre_ext_upper_pframe_dup1 = intent.getIntExtra("pre_ext_upper_pframe_dup1", 0);	// Image
				int pre_qp_max = intent.getIntExtra("pre_qp_max", 0);
				int pre_qp_min = intent.getIntExtra("pre_qp_min", 0);
				int resume = intent.getIntExtra("resume", 0);							// Image
				int suspend = intent.getIntExtra("suspend", 0);							// Image
				
				// Bitrate arrives as a long and is cast to int, which leaves values up to
				// 2147483647 unchanged, e.g. 4000000 stays 4000000.
				settingStatus(fps, gop, (int)bitrate, resolution, pre_ext_pframe_num, pre_ext_qp_range, pre_ext_qp_max, pre_ext_upper_pframe, pre_ext_upper_pframe_dup1, pre_qp_max, pre_qp_min, resume, suspend);
			}
			else if(action.equals("BROADCAST_SET_RECORD_PARAMETER")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(EngineSettingActivity.this, status);
			}
			else if(action.equals("BROADCAST_GET_RECORD_STATUS")) {
				// Only the record status reply reads resp_status, through the Bundle. If
				// isCommandSuccess is false for it, show2 is called, yet the fields are still
				// filled from the extras, with 0 for any missing one.
				Bundle extra = intent.getExtras();
				int resp_status = extra.getInt("resp_status");
				if(!MessageToast.isCommandSuccess(resp_status))
					MessageToast.show2(EngineSettingActivity.this, resp_status);
				int fps = intent.getIntExtra("fps", 0);
				int resolution = intent.getIntExtra("resolution", 0);
				long bitrate = intent.getLongExtra("bitrate", 0);
				int gop = intent.getIntExtra("gop", 0);
				int rec_ext_pframe_num = intent.getIntExtra("rec_ext_pframe_num", 0);
				int rec_ext_qp_range = intent.getIntExtra("rec_ext_qp_range", 0);
				int rec_ext_qp_max = intent.getIntExtra("rec_ext_qp_max", 0);
				int rec_ext_upper_pframe = intent.getIntExtra("rec_ext_upper_pframe", 0);
				int rec_qp_max = intent.getIntExtra("rec_qp_max", 0);
				int rec_qp_min = intent.getIntExtra("rec_qp_min", 0);
				
				// Record replies have no dup1, resume or suspend, so 0 is passed for them; those
				// fields are hidden in record mode.
				settingStatus(fps, gop, (int)bitrate, resolution, rec_ext_pframe_num, rec_ext_qp_range, rec_ext_qp_max, rec_ext_upper_pframe, 0, rec_qp_max, rec_qp_min, 0, 0);
			}
			// Runs for every broadcast of the four, even one for the other mode, so any reply
			// closes the loading dialog.
			closeProgressDialog();
		}
	};
	
	/**
	 * Sends on a new thread so the UI thread does not wait on MessageService.send. Only a false
	 * return is handled, by closing the dialog and toasting on the UI thread; a true return leaves
	 * the dialog for onReceive to close.
	 */
	private void sendCmdToDevice(final JSONObject obj) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean ret =	((MessageService)service).send(obj.toString());
				if(!ret) {
					EngineSettingActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(EngineSettingActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}});
		t.start();
	}
	
	/**
	 * Each call creates a new dialog and stores it in pDialog, so closeProgressDialog acts on the
	 * one opened last. The dialog is indeterminate because no progress value is known while
	 * waiting for a reply.
	 */
	private void openProgressDialog(String title, String msg) {
    	pDialog = new ProgressDialog(this);
    	pDialog.setTitle(title);
    	pDialog.setMessage(msg);
    	pDialog.setIndeterminate(true);
    	pDialog.show();
	}
	
	private void closeProgressDialog() {
		// pDialog is null until the first open, and isShowing skips a dialog already dismissed, so
		// both the failure path and onReceive can call this.
		if(pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	/**
	 * Copies values into every input, including the preview-only ones hidden in record mode. The
	 * resolution is used as the spinner position, 0 to 2 for the three entries.
	 */
	private void settingStatus(int fps, int gop, int bitrate, int resolution, int extend_pframe_num, 
								int extend_qp_range, int extend_qp_max, int upper_pframe, int upper_pframe_dup1,
								int qp_max, int qp_min, int resume, int suspend)
	{
		et_fpsInput.setText(String.valueOf(fps));
		et_gopInput.setText(String.valueOf(gop));
		et_bitrateInput.setText(String.valueOf((int)bitrate));
		sp_resolution.setSelection(resolution);
		
		et_extend_pframe_num_Input.setText(String.valueOf(extend_pframe_num));
		et_extend_qp_range_Input.setText(String.valueOf(extend_qp_range));
		et_extend_qp_max_Input.setText(String.valueOf(extend_qp_max));
		et_upper_pframe_Input.setText(String.valueOf(upper_pframe));
		et_upper_pframe_dup1_Input.setText(String.valueOf(upper_pframe_dup1));
		et_qp_max_Input.setText(String.valueOf(qp_max));
		et_qp_min_Input.setText(String.valueOf(qp_min));
		et_resume_Input.setText(String.valueOf(resume));
		et_suspend_Input.setText(String.valueOf(suspend));
	}
}
