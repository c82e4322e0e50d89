/*
 * Lists the record files reported by a device, shows each one in a grid with its thumbnail, and
 * lets the user download, stream or delete a file. When the MessageService binding connects, the
 * activity asks the device for its video list; receiver then reads the list file through addItem,
 * sorts the entries and schedules addThumbnailItem, which queues thumbnail downloads for the
 * visible cells on downloadFileUtil. A tap on a cell goes through a BROADCAST_DOWNLOAD broadcast
 * to the same receiver, which waits for the thumbnail queue to settle and then opens the choice
 * dialog. A download fetches the thumbnail first, and a finish broadcast with tag 2 then starts
 * the video; each step sends a finish reply back to the device. The fields filesList, service,
 * downloadFileUtil and the gl_ flags are shared between the UI thread and short-lived worker
 * threads.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.bravador.RTSPClient2;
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

import org.json.JSONObject;

public class FileActivity1 extends Activity  {
	
	/**
	 * Runs UpdateUIDataRunnable and its loading-off step; onBackPressed removes any refresh still
	 * pending on it.
	 */
	Handler checkDownloadHandler;
	DownloadFileUtil1 downloadFileUtil;
	
	GridView  mGridView = null ;
	private LayoutInflater mInflater;

	/**
	 * Created by UpdateUIDataRunnable and dismissed one second later by
	 * UpdateUILoadingOffRunnable.
	 */
	ProgressDialog gl_loading_view;
	DeviceCommand cmd = new DeviceCommand();
	private boolean isBinded = false;
	/**
	 * Starts true and is only false between onResume and onPause; BROADCAST_STREAM_VIDEO is
	 * ignored while it is true.
	 */
	private boolean isPause = true;
	/**
	 * Resume offset taken from an incomplete-download broadcast and handed to the continue dialog;
	 * downloadFile resets it to 0 for a fresh download.
	 */
	private int gl_download_pos = 0;
	/**
	 * Set in onStart; onBackPressed ignores back presses within 500 ms of it when the activity has
	 * returned from the player.
	 */
	long gl_timeset = 0;
	boolean isFromPreview = false;
	long gl_retry_base_time = 0;
	/**
	 * Entry count from the last addItem pass; UpdateUIDataRunnable keeps rescheduling itself while
	 * gl_download_thumbnail_index is below it.
	 */
	int gl_record_file_count = 0;
	/**
	 * Length in seconds, counted from gl_retryTimeStart, of the window in which a "reading" reply
	 * triggers another list request instead of the failure dialog.
	 */
	private static final int GET_SD_CARD_RETRY_SECOND = 15;
	int gl_download_thumbnail_index = 0;
	private boolean gl_bGetThumbnail = false;
	SimpleAdapter gridViewAdapter;
	private List<Map<String, Object>> filesList;
	Handler gl_uiHandler ;
	Bitmap[] gl_thumbnail;
	/**
	 * Set right after the first GetVideoList request so addItem can measure the retry window.
	 */
	long gl_retryTimeStart = 0;
	/**
	 * Set from the status of BROADCAST_DOWNLOAD_FILE and read by the
	 * BROADCAST_DOWNLOAD_FILE_FINISH branch to choose the next step.
	 */
	boolean gl_isDownloadFinish = false;
	/**
	 * Video name picked in the select dialog; its extension decides whether the finished thumbnail
	 * name is mapped back to .avi or .mp4. Cleared in onStart and after a video finishes.
	 */
	String gl_currentDownloadFile = "";
	BitmapFactory.Options options;
	/**
	 * Full-screen wait overlay; its touch listener consumes every touch, so the grid is blocked
	 * while it is visible.
	 */
	RelativeLayout rl_progress_wait;
	boolean gl_isopenRtsp = false;
	ProgressDialog pWaitThumDialog;
	/**
	 * Request code for the player; onActivityResult resumes the thumbnail queue only for this
	 * code.
	 */
	static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;
	
	/**
	 * Updated by onScroll; addThumbnailItem reads these three values to pick the range of visible
	 * positions to queue.
	 */
	int gl_listFirstVisibleItem = 0;
	int gl_listVisibleItemCount = 0;
	int gl_listTotalItemCount = 0;
	/**
	 * True after onStart and after a successful delete; it selects the first branch of
	 * addThumbnailItem, which clears it again.
	 */
	boolean gl_isAdditemByRenewList = false;
	
	private PowerManager.WakeLock mWakeLock;
    /**
     * Creates and acquires a lock only when none is held, so repeated onStart calls never stack
     * locks; FULL_WAKE_LOCK keeps the screen on while the list is open.
     */
    private void acquireWakeLock(){
    	if(mWakeLock==null){
    		PowerManager  mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); 
    		mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
    		mWakeLock.acquire();
    	}
    }
    /**
     * The field is nulled after release so that the next onStart creates a fresh lock.
     */
    private void releaseWakeLock(){
    	if(mWakeLock!=null && mWakeLock.isHeld()){
    		mWakeLock.release();
    		mWakeLock = null;
    	}
    }
	
	@Override
    protected void onStart() {	
    	// A visible count of 3 lets a thumbnail pass that runs before the first onScroll still
    	// queue positions 0 to 2.
    	gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
    	super.onStart();
    	acquireWakeLock();
    	gl_isopenRtsp = false;
    	gl_currentDownloadFile = "";
    	
    	gl_isAdditemByRenewList = true;
    	gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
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
		gl_uiHandler=new Handler();
		setContentView(R.layout.activity_file);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkDownloadHandler = new Handler();
		isFromPreview = false;
		
		mInflater = LayoutInflater.from(this);
		initTitleBar();
		initListView();
		// Binding is asynchronous: downloadFileUtil stays null until onServiceConnected runs,
		// which is why many handlers check it before use.
		doBind();
		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// A sample size of 2 halves each dimension, so a decoded image has a quarter of the
		// pixels.
		options.inSampleSize = 2;
		
		// One receiver handles all twelve actions registered here; onReceive dispatches on the
		// action string.
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_VIDEO_LIST"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("broadcast_download_percent"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("broadcast_socket_connect"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SD_CARD_IS_READING"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_RENEW_LIST"));
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SEED"));
		
	}
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Percent updates only move the download bar and hide the wait overlay; every other
			// action first closes any open progress dialog.
			if (action.equals("broadcast_download_percent")) {
				int percent = intent.getIntExtra("percent", 0);
				if (rl_progress_wait.getVisibility() == View.VISIBLE) {
					rl_progress_wait.setVisibility(View.GONE);
				}
				if (pDialog != null) {
					pDialog.setProgress(percent);
				}
			} else {
				closeProgressDialog();
				if (action.equals("BROADCAST_GET_VIDEO_LIST")) {
					// The list is emptied before addItem rebuilds it from the file, so entries
					// from an earlier list are not kept.
					filesList.clear();
					Thread t = new Thread(){
						@Override
						public void run(){
							// Acknowledges the list file with a finish command; if the send fails,
							// one retry is posted after one second through sendCmdToDevice.
							final boolean ret = ((MessageService)service).send(cmd.DownloadFileFinish("filelist.txt", 7).toString());
							if(!ret){
								gl_uiHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										if(!ret){
											sendCmdToDevice(cmd.DownloadFileFinish("filelist.txt", 7));
										}
									}
								}, 1000);
							}
							
						}
					};
					t.start();
					
					Clear.ClearCache(Picasso.with(FileActivity1.this));
					// Runs on the UI thread, because receivers are called there; addItem both
					// parses the file and refreshes the adapter.
					addItem(Const.file_list_path);
					gl_download_thumbnail_index = 0;
				} else if (action.equals("BROADCAST_DOWNLOAD")) {
					// Sent by the grid's item click listener with the tapped file name and
					// position.
					final String filename = intent.getStringExtra("filename");
					final int position = intent.getIntExtra("position", -1);
					if(downloadFileUtil != null){
						// Stops the thumbnail queue so the device is free before the user picks an
						// action.
						downloadFileUtil.setForceStopFlag(true);
					}
					rl_progress_wait.setVisibility(View.VISIBLE);
					// After a 700 ms delay, a worker polls the download state so that the UI
					// thread is not blocked while it waits.
					gl_uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Thread checkThumbnailThread = new Thread(new Runnable() {
								@Override
								public void run() {
									int retrycount = 0;
									boolean isThumbnailDownloading = true;
									if (downloadFileUtil != null) {
										// the finish reply's state or the idle state, or 100 polls (about 10 s), end the wait
										while (isThumbnailDownloading && retrycount < 100
												&& downloadFileUtil.getDownloadState() != DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER
												&& downloadFileUtil.getDownloadState() != DownloadFileUtil1.STAE_OF_NONE) {
											Log.d("allen", "Retry count =" + retrycount);
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											retrycount++;
										}
									}
									// The dialog opens however the wait ended, including when the
									// poll limit is reached.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											rl_progress_wait.setVisibility(View.GONE);
											openSelectDialog(getString(R.string.select_mode_title),
													getString(R.string.select_mode_message), filename, position);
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
					int tag = intent.getIntExtra("tag", 0);
					
					// Broadcasts with tag 1 are ignored entirely: no flag changes and no finish
					// reply.
					if(tag == 1){
					}else{
						// A status of 69376 sets the flag that the later finish broadcast reads to
						// continue with the next step.
						if (status == 69376) {
							gl_isDownloadFinish = true;
						} else if (status == MessageToast.STATUS_DEVICE_ERROR) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(FileActivity1.this, getString(R.string.device_error), Toast.LENGTH_SHORT).show();
									if (rl_progress_wait.getVisibility() == View.VISIBLE) {
										rl_progress_wait.setVisibility(View.GONE);
									}
								}
							});
							// On a device error, the partial thumbnail for the file is deleted.
							// Because replace swaps every match, "avi_01.avi" maps to "jpg_01.jpg"
							// under RECORD_FILE_THUMBNAIL.
							if(filename.contains("avi") || filename.contains("mp4")){
								mCurrentDownloadFile = filename;
								String tmpName = "";
								 if(filename.contains("avi")){
									tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/" + filename.replace("avi", "jpg");
								 }else if(filename.contains("mp4")){
									tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/" + filename.replace("mp4", "jpg");
								}
								 File f = new File(tmpName);
								 // Canonical paths are compared, so a name that resolves outside
								 // the thumbnail folder is never deleted.
								 if(f.exists() && isInsideFolder(new File(MessageService.RECORD_FILE_THUMBNAIL), f)){
									 f.delete();
								 }
							}
							gl_isDownloadFinish = false;
						} else if (status == MessageToast.STATUS_DOWNLOAD_INCOMPLETE) {
							int pos = intent.getIntExtra("pos", 0);
							if(pos != 0){ // a zero position is ignored
								gl_download_pos = pos;
							}
							gl_isDownloadFinish = false;
						}
						// The finish reply is only sent for tags 0, 2 and 3; for any other tag the
						// thread is built but never started.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								((MessageService) service).send(cmd.DownloadFileFinish(filename, 2, tag)
										.toString());
							}
						});
						if(tag == 0 || tag == 2 || tag == 3){
							t.start();
						}
					}
				} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
					final String filename = intent.getStringExtra("filename");
					int tag = intent.getIntExtra("tag", 0);
					// Tag 2 ends the thumbnail step. On success the video is fetched by mapping
					// the name back, e.g. "clip.jpg" with gl_currentDownloadFile "clip.mp4" gives
					// "clip.mp4"; if the current file has neither extension, the name passed on is
					// empty.
					if (tag == 2) {
						if (gl_isDownloadFinish) {
							String tmpFileName = "";
							if(gl_currentDownloadFile.contains("avi")){
								tmpFileName = filename.replace("jpg", "avi");
							}else if(gl_currentDownloadFile.contains("mp4")){
								tmpFileName = filename.replace("jpg", "mp4");
							}
							downloadFile(tmpFileName);
						} else {
							MessageToast.show2(FileActivity1.this, MessageToast.STATUS_DOWNLOAD_INCOMPLETE);
							startDownloadThumbnail();
						}
					} else if (tag == 3) {
						if (gl_isDownloadFinish) {
							gl_currentDownloadFile = "";
							MessageToast.show2(FileActivity1.this, 69376);
							startDownloadThumbnail();
						} else {
							openDownloadContinueDialog(getString(R.string.download_fail),
									getString(R.string.continue_downloading), filename, gl_download_pos);
							MessageToast.show2(FileActivity1.this, MessageToast.STATUS_DOWNLOAD_INCOMPLETE);
						}
					}
				} else if (action.equals("BROADCAST_DELETE_FILE")) {
					int status = intent.getIntExtra("status", 1);
					MessageToast.show2(FileActivity1.this, status);
					downloadFileUtil.setForceStopFlag(false);
					// Only status 69888 removes the entry; any other status is just shown as a
					// message and the queue restarts.
					if(status == 69888){
						gl_isAdditemByRenewList = true;
						new Thread(){
							@Override
							public void run(){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// mDeletePosition is checked against the current size,
										// because the list may have been rebuilt since the delete
										// was sent.
										if(mDeletePosition != -1 && mDeletePosition < filesList.size()){
											filesList.remove(mDeletePosition);
											gridViewAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}.start();
					}
					
					if(downloadFileUtil != null){
						downloadFileUtil.setForceStopFlag(false);
						downloadFileUtil.StartDownload();
					}
				} else if (action.equals("BROADCAST_STREAM_VIDEO")) {
					// Streaming starts only while the activity is resumed; a live value of 0 opens
					// the player for playback and closes this list.
					if(!isPause){
						String filename = intent.getStringExtra("filename");
						
						int live = intent.getIntExtra("live", 1);
						if (live == 0) {
							Intent i = new Intent(FileActivity1.this, RTSPClient2.class);
							i.putExtra("isPlayback", true);
							i.putExtra("playbackFile", filename);
							i.putExtra("type", 0);
							startActivity(i);
							finish();
						}
					}
				}else if(action.equals("broadcast_socket_connect")){
				}else if (action.equals("BROADCAST_RENEW_LIST")){
					gridViewAdapter.notifyDataSetChanged();
				} else if(action.equals("BROADCAST_SD_CARD_IS_READING")){
					closeProgressDialog();
				}else if(action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")){
					closeProgressDialog();
				}
			}
		}
	};

	/**
	 * Called on the UI thread once the service is bound. It builds downloadFileUtil for record
	 * thumbnails, then a worker shows the wait dialog and requests the list.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			
			downloadFileUtil = new DownloadFileUtil1((MessageService) service, FileActivity1.this);
			downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil1.RECORD_THUMBNAIL);
			
			Thread t = new Thread(){
				@Override
				public void run(){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
						}
					});
					
					((MessageService)service).getList();
					final boolean ret = ((MessageService)service).send(cmd.GetVideoList().toString());
					// Starts the clock for the SD-card retry window that addItem checks.
					gl_retryTimeStart = System.currentTimeMillis();
					
					if(!ret){
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(FileActivity1.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
								
							}
						});
					}
					
				}
			};
			t.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};

	/**
	 * Shared by the indeterminate wait dialog and the download bar; each open replaces the
	 * reference, so closeProgressDialog only dismisses the one opened last.
	 */
	ProgressDialog pDialog;
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(FileActivity1.this);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	SharedPreferences prefs;
	/**
	 * Order: the helper's receivers first, then the service binding, then this activity's
	 * receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(downloadFileUtil != null){
			downloadFileUtil.unRegisterReceiver();
		}
		doUnbind();
		unregisterReceiver(receiver);
	}

	/**
	 * Sets the title and makes the title icon act as a back button that waits for the thumbnail
	 * queue before leaving.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.device_record_file);

		ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no helper yet there is nothing to wait for, so the activity closes at once.
				if(downloadFileUtil == null){
					finish();
				}else{
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if(downloadFileUtil != null){
								downloadFileUtil.setForceStopFlag(true);
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pWaitThumDialog = new ProgressDialog(FileActivity1.this);
									pWaitThumDialog.setMessage(getString(R.string.please_wait));
									pWaitThumDialog.setCancelable(false);
									pWaitThumDialog.show();
								}
							});
							// Polls every 100 ms and finishes once the state is the finish-reply
							// state or idle; after 100 polls (about 10 s) it finishes anyway.
							int whileCount = 0;
							boolean isCheckThumbnail = true;
							while (isCheckThumbnail) {
								if(downloadFileUtil.getDownloadState() == DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER
										|| downloadFileUtil.getDownloadState() == DownloadFileUtil1.STAE_OF_NONE){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
									
									Log.d("Allen", "close thumbnail ok finish");
									finish();
									break;
								}
								
								if(whileCount == 100){
									Log.d("Allen", "thumbnail block 10 sec exit");
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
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
	 * Same wait-then-finish logic as the title icon, but this wait dialog stays cancelable. It
	 * returns true only when a wait thread was started; with no helper it calls finish and reports
	 * the key as not handled.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
            	if(downloadFileUtil == null){
        			finish();
        		}else{
        			Thread t = new Thread(new Runnable() {
        				@Override
        				public void run() {
        					if(downloadFileUtil != null){
        						downloadFileUtil.setForceStopFlag(true);
        					}
                			 
                			runOnUiThread(new Runnable() {
                				@Override
                				public void run() {
                					pWaitThumDialog = new ProgressDialog(FileActivity1.this);
                					pWaitThumDialog.setMessage(getString(R.string.please_wait));
                					pWaitThumDialog.show();
                				}
                			});
                			int whileCount = 0;
                			boolean isCheckThumbnail = true;
                			while (isCheckThumbnail) {
                				if(downloadFileUtil.getDownloadState() == DownloadFileUtil1.STAE_OF_DONWLOAD_FINISH_CMD_RECIVER
                						|| downloadFileUtil.getDownloadState() == DownloadFileUtil1.STAE_OF_NONE){
                					runOnUiThread(new Runnable() {
                						@Override
                						public void run() {
                							pWaitThumDialog.dismiss();
                						}
                					});
                					
                					Log.d("Allen", "close thumbnail ok finish");
                					finish();
                					break;
                				}
                				
                				if(whileCount == 100){
                					Log.d("Allen", "thumbnail block 10 sec exit");
                					runOnUiThread(new Runnable() {
                						@Override
                						public void run() {
                							pWaitThumDialog.dismiss();
                						}
                					});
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
        			
        			handled = true;
        		}
            }
        }
        return handled;
    }
	
	/**
	 * Back is swallowed within 500 ms of onStart after returning from the player. Otherwise the
	 * queue is stopped and its state cleared before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		
		if(isFromPreview){
			if(System.currentTimeMillis() - gl_timeset < 500){
				return;
			}
		}
		if(downloadFileUtil != null){
			downloadFileUtil.setDownloadState(false);
			downloadFileUtil.setForceStopFlag(true);
		}
		
        rl_progress_wait.setVisibility(View.VISIBLE);
		super.onBackPressed();
		
		System.gc();
		
		// The pending refresh is removed so that it cannot open a dialog on a finishing activity.
		checkDownloadHandler.removeCallbacks(UpdateUIDataRunnable);
		finish();
	}
	
	/**
	 * A separator is appended to the base so that "/thumb" does not match "/thumbnail/x.jpg"; an
	 * IOException returns false, so nothing is deleted.
	 */
	private static boolean isInsideFolder(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Depth-first: children are deleted before their folder. If listFiles returns null, the folder
	 * is left in place.
	 */
	public  void deleteAll(File path) {
		if (path.exists()) {
			if (path.isFile()) {
				path.delete();
			} else {
				File[] files = path.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteAll(files[i]);
					}
					path.delete();
				}
			}
		}
	}
	
	private void initListView(){	
		rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
		rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mGridView = (GridView) findViewById(R.id.gridView);
		// Only the idle state matters: any pending pass is cancelled and a new one is posted after
		// 500 ms, so several quick scrolls lead to a single pass.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					gl_uiHandler.removeCallbacks(addThumbnailItem);
					// A total of 0 means no list is shown yet, so no pass is scheduled.
					if(gl_listTotalItemCount != 0 && downloadFileUtil != null){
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
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The click is routed through a broadcast, so it reaches the receiver's
				// BROADCAST_DOWNLOAD branch like any other device event.
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename", (String)filesList.get(position).get("text"));
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
			
		});
		mImageNoData = (ImageView) findViewById(R.id.image_no_data);

		filesList = new ArrayList<Map<String, Object>>();
	
		// getView is overridden to reuse cells through ViewHolder and to load thumbnails with
		// Picasso instead of the map's "image" value.
		gridViewAdapter = new SimpleAdapter(this, filesList, R.layout.gridview_item, new String[] { "image", "text" }, new int[] {

		R.id.image, R.id.text })
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				ViewHolder mHolder;
				if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gridview_item, null);
				
				mHolder = new ViewHolder();
				mHolder.image = (ImageView) convertView.findViewById(R.id.image);
				mHolder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}
				mHolder.text.setText("" + filesList.get(position).get("text"));
				
				File f;
				// The thumbnail path is derived from the name, e.g. "clip.mp4" becomes
				// Const.download_path + "/tmp/record/clip.jpg"; a name with neither extension
				// keeps its own name.
				if(((String)filesList.get(position).get("text")).contains(".avi")){
					f = new File(Const.download_path + "/tmp/record/" + ((String)filesList.get(position).get("text")).replace(".avi", ".jpg"));
				}else if (((String)filesList.get(position).get("text")).contains(".mp4")){
					f = new File(Const.download_path + "/tmp/record/" + ((String)filesList.get(position).get("text")).replace(".mp4", ".jpg"));
				}else{
					f = new File(Const.download_path + "/tmp/record/" + ((String)filesList.get(position).get("text")).replace(".avi", ".jpg"));
				}
				// Once a file has been seen complete, later binds load it directly without reading
				// the bytes again.
				boolean tmpThumbnailFlag = (Boolean)filesList.get(position).get("thumbnailFinish");
				if(tmpThumbnailFlag){
					Picasso.with(FileActivity1.this).load(f).resize(240, 135).noPlaceholder().into(mHolder.image);
				}else{
					if(f.exists()){
						// The whole file is read into memory so that its last two bytes can be
						// checked; a failed read leaves the cell's image unchanged.
						byte[] bytes=new byte[(int)f.length()];
						try {
							BufferedInputStream buf=new BufferedInputStream(new FileInputStream(f));
							buf.read(bytes, 0, bytes.length);
							buf.close();
							// the thumbnail is complete once it ends with the JPEG end marker (FF D9);
							// until then (an empty file too) the default picture, not a recycled cell's
							if(!(bytes.length > 1 && bytes[bytes.length-2]==(byte)0xff && bytes[bytes.length-1]==(byte)0xd9)){ 
								Picasso.with(FileActivity1.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(mHolder.image);
							}else{
								Picasso.with(FileActivity1.this).load(f).resize(240, 135).noPlaceholder().into(mHolder.image);
								filesList.get(position).put("thumbnailFinish", true);
							}
						} catch (Exception e) {
						}
					}else{
						Picasso.with(FileActivity1.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(mHolder.image);
					}
				}
				
				return convertView;
			}
		};
		mGridView.setAdapter(gridViewAdapter);
	}
	
	/**
	 * Posted on gl_uiHandler, but the work runs on a new thread. Visible positions are queued from
	 * last to first while the put flag is set; the flag is then cleared and downloading starts.
	 */
	Runnable addThumbnailItem = new Runnable() {
		
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if(downloadFileUtil == null){
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
									Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
								}
							}
						});
					}else if(gl_isAdditemByRenewList){
						gl_isAdditemByRenewList = false;
						if(downloadFileUtil != null){
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						int tmpTop = gl_listFirstVisibleItem;
						// For example, first 4 and count 6 queue positions 9 down to 4; a position
						// past the end of the list is skipped by the exception handler in
						// addItemInList.
						int tmpBot = tmpTop + gl_listVisibleItemCount -1;
						for(int i = tmpBot; i>=tmpTop;i--){
							addItemInList(i);
						}
						if(downloadFileUtil != null){
							downloadFileUtil.setPutThumbnailFlag(false);
							downloadFileUtil.StartDownload();
						}
						// Both branches hide the overlay; this one also does so through
						// openProgressLayout.
						openProgressLayout(false);
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
									Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
								}
							}
						});
					}else{
						if(downloadFileUtil != null){
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						int tmpTop = gl_listFirstVisibleItem;
						int tmpBot = tmpTop + gl_listVisibleItemCount -1;
						for(int i = tmpBot; i>=tmpTop;i--){
							if(downloadFileUtil != null){
								addItemInList(i);
							}
						}
						downloadFileUtil.setPutThumbnailFlag(false);
						downloadFileUtil.StartDownload();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (rl_progress_wait != null) {
									rl_progress_wait.setVisibility(View.GONE);
									Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
								}
							}
						});
					}
				}
			});
			t.start();
			
			
		}
	};
	
	private void addItemInList(int position, int count){
		if(downloadFileUtil != null){
			
		}
	}
	/**
	 * Queues the thumbnail for one list position, e.g. "clip.avi" becomes "clip.jpg"; any failure,
	 * including an index out of range, is swallowed.
	 */
	private void addItemInList(int position){
		DownloadObject obj;
		try {
			if(downloadFileUtil != null){
				String fileName = (String)filesList.get(position).get("text");
				if(fileName != null){
					if(fileName.contains(".avi")){
						obj =new DownloadObject(fileName.replace(".avi", ".jpg"), DownloadFileUtil1.RECORD_THUMBNAIL, position);
					}else if(fileName.contains(".mp4")){
						obj =new DownloadObject(fileName.replace(".mp4", ".jpg"), DownloadFileUtil1.RECORD_THUMBNAIL, position);
					}else{
						obj =new DownloadObject(fileName.replace(".avi", ".jpg"), DownloadFileUtil1.RECORD_THUMBNAIL, position);
					}
					downloadFileUtil.putNodeFile(obj, DownloadFileUtil1.RECORD_THUMBNAIL);
				}
			}
		} catch (Exception e) {
		}
		
	}
	ImageView mImageNoData = null;
	/**
	 * The stop flag is cleared on the calling thread before the worker starts downloading, so the
	 * worker never sees the old flag.
	 */
	private void startDownloadThumbnail(){
		downloadFileUtil.setForceStopFlag(false);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(downloadFileUtil != null){
					downloadFileUtil.StartDownload();
				}
			}
		});
		t.start();
	}
	
	/**
	 * Callable from any thread, because the visibility change is posted to the UI thread.
	 */
	private void openProgressLayout(final boolean isOpen){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (rl_progress_wait != null) {
					if(isOpen){
						rl_progress_wait.setVisibility(View.VISIBLE);
					}else{
						rl_progress_wait.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * Whatever result the player returns, the activity is marked as back from the player and the
	 * thumbnail queue resumes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    if(requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE){
	    	isFromPreview = true;
	    	downloadFileUtil.setForceStopFlag(false);
	    	downloadFileUtil.StartDownload();
	    }
	}
	
	/**
	 * OK resumes the video download from the given position, with setDownloadFile's second
	 * argument set to true; Cancel restarts the thumbnail queue and asks the service to delete the
	 * record file.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename,
			final int position) {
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
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								openDownloadProgressDialog(filename);
							}
						});
						((MessageService) service).setDownloadFile(filename, true);
						((MessageService) service).setDownloadFileType(0);
						boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, position,
								0, 3).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity1.this, getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				startDownloadThumbnail();
				
				Log.d("Allen", "testxxx mCurrentDownloadFile =" + mCurrentDownloadFile);
				
				((MessageService) service).deleteRecordFile();
			}
		});
		builder.show().setCanceledOnTouchOutside(false);
	}
	
	boolean gl_isCancelByOption = false;
	
	/**
	 * Starts a full video download from offset 0, showing a progress bar and a message if the
	 * command cannot be sent.
	 */
	private void downloadFile(final String filename){
		Thread t = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeProgressDialog();
						openDownloadProgressDialog(filename);
					}
				});
				((MessageService) service).setDownloadFile(filename, false);
				((MessageService) service).setDownloadFileType(0);
				boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0,
						0, 3).toString());
				gl_download_pos = 0;
				if (!ret) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeProgressDialog();
							Toast.makeText(FileActivity1.this, getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		t.start();
	}
	
	/**
	 * Sends on a worker thread; the send result is ignored.
	 */
	private void sendCmdToDevice(final JSONObject obj){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				((MessageService) service).send(obj.toString());
			}
		});
		t.start();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		if(gl_isopenRtsp){
			gl_isopenRtsp = false;
		}
	}
	
	boolean isRTSPclick = false;
	private String mCurrentDownloadFile = "";
	/**
	 * gl_isCancelByOption starts false and is set by the chosen action, so the dismiss listener
	 * restarts the thumbnail queue only when no action went ahead, e.g. a touch outside the dialog
	 * or a refused download.
	 */
	private void openSelectDialog(String title, String message,
			final String filename, final int pos) {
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
				
				// Below 200 MB of free space the download is refused; the flag stays false, so the
				// queue resumes on dismiss.
				long size = getSDCardFreeSize();
				if (size < 200) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FileActivity1.this, getString(R.string.less_than_available_space),
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					gl_isCancelByOption = true;
					// After 200 ms the thumbnail is requested first, using the same name-to-.jpg
					// mapping; the overlay is shown only if the command was sent.
					gl_uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							String tmpNameSelect = "";
							if(filename.contains("avi")){
								tmpNameSelect = filename.replace("avi", "jpg");
							}else if(filename.contains("mp4")){
								tmpNameSelect = filename.replace("mp4", "jpg");
							}
							final String tmpName = tmpNameSelect;
							gl_currentDownloadFile = filename;
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									((MessageService) service).setDownloadFile(tmpName, false);
									((MessageService) service).setDownloadFileType(5);
									boolean ret = ((MessageService) service).send(cmd.DownloadFile(tmpName, 0,
											4, 2).toString());
									if (ret) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rl_progress_wait.setVisibility(View.VISIBLE);
											}
										});
									}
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
				// isRTSPclick blocks a second player launch if the button fires twice.
				if(!isRTSPclick){
					isRTSPclick = true;
					gl_isCancelByOption = true;
					gl_isopenRtsp = true;
					Intent i = new Intent(FileActivity1.this, RTSPClient2.class);
					i.putExtra("isPlayback", true);
					i.putExtra("playbackFile", filename);
					i.putExtra("type", 0);
					startActivityForResult(i, RTSPCLIENT_ACTIVITY_RESULT_CODE);
				}
			}
		});
		builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The wait dialog stays open until BROADCAST_DELETE_FILE arrives,
								// since every action other than a percent update closes it.
								openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
							}
						});
						
						// Stored before the delete is sent: BROADCAST_DELETE_FILE removes this entry.
						mDeletePosition = pos;
						((MessageService) service).setDownloadFile(filename, false);
						boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename,
								0).toString());
						if (!ret) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity1.this, getString(R.string.send_command_fail),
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
				
				if(!gl_isCancelByOption){
					downloadFileUtil.setForceStopFlag(false);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if(downloadFileUtil != null){
								downloadFileUtil.StartDownload();
							}
						}
					});
					t.start();
				}
			}
		});
		tmpDialog.setCanceledOnTouchOutside(true);
	}
	/**
	 * Position of the entry awaiting deletion; -1 would make the delete branch skip the removal.
	 */
	private int mDeletePosition = 0;
	
	/**
	 * Free space in whole MB: 51200 available blocks of 4096 bytes is 209715200 bytes, which
	 * divided by 1024 twice is 200. Returns 0 when storage is not mounted, so the download is
	 * refused.
	 */
	public long getSDCardFreeSize() {
		long freeSize;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			long nBlockSize = statfs.getBlockSize();
			long nAvailableBlocks = statfs.getAvailableBlocks();
			freeSize = nAvailableBlocks * nBlockSize / 1024 / 1024;
		} else {
			freeSize = 0;
		}
		return freeSize;
	}
	
	/**
	 * The only button closes the activity, and a touch outside does not dismiss the dialog.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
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
	 * A 0 to 100 bar moved by broadcast_download_percent. It has no number label and cannot be
	 * cancelled, so it stays until a later broadcast closes it.
	 */
	private void openDownloadProgressDialog(String filename) {
		pDialog = new ProgressDialog(FileActivity1.this);
		pDialog.setTitle(filename + " " + getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);
		pDialog.setProgressNumberFormat(null);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}
	
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		// BIND_AUTO_CREATE starts the service if needed; conn receives the binder.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Unbinds only after a connection was seen, since isBinded is set in onServiceConnected.
	 */
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}
	
	private Service service;
	
	/**
	 * Reads the list file line by line and uses only the text before the first comma. "txt" lines
	 * are skipped, "error" lines are handled, video names become entries, and numeric lines build
	 * the seed.
	 */
	private void addItem(String path) {

		File file = new File(path);
		if (file.exists()) {
			FileInputStream is;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				
				// If the file cannot be opened, only the overlay is hidden and the list stays
				// empty.
				openProgressLayout(false);
				
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			int total_count = 0;
			String globalSeed = "";
			while (line != null) {
				try {
					line = reader.readLine();
					if (line != null) {
						String[] result = line.split(",");
						Log.d("Allen", "result name  =" + result[0]);
						
						if(result[0].contains("txt")){
						}else if (result[0].contains("error")) {
							if(result[0].contains("exist")){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(FileActivity1.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
									}
								});
							}else if(result[0].contains("reading")){
								// For a "reading" reply, the list is requested again after one
								// second while within 15 s of gl_retryTimeStart; after that the
								// failure dialog is shown. Either way parsing stops here without
								// sorting.
								if(System.currentTimeMillis() - gl_retryTimeStart < (GET_SD_CARD_RETRY_SECOND * 1000)){
									gl_uiHandler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											
											Thread t = new Thread(new Runnable() {
												@Override
												public void run() {
													((MessageService)service).send(cmd.GetVideoList().toString());
												}
											});
											t.start();
										}
									}, 1000);
								}else{
									showGetSDCardFailDialog();
								}
								openProgressLayout(false);
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return ;
							}else {
							}
						} else if (result[0].contains(".avi") || result[0].contains(".mp4")) {
							Log.d("Allen", "aaaa result =" + result[0]);
							Map<String, Object> filesMap = new HashMap<String, Object>();
							
							// Every entry starts with thumbnailFinish false, so getView checks the
							// file on disk until it is complete.
							filesMap.put("image", R.drawable.def_photo_img);
							filesMap.put("text", result[0]);
							filesMap.put("thumbnailFinish", false); 
							filesList.add(filesMap);
							total_count++;
						}else{
							Log.d("Allen", "aaaa result =" + result[0]);
							// numeric lines make up the device's record seed
							try {
								// Numeric lines are joined as text: "1234" then "5678" give
								// "12345678". At more than 7 characters it is parsed and compared
								// with the stored seed; a different seed clears the cached
								// thumbnails before the new seed is stored.
								Integer.valueOf(result[0]);
								globalSeed = globalSeed + result[0];
								
							} catch (Exception e) {
							}
							if(globalSeed.length() > 7){
								int deviceCurrentSeed = Integer.valueOf(globalSeed);
								int currentSeed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
								if(currentSeed !=  deviceCurrentSeed){
									deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
								}
								
								Log.d("Allen","deviceCurrentSeed =" + deviceCurrentSeed);
								prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", deviceCurrentSeed).commit();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
				}catch (Exception e) {
					e.printStackTrace();
					line = null;
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Names are ordered by String.compareTo, which is case-sensitive, so "Z.mp4" sorts
			// before "a.mp4".
			Collections.sort(filesList, new Comparator() {
				public int compare(Object lhs, Object rhs) {
					String name1 = (String) ((Map<?, ?>) lhs).get("text");
					String name2 = (String) ((Map<?, ?>) rhs).get("text");
					return name1.compareTo(name2);
				}

			});
			
			gl_record_file_count = total_count;
			if(mImageNoData != null){
				mImageNoData.setVisibility(View.GONE);
			}
			gridViewAdapter.notifyDataSetChanged();
			// An empty list shows the no-data image; otherwise a thumbnail pass is posted after 10
			// ms, replacing any pass still pending.
			if (total_count == 0) {
				mImageNoData.setVisibility(View.VISIBLE);
				gridViewAdapter.notifyDataSetChanged();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (rl_progress_wait != null) {
							rl_progress_wait.setVisibility(View.GONE);
							Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
						}
					}
				});
			} else {
				
				gl_uiHandler.removeCallbacks(addThumbnailItem);
				gl_uiHandler.postDelayed(addThumbnailItem, 10);
				
			}
		}else{
			
			openProgressLayout(false);
		}
	}
	
	/**
	 * Shows a loading dialog, refreshes the grid and hides the dialog a second later; it repeats
	 * every 5 s while gl_download_thumbnail_index is below gl_record_file_count.
	 */
	Runnable UpdateUIDataRunnable = new Runnable(){
		@Override
		public void run() {
			gl_loading_view = ProgressDialog.show(FileActivity1.this,
					getString(R.string.loading),
					getString(R.string.update_view_please_wait),false,false);
			gl_loading_view.setCancelable(false);
	    	gl_loading_view.setCanceledOnTouchOutside(false);
			gridViewAdapter.notifyDataSetChanged();
			checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable, 1000);
			if(gl_download_thumbnail_index < gl_record_file_count){
				checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);
			}
		}
    };
    
    Runnable UpdateUILoadingOffRunnable = new Runnable(){
		@Override
		public void run() {
			gl_loading_view.dismiss();
		}
    };
	
	
	/**
	 * Holds a grid cell's views so that getView avoids repeated findViewById calls on recycled
	 * cells.
	 */
	private class ViewHolder {
		TextView text;
		ImageView image;
	}
	/**
	 * Pairs an image view with a list position, a path, a resource id and an update flag;
	 * clearImageView drops the view reference.
	 */
	class ImageObject{
		private ImageView iv;
		private boolean mIsupdate;
		private int mResId = 0;
		private int mPosition = 0;
		private String mPath = "";
		
		private ImageObject(ImageView imageview,int pos, String path) {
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
	
}
