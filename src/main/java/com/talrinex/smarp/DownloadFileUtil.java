/*
 * Queues thumbnail download entries in three lists (picture, protect, record) and downloads them
 * one at a time from a device through MessageService. StartDownload takes the newest entry of the
 * list chosen by the current type, drops entries whose thumbnail already exists locally, and sends
 * a download command. The broadcast receiver handles the device's replies: it retries a failed
 * entry up to three times, then starts downloadRunnable, which calls StartDownload again to keep
 * the loop going. The loop runs only while setDownloadState(true) is in effect, and the receiver
 * registered in the constructor stays active until unRegisterReceiver is called.
 */
package com.talrinex.smarp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.device.DeviceCommand;
import com.service.MessageService;
import com.ui.MessageToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileUtil {
	/**
	 * Static, so all instances share it; putNodeFile and the popping loop in StartDownload hold it
	 * while they change the three lists.
	 */
	static Lock gl_listLock = new ReentrantLock();
	/**
	 * Return codes of StartDownload; the values are not in call order.
	 */
	public final static int DOWNLOADING = 7;
	public final static int DOWNLOAD_STOP = 4;
	public final static int SERVICE_IS_NULL = 0;
	public final static int LIST_IS_EMPTY = 1;
	public final static int DOWNLOAD_CMD_FAIL = 2;
	public final static int DOWNLOAD_CMD_SUCCESS = 3;
	public final static int DOWNLOAD_FORCE_STOP = 5;
	public final static int DOWNLOAD_INPUT_STOP = 6;
	public final static int DOWNLOAD__PUT_THUMBNAIL = 8;
	public final static int DOWNLOAD_DEVCIE_SOCKET_NOT_OPEN = 9;
	private boolean gl_ForceStop = false;
	private boolean gl_isputThumbnail = false;
	/**
	 * Type codes that pick both the list and the local thumbnail folder, and are compared with
	 * DownloadObject.getFileType().
	 */
	public static final int RECORD_THUMBNAIL = 4;
	public static final int PIC_THUMBNAIL = 2;
	public static final int PROTECT_THUMBNAIL = 5;
	/**
	 * Chooses the list StartDownload drains and the folder isFileExist and deleteThumbnail look
	 * in; putNodeFile also checks existence in this folder, whatever type it is given.
	 */
	private int gl_currentType = PIC_THUMBNAIL;

	public final static int TAG_PUT_NODE_DEFAULT = -1;
	// current state
	public final static int STAE_OF_NONE = 0;
	public final static int STAE_OF_DONWLOAD_CMD = 1;
	public final static int STAE_OF_DONWLOAD_FINISH = 3;
	/**
	 * Set to STAE_OF_DONWLOAD_CMD when a command goes out, STAE_OF_DONWLOAD_FINISH after any
	 * download reply, and back to STAE_OF_NONE on a failed send or when the loop ends.
	 */
	private int gl_state = STAE_OF_NONE;
	
	Context mContext;	
	public static final String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";
	DeviceCommand cmd = new DeviceCommand();
	private DownloadObject mDownloadObject = null;
	private boolean gl_isWait = false;
	/**
	 * True while a download command has no reply yet; StartDownload returns DOWNLOADING during
	 * that time.
	 */
	private boolean isDownloading = false;

	MessageService mService;
	/**
	 * Keeps the loop running: downloadRunnable continues only while this is true, and
	 * StartDownload clears it on most stop conditions.
	 */
	boolean isDownload;


	/**
	 * Each entry is a map with the single key "fileobject" that holds a DownloadObject.
	 */
	private List<Map<String, Object>> mPicFilesList;
	private List<Map<String, Object>> mProtectFilesList;
	private List<Map<String, Object>> mRecordFilesList;

	public  DownloadFileUtil(MessageService service,Context context) {
		isDownloading = false;
		gl_currentType = PIC_THUMBNAIL;
		gl_ForceStop = false;
		mService = service;		
		isDownload = false;
		gl_state = STAE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		mContext = context;
		mPicFilesList = new ArrayList<Map<String, Object>>();
		mProtectFilesList = new ArrayList<Map<String, Object>>();
		mRecordFilesList = new ArrayList<Map<String, Object>>();
		// The lists are created just above and are empty; this clear only runs under the shared
		// lock.
		gl_listLock.lock();
		mPicFilesList.clear();
		mProtectFilesList.clear();
		mRecordFilesList.clear();
		gl_listLock.unlock();
		// One receiver handles all three actions and tells them apart in onReceive.
		MessageService.registerAppReceiver(mContext, receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		MessageService.registerAppReceiver(mContext, receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
		MessageService.registerAppReceiver(mContext, receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_START"));
		gl_isputThumbnail = false;
	}

	public void setDownloadThumbnailType(int type){
		gl_currentType = type;
	}
	
	/**
	 * While set, StartDownload returns DOWNLOAD__PUT_THUMBNAIL, either before taking an entry or
	 * after it has dropped an already existing one.
	 */
	public void setPutThumbnailFlag(boolean flag){
		gl_isputThumbnail = flag;
	}
	
	public boolean getPutThumbnailFlag(){
		return gl_isputThumbnail;
	}
	
	/**
	 * Unlike the other stop checks, a force stop leaves isDownload unchanged.
	 */
	public void setForceStopFlag(boolean flag) {
		this.gl_ForceStop = flag;
	}

	public int getDownloadState() {
		return gl_state;
	}

	
	public void unRegisterReceiver() {
		mContext.unregisterReceiver(receiver);
	}


	/**
	 * The send runs on a new thread, so the receiver that calls this does not wait for it; nothing
	 * happens when there is no service.
	 */
	public void sendDonwloadFileStart() {
		if (mService != null) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					mService.send(cmd.downloadFileStart(1, 1).toString());
				}
			});
			th.start();
		}
	}

	public void downloadFileFinish(DownloadObject downloadobj) {
		if (downloadobj != null) {
			mService.send(cmd.DownloadFileFinish(downloadobj.getFileName(),
					downloadobj.getFileType(), 1).toString());
		}
	}

	public void setDownloadState(boolean state) {
		isDownload = state;
	}

	public boolean isDownload() {
		return isDownload;
	}

	/**
	 * Appends to the end, and StartDownload takes entries from the end, so the most recently
	 * queued file is downloaded first. Any type other than protect or record goes to the picture
	 * list. Only an existing local file stops queueing, so the same name can be queued more than
	 * once.
	 */
	public void putNodeFile(DownloadObject nodeFile, int type) {
		if (!isFileExist(nodeFile.getFileName())) {			
			Map<String, Object> filesMap = new HashMap<String, Object>();
			filesMap.put("fileobject", nodeFile);
			gl_listLock.lock();
			if (type == PROTECT_THUMBNAIL) {
				mProtectFilesList.add(filesMap);
			} else if (type == RECORD_THUMBNAIL){
				mRecordFilesList.add(filesMap);
			} else {
				mPicFilesList.add(filesMap);
			}
			gl_listLock.unlock();
		}
	}

	/**
	 * The argument is only logged. Checks run in this order: busy, loop off, no service, empty
	 * list, put-thumbnail flag, force stop; only after all of them pass does it take an entry and
	 * send.
	 */
	public synchronized int StartDownload(int i) {
		Log.d("Allen","StartDownload i="+i);
		DownloadObject downloadobj = null;
		if(isDownloading){
			return DOWNLOADING;
		}
		if (!isDownload) {			
			isDownload = false;
			return DOWNLOAD_STOP;
		}
		
		if (mService == null) {
			isDownload = false;
			return SERVICE_IS_NULL;
		}
		
		// This first emptiness check runs before the lock is taken; the loop below checks again
		// under the lock.
		if(gl_currentType == RECORD_THUMBNAIL){
			if(mRecordFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}else if(gl_currentType == PROTECT_THUMBNAIL){
			if(mProtectFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		} else {
			if (mPicFilesList.isEmpty()) {
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}
		
		
		if(gl_isputThumbnail){
			isDownload = false;
			return DOWNLOAD__PUT_THUMBNAIL;
		}
		if (gl_ForceStop) {
			return DOWNLOAD_FORCE_STOP;
		}
		gl_listLock.lock();
		boolean isCheckObject = true;
		// take entries from the end of the list, skipping ones whose thumbnail already exists
		while(isCheckObject){	
			if(gl_currentType == RECORD_THUMBNAIL){
				if(mRecordFilesList.isEmpty()){
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				// Reads and removes the last entry. An entry whose thumbnail already exists is
				// dropped, not queued again, and the loop continues.
				downloadobj = (DownloadObject)mRecordFilesList.get(mRecordFilesList.size() - 1).get("fileobject");
				mRecordFilesList.remove(mRecordFilesList.size() - 1);
			}else if(gl_currentType == PROTECT_THUMBNAIL){
				if(mProtectFilesList.isEmpty()){
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				downloadobj = (DownloadObject)mProtectFilesList.get(mProtectFilesList.size() - 1).get("fileobject");
				mProtectFilesList.remove(mProtectFilesList.size() - 1);
			} else {
				if (mPicFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}	
				downloadobj = (DownloadObject)mPicFilesList.get(mPicFilesList.size() - 1).get("fileobject");			
				mPicFilesList.remove(mPicFilesList.size() - 1);
			}
			if(!isFileExist(downloadobj.getFileName())){
				break;
			}
			if(gl_isputThumbnail){
				gl_listLock.unlock();
				return DOWNLOAD__PUT_THUMBNAIL;
			}
		}		
		// downloadRunnable clears this flag, or a failed send below, so until the reply arrives
		// further calls return DOWNLOADING.
		isDownloading = true;
		gl_listLock.unlock();
		mService.setDownloadFile(downloadobj.getFileName(), false);
		// Maps the entry type to the service's type code: 2 becomes 3, 5 becomes 7, 4 stays 4; any
		// other type leaves the service's code unchanged.
		if (downloadobj.getFileType() == PIC_THUMBNAIL) {
			mService.setDownloadFileType(3);
		} else if (downloadobj.getFileType() == PROTECT_THUMBNAIL) {
			mService.setDownloadFileType(7);
		}else if (downloadobj.getFileType() == RECORD_THUMBNAIL) {
			mService.setDownloadFileType(4);
		}
		mDownloadObject = downloadobj;
		gl_state = STAE_OF_DONWLOAD_CMD;
		boolean ret = mService.send(cmd.downloadFile(
		mDownloadObject.getFileName(), 0L, mDownloadObject.getFileType(), 1, 1)
		.toString());		
		if (!ret) {
			// No reply will come: nothing is on its way.
			isDownloading = false;
			gl_state = STAE_OF_NONE;
			return DOWNLOAD_CMD_FAIL;
		}
		isDownload = true;		
		return DOWNLOAD_CMD_SUCCESS;
	}

	/**
	 * The receiver treats this object as the one the next download reply refers to.
	 */
	public DownloadObject getCurrentDownloadObject(){
		return mDownloadObject;
	}
	
	/**
	 * Handles the download command responses broadcast by the service.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String receiver_action = intent.getAction();
			// A finish reply with tag 1 sends the start command, and the start reply below resumes
			// the loop.
			if (receiver_action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
				int tag = intent.getIntExtra("tag", 0);
				if (tag == 1) {
					Log.d("Allen", "socket send DownloadFileUtil 0000");
					sendDonwloadFileStart();
					Log.d("Allen", "socket send DownloadFileUtil 111");
				}
			}else if (receiver_action
					.equals("BROADCAST_DOWNLOAD_FILE")) {
				int tag = intent.getIntExtra("tag", 0);
				if (tag == 1) {
					// A missing status counts as an incomplete download.
					int cmd_status = intent.getIntExtra("status",
							MessageToast.STATUS_DOWNLOAD_INCOMPLETE);
					final DownloadObject obj = getCurrentDownloadObject();
					Log.d("Allen","obj.getExistInDeviceTag() ="+obj.getExistInDeviceTag());
					boolean isQueued = false;
					// When the device reports the file but the local thumbnail is missing, even
					// after a success status, the entry is queued again with a higher count. For
					// example, count 2 becomes 3 and the entry is queued; on the next such reply a
					// count of 3 shows the failure toast and nothing is queued.
					if(obj.getExistInDeviceTag() && !isFileExist(obj.getFileName())){
						int nCount = obj.getDownloadCount();
						if(nCount >= 3){
							String msg = obj.getFileName()+" "+mContext.getString(R.string.download_fail);
							MessageToast.toast(mContext, 600, msg);
						}else{
							nCount++;
							obj.setDownloadCount(nCount);
							putNodeFile(obj, obj.getFileType());	
							isQueued = true;
						}		
					}					
					// On success the loop continues, and BROADCAST_RENEW_LIST carries the entry's
					// index, name and type to any listener.
					if (MessageToast.isCommandSuccess(cmd_status)) {						
						Thread th = new Thread(downloadRunnable);
						Log.d("Allen","downloadRunnable 1");
						th.start();
						Intent intent_renew = new Intent(BROADCAST_RENEW_LIST);
						intent_renew.putExtra("position", obj.getIndex());
						intent_renew.putExtra("filename", obj.getFileName());
						intent_renew.putExtra("filetype", obj.getFileType());
						mContext.sendBroadcast(intent_renew);
					} else {						
						// On failure any local thumbnail file under that name is removed first.
						if(isFileExist(obj.getFileName())){
							deleteThumbnail(obj.getFileName());
						}
						// No thumbnail on the device moves on to the next entry without queueing this one again.
						if(MessageToast.getCommandStatus(cmd_status) == MessageToast.RESULT_NO_THUMBNAIL){
							Thread th = new Thread(downloadRunnable);
							Log.d("Allen","downloadRunnable 2");
							th.start();
						}else if(obj.getDownloadCount() >= 3){
							Thread th = new Thread(downloadRunnable);
							Log.d("Allen","downloadRunnable 3");
							th.start();		
						} else {
							// Any other failure sends the finish command and queues the entry
							// again, unless that was done above. This is done off the receiver's
							// thread.
							final boolean isRequeue = !isQueued;
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									mService.send(cmd.downloadFileFinish(1, 1)
											.toString());
									if (isRequeue)
										putNodeFile(obj, obj.getFileType());
								}
							});
							thread.start();
						}
					}
					// Set after every tag 1 download reply, whatever the status.
					gl_state = STAE_OF_DONWLOAD_FINISH;
				}
			}else if(receiver_action.equals("BROADCAST_DOWNLOAD_FILE_START")){
				int cmd_status = intent.getIntExtra("status", 1);
				int tag = intent.getIntExtra("tag", 0);
				if (tag == 1) {
					// A failed start reply tries the start command again after one second; each
					// failed reply schedules another attempt.
					if (MessageToast.isCommandSuccess(cmd_status)) {
						Thread th = new Thread(downloadRunnable);
						Log.d("Allen","downloadRunnable 4");
						th.start();
					}else{
						Thread th = new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								sendDonwloadFileStart();
							}					
						});
						th.start();
					}
				}
			}
		}
	};
	
	/**
	 * Runs on its own thread. After 100 ms it clears isDownloading, so that StartDownload does not
	 * return DOWNLOADING, and takes the next entry. If the loop was stopped it only resets the
	 * state.
	 */
	Runnable downloadRunnable = new Runnable(){
		@Override
		public void run() {
			if (isDownload()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isDownloading = false;
				StartDownload(1);
			} else {
				gl_state = STAE_OF_NONE;
			}
		}		
	};
	/**
	 * Sends the finish command for whatever mDownloadObject holds when it runs.
	 */
	Runnable downloadFinishRunnable = new Runnable(){

		@Override
		public void run() {			
			downloadFileFinish(mDownloadObject);			
		}
		
	};
	/**
	 * Looks in the temp folder for gl_currentType, not for the entry's own file type.
	 */
	private boolean isFileExist(String fileName){
		String path = "";
		switch(gl_currentType){
		case PIC_THUMBNAIL:
			path = MessageService.PIC_THUMBNAILPICTURE_TEMP+"/";
			break;
		case PROTECT_THUMBNAIL:
			path = MessageService.PROTECT_THUMBNAILPICTURE_TEMP+"/";
			break;
		case RECORD_THUMBNAIL:
			path = MessageService.RECORD_THUMBNAILPICTURE_TEMP+"/";
			break;
		}
		File f = new File(path+fileName);		
		return f.exists();
	}
	/**
	 * Uses the same folder choice as isFileExist and deletes the file only if it is there.
	 */
	private void deleteThumbnail(String fileName){
		String path = "";
		switch(gl_currentType){
		case PIC_THUMBNAIL:
			path = MessageService.PIC_THUMBNAILPICTURE_TEMP+"/";
			break;
		case PROTECT_THUMBNAIL:
			path = MessageService.PROTECT_THUMBNAILPICTURE_TEMP+"/";
			break;
		case RECORD_THUMBNAIL:
			path = MessageService.RECORD_THUMBNAILPICTURE_TEMP+"/";
			break;
		}
		File f = new File(path+fileName);
		if(f.exists()){
			f.delete();
		}
	}

}
