/*
 * Shows a device's memory card capacity as text and a 3D pie chart, and lets the user format the
 * card or run a read/write speed test on it. On creation the activity binds to MessageService, and
 * once connected it sends a space query from a background thread; replies come back as broadcasts
 * handled by three receivers. A format or test starts with a set command, and when that succeeds
 * the activity polls a status command about once per second until the reported status is no longer
 * "in progress" or 500 replies have arrived. Requests open a progress dialog that failed sends and
 * final replies close, and a full wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.component.xclcharts.PieChart3DView;
import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.service.MessageService;

import org.xclcharts.chart.PieData;

public class MemoryActivity extends Activity {
	static final int AVAILABLE_STORAGE_SPACE = 0;
	static final int TOTAL_STORAGE_SPACE = 1;
	TextView available_storage_space;
	TextView total_storage;
	TextView title_text;
	ImageView title_icon;
	RelativeLayout format_sd_scard_layout;
	RelativeLayout sd_scard_test_layout;
	/**
	 * Builds the command objects whose toString() text is sent through the service, both for set
	 * commands and for the status polls.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * Null until onServiceConnected stores the bound MessageService; every send casts it to
	 * MessageService first.
	 */
	private Service service;
	/**
	 * True from onServiceConnected until the service disconnects or doUnbind runs; the pollers
	 * check it before sending another status request.
	 */
	private boolean isBinded = false;
	/**
	 * Holds the most recently opened progress dialog, which closeProgressDialog acts on.
	 */
	ProgressDialog pDialog;
	/**
	 * Counts format-status replies since the last successful format command; polling gives up once
	 * it reaches 500.
	 */
	int mFormatWaitCount = 0;
	/**
	 * Counts speed-test replies since the last successful test command, with the same limit of 500
	 * as the format poll.
	 */
	int mSdTestWaitCount = 0;
	RelativeLayout rl_sdtest_bar;
	LinearLayout ll_testLine;

	AlertDialog sdTestResultDialog;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Creates and acquires the lock only when none is held, so repeated onStart calls do not stack
	 * locks; FULL_WAKE_LOCK keeps the screen on while the activity is visible.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK,
							getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Clears the field after releasing, so the next acquireWakeLock builds a new lock instead of
	 * returning early.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_momory);

		initUI();
		// Binding is asynchronous; the first space query is sent from onServiceConnected, not
		// here.
		doBind();

		// The shared receiver handles the replies to the space query and the two set commands,
		// while the two polls each get their own receiver.
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_GET_SD_SPACE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_SET_SD_FORMAT"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_SET_SD_TEST"));
		MessageService.registerAppReceiver(this, sdformatWaitRecevier, new IntentFilter(
				"BROADCAST_GET_FORMAT_STATUS"));
		MessageService.registerAppReceiver(this, sdTestWaitReceiver, new IntentFilter(
				"BROADCAST_GET_SD_TEST"));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
		unregisterReceiver(sdformatWaitRecevier);
		unregisterReceiver(sdTestWaitReceiver);
	}

	/**
	 * Looks up the views, wires the back icon, the test row and the format row, then shows or
	 * hides the speed-test controls according to the build version flag.
	 */
	private void initUI() {

		rl_sdtest_bar = (RelativeLayout) findViewById(R.id.rl_sdtest_bar);
		ll_testLine = (LinearLayout) findViewById(R.id.ll_testLine);

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.memory_card));
		total_storage = (TextView) findViewById(R.id.total_storage);
		available_storage_space = (TextView) findViewById(R.id.available_storage_space);
		format_sd_scard_layout = (RelativeLayout) findViewById(R.id.format_sd_scard_layout);
		sd_scard_test_layout = (RelativeLayout) findViewById(R.id.sd_scard_test_layout);
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sd_scard_test_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProgressDialog(getString(R.string.sdcard_test),
						getString(R.string.please_wait));
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Sending happens off the UI thread. Nothing is sent when the service is
						// not connected or its socket is down, and then the wait ends as a failed send.
						boolean ret = false;
						if (service != null 
								&& ((MessageService) service).isSocketAlive()) {
							// send returns false when the command could not be written, which the
							// check below turns into the failure toast.
							ret = ((MessageService) service).send(cmd.setSdTest().toString());
						} 
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(MemoryActivity.this, getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				t.start();

			}
		});
		format_sd_scard_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFormatDialog();
			}
		});



		// Only Current_version 1 shows the speed-test row, its bar and its divider; any other
		// value hides all three.
		if (Const.Current_version == 1) {
			ll_testLine.setVisibility(View.VISIBLE);
			sd_scard_test_layout.setVisibility(View.VISIBLE);
			rl_sdtest_bar.setVisibility(View.VISIBLE);
		} else {
			ll_testLine.setVisibility(View.GONE);
			sd_scard_test_layout.setVisibility(View.GONE);
			rl_sdtest_bar.setVisibility(View.GONE);
		}

	}

	/**
	 * total is taken as whole gigabytes and available as a percentage from 0 to 100. For example,
	 * total 32 and available 25 give 32 × 0.25 = 8.0 GB free, with chart slices of 75% used and
	 * 25% available.
	 */
	private void upDateSDStatus(int total, int available) {
		total_storage.setText(total + " GB");
		// The float cast matters: with integer division, available / 100 would be 0 for every
		// value below 100, so the free space would show 0.0 GB.
		float available_space = total * ((float) available / 100);
		available_storage_space.setText(String.format("%.1f", available_space)
				+ " GB");
		PieChart3DView mPieChart3DView = (PieChart3DView) findViewById(R.id.pieChart_view);
		// Clearing first keeps repeated updates from stacking extra slices onto the chart.
		mPieChart3DView.removeAllData();
		mPieChart3DView
				.setData(new PieData("use", getString(R.string.total_space)
						+ " (" + (100 - available) + "%)", (100 - available),
						Color.rgb(241, 62, 1)));
		mPieChart3DView.setData(new PieData("available",
				getString(R.string.available_space) + " (" + available + "%)",
				available, Color.rgb(164, 233, 00), true));
		mPieChart3DView.invalidate();
	}

	/**
	 * Every reply counts toward the limit. While the status maps to RESULT_SD_TESTING, another
	 * getSdTest request is sent after a one-second sleep. At 500 replies polling stops with a
	 * failure toast. Any other status shows its message, and a success also shows the write and
	 * read speeds from the extras.
	 */
	BroadcastReceiver sdTestWaitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BROADCAST_GET_SD_TEST")) {
				mSdTestWaitCount++;
				int status = intent.getIntExtra("status", 0);
				int errorCode = MessageToast.getCommandStatus(status);
				// the card is still being tested, poll again
				if(errorCode == MessageToast.RESULT_SD_TESTING){
					if (mSdTestWaitCount < 500) {
						// The one-second sleep runs on a new thread so the UI thread stays free;
						// the next reply re-enters this receiver and continues the loop.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// When the service is no longer bound, no request is sent and the
								// polling loop ends here.
								if (isBinded) {
									((MessageService) service).send(cmd.getSdTest().toString());
								}
							}
						});
						t.start();
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(MemoryActivity.this, getString(R.string.sd_card_tesing_failed),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					
				}else{
					MessageToast.show2(context, status);
					if(MessageToast.isCommandSuccess(status)){
						Log.d("Brook", "test cmd success");
						String avg_write = intent.getStringExtra("avg_write");
						String avg_read = intent.getStringExtra("avg_read");
						showSDTestDialog(getString(R.string.write_speed) + "=" +avg_write + "\n"
								+ getString(R.string.read_speed) + "=" +avg_read);
					}
					// The dialog closes for every final status, whether or not it is a success.
					closeProgressDialog();
				}

			}
		}
	};

	/**
	 * Works like the speed-test poll, except that the 500-reply limit is checked inside the worker
	 * thread. A final success carries the new space figures, which refresh the chart.
	 */
	BroadcastReceiver sdformatWaitRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BROADCAST_GET_FORMAT_STATUS")) {
				mFormatWaitCount++;
				int status = intent.getIntExtra("status", 0);
				int errorcode = MessageToast.getCommandStatus(status);
				// the card is still being formatted, poll again
				if (errorcode == MessageToast.RESULT_SD_FORMATTING) {
					Log.d("Brook", "SDcard0000 status code=SD_IS_FORMATTING");
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// Once the count reaches 500, the sleep and the send are skipped, and
							// control falls through to the error toast.
							if (mFormatWaitCount < 500) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// If the service is unbound, the thread returns silently. If the
								// send succeeds, it returns and waits for the next reply. Only a
								// failed send reaches the error toast below.
								if (!isBinded || ((MessageService) service).send(cmd
										.getFormatStatus().toString())) {
									return;
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(
											MemoryActivity.this,
											getString(R.string.SD_format_error),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
					t.start();

				} else {
					Log.d("Brook", "SDcard0000 status code=" + status);
					MessageToast.show2(MemoryActivity.this, status);

					if (MessageToast.isCommandSuccess(status)) {
						int available = intent.getIntExtra("available", -1);
						int total = intent.getIntExtra("total", -1);
						// The -1 defaults mark extras that are missing; in that case the chart is
						// left unchanged.
						if (total != -1 && available != -1) {
							upDateSDStatus(total, available);
						}
					}
					closeProgressDialog();
				}
			}
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The dialog is closed for any of the three actions before branching, so a later step
			// that needs one opens a new dialog.
			closeProgressDialog();
			if (action.equals("BROADCAST_GET_SD_SPACE")) {
				Log.d("Brook", "cmd.GetSDSpace()  0000");
				int available = intent.getIntExtra("available", -1);
				int total = intent.getIntExtra("total", -1);
				int errorcode = intent.getIntExtra("errorcode", -1);
				// Only a code that getCommandStatus maps to 0 counts as success here. When the
				// extra is missing, its -1 default is passed through the same check.
				if (MessageToast.getCommandStatus(errorcode) == 0) {
					Log.d("Brook", "cmd.GetSDSpace()  22222222");
					if (available != -1 && total != -1) {
						upDateSDStatus(total, available);
					} else {
						Toast.makeText(MemoryActivity.this,
								getString(R.string.invalid_space),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					MessageToast.show2(MemoryActivity.this, errorcode);
				}
			} else if (action.equals("BROADCAST_SET_SD_FORMAT")) {
				int status = intent.getIntExtra("status", 1);

				// With version 0 there is no format poll: the status message is shown, and only
				// the literal status 66816 triggers a fresh space query to refresh the chart.
				if (Const.Current_version == 0) {
					MessageToast.show2(MemoryActivity.this, status);

					if (status == 66816) {
						openProgressDialog(getString(R.string.get_data),
								getString(R.string.please_wait));

						Thread t = new Thread() {
							public void run() {
								boolean ret = ((MessageService) service).send(cmd.GetSDSpace()
										.toString());
								Log.d("Brook", "cmd.GetSDSpace()  1111111");
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													MemoryActivity.this,
													getString(R.string.get_data_fail),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
					}
				} else if (MessageToast.isCommandSuccess(status)) {
					Log.d("kvt", "MessageToast.isCommandSuccess(status)");
					// Resetting the count gives each new format a full 500 polls; the replies are
					// handled by sdformatWaitRecevier.
					mFormatWaitCount = 0;
					openProgressDialog(getString(R.string.SD_is_formatting),
							getString(R.string.please_wait));

					Thread t = new Thread() {
						public void run() {
							boolean ret = ((MessageService) service).send(cmd.getFormatStatus()
									.toString());
							Log.d("kvt", "ret(status)");
							if (!ret) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d("kvt", "ret(false)");
										closeProgressDialog();
										Toast.makeText(MemoryActivity.this,
												getString(R.string.SD_format_error),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};
					t.start();
				}else{
					MessageToast.show2(MemoryActivity.this, status);
				}
			} else if (action.equals("BROADCAST_SET_SD_TEST")) {
				int status = intent.getIntExtra("status", 1);
				if (MessageToast.isCommandSuccess(status)) {
					// Resetting the count gives each new test a full 500 polls; this first
					// getSdTest request starts the loop in sdTestWaitReceiver.
					mSdTestWaitCount = 0;
					openProgressDialog(getString(R.string.sd_card_performance_is_tesing),
							getString(R.string.please_wait));

					Thread t = new Thread() {
						public void run() {
							boolean ret = ((MessageService) service).send(cmd.getSdTest()
									.toString());
							if (!ret) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(MemoryActivity.this,
												getString(R.string.sd_card_tesing_failed),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};
					t.start();
				} else {
					MessageToast.show2(MemoryActivity.this, status);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * When the service connects, the activity stores it, opens a progress dialog and sends
	 * GetSDSpace from a background thread; the reply is handled by the BROADCAST_GET_SD_SPACE
	 * branch of the shared receiver.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}

		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder)
					.getService();
			openProgressDialog(getString(R.string.get_data),
					getString(R.string.please_wait));
			Thread t = new Thread() {
				public void run() {
					boolean ret = ((MessageService) service).send(cmd
							.GetSDSpace().toString());

					if (!ret) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(MemoryActivity.this,
										getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			t.start();
		}
	};

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only while isBinded is true, and clears the flag so pending poll threads stop
	 * sending.
	 */
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Each call builds a new indeterminate dialog and replaces the pDialog reference.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(MemoryActivity.this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**
	 * Does nothing when no dialog has been opened yet or the current one is already dismissed.
	 */
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Shows the speed-test result text with a single OK button that cancels the dialog.
	 */
	private void showSDTestDialog(String testResult) {

		final CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(R.string.sdcard_test);
		dialog.setMessage(testResult);
		dialog.setNegativeButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dialog.show();
	}

	/**
	 * Asks for confirmation before formatting. OK opens a progress dialog and sends SetSDFormat
	 * from a background thread, and the reply arrives as BROADCAST_SET_SD_FORMAT. Cancel only
	 * closes the dialog.
	 */
	private void showFormatDialog() {
		final CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.format_device_sd_scard_title));
		dialog.setMessage(getString(R.string.format_device_sd_scard_message));
		dialog.setPositiveButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openProgressDialog(getString(R.string.setting_title),
								getString(R.string.please_wait));

						Thread t = new Thread() {
							public void run() {
								boolean ret = ((MessageService) service).send(cmd.SetSDFormat().toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													MemoryActivity.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();
						// The confirmation closes right away while the send runs in the
						// background.
						dialog.cancel();
					}
				});
		dialog.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dialog.setIsError(false);
		dialog.show();
	}
}
