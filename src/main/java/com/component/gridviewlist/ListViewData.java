/*
 * Holds one group for the grid lists: a title, a cell count and parallel per-cell arrays of time
 * strings and names, which the adapters index by cell position. It also keeps date and time fields
 * and image arrays behind plain setters and getters.
 */
package com.component.gridviewlist;

import android.graphics.Bitmap;

public class ListViewData {
	int mYear = 0, mMonth = 0, mDay = 0;
	int mHour = 0, mMin = 0, mSecond = 0;
	String mTitle = "";
	/**
	 * The adapters loop up to this count, so it must not exceed the lengths of the time and name
	 * arrays, or the getters throw ArrayIndexOutOfBoundsException.
	 */
	int mGridViewCount = 0;
	int[] mGridViewImage = null;
	Bitmap[] mGridViewBitmap = null;
	/**
	 * Until set, each array holds one null entry, so index 0 returns null and higher indexes
	 * throw.
	 */
	String[] mGridViewTime = {null};
	String[] mGridViewName = {null};
	
	public ListViewData() {
		
	}
	
	public void setYear(int year) {
		mYear = year;
	}
	
	public void setMonth(int month) {
		mMonth = month;
	}
	
	public void setDay(int day) {
		mDay = day;
	}
	
	public void setHour(int hour) {
		mHour = hour;
	}
	
	public void setMin(int min) {
		mMin = min;
	}
	
	public void setSecond(int second) {
		mSecond = second;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setGridViewCount(int count) {
		mGridViewCount = count;
	}
	
	/**
	 * Stores the caller's array itself.
	 */
	public void setGridViewImage(int[] gridViewImg) {
		mGridViewImage = gridViewImg;
	}
	
	public void setGridViewBitmap(Bitmap[] gridViewBmp) {
		mGridViewBitmap = gridViewBmp;
	}
	
	/**
	 * Copies into a new array, so later changes to the caller's array do not show here; a null
	 * argument throws at length.
	 */
	public void setGridViewTime(String[] gridViewTime) {
		int count = gridViewTime.length;
		mGridViewTime = new String[count]; 
		System.arraycopy(gridViewTime, 0, mGridViewTime, 0, count);
	}
	
	public void setGridViewName(String[] gridViewName) {
		int count = gridViewName.length;
		mGridViewName = new String[count]; 
		System.arraycopy(gridViewName, 0, mGridViewName, 0, count);
	}
	
	public int getYear() {
		return mYear;
	}
	
	public int getMonth() {
		return mMonth;
	}
	
	public int getDay() {
		return mDay;
	}
	
	public int getHour() {
		return mHour;
	}
	
	public int getMin() {
		return mMin;
	}
	
	public int getSecond() {
		return mSecond;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public int getGridViewCount() {
		return mGridViewCount;
	}
	
	public int getGridViewImage(int index) {
		return mGridViewImage[index];
	}
	
	public Bitmap getGridViewBitmap(int index) {
		return mGridViewBitmap[index];
	}
	
	public String getGridViewTime(int index) {
		return mGridViewTime[index];
	}
	
	public String getGridViewName(int index) {
		return mGridViewName[index];
	}
	
	/**
	 * Returns the index of the first equal name, or -1 if none matches; a null entry throws when
	 * it is reached.
	 */
	public int getPosition(String name) {
		int tmp = -1;
		for(int i = 0; i < mGridViewName.length; i++) {
			if(mGridViewName[i].equals(name)) {
				tmp = i;
				break;
			}
		}
		return tmp;
	}
}
