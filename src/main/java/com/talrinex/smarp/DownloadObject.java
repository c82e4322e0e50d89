/*
 * Holds one queued download: the device file name, its type code, a retry count, whether the
 * device still has the file, and a row index sent back in the refresh broadcast. Both constructors
 * start with the count at zero and the flag true.
 */
package com.talrinex.smarp;

public class DownloadObject {

	String mFileName = "";
	int mFileType = 0;
	int mDownloadCount = 0;
	boolean mIsExist = false;
	int mIndex = 0;
	int mTag = 0;
	
	public DownloadObject(String name,int type){
			mFileName = name;
			mFileType = type;
			mDownloadCount = 0;
			mIsExist = true;
	}
	
	public DownloadObject (String name, int type, int index){
		mFileName = name;
		mFileType = type;
		mDownloadCount = 0;
		mIsExist = true;
		mIndex = index;
	}
		
	public String getFileName(){
		 return mFileName;
	}

	public void setExistInDeviceTag(boolean isFileExistInDevice){
		mIsExist = isFileExistInDevice;
	}
	
	public boolean getExistInDeviceTag(){
		return mIsExist;
	}
	
	public int getFileType(){
		return mFileType;
	}
	
	public int getTag(){
		return mTag;
	}
	
	public int getIndex(){
		return mIndex;
	}
	
	public int getDownloadCount(){
		return mDownloadCount;
	}
	
	public void setDownloadCount(int count){
		mDownloadCount = count;
	}
}
