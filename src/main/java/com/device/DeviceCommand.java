/*
 * Builds each control command as a fresh JSONObject that the caller serializes and sends; no state
 * is kept between calls. Every public method hands its command name, its id constant and its
 * arguments to the private command helper. That helper sets "cmd" and "id" first and then copies
 * the name/value pairs in order. Overloads of the same command differ only in which extra keys
 * they add, such as "tag", "download_method" or the tuning values. Several of them also differ in
 * whether "pos" is an int or a long.
 */
package com.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the commands sent to the device over the control socket. Each command is one JSON object
 * (sent as one line) with its name in "cmd", its command id in "id" and its arguments under their
 * own names. A reply's status is (id << 8) | result code, so the ids below are the ones the screens
 * compare against (SD format 0x105, download 0x10F, delete 0x111, stream 0x112).
 */
public class DeviceCommand {
	/**
	 * The ids are consecutive from 0x101 to 0x129, so each command has its own value. For example,
	 * SET_SD_FORMAT (0x105) with result code 0 comes back as status 0x10500.
	 */
	public static final int GET_DEVICE_PARAMETER = 0x101;
	public static final int SYNC_TIME = 0x102;
	public static final int SET_CHANNEL = 0x103;
	public static final int SET_PWD = 0x104;
	public static final int SET_SD_FORMAT = 0x105;
	public static final int GET_SD_SPACE = 0x106;
	public static final int GET_FORMAT_STATUS = 0x107;
	public static final int SET_SD_TEST = 0x108;
	public static final int GET_SD_TEST = 0x109;
	public static final int GET_RECORD_STATUS = 0x10A;
	public static final int SET_RECORD_STATUS = 0x10B;
	public static final int TAKE_PICTURE = 0x10C;
	public static final int SET_LOOP_RECORD = 0x10D;
	public static final int SET_RECORD_AUDIO = 0x10E;
	public static final int DOWNLOAD_FILE = 0x10F;
	public static final int GET_VIDEO_LIST = 0x110;
	public static final int DELETE_FILE = 0x111;
	public static final int STREAM_VIDEO = 0x112;
	public static final int STREAM_VIDEO_FINISH = 0x113;
	public static final int SET_RECORD_LENGTH = 0x114;
	public static final int SET_RECORD_PARAMETERS = 0x115;
	public static final int GET_RECORD_CAPABILITY = 0x116;
	public static final int GET_VIDEO_STATUS = 0x117;
	public static final int SET_VIDEO_PARAMETERS = 0x118;
	public static final int SET_WDR = 0x119;
	public static final int SET_MIRROR = 0x11A;
	public static final int SET_FLIP = 0x11B;
	public static final int SET_GSENSOR = 0x11C;
	public static final int SET_POWER_FREQUENCY = 0x11D;
	public static final int GET_OSD_STATUS = 0x11E;
	public static final int SET_OSD_ON_OFF = 0x11F;
	public static final int SEND_FONT_FILE = 0x120;
	public static final int SEND_FW_BIN = 0x121;
	public static final int UPGRADE_FW = 0x122;
	public static final int RESET_TO_DEFAULT = 0x123;
	public static final int SET_DIS_STATUS = 0x124;
	public static final int SET_SCALING_STATUS = 0x125;
	public static final int HEART_BEAT = 0x126;
	public static final int GET_INDEX_FILE = 0x127;
	public static final int DOWNLOAD_FILE_FINISH = 0x128;
	public static final int DOWNLOAD_FILE_START = 0x129;

	/**
	 * keyValues alternate argument names and values.
	 */
	private JSONObject command(String name, int id, Object... keyValues) {
		// A new object is made on every call, so a caller may change the returned command without
		// affecting any other command.
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", name);
			obj.put("id", id);
			// Callers must pass an even number of varargs. With an odd count, keyValues[i + 1]
			// runs past the end and throws ArrayIndexOutOfBoundsException, which is not caught
			// below. A key that is not a String fails the cast with ClassCastException.
			for (int i = 0; i < keyValues.length; i += 2) {
				// With Android's JSONObject, putting a null value removes the key instead of
				// storing null. A null argument therefore leaves its key out of the command.
				obj.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	// live stream and playback

	/** live 1 asks for the live stream (file ""), live 0 for playing filename of the given type. */
	public JSONObject StreamVideo(String filename, int live, int type) {
		// For example, StreamVideo("", 1, 0) gives
		// {"cmd":"StreamVideo","id":274,"filename":"","live":1,"type":0}, since 0x112 is 274.
		return command("StreamVideo", STREAM_VIDEO, "filename", filename, "live", live, "type", type);
	}

	public JSONObject StreamVideoFinish(String filename) {
		// A null filename is turned into "" so the "filename" key is always present; passing null
		// to put would drop the key.
		return command("StreamVideoFinish", STREAM_VIDEO_FINISH, "filename", filename == null ? "" : filename);
	}

	public JSONObject getHeartBeatByte() {
		// No arguments are passed, so the command carries only "cmd" and "id".
		return command("getHeartBeatByte", HEART_BEAT);
	}

	// device

	public JSONObject GetDeviceParameter() {
		return command("GetDeviceParameter", GET_DEVICE_PARAMETER);
	}

	public JSONObject SyncTime(int year, int month, int day, int hour, int min, int sec, String timezone) {
		// The seven values are sent under their own keys exactly as given; no range check or time
		// zone conversion is done here.
		return command("SyncTime", SYNC_TIME, "year", year, "month", month, "day", day,
				"hour", hour, "min", min, "sec", sec, "timezone", timezone);
	}

	public JSONObject SetChannel(int channel) {
		return command("SetChannel", SET_CHANNEL, "channel", channel);
	}

	public JSONObject SetPWD(String pwd) {
		return command("SetPWD", SET_PWD, "pwd", pwd);
	}

	public JSONObject SetGSensor(int sensitivity) {
		return command("SetGSensor", SET_GSENSOR, "gsensor_sensitivity", sensitivity);
	}

	public JSONObject SetPowerFrequency(int frequency) {
		return command("SetPowerFrequency", SET_POWER_FREQUENCY, "powerfrequency", frequency);
	}

	public JSONObject GetOSDStatus() {
		return command("GetOSDStatus", GET_OSD_STATUS);
	}

	public JSONObject SetOSDOnOff(int osd) {
		return command("SetOSDOnOff", SET_OSD_ON_OFF, "osd", osd);
	}

	/** code: the OSD text as Unicode code points; size: the bytes that will follow on the upload port. */
	public JSONObject SendFontFile(int[] code, int size) {
		// The code points are copied in order, so the text "AB" becomes [65,66] and an empty array
		// becomes []. A null array throws NullPointerException in the loop.
		JSONArray array = new JSONArray();
		for (int c : code) {
			array.put(c);
		}
		// A JSONArray is stored as a nested array, not as a string.
		return command("SendFontFile", SEND_FONT_FILE, "code", array, "size", size);
	}

	public JSONObject SendFWBin(int size) {
		// Only the byte count is sent here; the image itself is not part of this command.
		return command("SendFWBin", SEND_FW_BIN, "size", size);
	}

	public JSONObject upgradeFW() {
		return command("upgradeFW", UPGRADE_FW);
	}

	public JSONObject NvramResetToDefault() {
		return command("NvramResetToDefault", RESET_TO_DEFAULT);
	}

	public JSONObject setDisStatus(int status) {
		return command("setDisStatus", SET_DIS_STATUS, "dis_status", status);
	}

	public JSONObject setScalingStatus(int status) {
		return command("setScalingStatus", SET_SCALING_STATUS, "scaling_status", status);
	}

	// memory card

	public JSONObject GetSDSpace() {
		return command("GetSDSpace", GET_SD_SPACE);
	}

	public JSONObject SetSDFormat() {
		return command("SetSDFormat", SET_SD_FORMAT);
	}

	public JSONObject getFormatStatus() {
		return command("getFormatStatus", GET_FORMAT_STATUS);
	}

	public JSONObject setSdTest() {
		return command("setSdTest", SET_SD_TEST);
	}

	public JSONObject getSdTest() {
		return command("getSdTest", GET_SD_TEST);
	}

	// recording

	public JSONObject GetRecordStatus() {
		return command("GetRecordStatus", GET_RECORD_STATUS);
	}

	public JSONObject SetRecordStatus(int recstatus) {
		return command("SetRecordStatus", SET_RECORD_STATUS, "recstatus", recstatus);
	}

	public JSONObject SetLoopRecordStatus(int loop) {
		return command("SetLoopRecordStatus", SET_LOOP_RECORD, "loop", loop);
	}

	public JSONObject SetRecordAudioStatus(int volume) {
		return command("SetRecordAudioStatus", SET_RECORD_AUDIO, "volume", volume);
	}

	/** length in minutes; 9999 stands for "MAX". */
	public JSONObject SetRecordLength(int length) {
		return command("SetRecordLength", SET_RECORD_LENGTH, "length", length);
	}

	/**
	 * The short form sends only bitrate, fps and resolution; bitrate is a long, for example
	 * 12000000 for 12 Mbit/s.
	 */
	public JSONObject SetRecordParameters(long bitrate, int fps, int resolution) {
		return command("SetRecordParameters", SET_RECORD_PARAMETERS, "bitrate", bitrate, "fps", fps,
				"resolution", resolution);
	}

	public JSONObject SetRecordParameters(long bitrate, int fps, int resolution, int gop, int ext_pframe_num,
			int ext_qp_range, int ext_qp_max, int ext_upper_pframe, int qp_max, int qp_min) {
		// The long form adds gop and the tuning values, whose keys have the "rec_" prefix, so the
		// device can tell recording settings from preview settings.
		return command("SetRecordParameters", SET_RECORD_PARAMETERS, "bitrate", bitrate, "fps", fps,
				"resolution", resolution, "gop", gop, "rec_ext_pframe_num", ext_pframe_num,
				"rec_ext_qp_range", ext_qp_range, "rec_ext_qp_max", ext_qp_max,
				"rec_ext_upper_pframe", ext_upper_pframe, "rec_qp_max", qp_max, "rec_qp_min", qp_min);
	}

	public JSONObject GetRecordCapability() {
		return command("GetRecordCapability", GET_RECORD_CAPABILITY);
	}

	public JSONObject TakePicture() {
		return command("TakePicture", TAKE_PICTURE);
	}

	// image

	public JSONObject GetVideoStatus() {
		return command("GetVideoStatus", GET_VIDEO_STATUS);
	}

	public JSONObject SetVideoParameters(long bitrate, int fps, int resolution) {
		return command("SetVideoParameters", SET_VIDEO_PARAMETERS, "bitrate", bitrate, "fps", fps,
				"resolution", resolution);
	}

	public JSONObject SetVideoParameters(long bitrate, int fps, int resolution, int gop, int ext_pframe_num,
			int ext_qp_range, int ext_qp_max, int ext_upper_pframe, int ext_upper_pframe_dup1, int qp_max,
			int qp_min, int resume, int suspend) {
		// Preview settings use the "pre_" prefix, plus "resume" and "suspend", which the recording
		// form does not have.
		return command("SetVideoParameters", SET_VIDEO_PARAMETERS, "bitrate", bitrate, "fps", fps,
				"resolution", resolution, "gop", gop, "pre_ext_pframe_num", ext_pframe_num,
				"pre_ext_qp_range", ext_qp_range, "pre_ext_qp_max", ext_qp_max,
				"pre_ext_upper_pframe", ext_upper_pframe, "pre_ext_upper_pframe_dup1", ext_upper_pframe_dup1,
				"pre_qp_max", qp_max, "pre_qp_min", qp_min, "resume", resume, "suspend", suspend);
	}

	public JSONObject SetWDR(int wdr) {
		return command("SetWDR", SET_WDR, "wdr", wdr);
	}

	public JSONObject SetMIRROR(int mirror) {
		return command("SetMIRROR", SET_MIRROR, "mirror", mirror);
	}

	public JSONObject SetFLIP(int flip) {
		return command("SetFLIP", SET_FLIP, "flip", flip);
	}

	// files: the record list (protocol 0), index files (protocol 1), downloads and delete

	public JSONObject GetVideoList() {
		// GetVideoList and GetIndexFile use different ids, so replies to the two kinds of file
		// list can be told apart.
		return command("GetVideoList", GET_VIDEO_LIST);
	}

	public JSONObject GetIndexFile(int type) {
		return command("GetIndexFile", GET_INDEX_FILE, "type", type);
	}

	public JSONObject DownloadFile(String filename, int pos, int type) {
		// pos is an int, so offsets above 2147483647 bytes cannot be sent with this form.
		return command("DownloadFile", DOWNLOAD_FILE, "filename", filename, "pos", pos, "type", type);
	}

	/** tag comes back in the replies so the caller knows which of its downloads they answer. */
	public JSONObject DownloadFile(String filename, int pos, int type, int tag) {
		return command("DownloadFile", DOWNLOAD_FILE, "filename", filename, "pos", pos, "type", type, "tag", tag);
	}

	/**
	 * The lowercase name, the long pos and the download_method key set this form apart from the
	 * two DownloadFile forms. A long pos allows offsets past 2 GiB.
	 */
	public JSONObject downloadFile(String filename, long pos, int type, int download_method, int tag) {
		return command("downloadFile", DOWNLOAD_FILE, "filename", filename, "pos", pos, "type", type,
				"download_method", download_method, "tag", tag);
	}

	public JSONObject DownloadFileFinish(String filename, int type) {
		// The finish command names the file and type that it ends; the tagged form below also
		// echoes the tag.
		return command("DownloadFileFinish", DOWNLOAD_FILE_FINISH, "filename", filename, "type", type);
	}

	public JSONObject DownloadFileFinish(String filename, int type, int tag) {
		return command("DownloadFileFinish", DOWNLOAD_FILE_FINISH, "filename", filename, "type", type, "tag", tag);
	}

	public JSONObject downloadFileFinish(int download_method, int tag) {
		// The download_method forms of finish and start send no filename; the method and the tag
		// alone identify the transfer.
		return command("downloadFileFinish", DOWNLOAD_FILE_FINISH, "download_method", download_method, "tag", tag);
	}

	public JSONObject downloadFileStart(int download_method, int tag) {
		// DOWNLOAD_FILE_START (0x129) is the highest id in the table above.
		return command("downloadFileStart", DOWNLOAD_FILE_START, "download_method", download_method, "tag", tag);
	}

	public JSONObject DeleteFile(String filename, int type) {
		// Both filename and type are sent, so the same name can refer to different files depending
		// on the type.
		return command("DeleteFile", DELETE_FILE, "filename", filename, "type", type);
	}
}
