package com.dash;

import android.os.Environment;

/**
 * Settings shared by the screens: the device address and the local folders.
 */
public class Const {
	/** The device's address; the system property "device.ip" overrides it (runs and tests use 127.0.0.1). */
	public static String DEVICE_IP = System.getProperty("device.ip", "192.168.99.1");
	/** The port of the control socket on the device. */
	public static final int CONTROL_PORT = 8080;

	/** The device's protocol version, set from what the device reports when the control socket connects. */
	public static int Current_version = 0;

	public static String download_path = Environment.getExternalStorageDirectory() + "/CHIMED Cam";
	public static String PHONE_RECORD_PATH = download_path + "/phone_record";
	public static String PHONE_RECORD_THUMBNAIL_PATH = PHONE_RECORD_PATH + "/thumbnail";
	public static String PHONE_SNAPSHOT_PATH = download_path + "/phone_snapshot";

	/** Local copies of the device's file lists: records, pictures, protected files. */
	public static String file_list_path = download_path + "/tmp/filelist.txt";
	public static String pic_file_index_path = download_path + "/tmp/pic_filelist.txt";
	public static String protect_file_index_path = download_path + "/tmp/protect_filelist.txt";
}
