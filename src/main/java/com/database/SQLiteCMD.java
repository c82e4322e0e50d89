package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The devices joined before: each row holds a device's SSID (DeviceSSID), its Wi-Fi password
 * (DevicePwd) and a number given when it was saved (DeviceNum).
 */
public class SQLiteCMD extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "device.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "Device";

	public SQLiteCMD(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceSSID TEXT, DevicePwd TEXT, DeviceNum INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The returnColumn of the first row whose column equals value, or "" when there is none. */
	public String mSearch(String column, String value, String returnColumn) {
		String result = "";
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[] { returnColumn },
				column + " = ?", new String[] { value }, null, null, null);
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	public void savaDevice(String ssid, String pwd, int n) {
		ContentValues values = new ContentValues();
		values.put("DeviceSSID", ssid);
		values.put("DevicePwd", pwd);
		values.put("DeviceNum", n);
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	public void updatePwd(String ssid, String pwd) {
		ContentValues values = new ContentValues();
		values.put("DevicePwd", pwd);
		getWritableDatabase().update(TABLE_NAME, values, "DeviceSSID = ?", new String[] { ssid });
	}
}
