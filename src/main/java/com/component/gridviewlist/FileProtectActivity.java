/*
 * Lists the protected video files held on a connected device, nine per list row, and drives
 * thumbnail downloads, full downloads, RTSP playback and deletion for them. When the
 * MessageService binds, onServiceConnected creates a DownloadFileUtil and asks the device for the
 * index file. The service answers through local broadcasts handled by receiver: addItem parses the
 * index into fileNames and mListViewData, then posts addThumbnailItem to queue thumbnail requests
 * for rows on screen. A BROADCAST_DOWNLOAD for a file pauses the thumbnail queue and opens a
 * dialog to download, play or delete it; the tag in later BROADCAST_DOWNLOAD_FILE_FINISH
 * broadcasts picks the next step. Leaving waits up to about 10 s for the thumbnail downloader to
 * go idle.
 */
package com.component.gridviewlist;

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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.DownloadFileUtil;
import com.talrinex.smarp.DownloadObject;
import com.talrinex.smarp.R;
import com.bravador.RTSPClient2;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FileProtectActivity extends Activity {

	ListView mListView = null;
	ImageView mImageNoData = null;
	/**
	 * Backing rows for listViewAdapter, one ListViewData per nine files; addItem fills it, and the
	 * index-file and zero-file paths clear it.
	 */
	List<ListViewData> mListViewData = new ArrayList<ListViewData>();
	ListViewAdapter listViewAdapter;
	ProgressDialog pDialog, pWaitThumDialog,gl_loading_view;
	/**
	 * Resume offset taken from an incomplete-download status and passed to the continue dialog;
	 * downloadFile sets it back to 0 after each full-download request.
	 */
	private int gl_download_pos =0;
	Handler gl_uiHandler,checkDownloadHandler;
	DeviceCommand cmd = new DeviceCommand();
	BitmapFactory.Options options;
	private boolean isBinded = false;
	/**
	 * Time of the last onStart; onBackPressed uses it with isFromPreview to ignore a back press
	 * within 500 ms of returning from playback.
	 */
	long gl_timeset = 0;
	/**
	 * Request code for RTSPClient2; onActivityResult checks it to set isFromPreview.
	 */
	static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;
	boolean isFromPreview = false;
	SharedPreferences prefs;
	/**
	 * Set when onServiceConnected sends the first index request; addItem retries a "reading" index
	 * only while less than 15000 ms have passed since this time.
	 */
	long gl_retryTimeStart = 0L;
	/**
	 * Number of video entries from the last parsed index; it also sizes gl_thumbnail.
	 */
	int gl_record_file_count = 0;
	/**
	 * Slot that getThumbnail writes into gl_thumbnail; its row is this value divided by 9. Reset
	 * to 0 after each successful index parse.
	 */
	int gl_download_thumbnail_index = 0;
	/**
	 * gl_isDownloadFinish is set from the status in BROADCAST_DOWNLOAD_FILE and read by the
	 * matching FINISH broadcast to decide whether to go on or report an incomplete download.
	 */
	boolean gl_isDownloadFinish = false,gl_isDownLoadCmdFail = false;
	String gl_currentDownloadFile = "";
	boolean gl_isopenRtsp = false;
	RelativeLayout rl_progress_wait;
	/**
	 * Last scroll position reported by onScroll; addThumbnailItem reads the first index and count
	 * to queue only the rows on screen. A total of 0 stops the idle handler from posting a
	 * thumbnail pass.
	 */
	int gl_listFirstVisibleItem = 0,gl_listVisibleItemCount=0,gl_listTotalItemCount=0;
	/**
	 * Set in onStart and after a delete status of 69888; the next addThumbnailItem run clears it
	 * and queues the first three rows instead of the visible ones.
	 */
	boolean gl_isAdditemByRenewList = false;
	boolean isRTSPclick = false;
	/**
	 * One bitmap per video, indexed like fileNames; addItem hands the same array to every row, so
	 * a slot written by getThumbnail shows in whichever row covers it.
	 */
	Bitmap[] gl_thumbnail;
	DownloadFileUtil downloadFileUtil;
	/**
	 * Seed taken from BROADCAST_SEED; on a successful index it is compared with the stored seed to
	 * decide whether the cached thumbnails are deleted. Stays 0 if no seed broadcast came.
	 */
	int gl_global_seed = 0;
	
	/**
	 * Posted on the UI handler 500 ms after scrolling stops and 10 ms after an index parse; the
	 * queuing itself runs on a new thread, and the wait overlay is hidden on every path.
	 */
	Runnable addThumbnailItem = new Runnable() {

		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// With no bound service there is no queue to fill, so only the overlay is
					// hidden.
					if (downloadFileUtil==null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (rl_progress_wait!=null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							}
						});
						return;
					}
					
					// Refresh path: rows 2, 1 and 0 are queued nine slots each, which covers
					// fileNames slots 26 down to 0. The two flags are set while queuing and
					// reversed before StartDownload is called.
					if (gl_isAdditemByRenewList) {
						gl_isAdditemByRenewList = false;
						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						for (int i = 2; i >= 0; i--) {
							addItemInList(i, 9);
						}
						downloadFileUtil.setPutThumbnailFlag(false);
						downloadFileUtil.setDownloadState(true);
						downloadFileUtil.StartDownload(15);
						openProgressLayout(false);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (rl_progress_wait!=null) {
									rl_progress_wait.setVisibility(View.GONE);
								}
							}
						});
					} else {
						// Visible-rows path, bottom row first. For example, first visible row 4
						// with 3 rows on screen gives tmpBot 6, so rows 6, 5 and 4 are queued.
						int tmpTop = gl_listFirstVisibleItem;
						int tmpBot = tmpTop + gl_listVisibleItemCount - 1;
						for (int i = tmpBot; i >= tmpTop; i--) {
							if (downloadFileUtil != null) {
								addItemInList(i, 9);
							}
						}
						downloadFileUtil.setPutThumbnailFlag(false);
						downloadFileUtil.setDownloadState(true);
						downloadFileUtil.StartDownload(16);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (rl_progress_wait!=null) {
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

	/**
	 * Handles all eleven actions registered in onCreate. The percent action only moves the
	 * download bar; every other action first dismisses pDialog and then branches on the action.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast_download_percent")) {
				int percent = intent.getIntExtra("percent", 0);
				// Marks that download data arrived, so the 20 s check posted by
				// openDownloadProgressDialog does not report a failure.
				isDownloadReceiveData = true;
				if (pDialog!=null ) {
					pDialog.setProgress(percent);
				}
			} else {
				closeProgressDialog();
				if (action.equals("BROADCAST_GET_INDEX_FILE")) {
					int status = intent.getIntExtra("status", 1);
					if (MessageToast.isCommandSuccess(status)) {
						int isSDfull = intent.getIntExtra("sdisfull", 0);
						if (isSDfull == 1) {
							Toast.makeText(FileProtectActivity.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
						}
						// The list and fileNames are reset before the new index file is parsed.
						mListViewData.clear();
						// A fresh array means no name from an earlier list survives; slots past
						// the new file count stay null.
						fileNames = new String[2000];
						// Acknowledges the index file download to the device on a worker thread
						// while the list is rebuilt on this thread.
						Thread t = new Thread() {
							public void run() {
								((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7).toString());
							};
						};
						t.start();

						// Cached protect thumbnails are deleted only when the seed from
						// BROADCAST_SEED differs from the one stored last time; the current seed
						// is then stored either way.
						int currentSeed = prefs.getInt("SHARED_PREFERENCE_PROTECT_SEED", 0);
						if (gl_global_seed != currentSeed) {
							deleteAll(new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP));
						}
						prefs.edit().putInt("SHARED_PREFERENCE_PROTECT_SEED", gl_global_seed).commit();
						addItem(Const.protect_file_index_path);
						gl_download_thumbnail_index = 0;
					}
				} else if (action.equals("BROADCAST_DOWNLOAD")) {
					// The thumbnail queue is force-stopped and the overlay shown; after 700 ms a
					// worker waits for the downloader to idle and then opens the download,
					// playback or delete dialog for this file, even if the wait timed out.
					final String filename = intent.getStringExtra("filename");
					if (downloadFileUtil!=null) {
						downloadFileUtil.setForceStopFlag(true);
					}
					// The overlay consumes touches (see initListView), so the list cannot be used
					// while the queue drains.
					rl_progress_wait.setVisibility(View.VISIBLE);
					gl_uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Thread checkThumbnailThread = new Thread(new Runnable() {
								
								@Override
								public void run() {
									int retrycount = 0 ;
									boolean isThumbnailDownloading = true;
									if (downloadFileUtil!=null) {
										
										// Waits until the download state is finished or idle, or 100 polls
										// (about 10 s) have passed.
										while(isThumbnailDownloading && retrycount < 100
												&& downloadFileUtil.getDownloadState() != DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
												&& downloadFileUtil.getDownloadState() != DownloadFileUtil.STAE_OF_NONE){
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												retrycount ++;
											}
									}
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											rl_progress_wait.setVisibility(View.GONE);
											openSelectDialog(getString(R.string.select_mode_title),getString(R.string.select_mode_message), filename);
										}
									});
								}
							});
							checkThumbnailThread.start();
						}
					}, 700);
				} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
					final String filename = intent.getStringExtra("filename");
					int status = intent.getIntExtra("status", 1);
					final int tag = intent.getIntExtra("tag", 0);
					// Tag 1 results are dropped here with no acknowledgement and no change to
					// gl_isDownloadFinish.
					if (tag == 1) {
						return;
					}
					// These status codes are compared exactly as the service reports them. Only
					// the incomplete-download status carries a resume position.
					if (status == 69376) {
						gl_isDownloadFinish = true;
					} else if (status == MessageToast.STATUS_DEVICE_ERROR) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(FileProtectActivity.this, getString(R.string.device_error), Toast.LENGTH_SHORT).show();
							}
						});
						// On a device error for an avi file, the jpg of the same name in
						// RECORD_FILE_THUMBNAIL is removed. replace changes every "avi" in the
						// name, e.g. avi_1.avi becomes avi_1.jpg → jpg_1.jpg.
						if (filename.contains("avi")) {
							String tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/" + new File(filename).getName().replace("avi", "jpg");
							File f = new File(tmpName);
							if (f.exists()) {
								f.delete();
							}
						}

						gl_isDownloadFinish = false;
					} else if (status == MessageToast.STATUS_DOWNLOAD_INCOMPLETE) {
						// A pos of 0 leaves the previous resume offset in place rather than
						// resetting it.
						int pos = intent.getIntExtra("pos", 0);
						if (pos != 0) {
							gl_download_pos = pos;
						}
						gl_isDownloadFinish = false;
					}
					// The acknowledgement carries the same filename and tag; it is sent only for
					// tags 0, 2 and 3.
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							((MessageService) service).send(cmd.DownloadFileFinish(filename, 2, tag).toString());
						}
					});
					if (tag == 0 || tag == 2 || tag == 3) {
						t.start();
					}
				} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {

					// Tag 2 follows a thumbnail fetch started from the select dialog, tag 3 the
					// full video download started by downloadFile or the continue dialog.
					final String filename = intent.getStringExtra("filename");
					final int tag = intent.getIntExtra("tag", 0);
					if (tag == 2) {
						if (gl_isDownloadFinish) {
							// Only after a finished status does the jpg name turn back into the
							// video name, e.g. clip.jpg becomes clip.avi, and the full download
							// starts.
							String tmpFileName = filename.replace("jpg", "avi");
							downloadFile(tmpFileName);
						} else {
							MessageToast.show2(FileProtectActivity.this, MessageToast.STATUS_DOWNLOAD_INCOMPLETE);
							// An incomplete jpg fetch ends the sequence and lets thumbnail
							// downloads resume.
							startDownloadThumbnail();
						}
					} else if (tag == 3) {
						if (gl_isDownloadFinish) {
							MessageToast.show2(FileProtectActivity.this, 69376);
							startDownloadThumbnail();
						} else {
							// A failed video download offers to resume from gl_download_pos, the
							// offset saved from the last incomplete status.
							openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), filename, gl_download_pos);
							MessageToast.show2(FileProtectActivity.this, MessageToast.STATUS_DOWNLOAD_INCOMPLETE);
						}
					}
				} else if (action.equals("BROADCAST_DELETE_FILE")) {
					// Shows the delete result and clears the force-stop flag. On status 69888 the
					// list is requested again and the next thumbnail pass is the refresh pass; on
					// any other status thumbnail downloads resume.
					int status = intent.getIntExtra("status", 1);
					MessageToast.show2(FileProtectActivity.this, status);
					downloadFileUtil.setForceStopFlag(false);
					if (status == 69888) {
						gl_isAdditemByRenewList = true;
						new Thread() {
							public void run() {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
									}
								});
								((MessageService) service).getList();
								((MessageService) service).setIndexfileTag(MessageService.PROTECT_INDEX);
								boolean ret = ((MessageService) service).send(cmd.GetIndexFile(2).toString());
								if (!ret) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											closeProgressDialog();
											Toast.makeText(FileProtectActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									// The overlay stays up until addItem or addThumbnailItem hides
									// it after the new index arrives.
									openProgressLayout(true);
								}
							};
						}.start();
					} else {
						if (downloadFileUtil!=null) {
							downloadFileUtil.setForceStopFlag(false);
							downloadFileUtil.StartDownload(17);
						}
					}
				} else if (action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
					int status = intent.getIntExtra("status", 1);
					MessageToast.show2(FileProtectActivity.this, status);

				} else if (action.equals("BROADCAST_RENEW_LIST")) {
					// Only redraws; mListViewData is not changed here.
					listViewAdapter.notifyDataSetChanged();
				} else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
					closeProgressDialog();
				} else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
					closeProgressDialog();
				} else if (action.equals("BROADCAST_SEED")) {
					gl_global_seed = intent.getIntExtra("seed", 0);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Marks a return from playback so that onBackPressed can ignore a back press that arrives
		// right after it.
		if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
			isFromPreview = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each return to the foreground sets gl_isAdditemByRenewList, so the next thumbnail pass
		// queues the first three rows.
		gl_timeset = System.currentTimeMillis();
		gl_isAdditemByRenewList = true;
		// The wake lock is held from onStart to onStop; acquireWakeLock does nothing if one is
		// already held.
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
		// The layout must be set before initTitleBar and initListView, which look up its views;
		// binding starts before the receivers are registered.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		gl_uiHandler = new Handler();
		checkDownloadHandler = new Handler();
		isFromPreview = false;
		initTitleBar();
		initListView();
		doBind();
		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;

		// Decoded thumbnails are half size in each dimension, e.g. a 640x480 jpg becomes 320x240.
		options.inSampleSize = 2;

		registerAppReceiver(new IntentFilter("BROADCAST_GET_INDEX_FILE"));
		registerAppReceiver(new IntentFilter("BROADCAST_DOWNLOAD"));
		registerAppReceiver(new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		registerAppReceiver(new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
		registerAppReceiver(new IntentFilter("BROADCAST_DELETE_FILE"));
		registerAppReceiver(new IntentFilter("broadcast_download_percent"));
		registerAppReceiver(new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
		registerAppReceiver(new IntentFilter("BROADCAST_SD_CARD_IS_READING"));
		registerAppReceiver(new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"));
		registerAppReceiver(new IntentFilter("BROADCAST_RENEW_LIST"));
		registerAppReceiver(new IntentFilter("BROADCAST_SEED"));
	}

	private void registerAppReceiver(IntentFilter filter) {
		// Limits this receiver to broadcasts sent from within the app, on every API level.
		MessageService.registerAppReceiver(this, receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Releases the helper's receiver, unbinds only if the service had connected, then
		// unregisters this activity's receiver.
		super.onDestroy();
		if (downloadFileUtil != null) {
			downloadFileUtil.unRegisterReceiver();
		}
		doUnbind();
		unregisterReceiver(receiver);
	}

	/**
	 * The title icon acts as a back button: with no download helper it finishes at once, otherwise
	 * it force-stops the thumbnail queue and polls its state every 100 ms behind a wait dialog
	 * that cannot be cancelled.
	 */
	private void initTitleBar() {
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(R.string.device_protect_file);

		ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (downloadFileUtil==null) {
					finish();
				} else {
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (downloadFileUtil!=null) {
								downloadFileUtil.setForceStopFlag(true);
							}
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									pWaitThumDialog = new ProgressDialog(FileProtectActivity.this);
									pWaitThumDialog.setMessage(getString(R.string.please_wait));
									pWaitThumDialog.setCancelable(false);
									pWaitThumDialog.show();
								}
							});
							boolean isCheckThumbnail = true;
							int whileCount=0;
							while (isCheckThumbnail) {
								// DONWLOAD_FINISH or NONE means no thumbnail transfer is running,
								// so the dialog is dismissed and the activity finishes.
								if(downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
										|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE){
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
									Log.d("Robin","close thumbnail ok finish");
									finish();
									break;
								}
								
								// At 100 polls (about 10 s) finish() is called without waiting for
								// the state, and the wait ends.
								if(whileCount == 100){
									Log.d("Robin","thumbnail block 10 sec exit");
									finish();
									break;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								whileCount++;
							}
						}
					});
					t.start();
				}
			}
		});
	}

	/**
	 * Back key handling uses the same wait as the title icon, but this wait dialog is cancelable.
	 * It returns true once the wait thread starts and false when it finishes at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (downloadFileUtil==null) {
				finish();
				return false;
			} else {
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (downloadFileUtil!=null) {
							downloadFileUtil.setForceStopFlag(true);
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								pWaitThumDialog = new ProgressDialog(FileProtectActivity.this);
								pWaitThumDialog.setMessage(getString(R.string.please_wait));
								pWaitThumDialog.show();
							}
						});
						boolean isCheckThumbnail = true;
						int whileCount=0;
						while (isCheckThumbnail) {
							if(downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
									|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										pWaitThumDialog.dismiss();
									}
								});
								finish();
								break;
							}
							
							// At 100 polls (about 10 s) finish() is called without waiting for the
							// state, and the wait ends.
							if(whileCount == 100){
								finish();
								break;
							}
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							whileCount++;
						}
					}
				});
				t.start();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Within 500 ms of onStart after returning from playback, back is ignored.
		if (isFromPreview && System.currentTimeMillis() - gl_timeset < 500) {
			return;
		} else {
			// Otherwise thumbnail downloads are stopped and the overlay shown; the UI thread then
			// sleeps 200 ms before the activity finishes and fileNames is dropped.
			if (downloadFileUtil != null) {
				downloadFileUtil.setDownloadState(false);
				downloadFileUtil.setForceStopFlag(true);
			}
			rl_progress_wait.setVisibility(View.VISIBLE);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.onBackPressed();
			
			fileNames = null;
			System.gc();
			finish();
		}
	}

	/**
	 * Deletes depth first: a file is removed directly, a directory after all its children. A
	 * missing path does nothing, and a directory whose listing returns null is left in place.
	 */
	public void deleteAll(File path) {
		if (!path.exists())
			return;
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

	private void initListView() {

		// Returning true from onTouch makes the overlay absorb every touch while it is visible.
		rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
		rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Each idle state cancels any pending pass and posts a new one 500 ms later, so
				// several quick stops trigger one pass. Nothing is posted for an empty list or
				// before the service connects.
				case SCROLL_STATE_IDLE:
					gl_uiHandler.removeCallbacks(addThumbnailItem);
					if (gl_listTotalItemCount != 0) {
					if (downloadFileUtil!=null) {
						downloadFileUtil.setPutThumbnailFlag(true);
						gl_uiHandler.postDelayed(addThumbnailItem, 500);	
					}
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				gl_listFirstVisibleItem = firstVisibleItem;
				gl_listVisibleItemCount = visibleItemCount;
				gl_listTotalItemCount = totalItemCount;
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The adapter receives the screen width and height in pixels along with the shared row
		// list.
		listViewAdapter = new ListViewAdapter(FileProtectActivity.this, mListViewData, metrics.widthPixels, metrics.heightPixels,5);
		mListView.setAdapter(listViewAdapter);
		// The no-data image is looked up here; addItem shows it when the index holds no video
		// entries.
		mImageNoData = (ImageView) findViewById(R.id.image_no_data);
	}

	/**
	 * Queues thumbnail requests for one row, walking its slots from count-1 down to 0; names that
	 * are not avi or mp4 add nothing. Does nothing before the service connects.
	 */
	private void addItemInList(int position, int count) {
		if (downloadFileUtil != null) {
			for (int i = count - 1; i >= 0; i--) {
				String fileName = null;
				try {
					// fileNames holds nine files per list row, so row p covers slots p*9 through
					// p*9+8. For example, row 2 with count 9 reads slots 26 down to 18. A null or
					// out-of-range slot throws, and the catch logs it and skips only that slot.
					// Only the extension is swapped, e.g. clip.mp4 becomes clip.jpg.
					if (fileNames[position * 9 + i].endsWith("avi") || fileNames[position * 9 + i].endsWith("mp4")) {
						fileName = fileNames[position * 9 + i].substring(0, fileNames[position * 9 + i].length() - 3) + "jpg";
					}

					if (fileName != null) {
						DownloadObject obj = new DownloadObject(fileName, DownloadFileUtil.PROTECT_THUMBNAIL);
						downloadFileUtil.putNodeFile(obj, DownloadFileUtil.PROTECT_THUMBNAIL);
					}
				} catch (Exception e) {
					Log.d("fileprotectActivity","addItemInList exception ="+e.toString());
				}
			}
		}
	}

	/**
	 * Posts the visibility change to the UI thread, so worker threads can call it; a null overlay
	 * is ignored.
	 */
	private void openProgressLayout(final boolean isOpen) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (rl_progress_wait!=null) {
					if (isOpen) {
						rl_progress_wait.setVisibility(View.VISIBLE);
					} else {
						rl_progress_wait.setVisibility(View.GONE);
					}
				}
			}
		});

	}

	/**
	 * The force-stop flag is cleared on the caller's thread before StartDownload runs on a worker
	 * thread.
	 */
	private void startDownloadThumbnail() {
		downloadFileUtil.setForceStopFlag(false);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (downloadFileUtil!=null) {
					downloadFileUtil.StartDownload(18);	
				}
			}
		});
		t.start();
	}

	/**
	 * OK resumes the file from position with the download flag set to true and shows the progress
	 * dialog; Cancel asks the service to delete the record file. Touches outside do not close it.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename, final int position) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread() {

					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								openDownloadProgressDialog(filename);
							}
						});
						((MessageService) service).setDownloadFile(filename, true);
						((MessageService) service).setDownloadFileType(1);
						boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, position, 1, 3).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileProtectActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					};
				};
				t.start();
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MessageService) service).deleteRecordFile();
			}
		});
		builder.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Requests the whole file from offset 0 on a worker thread, with the progress dialog opened on
	 * the UI thread first. A failed send closes the dialog and shows a toast.
	 */
	private void downloadFile(final String filename) {
		Thread t = new Thread() {

			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						closeProgressDialog();
						openDownloadProgressDialog(filename);
					}
				});

				((MessageService) service).setDownloadFile(filename, false);
				((MessageService) service).setDownloadFileType(1);
				gl_isDownLoadCmdFail = false;
				boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 1, 3).toString());
				// gl_download_pos is cleared only after the request is sent, so a later incomplete
				// status sets a new resume point.
				gl_download_pos = 0;
				if (!ret) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							closeProgressDialog();
							Toast.makeText(FileProtectActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		};
		t.start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (gl_isopenRtsp) {
			gl_isopenRtsp = false;
		}
	}

	/**
	 * Sends the JSON command on a new thread, like the other send calls here, so the UI thread
	 * does not wait for it.
	 */
	private void sendCmdToDevice(final JSONObject obj) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				((MessageService) service).send(obj.toString());
			}
		});
		t.start();
	}

	private void stopLoadThumbnail() {
	}

	/**
	 * Download, play and delete dialog for one file. gl_isCancelByOption starts false and is set
	 * by playback, delete or a download that passed the space check; the dismiss listener restarts
	 * thumbnail downloads only while it is still false.
	 */
	private void openSelectDialog(String title, String message, final String filename) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		gl_isCancelByOption = false;
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		isRTSPclick = false;
		builder.setView(choose_view);
		builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getSDCardFreeSize returns whole megabytes, so 150 MB free gives a toast and no
				// download; that path leaves gl_isCancelByOption false, and dismissing restarts
				// the thumbnails.
				long size = getSDCardFreeSize();
				if (size < 200) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(FileProtectActivity.this, getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					gl_isCancelByOption = true;
					gl_uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// The jpg of the same name is fetched first, e.g. clip.avi becomes
							// clip.jpg. Its FINISH broadcast with tag 2 then starts the video
							// download.
							final String tmpName = filename.replace("avi", "jpg");
							gl_currentDownloadFile = tmpName;
							Thread t = new Thread(new Runnable() {

								@Override
								public void run() {
									((MessageService) service).setDownloadFile(tmpName, false);
									((MessageService) service).setDownloadFileType(6);
									((MessageService) service).send(cmd.DownloadFile(tmpName, 0, 5, 2).toString());
								}
							});
							t.start();
						}
					}, 200);
				}
			}
		});

		builder.setNegativeButton(getString(R.string.rtsp), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isRTSPclick stops repeated presses from launching RTSPClient2 more than once per
				// dialog.
				if (!isRTSPclick) {
					isRTSPclick = true;
					gl_isCancelByOption = true;
					gl_isopenRtsp = true;
					Intent i = new Intent(FileProtectActivity.this, RTSPClient2.class);
					i.putExtra("isPlayback", true);
					i.putExtra("playbackFile", filename);
					i.putExtra("type", 1);

					startActivityForResult(i, RTSPCLIENT_ACTIVITY_RESULT_CODE);
				}
			}
		});

		builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread() {

					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
							}
						});
						((MessageService) service).setDownloadFile(filename, false);
						// The delete result comes back as BROADCAST_DELETE_FILE; only a failed
						// send is handled here.
						boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename,1).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileProtectActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					};
				};
				t.start();
				gl_isCancelByOption = true;
			}
		});
		CamAlertDialog tmpDialog = builder.show();
		tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the dialog without a handled option lets the paused thumbnail queue run
				// again.
				if (!gl_isCancelByOption) {
					downloadFileUtil.setForceStopFlag(false);
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (downloadFileUtil!=null) {
								downloadFileUtil.StartDownload(19);	
							}
						}
					});
					t.start();
				}
			}
		});
		// Unlike the continue dialog, this one can be dismissed by a touch outside it.
		tmpDialog.setCanceledOnTouchOutside(true);
	}

	// free space on external storage in MB
	public long getSDCardFreeSize() {
		long freeSize = 0;
		// Free space is reported only for mounted external storage; any other state returns 0,
		// which fails the 200 MB check.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();

			StatFs statfs = new StatFs(pathFile.getPath());

			long nBlockSize = statfs.getBlockSize();
			long nAvailableBlocks = statfs.getAvailableBlocks();

			// Integer division truncates. For example, 1000 available blocks of 4096 bytes are
			// 4,096,000 bytes, /1024 is 4000, /1024 is 3.
			freeSize = nAvailableBlocks * nBlockSize / 1024 / 1024;

		}
		return freeSize;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; isBinded turns true only in
	 * onServiceConnected, so doUnbind before a connection skips unbindService.
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(FileProtectActivity.this, MessageService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Set only in onServiceConnected; every cast of it to MessageService in this class depends on
	 * that call having happened.
	 */
	private Service service;
	boolean gl_isCancelByOption = false;
	/**
	 * On connect, the download helper is built for protect thumbnails, and the index file is
	 * requested on a worker thread. The retry window for a "reading" reply starts here.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			
			downloadFileUtil = new DownloadFileUtil((MessageService) service, FileProtectActivity.this);
			downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.PROTECT_THUMBNAIL);
			
			Thread t = new Thread() {
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
						}
					});
					((MessageService) service).getList();
					((MessageService) service).setIndexfileTag(MessageService.PROTECT_INDEX);
					boolean ret = ((MessageService) service).send(cmd.GetIndexFile(2).toString());
					gl_retryTimeStart = System.currentTimeMillis();
					if (!ret) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(FileProtectActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			};
			t.start();
		}

		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};

	/**
	 * Cleared when a download dialog opens and set by any percent broadcast; the 20 s check reads
	 * it.
	 */
	private boolean isDownloadReceiveData = false;

	/**
	 * Shows a horizontal 0–100 bar that cannot be cancelled. If no percent broadcast arrives
	 * within 20000 ms, the dialog is closed and a failure toast shown; later progress does not
	 * restart the check.
	 */
	private void openDownloadProgressDialog(final String filename) {
		isDownloadReceiveData = false;
		pDialog = new ProgressDialog(FileProtectActivity.this);
		pDialog.setTitle(filename + " " + getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);
		pDialog.setProgressNumberFormat(null);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();

		checkDownloadHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isDownloadReceiveData) {
					closeProgressDialog();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(FileProtectActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}, 20000);

	}

	/**
	 * Each call replaces the pDialog reference, so closeProgressDialog can dismiss only the most
	 * recently opened dialog.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(FileProtectActivity.this);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	private void closeProgressDialog() {

		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}

	}

	/**
	 * Up to 2000 video names in sorted order; row r reads slots r*9 through r*9+8.
	 */
	String[] fileNames = new String[2000];

	/**
	 * Reads the downloaded index line by line, taking the text before the first comma. Names
	 * containing txt are skipped, error lines are handled, and .avi and .mp4 names are stored. The
	 * names are then sorted and grouped into rows of nine, and a thumbnail pass is posted.
	 */
	private void addItem(String path) {
		File file = new File(path);
		if (file.exists()) {
			FileInputStream is;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				openProgressLayout(false);
				return;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			int total_count = 0;

			while (line != null) {
				try {
					line = reader.readLine();
					if (line != null) {
						String[] result = line.split(",");
						if (result[0].contains("txt")) {
							// index file entries are skipped
						} else if (result[0].contains("error")) {

							// An error containing "exist" only shows a toast, and parsing goes on
							// with the next line.
							if (result[0].contains("exist")) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(FileProtectActivity.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
									}
								});
							} else if (result[0].contains("reading")) {
								// Within 15 s of the first list request, the index file is
								// re-requested once a second. After that, the failure dialog is
								// shown. The start time is set only in onServiceConnected.
								if (System.currentTimeMillis() - gl_retryTimeStart < 15000) {
									gl_uiHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											Thread t = new Thread(new Runnable() {

												@Override
												public void run() {
													((MessageService) service).send(cmd.GetIndexFile(2).toString());
												}
											});
											t.start();
										}
									}, 1000);
								} else {
									showGetSDCardFailDialog();
								}
								openProgressLayout(false);
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return;
							}
						} else if (result[0].contains(".avi") || result[0].contains(".mp4")) {
							// fileNames has 2000 slots, so the 2001st video throws. The generic
							// catch then sets line to null, which ends the read, and later entries
							// are dropped.
							fileNames[total_count] = result[0];
							total_count++;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
				} catch (Exception e) {
					e.printStackTrace();
					line = null;
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Only the filled slots are sorted, so the trailing nulls are never compared.
				Arrays.sort(fileNames, 0, total_count);
			} catch (Exception e) {
				Log.d("FileProtectActivity", "Sort exception =" + e.toString());
			}

			gl_record_file_count = total_count;
			int offset = 0, itemCount = 9;
			// Every slot starts as the same default bitmap, until getThumbnail writes a decoded
			// thumbnail into it.
			gl_thumbnail = new Bitmap[total_count];
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.def_photo_img);
			for (int i = 0; i < total_count; i += itemCount) {
				ListViewData listViewData = new ListViewData();
				// The title always claims a full row. With 20 files the rows read "1-9 / 20",
				// "10-18 / 20" and "19-27 / 20", though the last row holds only two files.
				listViewData.setTitle(new StringBuilder().append(offset+1).append("-").append((offset+itemCount)).append(" / ").append(total_count).toString());
				listViewData.setGridViewCount(itemCount);
				int[] gridViewImage = new int[itemCount];
				String[] gridViewTime = new String[itemCount];
				String[] gridViewName = new String[itemCount];
				for (int j = 0; j < itemCount; j++) {
					// On the last row, cells past total_count read null, because fileNames was
					// reallocated before this parse.
					gridViewTime[j] = fileNames[offset + j];
					gridViewImage[j] = R.drawable.def_photo_img;
					gridViewName[j] = fileNames[offset + j];
				}
				// The default bitmap is written into every slot once for each row built, and each
				// row receives the same gl_thumbnail array.
				for (int j = 0;j < total_count; j++) {
					gl_thumbnail[j] = bmp;
				}
				listViewData.setGridViewName(gridViewName);
				listViewData.setGridViewTime(gridViewTime);
				listViewData.setGridViewImage(gridViewImage);
				listViewData.setGridViewBitmap(gl_thumbnail);
				mListViewData.add(listViewData);
				offset = offset + itemCount;
			}
			if (mImageNoData != null) {
				mImageNoData.setVisibility(View.GONE);
			}
			listViewAdapter.notifyDataSetChanged();
			// With no video entries the rows are cleared, the no-data image is shown, the overlay
			// is hidden and no thumbnail pass is posted.
			if (total_count == 0) {
				mListViewData.clear();
				mImageNoData.setVisibility(View.VISIBLE);
				listViewAdapter.notifyDataSetChanged();
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (rl_progress_wait!=null) {
							rl_progress_wait.setVisibility(View.GONE);
						}
					}
				});
				
				return;
			}
			// Any pending pass is removed first, so only one pass runs for the new list.
			gl_uiHandler.removeCallbacks(addThumbnailItem);
			gl_uiHandler.postDelayed(addThumbnailItem, 10);
		} else {
			openProgressLayout(false);
		}
	}

	/**
	 * Shown when the card still reports reading after the retry window. OK closes both the dialog
	 * and the activity.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(FileProtectActivity.this);

		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));
		dialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setIsError(true);
		dialog.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Uses a cached jpg under download_path/tmp when present: it is decoded on a worker thread
	 * into slot gl_download_thumbnail_index, with the default image if decoding returns null, and
	 * the row at index/9 is refreshed (index 20 gives row 2). Otherwise the jpg is requested from
	 * the device as file type 4.
	 */
	@SuppressWarnings("deprecation")
	private void getThumbnail(String fileName) {

		if (fileName != null) {
			final String strName = fileName.replace(".avi", ".jpg");
			File file = new File(Const.download_path + "/tmp/" + strName);
			if (file.exists()) {

				Thread t1 = new Thread() {

					@SuppressWarnings("deprecation")
					public void run() {
						String strFilePath = Const.download_path + "/tmp/" + strName;
						File file = new File(strFilePath);
						if (file.exists()) {
							try {
								Bitmap tmp = BitmapFactory.decodeFile(strFilePath, options);
								if (tmp == null) {
									tmp = BitmapFactory.decodeResource(getResources(), R.drawable.def_photo_img);
								}
								gl_thumbnail[gl_download_thumbnail_index] = tmp;
							} catch (Exception e) {
								Log.d("Kai", "" + e.toString());
							}
						}
						mListViewData.get(gl_download_thumbnail_index / 9).setGridViewBitmap(gl_thumbnail);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								listViewAdapter.notifyDataSetChanged();
							}
						});
					};
				};
				t1.start();
			} else {

				Thread t = new Thread() {
					public void run() {
						((MessageService) service).setDownloadFile(strName, false);
						((MessageService) service).setDownloadFileType(4);
						boolean ret = ((MessageService) service).send(cmd.DownloadFile(strName, 0, 5).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(FileProtectActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
								}
							});
						}
					};
				};
				t.start();
			}
		}
	}

	Runnable checkDownloadRunnable = new Runnable() {

		@Override
		public void run() {

		}
	};

	Runnable UpdateUILoadingOffRunnable = new Runnable() {

		@Override
		public void run() {
			gl_loading_view.dismiss();
		}
	};
	
	/**
	 * Held only between onStart and onStop.
	 */
	private PowerManager.WakeLock mWakeLock;

	private void acquireWakeLock() {
		// Creates and acquires a new lock only when none is held, so a second onStart without an
		// onStop does not take a second lock.
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// Nulling the field after release lets the next onStart create and acquire a fresh lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
