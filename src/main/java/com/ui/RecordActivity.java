/*
 * Shows a device's recording settings and changes them through a bound MessageService. Each user
 * action opens a progress dialog and sends a command string built by DeviceCommand on a new
 * thread. That thread closes the dialog only when the send fails. Otherwise the dialog stays up
 * until any broadcast reaches receiver, which closes it and updates the gl_ fields and views for
 * that action. Once the service connects, a record status request is sent, and its
 * BROADCAST_GET_RECORD_STATUS answer fills every view. A full wake lock is held from onStart to
 * onStop.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.device.DeviceCommand;
import com.device.PreviewModeParse;
import com.talrinex.smarp.R;
import com.service.MessageService;

public class RecordActivity extends Activity {
	/**
	 * Selects the dialog title and the command in openSpinnerDialog; any value other than
	 * TYPE_LENGTH is handled as the mode case.
	 */
	public static final int TYPE_LENGTH = 0;
	public static final int TYPE_MODE = 1;
	/**
	 * Picker labels for the record length in minutes; "MAX" is sent as 9999, and 9999 is shown
	 * back as "MAX".
	 */
	private String[] minuteSet = new String[] { "1", "3", "5", "10", "MAX" };
	private String[] modeSet = new String[] { "FHD@30fps High",
			"FHD@30fps MID", "FHD@30fps LOW", "HD@60fps HIGH", "HD@60fps MID",
			"HD@60fps LOW", "HD@30fps HIGH", "HD@30fps MID", "HD@30fps LOW" };
	private TextView record_mode, title_text, record_status, record_minute,
			loop_record_status;
	private ImageView title_icon, record_switch, loop_record_switch;
	private RelativeLayout take_picture_layout;
	private ProgressDialog pDialog;
	private DeviceCommand cmd = new DeviceCommand();
	private SeekBar sb_volume;
	/**
	 * Last known device settings. The status broadcast fills them, and user choices overwrite them
	 * just before a command is sent, so later broadcasts can display what was requested.
	 */
	private int gl_volume = 0, gl_length = 0, gl_fps = 0, gl_resolution = 0,
			gl_loop = 0, gl_capability = 0;
	private long gl_bitrate = 0;
	/**
	 * Set only in onServiceConnected; doUnbind checks it before calling unbindService.
	 */
	private boolean isBinded = false;
	/**
	 * Recording switch, 0 for off and 1 for on; it flips only when BROADCAST_SET_RECORD_STATUS
	 * reports success.
	 */
	private int switch_status = 0;
	PreviewModeParse previewModeParse;
	/**
	 * Stays null until onServiceConnected, so every send path must cope with a null value.
	 */
	private Service service;
	private boolean gl_min_first = true, gl_mode_first = true,
			gl_mode_first2 = true;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Creates the lock only when the field is null, so a second onStart without an onStop does not
	 * acquire a second lock.
	 */
	private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK,
                            getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Clears the field after releasing, so the next acquireWakeLock builds and acquires a fresh
     * lock.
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
	        acquireWakeLock();
	    }
	 
	 @Override
	    protected void onStop() {
	        super.onStop();
	        releaseWakeLock();
	    }
	/**
	 * initUI must run first because the listeners and receiver branches use the view fields it
	 * assigns. doBind returns before onServiceConnected runs on the main thread, so the receivers
	 * below are registered before the first status request goes out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		previewModeParse = new PreviewModeParse();
		initUI();
		gl_min_first = true;
		gl_mode_first = true;
		doBind();

		// One receiver is registered for all eight actions and branches on the action string.
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_RECORD_STATUS"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_TAKE_PICTURE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_LOOP_RECORD"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_RECORD_VOLUMN"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_RECORD_LENGTH"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SET_RECORD_PARAMETER"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_RECORD_CAPABILITY"));
	}
	/**
	 * Shows a NumberPicker over the indices of strArray and maps the chosen index back to values.
	 * For length, the index goes through minuteSet, so callers must pass minuteSet. For mode, it
	 * goes through previewModeParse, so strArray must follow that parser's display order.
	 */
	private void openSpinnerDialog(final int type,String[] strArray) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		if (type == TYPE_LENGTH) {
			builder.setTitle(R.string.record_length);
		} else {
			builder.setTitle(R.string.record_mode);
		}
		View choose_view = getLayoutInflater().inflate(R.layout.dialog_spinner_setting, null); 
		final NumberPicker np_select = (NumberPicker) choose_view.findViewById(R.id.np_select);
		np_select.setMinValue(0);
		 Log.d("Quill","value="+(strArray.length-1));
		// An empty strArray gives a maximum of -1, which NumberPicker rejects with an
		// IllegalArgumentException.
		np_select.setMaxValue(strArray.length-1);
		np_select.setDisplayedValues(strArray);
		np_select.setWrapSelectorWheel(false);
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.setting_text,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int position=np_select.getValue();
						if (type == TYPE_LENGTH) {
							// For example, index 4 is "MAX", which becomes gl_length 9999.
							if (minuteSet[position].equals("MAX")) {
								gl_length = 9999;
							} else {
								// For example, index 2 is "5", which gives gl_length 5.
								gl_length = Integer.valueOf(minuteSet[position]);
							}
							openProgressDialog(
									getString(R.string.setting_title),
									getString(R.string.please_wait));
							// The send runs off the main thread. ret is false when the service is
							// not bound yet or the send fails, and only then is the dialog closed
							// here. On success the dialog waits for the device's broadcast.
							Thread t = new Thread() {
								public void run() {
									boolean ret = service != null && ((MessageService) service)
											.send(cmd.SetRecordLength(
													gl_length).toString());
									if (!ret) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												closeProgressDialog();
												Toast.makeText(RecordActivity.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							};
							t.start();
						} else {
							// All three values come from previewModeParse at the picker index.
							// They are stored in fields so the success branch of
							// BROADCAST_SET_RECORD_PARAMETER can display them.
							gl_bitrate = previewModeParse.getBitrate(position);
							gl_fps = previewModeParse.getFPS(position);
							gl_resolution = previewModeParse.getResolution(position);
							openProgressDialog(
									getString(R.string.setting_title),
									getString(R.string.please_wait));
							Thread t = new Thread() {
								public void run() {
									boolean ret = service != null && ((MessageService) service)
											.send(cmd
													.SetRecordParameters(
															gl_bitrate,
															gl_fps,
															gl_resolution).toString());
									if (!ret) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												closeProgressDialog();
												Toast.makeText(RecordActivity.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							};
							t.start();
						}
					}
				});
		builder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	private void initUI() {
		setContentView(R.layout.activity_record);
		findViewById(R.id.btn_mode_set).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The list comes from previewModeParse, whose contents the status broadcast
				// refreshes through parseCapability.
				openSpinnerDialog(TYPE_MODE,previewModeParse.getShowArray());
				
			}
		});
		
		findViewById(R.id.btn_min_setting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
openSpinnerDialog(TYPE_LENGTH,minuteSet);
			}
		});
		
		record_mode = (TextView) findViewById(R.id.record_mode);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.record));
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		loop_record_status = (TextView) findViewById(R.id.loop_record_status);
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);
		// Volume is sent as the progress value, from 0 to 100.
		sb_volume.setMax(100);
		loop_record_switch = (ImageView) findViewById(R.id.loop_record_switch);
		loop_record_switch.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Asks for the opposite of gl_loop. gl_loop itself changes only when
						// BROADCAST_SET_LOOP_RECORD reports success.
						int status_loop = 0;
						if (gl_loop == 0) {
							status_loop = 1;
						} else {
							status_loop = 0;
						}
						openProgressDialog(getString(R.string.setting_title),
								getString(R.string.please_wait));
						final int i = status_loop;
						Thread t = new Thread() {
							public void run() {
								boolean ret = service != null && ((MessageService) service)
										.send(cmd.SetLoopRecordStatus(i)
												.toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(RecordActivity.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
					}
				});
		sb_volume
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						openProgressDialog(getString(R.string.setting_title),
								getString(R.string.please_wait));
						Thread t = new Thread() {
							public void run() {
								// Sends gl_volume, which onProgressChanged keeps current. The
								// command goes out once, when the drag ends, not at every step.
								boolean ret = service != null && ((MessageService) service)
										.send(cmd
												.SetRecordAudioStatus(gl_volume)
												.toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(RecordActivity.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// fromUser is not checked, so the setProgress call in the status broadcast
						// also stores the device's volume here.
						gl_volume = progress;
					}
				});
		record_minute = (TextView) findViewById(R.id.record_minute);
		title_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		record_status = (TextView) findViewById(R.id.record_status);
		record_switch = (ImageView) findViewById(R.id.record_switch);
		record_switch.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same toggle pattern as the loop switch; switch_status changes only in
						// the response handler.
						int status = 0;
						if (switch_status == 0) {
							status = 1;
						} else {
							status = 0;
						}
						openProgressDialog(getString(R.string.setting_title),
								getString(R.string.please_wait));
						final int i = status;
						Thread t = new Thread() {
							public void run() {
								boolean ret = service != null && ((MessageService) service)
										.send(cmd
												.SetRecordStatus(i).toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(RecordActivity.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
					}
				});
		take_picture_layout = (RelativeLayout) findViewById(R.id.take_picture_layout);
		take_picture_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// No parameters are sent; the answer arrives as BROADCAST_TAKE_PICTURE and
						// only shows its status message.
						openProgressDialog(
								getString(R.string.take_picture),
								getString(R.string.please_wait));
						Thread t = new Thread() {
							public void run() {
								boolean ret = service != null && ((MessageService) service)
										.send(cmd
												.TakePicture().toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(RecordActivity.this, getString(R.string.send_command_fail),Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
					}
				});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// doUnbind does nothing when the connection never came up.
		doUnbind();
		unregisterReceiver(receiver);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	/**
	 * Finds the display index for the resolution, fps and bitrate triple. For -1 it builds a label
	 * instead: resolution 1 with fps 60 gives "HD@60fps", and a resolution outside 0 to 2 gives
	 * just "60fps". The view update is posted with runOnUiThread, so any thread can call this.
	 */
	private void showCurrentRecordStatus(int resolution, int fps, int bitrate) {
		final int tmp = previewModeParse.getShowArrayPosition(resolution, fps,
				bitrate);
		runOnUiThread(new Runnable() {
			public void run() {
				if (tmp == -1) {
					String tmpStatus = "";
					if (resolution == 0) {
						tmpStatus = "VGA@";
					} else if (resolution == 1) {
						tmpStatus = "HD@";
					} else if (resolution == 2) {
						tmpStatus = "FHD@";
					}
					record_mode.setText(tmpStatus + fps + "fps");
				} else {
					record_mode.setText(previewModeParse
							.getShowArray()[tmp]);
				}
				// Clears both flags only when the current mode matches the first display entry.
				if (tmp == 0) {
					gl_mode_first = false;
					gl_mode_first2 = false;
				}
			}
		});
	}
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast closes the progress dialog first, whatever its action and status.
			closeProgressDialog();
			if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
				// A missing status defaults to 1; MessageToast.isCommandSuccess decides whether
				// the command worked.
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RecordActivity.this, status);
				if (MessageToast.isCommandSuccess(status)) {
					// The new state is the local value flipped, not read from the response.
					if (switch_status == 0) {
						switch_status = 1;
						record_status
								.setText(getString(R.string.status_yes));
						record_switch.setImageResource(R.drawable.on);
					} else {
						switch_status = 0;
						record_status.setText(getString(R.string.status_no));
						record_switch.setImageResource(R.drawable.off);
					}
				}
			} else if (action.equals("BROADCAST_GET_RECORD_STATUS")) {
				int resp_status = intent.getExtras().getInt("resp_status");
				// An error message is shown only on failure, and the values below are applied
				// either way.
				if (!MessageToast.isCommandSuccess(resp_status)) {
					MessageToast.show2(RecordActivity.this, resp_status);
				}
				// Each missing extra defaults to 0, which shows as off or zero.
				switch_status = intent.getIntExtra("recstatus", 0);
				gl_volume = intent.getIntExtra("volume", 0);
				gl_length = intent.getIntExtra("length", 0);
				gl_fps = intent.getIntExtra("fps", 0);
				gl_bitrate = intent.getLongExtra("bitrate", 0);
				gl_resolution = intent.getIntExtra("resolution", 0);
				gl_loop = intent.getIntExtra("loop", 0);
				gl_capability = intent.getIntExtra("capability", 0);
				// Runs before showCurrentRecordStatus so the mode lookup uses this response's
				// capability.
				previewModeParse.parseCapability(gl_capability, 1);
				// The long bitrate is narrowed to int for the lookup.
				showCurrentRecordStatus(gl_resolution, gl_fps,
						(int) gl_bitrate);
				sb_volume.setProgress(gl_volume);
				// For example, 9999 shows as "MAX" and 10 shows as "10", each followed by the
				// minute text.
				record_minute
						.setText((gl_length == 9999 ? "MAX" : String.valueOf(gl_length)) + getString(R.string.minute));
				// A recstatus other than 0 or 1 leaves the switch views unchanged.
				if (switch_status == 1) {
					record_status
							.setText(getString(R.string.status_yes));
					record_switch.setImageResource(R.drawable.on);
				} else if (switch_status == 0) {
					record_status.setText(getString(R.string.status_no));
					record_switch.setImageResource(R.drawable.off);
				}
				// Any loop value other than 1 is shown as off.
				if (gl_loop == 1) {
					loop_record_status.setText(getString(R.string.status_yes));
					loop_record_switch.setImageResource(R.drawable.on);
				} else {
					loop_record_status.setText(getString(R.string.status_no));
					loop_record_switch.setImageResource(R.drawable.off);
				}
			} else if (action.equals("BROADCAST_TAKE_PICTURE")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RecordActivity.this, status);
			} else if (action.equals("BROADCAST_SET_LOOP_RECORD")) {
				int status = intent.getIntExtra("status", 1);
				if (MessageToast.isCommandSuccess(status)) {
					// Flips the local loop state on success, as the record switch handler does.
					if (gl_loop == 0) {
						gl_loop = 1;
						loop_record_status
								.setText(getString(R.string.status_yes));
						loop_record_switch.setImageResource(R.drawable.on);
					} else {
						gl_loop = 0;
						loop_record_status
								.setText(getString(R.string.status_no));
						loop_record_switch.setImageResource(R.drawable.off);
					}
				}
				MessageToast.show2(RecordActivity.this, status);
			} else if (action.equals("BROADCAST_SET_RECORD_VOLUMN")) {
				int status = intent.getIntExtra("status", 1);
				if (MessageToast.isCommandSuccess(status)) {
					// On success it shows the volume that was sent, held in gl_volume, rather than
					// a value from the response.
					Toast.makeText(
							RecordActivity.this,
							getString(R.string.current_volumn) + gl_volume,
							Toast.LENGTH_SHORT).show();
				} else {
					MessageToast.show2(RecordActivity.this, status);
				}
			} else if (action.equals("BROADCAST_SET_RECORD_LENGTH")) {
				int status = intent.getIntExtra("status", 1);
				int rec_length = intent.getIntExtra("rec_length", 0);
				if (MessageToast.isCommandSuccess(status)) {
					// A rec_length of 0 falls back to the value that was sent. For example, a sent
					// 9999 shows "MAX", while a nonzero reply shows the device's own number.
					if (rec_length == 0) {
						if (gl_length == 9999) {
							record_minute.setText("MAX"
									+ getString(R.string.minute));
						} else {
							record_minute.setText(gl_length
									+ getString(R.string.minute));
						}
					} else {
						record_minute.setText(rec_length
								+ getString(R.string.minute));
					}
				}
				MessageToast.show2(RecordActivity.this, status);
			} else if (action.equals("BROADCAST_SET_RECORD_PARAMETER")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RecordActivity.this, status);
				// Shows the values stored when the mode was chosen, since this response carries
				// only a status.
				if (MessageToast.isCommandSuccess(status)) {
					runOnUiThread(new Runnable() {
						public void run() {
							showCurrentRecordStatus(gl_resolution, gl_fps,
									(int) gl_bitrate);
						}
					});
				}
			} else if (action.equals("BROADCAST_GET_RECORD_CAPABILITY")) {
					// 获取视频状态
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							((MessageService) service).send(cmd
									.GetRecordStatus().toString());
						}
					});
					// The answer arrives as BROADCAST_GET_RECORD_STATUS and refreshes the whole
					// screen.
					t.start();
			}
		}
	};
	/**
	 * isBinded is not set here; it becomes true only when the connection callback runs.
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,IBinder binder) {
			isBinded = true;
			// Commands need service, which is set only here. A tap before the connection completes
			// finds it null and is told that the send failed.
			service = ((MessageService.ServiceBinder) binder).getService();
			// This loading dialog closes on the first broadcast of any kind or when the send
			// fails.
			openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
			Thread t = new Thread() {
				public void run() {
					// The initial status request; its broadcast fills the fields and views.
					boolean ret = ((MessageService) service).send(cmd.GetRecordStatus().toString());
					if (!ret) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(RecordActivity.this, getString(R.string.get_data_fail),Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			t.start();
		}
		// Clears isBinded, so doUnbind will not call unbindService after this.
		public void onServiceDisconnected(ComponentName className) {
			isBinded = false;
		}
	};
	/**
	 * Each call builds a new dialog and replaces pDialog, so closeProgressDialog reaches only the
	 * latest one.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
	/**
	 * Does nothing when no dialog was ever opened or the current one is already dismissed.
	 */
	private void closeProgressDialog() {
		if ((pDialog != null) && (pDialog.isShowing())) {
			pDialog.dismiss();
		}
	}
}
