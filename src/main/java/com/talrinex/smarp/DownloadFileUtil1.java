/*
 * Queues thumbnails to fetch from a connected device and sends them through the message service
 * one at a time, with each step driven by a broadcast reply. putNodeFile files an entry in one of
 * three lists under a shared lock and, if no run is active, starts StartDownload on a new thread.
 * StartDownload takes the newest entry from the list chosen by gl_currentType, passes over files
 * already in the local cache folder, records it as mDownloadObject and sends the download command.
 * The download reply triggers the finish command, and the finish reply re-queues a file still
 * missing, starts the next download and broadcasts a list refresh.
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

public class DownloadFileUtil1 {
	/**
	 * These are StartDownload's return codes and the thumbnail type codes, and the two sets share
	 * values (2, 4 and 5), so a caller must know which set an int comes from.
	 */
	public static final  int LIST_IS_EMPTY = 1;
	public static final  int SERVICE_IS_NULL = 0;
	public static final  int PIC_THUMBNAIL = 2;
	public static final  int RECORD_THUMBNAIL = 4;
	public static final  int PROTECT_THUMBNAIL = 5;
	public static final  int DOWNLOAD_CMD_FAIL = 2;
	public static final  int DOWNLOAD_CMD_SUCCESS = 3;
	public static final  int DOWNLOAD_STOP = 4;
	public static final  int DOWNLOAD_FORCE_STOP = 5;
	public static final  int DOWNLOAD_INPUT_STOP = 6;
	public static final  int DOWNLOADING = 7;
	public static final  int DOWNLOAD__PUT_THUMBNAIL = 8;
	public static final String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";
	public static final  int TAG_PUT_NODE_DEFAULT			= -1;

    /**
     * Steps of one download exchange in order: command sent, its reply, finish command, finish
     * reply, then back to none when the run ends.
     */
    public static final  int STAE_OF_NONE = 0;
    public static final  int STAE_OF_DONWLOAD_CMD = 1;
    public static final  int STAE_OF_DONWLOAD_CMD_RECIVER = 2;
    public static final  int STAE_OF_DONWLOAD_FINISH_CMD= 3;
    public static final  int STAE_OF_DONWLOAD_FINISH_CMD_RECIVER= 4;

	MessageService mService;
    Context mContext;
	private boolean gl_ForceStop = false;
	private boolean gl_isputThumbnail = false;
	private int gl_state = STAE_OF_NONE;
    private List<Map<String, Object>> mPicFilesList;
    private List<Map<String, Object>> mRecordFilesList;
    private List<Map<String, Object>> mProtectFilesList;
    DeviceCommand cmd = new DeviceCommand();
	/**
	 * Static, so every instance shares it; it guards the three lists while putNodeFile adds and
	 * StartDownload removes, but the first empty checks in StartDownload read without it.
	 */
	static Lock gl_listLock = new ReentrantLock();
    private DownloadObject mDownloadObject = null;
	private int gl_currentType = PIC_THUMBNAIL;
	private boolean gl_isWait = false;

	/**
	 * isDownload marks an active run; isDownloading marks a command waiting for its reply, and
	 * StartDownload returns DOWNLOADING while it is set.
	 */
	boolean isDownload;
	private boolean isDownloading = false;
	public DownloadFileUtil1(MessageService service,Context context) {
		mService = service;
		isDownload = false;
		gl_state = STAE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		mContext = context;
        mPicFilesList = new ArrayList<Map<String, Object>>();
        mProtectFilesList = new ArrayList<Map<String, Object>>();
        mRecordFilesList = new ArrayList<Map<String, Object>>();
	    gl_listLock.lock();
        mPicFilesList.clear();
        mProtectFilesList.clear();
		mRecordFilesList.clear();
        gl_listLock.unlock();
		MessageService.registerAppReceiver(mContext, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
		MessageService.registerAppReceiver(mContext, receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
		gl_isputThumbnail = false;
	}
	
	/**
	 * Picks the list StartDownload reads and the cache folder isFileExist checks, so entries filed
	 * under another type wait until the type is switched back.
	 */
	public void setDownloadThumbnailType(int type){
		gl_currentType = type;
	}
	
	/**
	 * While set, StartDownload returns DOWNLOAD__PUT_THUMBNAIL, pausing the queue without ending
	 * the run.
	 */
	public void setPutThumbnailFlag(boolean flag){
		gl_isputThumbnail = flag;
	}
	
	public boolean getPutThumbnailFlag(){
		return gl_isputThumbnail;
	}
	
	/**
	 * With the flag set, the thread from putNodeFile skips StartDownload and isDownload stays
	 * true, so later putNodeFile calls start no new thread until the state is reset.
	 */
	public void setForceStopFlag(boolean flag){
		gl_ForceStop = flag;
	}

	public int getDownloadState() {
		return gl_state;
	}
	
	public void unRegisterReceiver(){
		mContext.unregisterReceiver(receiver);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
                int tag = intent.getIntExtra("tag", 0);
                // The reply's file is mDownloadObject; a file the device still has but the cache
                // lacks is re-queued. Trace: counts 0, 1 and 2 are each raised and re-queued, and
                // at 3 a toast is shown instead, so a file gets four tries in all.
                if (tag == 1) {
                	gl_state = STAE_OF_DONWLOAD_FINISH_CMD_RECIVER;

            			DownloadObject obj = getCurrentDownloadObject();
            			if (obj.getExistInDeviceTag() && !isFileExist(obj.getFileName())){
            				int downloadCount = obj.getDownloadCount();
            				if (downloadCount >= 3){
        						String downloadFailString = obj.getFileName() + " " + mContext.getString(R.string.download_fail);
        						MessageToast.toast(mContext, 600, downloadFailString);
            				}
            				else
            				{
	            				downloadCount++;
	                			obj.setDownloadCount(downloadCount);
	                			putNodeFile(obj,obj.getFileType());
            				}
                		}

                        // Runs whether or not the file arrived, so a failed file never halts the
                        // queue.
                        Thread t2 = new Thread(downloadRunnable);
                        t2.start();
            			
            			// Sent after every finish reply, success or not, carrying the row position
            			// and name from the object.
            			Intent it = new Intent(BROADCAST_RENEW_LIST);
            			it.putExtra("position", obj.getIndex());
            			it.putExtra("filename", obj.getFileName());
            			mContext.sendBroadcast(it);
            	}
            }
            else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
				int tag = intent.getIntExtra("tag", 0);
            	if (tag == 1) {
                	Log.d("Dana", "DownloadFileUtil1 xxxx");
					int ret = intent.getIntExtra("error", 0);
					// the file no longer exists on the device
					if (ret == 0x10F02){
						DownloadObject obj = getCurrentDownloadObject();
						obj.setExistInDeviceTag(false);
					}
					// The state passes through the reply step and is set to the finish step at
					// once, before the two nested threads have sent the finish command.
					gl_state = STAE_OF_DONWLOAD_CMD_RECIVER;
                	Thread t = new Thread(downloadFinishRunnable);
                	t.start();
                	gl_state = STAE_OF_DONWLOAD_FINISH_CMD;
                }
           }
		}
	};
	
	Runnable downloadRunnable = new Runnable() {
	    // The 100 ms pause comes before isDownloading is cleared; if the run has ended, the state
	    // returns to none instead.
	    public void run() {
	        if (isDownload()) {
	            try {
	                Thread.sleep(100);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }

				isDownloading = false;
	            StartDownload();
	        }
	        else
	        {
	        	gl_state = STAE_OF_NONE;
	        }
	    }
	};
	
	Runnable downloadFinishRunnable = new Runnable() {
	    public void run() {
			// Reads mDownloadObject when the thread runs, not when the reply arrived.
			downloadFileFinish(mDownloadObject);
	    }
	};
	
	public void downloadFileFinish(final DownloadObject downloadobj){
		// With no current object nothing is sent, so no finish reply arrives and the chain stops;
		// the send result is not checked.
		if (downloadobj != null){
			new Thread(new Runnable() {
				public void run() {
					mService.send(cmd.DownloadFileFinish(downloadobj.getFileName(), downloadobj.getFileType(), 1).toString());
				}
			}).start();
	    }
    }

	public void setDownloadState(boolean bCheck){
		isDownload = bCheck;
	}

	public boolean isDownload(){
		return isDownload;
	}

	//put to download list
    public void putNodeFile(DownloadObject node,int nodeType){		
		// The cache check uses gl_currentType's folder, not nodeType's, and entries already queued
		// are not checked, so one file can be queued twice.
		if (!isFileExist(node.getFileName())){
			Map<String, Object> files = new HashMap<String, Object>();
			files.put("fileobject", node);
			gl_listLock.lock();
			if (nodeType == PROTECT_THUMBNAIL)
				mProtectFilesList.add(files);
			else if (nodeType == RECORD_THUMBNAIL)
				mRecordFilesList.add(files);
			else
				mPicFilesList.add(files);
			gl_listLock.unlock();
			// Only the first entry of a run starts a thread; later entries are taken by the reply
			// chain.
			if (!isDownload){
				setDownloadState(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						if (!gl_ForceStop)
			    			StartDownload();
					}
				});
				t.start();
			}
		}
    }

	//start download
	public synchronized int StartDownload(){
		if (isDownloading)
			return DOWNLOADING;
		else if (!isDownload) {
			isDownload = false;
			return DOWNLOAD_STOP;
		}
		else if (mService == null){
			isDownload = false;
			return SERVICE_IS_NULL;
		}
		if (gl_currentType == RECORD_THUMBNAIL){
			if (mRecordFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}else if (gl_currentType == PROTECT_THUMBNAIL){
			if (mProtectFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}else{
			if (mPicFilesList.isEmpty()){
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}
		if (gl_isputThumbnail)
			return DOWNLOAD__PUT_THUMBNAIL;
        // Entries come off the end, so for a list [a, b, c] c goes first; cached entries are
        // dropped and the next one taken, and the lock is released on every return.
        if (!gl_ForceStop){
        	gl_listLock.lock();
        	DownloadObject obj = null;
        	boolean isCheckObject = true;
        	while (isCheckObject){
	        	if (gl_currentType == RECORD_THUMBNAIL){
	        		if (mRecordFilesList.isEmpty()){
	        			gl_listLock.unlock();
	        			isDownload = false;
	        			return LIST_IS_EMPTY;
	        		}
		        	obj = (DownloadObject) mRecordFilesList.get(mRecordFilesList.size()-1).get("fileobject");
		        	mRecordFilesList.remove(mRecordFilesList.size()-1);
	        	}else if (gl_currentType == PROTECT_THUMBNAIL){
	        		if (mProtectFilesList.isEmpty()){
	        			gl_listLock.unlock();
	        			isDownload = false;
	        			return LIST_IS_EMPTY;
	        		}
	            	obj = (DownloadObject) mProtectFilesList.get(mProtectFilesList.size()-1).get("fileobject");
	            	mProtectFilesList.remove(mProtectFilesList.size()-1);
	        	}else{
        			if (mPicFilesList.isEmpty()){
	        			gl_listLock.unlock();
	        			isDownload = false;
	        			return LIST_IS_EMPTY;
	        		}
	            	obj = (DownloadObject) mPicFilesList.get(mPicFilesList.size()-1).get("fileobject");
	            	mPicFilesList.remove(mPicFilesList.size()-1);
	        	}
	        	if (!isFileExist(obj.getFileName()))
	        		isCheckObject = false;
	        	else{
	        		if (gl_isputThumbnail){
		        		gl_listLock.unlock();
		    			return DOWNLOAD__PUT_THUMBNAIL;		
		    		}
	        	}
        	}
			// Set before the lock is released, so a second caller gets DOWNLOADING rather than a
			// second command.
			isDownloading = true;
        	gl_listLock.unlock();
        	mService.setDownloadFile(obj.getFileName(), false);
        	// A file type outside the three leaves the service's download type as it was.
        	if (obj.getFileType() == PIC_THUMBNAIL)
				mService.setDownloadFileType(3);
        	else if (obj.getFileType() == PROTECT_THUMBNAIL)
        		mService.setDownloadFileType(7);
        	else if (obj.getFileType() == RECORD_THUMBNAIL)
        		mService.setDownloadFileType(4);
        	mDownloadObject = obj;
        	gl_state = STAE_OF_DONWLOAD_CMD;
			boolean ret = mService.send(cmd.DownloadFile(mDownloadObject.getFileName(), 0,mDownloadObject.getFileType(), 1).toString());
            // isDownload stays true here, so putNodeFile starts no new thread until StartDownload
            // is called again or the state is reset.
            if (!ret) {
            	// No reply will come: nothing is on its way.
            	isDownloading = false;
            	gl_state = STAE_OF_NONE;
            	return DOWNLOAD_CMD_FAIL;
            }
        	
			isDownload = true;
            return DOWNLOAD_CMD_SUCCESS;
        }
		else
			return DOWNLOAD_FORCE_STOP;
	}

	public DownloadObject getCurrentDownloadObject(){
		return mDownloadObject;
	}
	
	private boolean isFileExist(String name){
		String cacheDir = "";
		
		// A type outside the three leaves cacheDir empty, so the bare name is checked.
		if (gl_currentType == RECORD_THUMBNAIL)
			cacheDir = MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/";
		else if (gl_currentType == PIC_THUMBNAIL)
			cacheDir = MessageService.PIC_THUMBNAILPICTURE_TEMP + "/";
		else if (gl_currentType == PROTECT_THUMBNAIL)
			cacheDir = MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/";
		
		File file = new File(cacheDir+name);
		return file.exists();		
	}
}
