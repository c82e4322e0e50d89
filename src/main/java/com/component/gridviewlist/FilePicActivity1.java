/*
 * Shows a grid of the picture files stored on a device and lets the user download, preview or
 * delete each one through the bound MessageService. Once the service connects, an index file is
 * requested. Its arrival (BROADCAST_GET_INDEX_FILE) makes addItem rebuild filesList from the .jpg
 * names and start addThumbnailItem, which queues the visible positions with the DownloadFileUtil1
 * helper. Tapping a cell broadcasts BROADCAST_DOWNLOAD, which pauses that queue through its
 * force-stop flag, waits for it to settle and opens a choice dialog. Each choice sends a command
 * from a worker thread, and the single receiver handles the replies and restarts the queue.
 * filesList, total_count, gl_tmpImgPosition and downloadFileUtil are shared by the receiver, the
 * dialogs and the worker threads. downloadFileUtil is null until the service connects and again
 * after the back key or title icon drops it.
 */
package com.component.gridviewlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.DownloadFileUtil1;
import com.talrinex.smarp.DownloadObject;
import com.talrinex.smarp.R;
import com.service.MessageService;
import com.squareup.picasso.Clear;
import com.squareup.picasso.Picasso;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilePicActivity1 extends Activity{
	private int ACTIVITY_REMAIN_TIME = 1000;
	GridView mGridView = null;
	ImageView mImageNoData = null;
	/**
	 * Index in filesList of the picture shown in the preview dialog. BROADCAST_DOWNLOAD and
	 * BROADCAST_DOWNLOAD_SHOW_PICTURE set it, and the left and right arrows step it by one.
	 */
	int gl_tmpImgPosition = 0;

	DeviceCommand cmd = new DeviceCommand();
	private boolean isBinded = false;
	/**
	 * Thumbnail download queue. It is null until onServiceConnected creates it and is set back to
	 * null by dropDownloadFileUtil, so most users check it for null first.
	 */
	DownloadFileUtil1 downloadFileUtil;
	int gl_record_file_count = 0;
	int gl_download_thumbnail_index = 0;
	long gl_retryTimeStart = 0;
	/**
	 * The visible window of the grid, copied from onScroll and read by addThumbnailItem to choose
	 * which positions to queue.
	 */
	int gl_listFirstVisibleItem = 0;
	int gl_listVisibleItemCount = 0;
	int gl_listTotalItemCount = 0;
	private boolean gl_getThumbnail = false;
	/**
	 * Set by every button of the choice dialog and read by its dismiss listener to tell a button
	 * press from a plain dismissal.
	 */
	boolean gl_isCancelByOption = false;
	/**
	 * Selects the first branch of addThumbnailItem. It is set in onStart and after a delete
	 * succeeds, and that branch clears it.
	 */
	boolean gl_isAdditemByRenewList = false;

	private long gl_remainTime = 0;
	/**
	 * Latest value from BROADCAST_SEED. It stays 0 until that broadcast arrives and is compared
	 * with the stored seed when an index file comes in.
	 */
	int gl_global_seed = 0;
	/**
	 * Row to remove when BROADCAST_DELETE_FILE reports status 69888. It is written by the Delete
	 * button before the delete command is sent.
	 */
	private int mDeletePosition = 0;

	SharedPreferences prefs;

	private PowerManager.WakeLock mWakeLock;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> filesList;
	SimpleAdapter gridViewAdapter;
	ProgressDialog pDialog;
	ProgressDialog pWaitThumDialog;
	Dialog dialogPic;
	ImageView pic;
	ImageView img_left;
	ImageView img_right;
	RelativeLayout ll_dialog_progress;
	RelativeLayout rl_progress_wait;
	TextView title_text;
	TextView tv_filename;
	ProgressDialog gl_loading_view;

	Handler gl_uiHandler;
	Handler gl_Handler;

	private Service service;
	/**
	 * One receiver handles every action registered in onCreate. It runs on the main thread, so the
	 * list and view changes here need no posting.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Runs before the action is tested, so any of these broadcasts, even BROADCAST_SEED,
			// closes the current progress dialog.
			closeProgressDialog();
			if (action.equals("BROADCAST_GET_INDEX_FILE")) {
				int tmpSDisFull = intent.getIntExtra("sdisfull", 0);
				if (tmpSDisFull == 1)
					Toast.makeText(FilePicActivity1.this,
							getString(R.string.sd_full), Toast.LENGTH_SHORT)
							.show();

				// The old rows are dropped here because addItem only appends. Without this, every
				// index reply would duplicate the grid.
				filesList.clear();

				// Acknowledges the received index file to the device. Like every send in this
				// class, it runs on a worker thread rather than the main thread.
				Thread t = new Thread() {
					@Override
					public void run() {
						((MessageService) service)
								.send(cmd.DownloadFileFinish(
										"filelist.txt",
										7, 0)
										.toString());
					}
				};
				t.start();

				// The thumbnail cache is wiped only when the seed differs from the stored one, and
				// the seed is then stored for the next run. Example: stored 5 and seed 7 deletes
				// the folder and stores 7, and a later reply with seed 7 keeps the cache.
				int currentSeed = prefs.getInt(
						"SHARED_PREFERENCE_PIC_SEED", 0);
				if (gl_global_seed != currentSeed) {
					deleteAll(new File(MessageService.PIC_THUMBNAILPICTURE_TEMP));
				}
				prefs.edit()
						.putInt("SHARED_PREFERENCE_PIC_SEED",
								gl_global_seed).commit();

				// Picasso's memory cache is cleared so that cells reusing the same file paths do
				// not show bitmaps decoded before the wipe.
				Clear.ClearCache(Picasso.with(FilePicActivity1.this));
				addItem(Const.pic_file_index_path);

			} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {

				// Only tag 2 restarts the thumbnail queue, clearing the force-stop flag first so
				// StartDownload is not held back.
				int tag = intent.getIntExtra("tag", 0);
				if (tag == 2) {
					if (downloadFileUtil == null)
						return;
					downloadFileUtil.setForceStopFlag(false);
					downloadFileUtil.StartDownload();
				}

			} else if (action.equals("BROADCAST_DOWNLOAD")) {
				// Sent by a grid tap. The queue is told to stop and the overlay blocks touches
				// while the current thumbnail finishes.
				final String filename = intent.getStringExtra("filename");
				final int pos = intent.getIntExtra("position", 0);
				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(true);
				}
				rl_progress_wait.setVisibility(View.VISIBLE);

				// After one second, a worker polls the queue state so the main thread is not
				// blocked, then opens the choice dialog on the UI thread.
				gl_Handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						Thread checkThumbnailThread = new Thread(
								new Runnable() {
									public void run() {
										boolean isThumbnailDownloading = true;
										int retrycount = 0;
										// With no helper the wait is skipped and the dialog opens
										// at once.
										if (downloadFileUtil != null) {
											// Polls every 100 ms while the state is neither the
											// finish reply's nor idle and leaves as soon as it is
											// either, or after 100 passes (about 10 s).
											while (isThumbnailDownloading) {

												if (downloadFileUtil
														.getDownloadState() != DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER
														&& downloadFileUtil
																.getDownloadState() != DownloadFileUtil1.STAE_OF_NONE && retrycount < 100) {

													try {
														Thread.sleep(100);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													retrycount++;
												}

												else if (retrycount == 100) {
													break;
												} else
													break;
											}
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rl_progress_wait
														.setVisibility(View.GONE);
												openSelectDialog(
														getString(R.string.select_mode_title),
														getString(R.string.select_mode_message),
														filename, pos);
												gl_tmpImgPosition = pos;
												checkImgSwitchButton(pos);
											}
										});

									}
								});
						checkThumbnailThread.start();

					}
				}, 1000);

			} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
				final String filename = intent.getStringExtra("filename");
				int status = intent.getIntExtra("status", 1);
				final int tag = intent.getIntExtra("tag", 0);
				// Tag 3 is forwarded to BROADCAST_OPEN_LOCAL_FILE only while the preview dialog is
				// showing. Tags 0 and 2 show a status toast instead.
				if (tag == 3) {
					if (dialogPic != null && dialogPic.isShowing()) {
						Intent bro = new Intent("BROADCAST_OPEN_LOCAL_FILE");
						bro.putExtra("filename", filename);
						sendBroadcast(bro);

					}
				} else if (tag == 0
						|| tag == 2) {

					MessageToast.show2(FilePicActivity1.this, status);
				}

				// The finish reply is sent back with the same file name and tag. The thread is
				// built for every tag but started only for tags 0, 2 and 3.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						((MessageService) service).send(cmd
								.DownloadFileFinish(filename,
										2,
										tag).toString());
					}
				});
				if (tag == 2
						|| tag == 0
						|| tag == 3)
					t.start();

			} else if (action.equals("BROADCAST_DELETE_FILE")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(FilePicActivity1.this, status);
				downloadFileUtil.setForceStopFlag(false);
				// The row is removed only for this status. Other statuses just show the toast and
				// restart the queue below.
				if (status == 69888) {
					gl_isAdditemByRenewList = true;

					// Removal is posted to the UI thread, and the bounds check guards against a
					// stale index. Example: with 5 rows and mDeletePosition 5, nothing is removed.
					Thread t = new Thread() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mDeletePosition != -1
											&& (mDeletePosition) < filesList
													.size()) {
										filesList.remove(mDeletePosition);
										// total_count is kept equal to the row count because
										// checkImgSwitchButton uses it to find the last picture.
										total_count--;
										gridViewAdapter.notifyDataSetChanged();
									}
								}
							});
						}
					};
					t.start();

				}

				// The queue resumes after every delete reply, whatever its status.
				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(false);
					downloadFileUtil.StartDownload();
				}
			} else if (action
					.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(FilePicActivity1.this, status);

			} else if (action
					.equals("BROADCAST_DOWNLOAD_SHOW_PICTURE")) {
				// Sent by the Preview button and by the dialog arrows. ll_dialog_progress is still
				// null until openDialog first runs.
				if (ll_dialog_progress != null)
					ll_dialog_progress.setVisibility(View.VISIBLE);

				final String filename = intent.getStringExtra("filename");
				gl_tmpImgPosition = intent.getIntExtra("position", 0);

				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(true);
				}
				rl_progress_wait.setVisibility(View.VISIBLE);
				// The download thread is only built here. The delayed runnable below starts it
				// only when no usable local copy exists.
				final Thread t = new Thread() {
					@Override
					public void run() {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								openProgressDialog(getString(R.string.get_data),
										getString(R.string.please_wait));
							}
						});

						((MessageService) service).setDownloadFile(filename,
								false);
						((MessageService) service)
								.setDownloadFileType(3);
						boolean ret = ((MessageService) service)
								.send(cmd.DownloadFile(filename, 0,
										2,
										3)
										.toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FilePicActivity1.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};

				// After 600 ms the preview dialog is opened or reused and the arrows are updated.
				// Then either the local copy is shown or the download starts.
				gl_Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_progress_wait.setVisibility(View.GONE);

						openDialog();
						checkImgSwitchButton(gl_tmpImgPosition);

						// A local copy counts only from 1024 bytes up (see isFileExist). A smaller
						// or missing file is fetched again.
						if (isFileExist(Const.download_path + "/tmp/"
								+ filename)) {
							Intent bro = new Intent(
									"BROADCAST_OPEN_LOCAL_FILE");
							bro.putExtra("filename", filename);
							sendBroadcast(bro);
						} else {
							t.start();
						}
					}
				}, 600);

			} else if (action.equals("BROADCAST_OPEN_LOCAL_FILE")) {
				final String filename = intent.getStringExtra("filename");
				// The image is loaded only while the preview is open. If decoding fails, the
				// exception is swallowed and the previous bitmap stays, but the title still takes
				// the name.
				if (dialogPic != null && dialogPic.isShowing()) {
					try {
						Bitmap bmp = getBitmapFromFile(MessageService.PIC_THUMBNAILPICTURE_TEMP
								+ "/" + filename);
						if (bmp != null && pic != null) {
							pic.setImageBitmap(bmp);
						}
						ll_dialog_progress.setVisibility(View.GONE);
					} catch (Exception ee) {
					}
					title_text.setText(filename);
				}
			} else if (action.equals("BROADCAST_RENEW_LIST")) {
				// Redrawing makes getView check again each row whose thumbnailFinish is still
				// false.
				gridViewAdapter.notifyDataSetChanged();
			} else if (action
					.equals("BROADCAST_SD_CARD_IS_READING")) {
				closeProgressDialog();
			} else if (action
					.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
				closeProgressDialog();
			} else if (action.equals("BROADCAST_SEED")) {
				int seed = intent.getIntExtra("seed", 0);
				// Only stored here. It takes effect when the next index file arrives.
				gl_global_seed = seed;
				Log.d("Jasper", "Seed =" + seed);
			}
		}
	};

	/**
	 * Number of .jpg rows. addItem counts it from zero and each successful delete lowers it by
	 * one.
	 */
	int total_count = 0;
	/**
	 * Acquires at most one lock and keeps the screen on from onStart until onStop releases it.
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock == null)
		{
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		gl_remainTime = System.currentTimeMillis();
	}

	/**
	 * Nulling the field lets the next onStart acquire a new lock.
	 */
	private void releaseWakeLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onStart() {
		// Until onScroll reports real values, addThumbnailItem queues positions 0 to 2.
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;

		super.onStart();
		gl_getThumbnail = true;

		// Makes the first thumbnail pass after a start take the first branch of addThumbnailItem.
		gl_isAdditemByRenewList = true;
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
		setContentView(R.layout.activity_file);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		downloadFileUtil = null;

		// Both handlers are created on the main thread without a looper argument, so their
		// runnables run on the main thread.
		gl_uiHandler = new Handler();
		gl_Handler = new Handler();
		mInflater = LayoutInflater.from(this);
		initTitleBar();
		initListView();

		// Binding is asynchronous, and onServiceConnected is delivered on the main thread after
		// onCreate returns. The receivers below are therefore registered before the index request
		// goes out.
		doBind();
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_GET_INDEX_FILE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_DELETE_FILE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_SHOW_PICTURE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_OPEN_LOCAL_FILE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_SD_CARD_IS_READING"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_SD_CARD_DOES_NOT_EXIST"));

		MessageService.registerAppReceiver(this, receiver, new IntentFilter(
				"BROADCAST_RENEW_LIST"));

		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SEED"));

	}
	/**
	 * Deletes depth first so each directory is empty before it is removed. A missing path does
	 * nothing. If listFiles returns null, the directory is left in place.
	 */
	public void deleteAll(File path) {
		if (!path.exists()) {
			return;
		}
		if (path.isFile()) {
			path.delete();
			return;
		}
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteAll(files[i]);
			}
			path.delete();
		}
	}

	/**************************************************
	 * 執行緒
	 **************************************************/
	Runnable addThumbnailItem = new Runnable() {
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					// With no helper there is nothing to queue, so only the overlay is hidden.
					if (downloadFileUtil == null) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							}
						});
					} else if (gl_isAdditemByRenewList) {
						gl_isAdditemByRenewList = false;
						if (downloadFileUtil != null) {
							// Puts the helper into its queueing mode before the positions are
							// added. The flag is cleared just before StartDownload.
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						int tmpTop1 = gl_listFirstVisibleItem;
						int tmpBot1 = tmpTop1 + gl_listVisibleItemCount - 1;

						for (int i = tmpBot1; i >= tmpTop1; i--) {
							addItemInList(i);
						}

						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(false);

							downloadFileUtil.StartDownload();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							}
						});
					} else {
						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						int tmpTop = gl_listFirstVisibleItem;
						int tmpBot = tmpTop + gl_listVisibleItemCount - 1;

						for (int i = tmpBot; i >= tmpTop; i--) {
							if (downloadFileUtil != null)
								addItemInList(i);
						}

						downloadFileUtil.setPutThumbnailFlag(false);
						downloadFileUtil.StartDownload();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			});

			t.start();

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbind();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			if (downloadFileUtil == null) {
				finish();
				return false;
			} else {

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Never set to false, so only the breaks below leave the loop.
						boolean isCheckThumbnail = true;
						if (downloadFileUtil != null) {
							downloadFileUtil
									.setForceStopFlag(true);
						}

						// The dialog is created through runOnUiThread from this worker. The later
						// dismiss is posted the same way, so it runs after the show even if the
						// loop ends at once.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pWaitThumDialog = new ProgressDialog(
										FilePicActivity1.this);
								pWaitThumDialog
										.setMessage(getString(R.string.please_wait));
								pWaitThumDialog.show();
							}
						});

						int whileCount = 0;
						while (isCheckThumbnail) {
							// Waits for the finish reply's or the idle state, polling every 100
							// ms. After 100 busy passes, about 10 seconds, it gives up, drops the
							// helper and finishes anyway. A second back's wait may have dropped the helper
							// already, which ends this one too.
							DownloadFileUtil1 util = downloadFileUtil;
							if (util != null && util
									.getDownloadState() != DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER
									&& util
											.getDownloadState() != DownloadFileUtil1.STAE_OF_NONE) {

								if (whileCount == 100) {

									Log.d("Jasper", "thumbnail block 10 sec exit");
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
									dropDownloadFileUtil();
									finish();
									break;
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								whileCount++;
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pWaitThumDialog.dismiss();
									}
								});
								Log.d("Jasper", "close thumbnail ok finish");
								dropDownloadFileUtil();
								finish();
								break;
							}
						}
					}
				});

				t.start();

			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unregisters and drops the thumbnail helper once: the waits of the back key and the title
	 * icon may both get here.
	 */
	private synchronized void dropDownloadFileUtil() {
		if (downloadFileUtil != null) {
			downloadFileUtil.unRegisterReceiver();
			downloadFileUtil = null;
		}
	}

	/**************************************************
	 * 初始化TitleBar
	 **************************************************/
	private void initTitleBar() {
		// This overlay's touch listener returns true, so while it is visible it swallows taps
		// meant for the grid below it.
		rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
		rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.device_photo_file);
		ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		// Runs the same wait as the back key, but its please-wait dialog cannot be cancelled.
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (downloadFileUtil == null) {
					finish();
				} else {

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							boolean isCheckThumbnail = true;
							if (downloadFileUtil != null) {
								downloadFileUtil.setForceStopFlag(true);
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pWaitThumDialog = new ProgressDialog(
											FilePicActivity1.this);
									pWaitThumDialog
											.setMessage(getString(R.string.please_wait));
									pWaitThumDialog.setCancelable(false);
									pWaitThumDialog.show();
								}
							});

							int whileCount = 0;
							while (isCheckThumbnail) {
								DownloadFileUtil1 util = downloadFileUtil;
								if (util != null && util
										.getDownloadState() != DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER
										&& util
												.getDownloadState() != DownloadFileUtil1.STAE_OF_NONE) {

									if (whileCount == 100) {

										Log.d("Jasper", "thumbnail block 10 sec exit");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												pWaitThumDialog.dismiss();
											}
										});
										dropDownloadFileUtil();
										finish();
										break;
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									whileCount++;
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
									Log.d("Jasper", "close thumbnail ok finish");
									dropDownloadFileUtil();
									finish();
									break;
								}
							}
						}
					});

					t.start();

				}

			}
		});
	}

	@Override
	public void onBackPressed() {

		// Asks the queue to stop and shows the overlay, then lets the default handling finish the
		// activity without waiting for the queue to settle.
		System.gc();
		if (downloadFileUtil != null) {
			downloadFileUtil.setForceStopFlag(true);
		}
		rl_progress_wait.setVisibility(View.VISIBLE);
		super.onBackPressed();

	}

	/**************************************************
	 * 初始化ListView
	 **************************************************/
	private void initListView() {
		mGridView = (GridView) findViewById(R.id.gridView);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Any pending run is removed first, so a burst of scroll stops queues thumbnails
				// only once, 500 ms after the last stop.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 手指离开影像文件列表的时候，开启缩图执行绪，执行显示可见区域缩图。
					gl_Handler.removeCallbacks(addThumbnailItem);
					if (gl_listTotalItemCount == 0) // 没有影像文件的时候不执行启动缩图执行绪
						break;
					if (downloadFileUtil != null) {
						downloadFileUtil.setPutThumbnailFlag(true);
						gl_Handler.postDelayed(addThumbnailItem, 500);
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				gl_listFirstVisibleItem = firstVisibleItem;
				gl_listVisibleItemCount = visibleItemCount;
				gl_listTotalItemCount = totalItemCount;
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The tap is sent as a broadcast, so the same receiver path handles it as other
				// sources.
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename",
						(String) filesList.get(position).get("text"));
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		});
		mImageNoData = (ImageView) findViewById(R.id.image_no_data);
		filesList = new ArrayList<>();
		// The adapter binds filesList. getView is overridden so each picture comes from disk
		// through Picasso rather than from the "image" value.
		gridViewAdapter = new SimpleAdapter(this, filesList,
				R.layout.gridview_item, new String[] { "image", "text" },
				new int[] { R.id.image, R.id.text }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder mHolder;
				// Recycled cells keep their child views in the ViewHolder tag, so findViewById
				// runs only once per inflated cell.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.gridview_item, null);
					mHolder = new ViewHolder();
					mHolder.image = (ImageView) convertView
							.findViewById(R.id.image);
					mHolder.text = (TextView) convertView.findViewById(R.id.text);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				mHolder.text.setText(filesList.get(position)
						.get("text")
						+ "");
				// Thumbnails are expected under download_path/tmp/pic/ under the row's file name.
				File f = new File(
						Const.download_path
								+ "/tmp/pic/"
								+ filesList.get(position).get(
								"text"));

				// Once true, the file is loaded without reading it again.
				boolean tmpThumbnailFlag = (Boolean) filesList
						.get(position).get("thumbnailFinish");
				if (tmpThumbnailFlag) {
					Picasso.with(FilePicActivity1.this)
							.load(f)
							.resize(240,
									135)
							.noPlaceholder().into(mHolder.image);

				} else {
					if (f.exists()) {
						// Reads the whole file just to look at its last two bytes. Until the file
						// ends with the marker it counts as still being written and is checked
						// again on the next bind, showing the default picture meanwhile. Once it
						// does, thumbnailFinish is set so later binds load it directly.
						byte[] bytes = new byte[(int) f.length()];
						try {
							BufferedInputStream buf = new BufferedInputStream(
									new FileInputStream(f));
							buf.read(bytes, 0, bytes.length);
							buf.close();
							// a complete JPEG ends with the EOI marker FF D9
							if (bytes.length > 1 && bytes[bytes.length - 2] == (byte) 0xFF
									&& bytes[bytes.length - 1] == (byte) 0xD9) {
								Picasso.with(FilePicActivity1.this)
										.load(f)
										.resize(240,
												135)
										.noPlaceholder().into(mHolder.image);
								filesList.get(position).put("thumbnailFinish", true);

							} else
								Picasso.with(FilePicActivity1.this)
										.load(R.drawable.def_photo_img)
										.resize(240,
												135)
										.noPlaceholder().into(mHolder.image);
						} catch (Exception ee) {
						}
					} else
						Picasso.with(FilePicActivity1.this)
								.load(R.drawable.def_photo_img)
								.resize(240,
										135)
								.noPlaceholder().into(mHolder.image);
				}

				return convertView;
			}
		};
		mGridView.setAdapter(gridViewAdapter);
	}

	/**
	 * Returns null when the file is missing or cannot be decoded. An IOException is printed and
	 * also gives null.
	 */
	private Bitmap getBitmapFromFile(String path) {
		Bitmap cameraBitmap = null;
		File cameraFile = new File(path);
		if (cameraFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			try {
				FileInputStream in = new FileInputStream(cameraFile.getAbsolutePath());
				cameraBitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cameraBitmap;
	}

	private void addItemInList(int position, int count) {
		if (downloadFileUtil == null)
			return;
	}

	/**
	 * Queues one thumbnail request carrying the row's name and position. An index past the list
	 * end, or any other exception, is swallowed and nothing is queued.
	 */
	private void addItemInList(int position) {
		if (downloadFileUtil == null)
			return;
		try {
			String fileName = (String) filesList.get(position).get("text");
			if (fileName != null) {
				DownloadObject obj = new DownloadObject(fileName,
						DownloadFileUtil1.PIC_THUMBNAIL, position);
				downloadFileUtil.putNodeFile(obj,
						DownloadFileUtil1.PIC_THUMBNAIL);
			}

		} catch (Exception ee) {

		}
	}

	/**
	 * True only for an existing file of at least 1024 bytes. Example: an 800-byte file returns
	 * false.
	 */
	private boolean isFileExist(String path) {
		File mFilePath = new File(path);
		return mFilePath.exists() && mFilePath.length() >= 1024L;
	}

	/********************************************************************************
	 * 提醒視窗
	 ********************************************************************************/
	private void openSelectDialog(String title, String message,
								  final String filename, final int position) {
		// Reset on each opening so a dismissal is not taken for an earlier button press.
		gl_isCancelByOption = false;
		// 產生一個Builder物件
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		// 設置Dialog的標題
		builder.setTitle(title);
		View choose_view = getLayoutInflater()
				.inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		// 把这个布局添加到对话框中
		builder.setView(choose_view);
		// 設置Positive按鈕
		builder.setPositiveButton(getString(R.string.download),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Download: sends DownloadFile with type 2. BROADCAST_DOWNLOAD_FILE
						// reports the result later.
						Thread t = new Thread() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										openProgressDialog(
												getString(R.string.get_data),
												getString(R.string.please_wait));
									}
								});
								((MessageService) service).setDownloadFile(
										filename, false);
								((MessageService) service)
										.setDownloadFileType(2);
								boolean ret = ((MessageService) service)
										.send(cmd.DownloadFile(filename, 0,
												2,
												2)
												.toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													FilePicActivity1.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};
						t.start();

						gl_isCancelByOption = true;

					}
				});
		// 設置Neutral按鈕
		builder.setNeutralButton(getString(R.string.preview),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Preview reuses the BROADCAST_DOWNLOAD_SHOW_PICTURE path with this row's
						// name and position.
						gl_isCancelByOption = true;
						Intent intent = new Intent(
								"BROADCAST_DOWNLOAD_SHOW_PICTURE");
						intent.putExtra("filename", filename);
						intent.putExtra("position", position);
						sendBroadcast(intent);
					}
				});

		builder.setNegativeButton(getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete: the row is removed only when BROADCAST_DELETE_FILE reports
						// success.
						Thread t = new Thread() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										openProgressDialog(
												getString(R.string.get_data),
												getString(R.string.please_wait));
									}
								});

								// Stored before the delete is sent:
								// BROADCAST_DELETE_FILE removes the entry at this index.
								mDeletePosition = position;
								((MessageService) service).setDownloadFile(
										filename, false);
								boolean ret = ((MessageService) service)
										.send(cmd.DeleteFile(
												filename,
												2)
												.toString());
								if (!ret) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(
													FilePicActivity1.this,
													getString(R.string.send_command_fail),
													Toast.LENGTH_SHORT).show();
										}
									});

								}
							}
						};
						t.start();

						gl_isCancelByOption = true;
					}
				});

		CamAlertDialog tmpDialog = builder.show();
		tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every button sets gl_isCancelByOption, so the queue is resumed here only when
				// the dialog is dismissed by back or an outside touch.
				if (!gl_isCancelByOption) {

					downloadFileUtil.setForceStopFlag(false);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (downloadFileUtil != null) {
								downloadFileUtil.StartDownload();
							}
						}
					});
					t.start();

				}
			}
		});
		// Touching outside also dismisses the dialog, which resumes the queue through the listener
		// above.
		tmpDialog.setCanceledOnTouchOutside(true);

	}
	/**************************************************
	 * 綁定服務
	 **************************************************/
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// isBinded holds what bindService returned, so doUnbind only unbinds a binding that was
		// made.
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**************************************************
	 * 取消綁定服務
	 **************************************************/
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Creates the thumbnail helper for pictures, then requests the index file from a
			// worker thread.
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			downloadFileUtil = new DownloadFileUtil1((MessageService) service,FilePicActivity1.this);
			downloadFileUtil
					.setDownloadThumbnailType(DownloadFileUtil1.PIC_THUMBNAIL);
			Thread t = new Thread() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openProgressDialog(getString(R.string.get_data),
									getString(R.string.please_wait));
						}
					});

					((MessageService) service).getList();
					((MessageService) service).setIndexfileTag(MessageService.PICTURE_INDEX);
					boolean ret = ((MessageService) service).send(cmd
							.GetIndexFile(1).toString());
					// Starts the 15 s window in which addItem retries while the card is still
					// being read.
					gl_retryTimeStart = System.currentTimeMillis();
					if (!ret) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(FilePicActivity1.this,
										getString(R.string.get_data_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			t.start();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**************************************************
	 * 開新ProgressDialog
	 **************************************************/
	private void openProgressDialog(String title, String msg) {
		// Each call makes a new dialog and overwrites pDialog, so closeProgressDialog dismisses
		// only the latest one.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	/**************************************************
	 * 關閉ProgressDialog
	 **************************************************/
	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**************************************************
	 * 開新Dialog
	 **************************************************/
	private void openDialog() {
		// If the preview is already showing, it is reused. Only the image, title and arrows
		// change.
		if (dialogPic == null || !dialogPic.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = LayoutInflater.from(this).inflate(
					R.layout.dialog_motion_img, null);
			tv_filename = (TextView) dialogView
					.findViewById(R.id.tv_filename);
			pic = (ImageView) dialogView.findViewById(R.id.motion_img);
			img_right = (ImageView) dialogView.findViewById(R.id.img_right);
			ll_dialog_progress = (RelativeLayout) dialogView
					.findViewById(R.id.ll_progress);
			ll_dialog_progress.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			img_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ll_dialog_progress.setVisibility(View.VISIBLE);
					// Not bounds-checked here. It relies on checkImgSwitchButton hiding this arrow
					// at position total_count - 1.
					gl_tmpImgPosition++;
					Intent intent = new Intent(
							"BROADCAST_DOWNLOAD_SHOW_PICTURE");
					intent.putExtra("filename", (String) filesList
							.get(gl_tmpImgPosition).get("text"));
					intent.putExtra("position", gl_tmpImgPosition);
					sendBroadcast(intent);
				}
			});

			img_left = (ImageView) dialogView.findViewById(R.id.img_left);
			img_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ll_dialog_progress.setVisibility(View.VISIBLE);
					// Decremented before the check, so at 0 the index becomes -1 and no broadcast
					// is sent.
					gl_tmpImgPosition--;
					if (gl_tmpImgPosition >= 0) {
						Intent intent = new Intent(
								"BROADCAST_DOWNLOAD_SHOW_PICTURE");
						intent.putExtra("filename", (String) filesList
								.get(gl_tmpImgPosition).get("text"));
						intent.putExtra("position", gl_tmpImgPosition);
						sendBroadcast(intent);
					}

				}
			});

			ll_dialog_progress.setVisibility(View.VISIBLE);
			pic.setVisibility(View.VISIBLE);
			builder.setView(dialogView);
			dialogPic = builder.show();
			WindowManager.LayoutParams params = dialogPic.getWindow()
					.getAttributes();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The dialog is 320 px narrower than the screen and 16:9. Example: 1920 px gives 1600
			// × 900.
			params.width = metrics.widthPixels - 320;
			params.height = (int) (params.width * 9 / 16.0);
			dialogPic.getWindow().setAttributes(params);
			dialogPic.setCanceledOnTouchOutside(true);
			dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					title_text.setText(R.string.device_photo_file);
					// Closing the preview restores the title and restarts the thumbnail queue.
					if (!dialogPic.isShowing()) {
						System.gc();
						if (downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(false);
							downloadFileUtil.StartDownload();
						}
					}
				}
			});

		}
	}

	private void checkImgSwitchButton(final int position) {
		// Posted to the UI thread so worker threads can call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (position == 0) {
					if (img_left != null) {
						img_left.setVisibility(View.GONE);
					}
					if (img_right != null) {
						if (total_count == 1)
							img_right.setVisibility(View.GONE);
						else
							img_right.setVisibility(View.VISIBLE);
					}
				} else if (position == total_count - 1) {
					if (img_right != null) {
						img_right.setVisibility(View.GONE);
					}
					if (img_left != null) {
						img_left.setVisibility(View.VISIBLE);
					}
				} else {
					if (img_left != null) {
						img_left.setVisibility(View.VISIBLE);
					}
					if (img_right != null) {
						img_right.setVisibility(View.VISIBLE);
					}
				}
				// These two checks run after the branches above and decide the final state. Left
				// is hidden only at position 0 and right only at total_count - 1, so with one
				// picture both are hidden. total_count is counted in addItem and lowered by each
				// delete.
				if (img_left != null) {
					if (position == 0)
						img_left.setVisibility(View.GONE);
					else
						img_left.setVisibility(View.VISIBLE);
				}
				if (img_right != null) {
					if (position == total_count - 1)
						img_right.setVisibility(View.GONE);
					else
						img_right.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Holds an ImageView with a list position, a file path, a resource id and an update flag.
	 * clearImageView drops the view reference.
	 */
	class ImageObject {
		private ImageView iv;
		private boolean mIsupdate;
		private int mResId = 0;
		private int mPosition = 0;
		private String mPath = "";

		private ImageObject(ImageView imageview, int pos, String path) {
			iv = imageview;
			mIsupdate = false;
			mResId = 0;
			mPosition = pos;
			mPath = path;
		}

		public ImageView getImageView() {
			return iv;
		}

		public boolean isUpdate() {

			return mIsupdate;
		}

		public void setUpdateTag(boolean isUpdate) {
			mIsupdate = isUpdate;
		}

		public void setResId(int resId) {
			mResId = resId;
		}

		public int getResId() {
			return mResId;
		}

		public void setPath(String path) {
			mPath = path;
		}

		public String getPath() {
			return mPath;
		}

		public void clearImageView() {
			iv = null;
		}

	}

	private class ViewHolder {
		ImageView image;
		TextView text;
	}

	/**
	 * Reads the index file line by line and uses only the first comma-separated field. It appends
	 * a row for each .jpg name, sorts the rows and then starts the thumbnail pass.
	 */
	private void addItem(String path) {

		File file = new File(path);
		FileInputStream is;
		if (file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				if (rl_progress_wait.getVisibility() == View.VISIBLE)
					rl_progress_wait.setVisibility(View.GONE);
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line = "";
			// Recounted from zero because the receiver cleared filesList before calling this
			// method.
			total_count = 0;
			while (line != null) {

				try {
					line = reader.readLine();
					if (line != null) {
						String[] result = line.split(",");

						// Checked before the error test, so any first field containing "txt", such
						// as filelist.txt, is skipped.
						if (result[0].contains("txt"))
							continue;

						else if (result[0].contains("error")) {
							if (result[0].contains("exist")) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(FilePicActivity1.this,
												getString(R.string.please_input_sdcard),
												Toast.LENGTH_SHORT).show();
									}
								});
								continue;
							} else if (result[0].contains("reading")) {
								// A "reading" reply is retried one second later while less than 15
								// s have passed since the request. Example: a reply 9 s in
								// retries, and one at 16 s opens the failure dialog. Either way
								// the method returns without updating the grid.
								if (System.currentTimeMillis()
										- gl_retryTimeStart < 15000) {

									gl_uiHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Thread t = new Thread(
													new Runnable() {
														@Override
														public void run() {
															((MessageService) service)
																	.send(cmd.GetIndexFile(
																			1)
																			.toString());
														}
													});
											t.start();
										}
									}, 1000);

								} else {
									showGetSDCardFailDialog();
								}

								if (rl_progress_wait.getVisibility() == View.VISIBLE)
									rl_progress_wait.setVisibility(View.GONE);
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return;
							} else
								continue;

						} else {
							// The match is case-sensitive, so a name ending in ".JPG" is skipped.
							if (result[0].contains(".jpg")) {

								Map<String, Object> filesMap = new HashMap<>();
								filesMap.put("image", R.drawable.def_photo_img);
								filesMap.put("text", result[0]);
								filesMap.put("thumbnailFinish", false);
								filesList.add(filesMap);
								total_count++;
							}

							else {
								continue;
							}
						}
					} else
						break;
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
					continue;
				} catch (Exception ex) {
					ex.printStackTrace();
					line = null;
					continue;
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Plain string order, so "IMG10.jpg" sorts before "IMG2.jpg".
			Collections.sort(filesList, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					String name1 = (String) ((Map<String, Object>) lhs)
							.get("text");
					String name2 = (String) ((Map<String, Object>) rhs)
							.get("text");
					return name1.compareTo(name2);
				}

			});
			gl_record_file_count = total_count;

			if (mImageNoData != null)
				mImageNoData.setVisibility(View.GONE);
			gridViewAdapter.notifyDataSetChanged();

			// With no pictures, the no-data image is shown and no thumbnail pass starts.
			if (total_count == 0) {
				mImageNoData.setVisibility(View.VISIBLE);
				gridViewAdapter.notifyDataSetChanged();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (rl_progress_wait != null) {
							rl_progress_wait.setVisibility(View.GONE);
						}
					}
				});

			} else {

				// A short delay posts the pass to the main handler, which then hands the queueing
				// to its own thread.
				gl_Handler.postDelayed(addThumbnailItem, 10);
			}

		} else {
			// A missing index file only hides the overlay and leaves the grid empty.
			if (rl_progress_wait.getVisibility() == View.VISIBLE)
				rl_progress_wait.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown when the card is still reading after 15 s. OK finishes the activity, and an outside
	 * touch does not dismiss the dialog.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));
		dialog.setPositiveButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		dialog.setIsError(true);
		CamAlertDialog mAlertDialog = dialog.show();
		mAlertDialog.setCanceledOnTouchOutside(false);
	}
}
