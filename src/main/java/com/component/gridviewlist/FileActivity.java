/*
 * Lists the recordings stored on a connected device in a grid, and lets the user download, stream
 * or delete each one through a bound MessageService. Once the bind completes, the index file is
 * requested. Its BROADCAST_GET_INDEX_FILE reply makes addItem parse the file into filesList.
 * addThumbnailItem then queues thumbnails for the visible rows into DownloadFileUtil, and getView
 * draws each thumbnail once its JPEG is complete on disk. A tap posts BROADCAST_DOWNLOAD to the
 * same receiver, which pauses thumbnail downloads and opens the select dialog. Worker threads,
 * dialogs and that receiver coordinate through shared fields such as gl_currentDownloadFile,
 * gl_download_pos, mDeletePosition and the cancel and renew flags.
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
import com.talrinex.smarp.DownloadFileUtil;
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

public class FileActivity extends Activity{
	GridView mGridView = null;
	ImageView mImageNoData = null;
	/**
	 * Backing list for the grid adapter. Each entry maps "image" to a drawable id, "text" to the
	 * recording name and "thumbnailFinish" to a Boolean; getView casts "text" and
	 * "thumbnailFinish" directly.
	 */
	private List<Map<String, Object>> filesList;
	/**
	 * Builds the JSON command objects that are sent as strings through the service.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * Set only in onServiceConnected, so it stays null until the bind completes; onStop checks for
	 * that before sending.
	 */
	private Service service;
	/**
	 * Shared by openProgressDialog and openDownloadProgressDialog, each of which replaces the
	 * reference; closeProgressDialog dismisses only the current one, and percent broadcasts update
	 * it.
	 */
	ProgressDialog pDialog;
	/**
	 * Shown by the title-bar and back-key exit paths while they wait for the thumbnail download to
	 * stop.
	 */
	ProgressDialog pWaitThumDialog;
	/**
	 * Guards unbindService in doUnbind so the activity is unbound at most once per bind.
	 */
	private boolean isBinded = false;
	/**
	 * True outside the onResume to onPause span; BROADCAST_STREAM_VIDEO is ignored while it is
	 * set.
	 */
	private boolean isPause = true;
	/**
	 * Position carried by the last nonzero STATUS_DOWNLOAD_INCOMPLETE reply. It is reset to 0 when
	 * downloadFile starts a fresh download and is passed to the continue dialog and to
	 * downloadContinueCmd.
	 */
	private long gl_download_pos = 0;
	DownloadFileUtil downloadFileUtil;
	BitmapFactory.Options options;
	Bitmap [] gl_thumbnail;
	long gl_timeset = 0;
	private LayoutInflater mInflater;
	boolean isFromPreview = false;
	long gl_retry_base_time = 0;
	/**
	 * Count of .avi/.mp4 entries from the last addItem parse; UpdateUIDataRunnable keeps
	 * rescheduling while gl_download_thumbnail_index is below it.
	 */
	int gl_record_file_count = 0;
	int gl_download_thumbnail_index = 0;
	private boolean gl_bGetThumbnail = false;
	/**
	 * Length of the window, counted from gl_retryTimeStart, during which a "reading" error line
	 * makes addItem re-request the index every second; 15 * 1000 = 15000 ms.
	 */
	private static final int GET_SD_CARD_RETRY_SECOND = 15;
	/**
	 * Set right after the index request is sent in onServiceConnected, so the 15 s window starts
	 * there.
	 */
	long gl_retryTimeStart = 0;
	/**
	 * Recording chosen for download in the select dialog. The tag 2 and tag 3 branches of the
	 * receiver and the continue dialog read it; it is cleared after a successful tag 3 reply or
	 * when the continue dialog is cancelled.
	 */
	String gl_currentDownloadFile = "";
	String gl_currentDownloadThumbFile = "";
	boolean gl_isopenRtsp = false;
	/**
	 * Updated by onScroll; addThumbnailItem reads the first index and the visible count to decide
	 * which rows get thumbnails queued.
	 */
	int gl_listFirstVisibleItem = 0;
	int gl_listVisibleItemCount = 0;
	int gl_listTotalItemCount = 0;
	/**
	 * When true, addThumbnailItem takes its first-fill branch, which restarts the download with
	 * StartDownload(3); it is set in onStart and after a successful delete and is cleared when
	 * that branch runs.
	 */
	boolean gl_isAdditemByRenewList = false;
	/**
	 * Keeps a second tap on the RTSP button from starting the player twice while one select dialog
	 * is open.
	 */
	boolean isRTSPclick = false;
	/**
	 * Seed carried by BROADCAST_SEED; on a successful index reply it is compared with the stored
	 * seed to decide whether the cached thumbnails are wiped.
	 */
	int gl_global_seed = 0;
    /**
     * Row removed from filesList when a delete reply reports success; it is stored before the
     * delete command is sent.
     */
    private int mDeletePosition = 0;
	
	
	/**
	 * FULL_WAKE_LOCK held from onStart to onStop so the screen stays on while the list and
	 * downloads are active.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * True between onStart and onStop. For a failed tag 3 download it chooses between a toast
	 * (visible) and the continue dialog (not visible).
	 */
	private boolean mIsActivityShow = false;
	
	/**
	 * Creates and acquires a lock only when none is held, so a second call without a release does
	 * not stack locks.
	 */
	private void acquireWakeLock() {
		if (this.mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			this.mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
			this.mWakeLock.acquire();
		}
	}

	/**
	 * Nulls the field after release, so the next acquireWakeLock creates a new lock.
	 */
	private void releaseWakeLock() {
		if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
			this.mWakeLock = null;
		}
	}
	
	/**
	 * Resets the scroll trackers to a default of three visible rows, so a thumbnail pass that runs
	 * before any onScroll still queues rows 0 to 2. It also arms the first-fill branch of
	 * addThumbnailItem.
	 */
	@Override
	protected void onStart() {
		mIsActivityShow = true;
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
		super.onStart();
		this.acquireWakeLock();
		gl_isopenRtsp = false;
		gl_isAdditemByRenewList = true;
		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
	}
	
	@Override
	protected void onStop() {
		mIsActivityShow = false;
		Log.d("Dev", "gl_download_pos 1111=" + gl_download_pos);
		// Tells the device the download session is over; as elsewhere in this activity, the send
		// runs on a worker thread instead of the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(service != null) {
					((MessageService)service).send(cmd.downloadFileFinish(1, 0).toString());
				}
			}
		}).start();
		super.onStop();
		this.releaseWakeLock();
	}
	
	/**
	 * Creates gl_uiHandler and prefs before anything that uses them is registered, then starts the
	 * bind. After that, the single receiver is registered through
	 * MessageService.registerAppReceiver for each of the thirteen actions; onReceive tells them
	 * apart by action string.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gl_uiHandler = new Handler();
		setContentView(R.layout.activity_file);
		prefs = PreferenceManager.getDefaultSharedPreferences(FileActivity.this);
		checkDownloadHandler = new Handler();
		isFromPreview = false;
		mInflater= LayoutInflater.from(FileActivity.this);
		initTitleBar();
		initListView();
		// Binding is asynchronous: service and downloadFileUtil stay null until onServiceConnected
		// runs.
		doBind();
		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 2;
		//BROADCAST_GET_INDEX_FILE
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"));
		//BROADCAST_DOWNLOAD
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
		//BROADCAST_DOWNLOAD_FILE
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		//BROADCAST_DOWNLOAD_FILE_FINISH
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
		//BROADCAST_DELETE_FILE
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
		//BROADCAST_STREAM_VIDEO
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		//broadcast_download_percent
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("broadcast_download_percent"));
		//broadcast_socket_connect
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("broadcast_socket_connect"));
		//BROADCAST_SD_CARD_IS_READING
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SD_CARD_IS_READING"));
		//BROADCAST_SD_CARD_DOES_NOT_EXIST
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"));
		//BROADCAST_RENEW_LIST
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_RENEW_LIST"));
		//BROADCAST_SEED
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_SEED"));
		//BROADCAST_DOWNLOAD_FILE_START
		MessageService.registerAppReceiver(this, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_START"));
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
	
	/**
	 * Releases DownloadFileUtil's receivers first, then the bind, then this activity's receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(downloadFileUtil != null) {
			downloadFileUtil.unRegisterReceiver();
		}
		doUnbind();
		unregisterReceiver(receiver);
	}
	
	/**
	 * The title icon acts as a back button and follows the same exit path as onKeyDown.
	 */
	private void initTitleBar() {
		TextView title_name = (TextView)findViewById(R.id.title_text);
		title_name.setText(R.string.device_record_file);
		ImageView title_icon = (ImageView)findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		
		title_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before the service is bound there is no thumbnail download to stop, so the
				// activity finishes at once.
				if(downloadFileUtil == null) {
					finish();
				} else {
					// Asks the thumbnail download to stop, shows a non-cancelable wait dialog,
					// then polls the download state from a worker thread until it stops or the
					// wait times out.
					Thread t  = new Thread(new Runnable() {
						
						@Override
						public void run() {
							if(downloadFileUtil != null) {
								downloadFileUtil.setForceStopFlag(true);
							}
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									pWaitThumDialog = new ProgressDialog(FileActivity.this);
									pWaitThumDialog.setMessage(getString(R.string.please_wait));
									pWaitThumDialog.setCancelable(false);
									pWaitThumDialog.show();									
								}
							});
							
							// One poll every 100 ms, and at 100 polls the wait ends anyway: 100 *
							// 100 ms is about 10 s.
							int whileCount = 0;
							boolean isCheckThumbnail = true;
							// isCheckThumbnail is never cleared, so the loop ends only through one
							// of the two breaks.
							while(isCheckThumbnail) {
								// STAE_OF_DONWLOAD_FINISH or STAE_OF_NONE means nothing is in
								// progress, so finishing cannot cut a thumbnail write short.
								if(downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
										|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											pWaitThumDialog.dismiss();											
										}
									});
									Log.d("Dev", "close thumbnail ok finish");
									FileActivity.this.finish();
									break;
								} else {
									if(whileCount == 100) {
										Log.d("Dev", "thumbnail block 10 sec exit");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												pWaitThumDialog.dismiss();
											}
										});
										FileActivity.this.finish();
										break;
									}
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
	 * Back-key twin of the title icon handler. It returns true only when it takes over on the
	 * worker thread; every other key, and the unbound case after finish(), return false. Unlike
	 * the title-bar path, this wait dialog keeps ProgressDialog's default cancelable setting.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(downloadFileUtil == null) {
				finish();
			} else {
				Thread t  = new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(true);
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								pWaitThumDialog = new ProgressDialog(FileActivity.this);
								pWaitThumDialog.setMessage(getString(R.string.please_wait));
								pWaitThumDialog.show();
							}
						});
						// Same 100 polls at 100 ms, about 10 s, as the title icon path.
						int whileCount = 0;
						boolean isCheckThumbnail = true;
						while(isCheckThumbnail) {
							if(downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
									|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										pWaitThumDialog.dismiss();
									}
								});
								Log.d("Dev", "close thumbnail ok finish");
								FileActivity.this.finish();
								break;
							} else {
								if(whileCount == 100) {
									Log.d("Dev", "thumbnail block 10 sec exit");
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pWaitThumDialog.dismiss();
										}
									});
									FileActivity.this.finish();
									break;
								}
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
	
	/**
	 * Deletes depth first: each directory's children go before the directory itself. If listFiles
	 * returns null, the directory is left in place.
	 */
	public void deleteAll(File path) {
		if (!path.exists())
			return;
		if (path.isFile()) {
			path.delete();
			return;
		}
		File[] files = path.listFiles();
		if(files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteAll(files[i]);
			}
			path.delete();
		}
		
	}
	
	private class ViewHolder {
		ImageView image;
		TextView text;
	}

	/**
	 * Sets up the grid, its scroll and click handling, and an adapter whose getView picks a
	 * thumbnail file for each row.
	 */
	private void initListView() {
		
		rl_progress_wait= (RelativeLayout)findViewById(R.id.rl_progress_wait);
		// Consumes every touch while the wait overlay is visible, so the grid beneath cannot be
		// tapped.
		rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mGridView = (GridView)findViewById(R.id.gridView);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each time scrolling settles, any pending thumbnail pass is cancelled and a new
				// one is posted 500 ms later, so only the final resting position queues downloads.
				// The pass is skipped when the grid is empty or the service is not yet bound.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					gl_uiHandler.removeCallbacks(addThumbnailItem);
					if(gl_listTotalItemCount != 0) {
						if(downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
							gl_uiHandler.postDelayed(addThumbnailItem, 500);
						}
					}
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
		// Routes the tap through the BROADCAST_DOWNLOAD branch of this activity's own receiver,
		// carrying the file name and row.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename", (String)filesList.get(position).get("text"));
				intent.putExtra("position", position);
				FileActivity.this.sendBroadcast(intent);
			}
		});

		mImageNoData = (ImageView)findViewById(R.id.image_no_data);
		
		filesList = new ArrayList<Map<String,Object>>();
		
		// getView ignores SimpleAdapter's key binding and draws both views itself, with a
		// ViewHolder cached in each recycled cell's tag.
		gridViewAdapter = new SimpleAdapter(this, filesList, R.layout.gridview_item, new String[]{"image", "text"}, new int[]{R.id.image, R.id.text}){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder mHolder;
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.gridview_item, null);
					mHolder = new ViewHolder();
					mHolder.image = (ImageView)convertView.findViewById(R.id.image);
					mHolder.text = (TextView)convertView.findViewById(R.id.text);
					convertView.setTag(mHolder);
				}else{
					mHolder = (ViewHolder)convertView.getTag();
				}
				mHolder.text.setText(filesList.get(position).get("text")+"");
				
				// Thumbnail path is download_path + "/tmp/record/" + name with its .avi or .mp4
				// replaced by .jpg; for example "REC1.mp4" becomes ".../tmp/record/REC1.jpg".
				// Other names go through the .avi replace, which leaves them unchanged.
				File f = null;
				if(( (String)filesList.get(position).get("text")).contains(".avi")) {
					f = new File(Const.download_path +"/tmp/record/"+( (String)filesList.get(position).get("text") ).replace(".avi", ".jpg"));
				} else if(( (String)filesList.get(position).get("text")).contains(".mp4")) {
					f = new File(Const.download_path +"/tmp/record/"+( (String)filesList.get(position).get("text") ).replace(".mp4", ".jpg"));
				} else {
					f = new File(Const.download_path +"/tmp/record/"+( (String)filesList.get(position).get("text") ).replace(".avi", ".jpg"));
				}
				
				// Every entry built by addItem starts with false. Once an entry is true, the file
				// is loaded directly without reading its bytes again.
				boolean tmpThumbnailFlag = (Boolean)filesList.get(position).get("thumbnailFinish");
				if(tmpThumbnailFlag) {
					Picasso.with(FileActivity.this)
					.load(f)
					.resize(240, 135)
					.noPlaceholder()
					.into(mHolder.image);
				} else {
					// The whole file is read into memory so its last two bytes can be checked.
					if(f.exists()) {
						byte[] bytes = new byte[(int) f.length()] ;
						BufferedInputStream buf;
						try {
							buf = new BufferedInputStream(new FileInputStream(f));  
							buf.read(bytes, 0, bytes.length); 
							buf.close();
							// a complete JPEG ends with the EOI marker FF D9; an empty file is still arriving
							if(bytes.length > 1 && bytes[bytes.length-2] == (byte) 0xff && bytes[bytes.length-1] == (byte) 0xd9)	{
								Picasso.with(FileActivity.this)
								.load(f)
								.resize(240, 135)
								.noPlaceholder()
								.into(mHolder.image);
								// Marks the entry so later getView calls skip the byte check.
								filesList.get(position).put("thumbnailFinish", true);
							} else {
								// still arriving: the default picture, not a recycled cell's
								Picasso.with(FileActivity.this)
								.load(R.drawable.def_photo_img)
								.resize(240, 135)
								.noPlaceholder()
								.into(mHolder.image);
							}
						} catch (Exception e) {
						}
					} else {
						Picasso.with(FileActivity.this)
						.load(R.drawable.def_photo_img)
						.resize(240, 135)
						.noPlaceholder()
						.into(mHolder.image);
					}
				}
				
				return convertView;
			}

		};
		mGridView.setAdapter(gridViewAdapter);
	}
	
	/**
	 * Request code for the RTSP playback activity; onActivityResult matches it.
	 */
	static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;
	
	/**
	 * Clears the force-stop flag before starting, otherwise the restarted thumbnail download would
	 * stop at once.
	 */
	private void startDownloadThumbnail() {
		downloadFileUtil.setForceStopFlag(false);
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(downloadFileUtil != null) {
					downloadFileUtil.StartDownload(5);
				}
			}
		});
		t.start();
	}
	
	private void openProgressLayout(final boolean isOpen, int millisecond) {
		gl_uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			}
		}, millisecond);
	}
	
	/**
	 * Posts to the UI thread so worker threads can call it; the null check covers calls made
	 * before initListView has set the overlay.
	 */
	private void openProgressLayout(final boolean isOpen) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(rl_progress_wait != null) {
					if(isOpen) {
						rl_progress_wait.setVisibility(View.VISIBLE);
					} else {
						rl_progress_wait.setVisibility(View.GONE);
					}	
				}
			}
		});
	}
	
	/**
	 * Coming back from RTSP playback, whatever the result code, restarts the thumbnail pipeline
	 * that was paused when the row was tapped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE)  {
			isFromPreview = true;
			downloadFileUtil.setForceStopFlag(false);
			downloadFileUtil.sendDonwloadFileStart();
		}
	}
	
	/**
	 * Sends the same kind of download command as downloadFile, but with the saved position instead
	 * of 0, and with the file marked as a continued download through the second setDownloadFile
	 * argument.
	 */
	public void downloadContinueCmd(final String filename, final long position) {
		Log.d("Dev", "gl_download_pos 00000=" + gl_download_pos);
		((MessageService)service).setDownloadFile(filename, true);
		((MessageService)service).setDownloadFileType(0);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				((MessageService)service).send(cmd.downloadFile(filename, position, 0, 1, 3).toString());
			}
		}).start();
	}
	
	/**
	 * Modal retry prompt after an interrupted download. OK sends downloadFileStart(1, 3) with the
	 * continue flag set, and the BROADCAST_DOWNLOAD_FILE_START tag 3 branch calls
	 * downloadContinueCmd. Cancel abandons the file instead.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename, final long position) {
		Log.d("Dev", "openDownloadContinueDialog xxxx position=" + position);
		Log.d("Dev", "filename=" + filename);
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		LayoutInflater inflater = getLayoutInflater();
		View choose_view = inflater.inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setCancelable(false);
		builder.setView(choose_view);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread(){
					public void run() {
						((MessageService)service).setDownloadFile(filename, true);
						((MessageService)service).setDownloadFileType(0);
						((MessageService)service).setDownloadContinueFlag(true);
						// A failed send gets a different message depending on whether the service
						// still reports a live socket.
						boolean ret = ((MessageService)service).send(cmd.downloadFileStart(1, 3).toString());
						if(!ret) {
							if(!((MessageService)service).isSocketAlive()) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										closeProgressDialog();
										Toast.makeText(FileActivity.this, getString(R.string.no_connect_device), Toast.LENGTH_SHORT).show();
									}
								});
							} else {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});	
							}
						}
					};
				};
				t.start();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling clears the continue flag, restarts thumbnails, asks the service to
				// delete the record file and forgets both names, so later replies have no file to
				// act on.
				dialog.dismiss();
				((MessageService)service).setDownloadContinueFlag(false);
				downloadFileUtil.setForceStopFlag(false);
				downloadFileUtil.sendDonwloadFileStart();
				((MessageService)service).deleteRecordFile();
				Log.d("Dev", "testxxxx =" + gl_currentDownloadFile);
				Log.d("Dev", "testzzzz =" + gl_currentDownloadThumbFile);
				gl_currentDownloadFile = "";
				gl_currentDownloadThumbFile = "";
			}
		});
		// Neither back nor an outside touch can dismiss it, so one of the two buttons has to be
		// chosen.
		builder.show().setCanceledOnTouchOutside(false);
	}
	
	private void delFile(String file) {
		File  f = new File(file);
		if(f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * Starts a fresh full-file download from position 0. The progress dialog is opened on the UI
	 * thread, and broadcast_download_percent later drives it.
	 */
	private void downloadFile(final String filename){
		Thread t = new Thread(){
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						closeProgressDialog();
						openDownloadProgressDialog(filename);
					}
				});
				((MessageService)service).setDownloadFile(filename, false);
				((MessageService)service).setDownloadFileType(0);
				boolean ret = ((MessageService)service).send(cmd.downloadFile(filename, 0, 0, 1, 3).toString());
				// Reset after the send, so any later continue uses a position reported for this
				// attempt.
				gl_download_pos = 0;
				if(!ret) {
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(FileActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});	
				}
			};
		};
		t.start();
	}
	
	private void sendCmdToDevice(final JSONObject obj) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				((MessageService)service).send(obj.toString());
			}
		});
		t.start();
	}
	
	/**
	 * Returning from the RTSP player clears the flag set when it was opened.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(gl_isopenRtsp) { 
			gl_isopenRtsp = false;
		}
	}
	
	/**
	 * Tells the select dialog's dismiss listener whether a button has already taken over. While it
	 * is false, dismissing the dialog resumes thumbnail downloads.
	 */
	boolean gl_isCancelByOption = false;

	/**
	 * Offers download, RTSP playback or delete for one recording; each button sets
	 * gl_isCancelByOption when it takes over the pipeline.
	 */
	private void openSelectDialog(String title, String message, final String filename, final int pos) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		gl_isCancelByOption = false;
		LayoutInflater inflater = getLayoutInflater();
		View choose_view = inflater.inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		isRTSPclick = false;
		builder.setView(choose_view);
		builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				runOnUiThread(new Runnable() {
					public void run() {
						rl_progress_wait.setVisibility(View.VISIBLE);	
					}
				});
				// Free space is in MB. Below 200, for example at 150, a toast is shown, the
				// overlay is hidden and the flag stays false, so the dismiss listener resumes
				// thumbnails.
				long size = getSDCardFreeSize();
				if(size < 200) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FileActivity.this, getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
							rl_progress_wait.setVisibility(View.GONE);
						}
					});
				} else {
					gl_isCancelByOption = true;
					// The thumbnail is downloaded first, with type 5 and tag 2. Its
					// BROADCAST_DOWNLOAD_FILE reply with tag 2 then starts the full download of
					// gl_currentDownloadFile.
					gl_uiHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							String tmpNameSelect = "";
							// String.replace swaps every occurrence, so "avi_01.avi" becomes
							// "jpg_01.jpg".
							if(filename.contains("avi")) {
								tmpNameSelect = filename.replace("avi", "jpg");
							} else if(filename.contains("mp4")) {
								tmpNameSelect = filename.replace("mp4", "jpg");
							}
							final String tmpName = tmpNameSelect;
							gl_currentDownloadFile = filename;
							Log.d("Dev", "gl_currentDownloadFile 0000 gl_currentDownloadFile=" + gl_currentDownloadFile);
							Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									((MessageService)service).setDownloadFile(tmpName, false);
									((MessageService)service).setDownloadFileType(5);
									boolean ret = ((MessageService)service).send(cmd.downloadFile(tmpName, 0, 4, 1, 2).toString());
									if(!ret) {
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												rl_progress_wait.setVisibility(View.GONE);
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
		// Opens the player for a result so that onActivityResult restarts thumbnails on return.
		builder.setNegativeButton(getString(R.string.rtsp), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!isRTSPclick) {
					isRTSPclick = true;
					gl_isCancelByOption = true;
					gl_isopenRtsp = true;
					Intent i = new Intent(FileActivity.this, RTSPClient2.class);
					i.putExtra("isPlayback", true);
					i.putExtra("playbackFile", filename);
					i.putExtra("type", 0);
					FileActivity.this.startActivityForResult(i, RTSPCLIENT_ACTIVITY_RESULT_CODE);
				}
			}
		});
		// Stores the row, shows a progress dialog and sends DeleteFile; the BROADCAST_DELETE_FILE
		// branch removes the row and restarts thumbnails.
		builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread(){
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));						
							}
						});
						// Stored before the delete is sent: BROADCAST_DELETE_FILE removes this entry.
						mDeletePosition = pos;
						((MessageService)service).setDownloadFile(filename, false);
						boolean ret = ((MessageService)service).send(cmd.DeleteFile(filename, 0).toString());
						if(!ret) {
							runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FileActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    };
                };
                t.start();
                // Set in the click handler, before the dialog's own dismissal, so the dismiss
                // listener does not also restart downloads.
                gl_isCancelByOption = true;
            }
        });
		
		CamAlertDialog tmpDialog = builder.show();
		
		// A dismissal with no button taking over, such as an outside touch, restarts the thumbnail
		// download that BROADCAST_DOWNLOAD stopped.
		tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!gl_isCancelByOption) {
					downloadFileUtil.setForceStopFlag(false);
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							if(downloadFileUtil != null) {
								downloadFileUtil.StartDownload(6);
							}
						}
					});
					t.start();
				}

		}});
		tmpDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Returns whole MB free on external storage, or 0 when it is not mounted. Integer division
	 * truncates: 1000 blocks * 4096 bytes = 4096000 bytes, and 4096000 / 1048576 = 3.
	 */
	public long getSDCardFreeSize(){
		long freeSizeMb = 0;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			 long nBlockSize = statfs.getBlockSize();
			 long nAvailableBlocks = statfs.getAvailableBlocks();
			 freeSizeMb = (nAvailableBlocks * nBlockSize)/1024/1024;
			 return freeSizeMb;
		}
		return 0;
	}
	
	/**
	 * Shown once the 15 s window for "reading" retries has passed; OK closes the activity.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.sdcard_is_reading));
		dialog.setMessage(getString(R.string.please_try_later));
		dialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FileActivity.this.finish();
			}
		});
		dialog.setIsError(true);
		dialog.show().setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Horizontal 0 to 100 bar driven by the "percent" extra; the null number format hides the
	 * count text.
	 */
	private void openDownloadProgressDialog(String filename) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(filename+" "+getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);
		pDialog.setProgressNumberFormat(null);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}
	
	private void doBind()
	{
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		bindService(intent, conn, BIND_AUTO_CREATE);
	}
	
	private void doUnbind()
	{
		if(isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}
	
	/**
	 * Once connected, creates the DownloadFileUtil for record thumbnails, then requests the index
	 * on a worker thread; the reply arrives as BROADCAST_GET_INDEX_FILE.
	 */
	private ServiceConnection conn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder)binder).getService();
			downloadFileUtil = new DownloadFileUtil((MessageService)service, FileActivity.this);
			downloadFileUtil.setDownloadThumbnailType(DownloadFileUtil.RECORD_THUMBNAIL);
			Thread t = new Thread(){
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
						}
					});
					((MessageService)service).getList();
					((MessageService)service).setIndexfileTag(MessageService.RECORD_INDEX);
					// The index tag is set before the send, so the reply is tagged as a record
					// index.
					boolean ret = ((MessageService)service).send(cmd.GetIndexFile(0).toString());
					gl_retryTimeStart = System.currentTimeMillis();
					if(!ret) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(FileActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			};
			t.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
		
	};
	
	/**
	 * Indeterminate dialog; it replaces pDialog, so closeProgressDialog acts on this one.
	 */
	private void openProgressDialog(String title, String msg) {
		pDialog = new ProgressDialog(this);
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
	 * Reads the index file line by line and keeps only the first comma-separated field of each
	 * line. Lines containing "txt" are skipped. "error" lines either toast or, for "reading",
	 * schedule a retry and return early. .avi/.mp4 names become entries, and numeric lines build
	 * the device seed. Afterwards the list is sorted, counted and drawn, and a thumbnail pass is
	 * posted.
	 */
	private void addItem(String path) {
		File file = new File(path);
		if(file.exists()) {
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
			String globalSeed = "";
			// line starts as "" so the loop is entered; it ends when readLine returns null or a
			// catch sets line to null.
			while (line != null) {
				try {
					if((line = reader.readLine()) != null) {
						String[] result = line.split(",");
						Log.d("Dev", "result name  =" + result[0]);
						if (!result[0].contains("txt")) {
							if(result[0].contains("error")) {
								if(result[0].contains("exist")) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast.makeText(FileActivity.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
										}
									});
								} else if(result[0].contains("reading")) {
									// Inside the window the index is requested again after 1 s;
									// past it, the fail dialog is shown.
									if((System.currentTimeMillis() - gl_retryTimeStart) < GET_SD_CARD_RETRY_SECOND*1000) {
										gl_uiHandler.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												Thread t = new Thread(new Runnable() {
													
													@Override
													public void run() {
														((MessageService)service).send(cmd.GetIndexFile(0).toString());														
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
								// Other error lines are skipped without ending the parse.
								continue;
							}
							if(result[0].contains(".avi") || result[0].contains(".mp4")) {
								Map<String, Object> filesMap = new HashMap<String, Object>();
								filesMap.put("image", R.drawable.def_photo_img);
								filesMap.put("text", result[0]);
								filesMap.put("thumbnailFinish", false);
								filesList.add(filesMap);
								total_count ++;
							} else {
								// numeric lines are pieces of the device seed
								try
								{
									Integer.valueOf(result[0]);
									globalSeed+=result[0];
								}
								catch(Exception e)
								{}
								
								// Numeric lines are concatenated, and once the result exceeds
								// seven characters it is parsed and checked: "1234" then "5678"
								// gives "12345678", which becomes 12345678. Each later numeric
								// line repeats the check on the longer string. A string too long
								// for an int makes Integer.valueOf throw, and the outer catch then
								// ends the read loop.
								if(globalSeed.length() > 7) {
									int deviceCurrentSeed = Integer.valueOf(globalSeed);
									int currentSeed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
									// A seed differing from the stored one wipes the cached
									// thumbnail directory before the new seed is saved.
									if(currentSeed!= deviceCurrentSeed) {
										deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
									} 
									Log.d("Dev", "deviceCurrentSeed =" + deviceCurrentSeed);
									prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", deviceCurrentSeed).commit();
								}
							}
						}
					}
				} catch (IOException e1) {
					line = null;
					e1.printStackTrace();
				} catch(Exception e2) {
					line = null;
					e2.printStackTrace();
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Plain string order by name, so "REC10.avi" sorts before "REC2.avi".
			Collections.sort(filesList, new Comparator() { 
	             public int compare(Object o1, Object o2) { 
		            Map<String,Object> e1 =(Map<String,Object>)o1;
		            Map<String,Object> e2 =(Map<String,Object>)o2;
		            String name1 = (String)(e1.get("text"));
		            String name2 = (String)(e2.get("text"));
		            return name1.compareTo(name2);
	             } 
	         }); 
			
			gl_record_file_count = total_count;
			
			if (mImageNoData != null) {
				mImageNoData.setVisibility(View.GONE);
			}
			
			gridViewAdapter.notifyDataSetChanged();
			
			// With no recordings the no-data image is shown again; otherwise the first thumbnail
			// pass is posted 10 ms later.
			if(total_count == 0) {
				mImageNoData.setVisibility(View.VISIBLE);
				gridViewAdapter.notifyDataSetChanged();
				openProgressLayout(false);
			} else {
				gl_uiHandler.postDelayed(addThumbnailItem, 10);
			}
		} else {
			openProgressLayout(false);
		}
	}
	
	private void addItemInList(int position, int row) {
		if(downloadFileUtil != null) {
		}
	}
	
	/**
	 * Maps the row's recording name to its .jpg thumbnail name and queues it, with the row, into
	 * DownloadFileUtil. A row outside filesList, for example row 2 of a two-entry list after
	 * onStart's default of three visible rows, throws inside the try and is skipped.
	 */
	private void addItemInList(int position) {
		if(downloadFileUtil != null) {
			try {
				String fileName = (String)filesList.get(position).get("text");
				if(fileName != null) {
					DownloadObject obj = null;
					if(fileName.contains(".avi")) {
						 obj = new DownloadObject(fileName.replace(".avi", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
					} else if(fileName.contains(".mp4")) {
						 obj = new DownloadObject(fileName.replace(".mp4", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
					} else {
						obj = new DownloadObject(fileName.replace(".avi", ".jpg"), DownloadFileUtil.RECORD_THUMBNAIL, position);
					}
				    Log.d("Dev", "tmp name= " + obj.getFileName());
					downloadFileUtil.putNodeFile(obj, DownloadFileUtil.RECORD_THUMBNAIL);
				}
			} catch(Exception e2) {
			}
		}
	}
	
	/**
	 * Runs the device protocol's replies. Percent updates leave pDialog open; every other action
	 * closes it first and is then handled by its own branch.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("broadcast_download_percent")) {
				int percent = intent.getIntExtra("percent", 0);
				// The first percent update hides the wait overlay that the tap showed.
				if(rl_progress_wait.getVisibility() == View.VISIBLE) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							rl_progress_wait.setVisibility(View.GONE);	
						}
					});
				}
				if(pDialog != null) {
					pDialog.setProgress(percent);
				}
			} else {
				closeProgressDialog();
				if(action.equals("BROADCAST_GET_INDEX_FILE")){
					int status = intent.getIntExtra("status", 1);
					if(!MessageToast.isCommandSuccess(status)) {
						openProgressLayout(false);
						MessageToast.show2(FileActivity.this, status, 2000);
					} else {
							// On a good index reply the list is emptied, the cached thumbnails are
							// wiped if the seed from BROADCAST_SEED differs from the stored one,
							// and Picasso's cache is cleared so old images are not reused. Then
							// the new index file is parsed.
							filesList.clear();
							
							int currentSeed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
							if(gl_global_seed != currentSeed) {
								deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
							} 
							prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", gl_global_seed).commit();
							
							Clear.ClearCache(Picasso.with(FileActivity.this));
							addItem(Const.file_list_path);
							gl_download_thumbnail_index = 0;
					}			
				}else if(action.equals("BROADCAST_DOWNLOAD")){
					// Stops the thumbnail download and shows the overlay. After 700 ms a worker
					// polls until the download is idle or 100 polls (about 10 s) have passed, then
					// opens the select dialog.
					final String filename = intent.getStringExtra("filename");
					final int position = intent.getIntExtra("position", -1);
					if(downloadFileUtil != null) {
						downloadFileUtil.setForceStopFlag(true);
					}
					openProgressLayout(true);
					gl_uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Thread checkThumbnailThread = new Thread(new Runnable() {
								
								@Override
								public void run() {
									int retrycount = 0;
									boolean isThumbnailDownloading = true;
									if(downloadFileUtil != null) {
										while(isThumbnailDownloading) {
											// the finished or idle state, or 100 polls (about 10 s), end the wait
											if(downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_DONWLOAD_FINISH
													|| downloadFileUtil.getDownloadState() == DownloadFileUtil.STAE_OF_NONE || retrycount >= 100) {
												break;
											} else {
												Log.d("dev", "Retry count =" + retrycount);
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												retrycount++;
											}
										}
									}
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											openProgressLayout(false);
											openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename, position);												
										}
									});
								}
							});
							checkThumbnailThread.start();
							
						}
					}, 700);
					
				}else if(action.equals("BROADCAST_DOWNLOAD_FILE")){
					// tag 1 replies are ignored entirely. Status 69376 skips the status checks;
					// the tag 3 success branch shows the same value as its toast.
					int status = intent.getIntExtra("status", 1);
					int tag = intent.getIntExtra("tag", 0);
					
					if(tag != 1) {
						if(status != 69376) {
							// Only a nonzero position is kept, so an incomplete reply without one
							// does not erase an earlier position.
							if(status == MessageToast.STATUS_DOWNLOAD_INCOMPLETE) {
								long pos = intent.getLongExtra("pos", 0);
								if(pos != 0) {
									gl_download_pos = pos;
									Log.d("Dev", "downloadtest 111 fail pos =" + gl_download_pos);
								}
							} else if(!MessageToast.isCommandSuccess(status)) {
								// The toast is skipped for tag 2 because the tag 2 branch below
								// goes on to the full download whatever the status.
								if(mIsActivityShow && (tag != 2)) {
									MessageToast.show2(context, status);
								}
								
								//download fail clean up data
								if(gl_currentDownloadFile.contains("avi")) {
									String tmpName = null;
									if(gl_currentDownloadFile.contains("avi")) {
									 	tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/"+ (gl_currentDownloadFile).replace("avi", "jpg");
										gl_currentDownloadThumbFile = tmpName;
									} else if(gl_currentDownloadFile.contains("mp4")){
										tmpName = MessageService.RECORD_FILE_THUMBNAIL + "/"+ (gl_currentDownloadFile).replace("mp4", "jpg");
										gl_currentDownloadThumbFile = tmpName;
									}
								}
							}
						}
						
						// The tag 2 reply ends the thumbnail step that the select dialog started
						// and launches the full download of the chosen recording.
						if(tag == 2) {
							String tmpFileName = "";
							if(gl_currentDownloadFile.contains("avi")) {
								tmpFileName = gl_currentDownloadFile.replace("jpg", "avi");
							} else if(gl_currentDownloadFile.contains("mp4")) {
								tmpFileName = gl_currentDownloadFile.replace("jpg", "mp4");
							}
							Log.d("Dev", "gl_currentDownloadFile 1111 gl_currentDownloadFile=" + gl_currentDownloadFile);
							Log.d("Dev", "gl_currentDownloadFile 1111 tmpFileName=" + tmpFileName);
							downloadFile(tmpFileName);
						} else if(tag == 3) {
							if(MessageToast.isCommandSuccess(status)) {
								gl_currentDownloadFile = "";
								MessageToast.show2(FileActivity.this, 69376);
								startDownloadThumbnail();
							} else {
								if(mIsActivityShow) {
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											((MessageService)service).send(cmd.downloadFileFinish(1, 3).toString());
										}
									}).start();
									MessageToast.show2(FileActivity.this, MessageToast.STATUS_DOWNLOAD_INCOMPLETE);
								} else {
									openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
								}
							}									
						}
					}					
				}else if(action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")){
					// download_method defaults to 2; only a tag 3 finish with method 1 offers to
					// continue.
					int download_method = intent.getIntExtra("download_method", 2);
					int tag = intent.getIntExtra("tag", 0);
					if(tag == 3) {
						if(download_method == 1) {
							openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);	
						}
					}
					
				}else if(action.equals("BROADCAST_DELETE_FILE")){
					// On success, a worker deletes the file at PHONE_RECORD_PATH and then removes
					// the stored row on the UI thread if it is still in range. Thumbnail download
					// restarts whatever the status.
					final int status = intent.getIntExtra("status", 1);
					MessageToast.show2(FileActivity.this, status);
					downloadFileUtil.setForceStopFlag(false);
					if(MessageToast.isCommandSuccess(status)) {
						gl_isAdditemByRenewList = true;
						new Thread() {
							public void run() {
								File f = new File(Const.PHONE_RECORD_PATH);
								if(f.exists()) {
									f.delete();
									Log.d("Dev", "f.delete()  ");
								}
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(mDeletePosition != -1 && mDeletePosition < filesList.size()) {
											filesList.remove(mDeletePosition);
											gridViewAdapter.notifyDataSetChanged();
										}
										
									}
								});
							};
						}.start();
					}
					if(downloadFileUtil != null) {
						downloadFileUtil.setForceStopFlag(false);
						downloadFileUtil.StartDownload(4);
					}
				}else if(action.equals("BROADCAST_STREAM_VIDEO")){
					// Only a resumed activity reacts. live defaults to 1, so only an explicit 0
					// opens playback and closes this list.
					if(!isPause) {
						String filename = intent.getStringExtra("filename");
						int live = intent.getIntExtra("live", 1);
						if(live == 0) {
							Intent i = new Intent(FileActivity.this, RTSPClient2.class);
							i.putExtra("isPlayback", true);
							i.putExtra("playbackFile", filename);
							i.putExtra("type", 0);
							FileActivity.this.startActivity(i);
							FileActivity.this.finish();
						}
					}
				}else if(action.equals("broadcast_socket_connect")){
				}else if(action.equals("BROADCAST_RENEW_LIST")){
					// Redrawing re-runs getView, which checks each thumbnail file again.
					gridViewAdapter.notifyDataSetChanged();
				} else if(action.equals("BROADCAST_SD_CARD_IS_READING")){
					closeProgressDialog();
				} else if(action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")){
					closeProgressDialog();
				} else if(action.equals("BROADCAST_SEED")) {
					gl_global_seed = intent.getIntExtra("seed", 0);
				} else if(action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
					int status = intent.getIntExtra("status", 1);
					int download_method = intent.getIntExtra("download_method", 2);
					int tag = intent.getIntExtra("tag", 0);
					if(tag == 3) {
						boolean isRestartSocket = intent.getBooleanExtra("restart", false);
						Log.d("Dev", "restart flag 1111=" + isRestartSocket);
						if(MessageToast.isCommandSuccess(status)) {						
							if(isRestartSocket) {
								if(download_method == 1) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											closeProgressDialog();
											openDownloadProgressDialog(gl_currentDownloadFile);
										}
								    });
									downloadContinueCmd(gl_currentDownloadFile, gl_download_pos);
									((MessageService)service).setDownloadContinueFlag(false);
								}
							}
						} else {
							if(isRestartSocket) {
								if(download_method == 1) {
									openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
								} 
							}	
							
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Shows a loading dialog, redraws, and dismisses the dialog 1 s later. It reschedules itself
	 * every 5 s while gl_download_thumbnail_index is below gl_record_file_count; with 12 files and
	 * index 0 it keeps repeating.
	 */
	Runnable UpdateUIDataRunnable = new Runnable() {
		public void run() {
			gl_loading_view = ProgressDialog.show(FileActivity.this, getString(R.string.loading), getString(R.string.update_view_please_wait),false,false);
			gl_loading_view.setCancelable(false);
			gl_loading_view.setCanceledOnTouchOutside(false);
			gridViewAdapter.notifyDataSetChanged();
			checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable, 1000);
			if(gl_download_thumbnail_index <gl_record_file_count) {
				checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);
			}
		}
	};
	
	Runnable UpdateUILoadingOffRunnable = new Runnable() {
		public void run() {
			gl_loading_view.dismiss();
		}
	};
	

	/**
	 * Pairs an ImageView with a row position, a file path, a resource id and an update flag;
	 * clearImageView drops the view reference.
	 */
	class ImageObject
	{
	    private ImageView iv;
	    private int mResId = 0;
	    private boolean mIsupdate;
	    private int mPosition = 0;
	    private String mPath = "";
	    
	    private ImageObject(ImageView imageview, int pos, String path)
	    {
	        iv = imageview;
	        mIsupdate = false;
	        mResId = 0;
	        mPosition = pos;
	        mPath = path;
	    }
	    public ImageView getImageView(){return iv;}
	    public boolean isUpdate(){return mIsupdate;}
	    public void setUpdateTag(boolean isUpdate){mIsupdate = isUpdate;}
	    
	    public void setResId(int resId)
	    {
	    	mResId = resId;
	    }
	    public int getResId()
	    {
	    	return mResId;
	    }
	    
	    public void setPath(String path)
	    {
	    	mPath = path;
	    }
	    
	    public String getPath()
	    {
	    	return mPath;
	    }
	    
	    public void clearImageView()
	    {
	    	iv = null;
	    }
	}
	
	/**
	 * Created in onCreate; it schedules the UpdateUI runnables.
	 */
	Handler checkDownloadHandler;
	SharedPreferences prefs;
	ProgressDialog gl_loading_view;
	RelativeLayout rl_progress_wait;
	SimpleAdapter gridViewAdapter;
	Handler gl_uiHandler;
	/**
	 * Posted on gl_uiHandler, but each run does its work on a new worker thread. Without a
	 * DownloadFileUtil it only hides the overlay. The first-fill branch queues the visible rows
	 * and always restarts the download with StartDownload(3). The other branch queues the same
	 * rows and starts StartDownload(2) only when no download is running.
	 */
	Runnable addThumbnailItem = new Runnable() {
		
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(downloadFileUtil == null) {
						openProgressLayout(false);
					} else if(gl_isAdditemByRenewList){
						gl_isAdditemByRenewList = false;
						if(downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						// Rows are queued from the bottom visible row up to the top one; with
						// first 4 and 6 visible, rows 9, 8 and so on down to 4 are queued.
						int tmpTop = gl_listFirstVisibleItem;
						int tmpBot = tmpTop + gl_listVisibleItemCount - 1;
						for(int i=tmpBot;i>=tmpTop;i--) {
							addItemInList(i);
						}
						if(downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(false);
							downloadFileUtil.setDownloadState(true);
							downloadFileUtil.StartDownload(3);
						}
						openProgressLayout(false);
					} else {
						if(downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(true);
						}
						int tmpTop = gl_listFirstVisibleItem;
						int tmpBot = tmpTop + gl_listVisibleItemCount - 1;
						for(int i=tmpBot;i>=tmpTop;i--) {
							if(downloadFileUtil != null) {
								addItemInList(i);
							}
						}
						// The put-thumbnail flag is raised while rows are queued and lowered
						// before the download is started or left running.
						downloadFileUtil.setPutThumbnailFlag(false);
						if(!downloadFileUtil.isDownload()) {
							downloadFileUtil.setDownloadState(true);
							downloadFileUtil.StartDownload(2);
						}
						openProgressLayout(false);
					}
				}
			});
			t.start();
		}
	};
}
