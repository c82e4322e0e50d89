package com.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talrinex.smarp.R;

/**
 * Toasts for the device's replies. A reply's status is (command id << 8) | result code; the
 * result code (the low byte) is 0 on success. A few whole statuses have a meaning of their own.
 */
public class MessageToast {
	/** Result codes (the status's low byte). */
	private static final int RESULT_FILE_DAMAGED = 4;
	public static final int RESULT_BUSY = 127;
	public static final int RESULT_NO_THUMBNAIL = 130;
	private static final int RESULT_NO_SD_CARD = 201;
	private static final int RESULT_SD_READING = 202;
	private static final int RESULT_SD_FULL = 203;
	public static final int RESULT_SD_FORMATTING = 210;
	private static final int RESULT_SD_FORMAT_ERROR = 211;
	public static final int RESULT_SD_TESTING = 212;
	private static final int RESULT_SD_TEST_FAILED = 213;
	/** Whole statuses. */
	public static final int STATUS_DOWNLOAD_INCOMPLETE = 1110033;
	public static final int STATUS_DEVICE_ERROR = 17760513;

	private static final int DEFAULT_DURATION = 2000;

	public static int getCommandStatus(int status) {
		return status & 0xFF;
	}

	public static boolean isCommandSuccess(int status) {
		return getCommandStatus(status) == 0;
	}

	public static void show2(Context context, int status) {
		show2(context, status, DEFAULT_DURATION);
	}

	/** Tells success or the failure's meaning for about duration milliseconds. */
	public static void show2(Context context, int status, int duration) {
		toast(context, duration, context.getString(getMessageId(status)));
	}

	/** Shows text for about duration milliseconds. */
	public static void toast(Context context, int duration, String text) {
		final Toast toast = Toast.makeText(context, text,
				duration > DEFAULT_DURATION ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, duration);
	}

	private static int getMessageId(int status) {
		if (status == STATUS_DOWNLOAD_INCOMPLETE) {
			return R.string.download_fail;
		} else if (status == STATUS_DEVICE_ERROR) {
			return R.string.device_error;
		}
		switch (getCommandStatus(status)) {
		case 0:
			return R.string.setting_command_success;
		case RESULT_FILE_DAMAGED:
			return R.string.file_damage;
		case RESULT_BUSY:
			return R.string.please_try_later;
		case RESULT_NO_THUMBNAIL:
			return R.string.download_fail;
		case RESULT_NO_SD_CARD:
			return R.string.please_input_sdcard;
		case RESULT_SD_READING:
			return R.string.sdcard_is_reading;
		case RESULT_SD_FULL:
			return R.string.sd_full;
		case RESULT_SD_FORMATTING:
			return R.string.SD_is_formatting;
		case RESULT_SD_FORMAT_ERROR:
			return R.string.SD_format_error;
		case RESULT_SD_TESTING:
			return R.string.sd_card_performance_is_tesing;
		case RESULT_SD_TEST_FAILED:
			return R.string.sd_card_tesing_failed;
		default:
			return R.string.setting_command_fail;
		}
	}
}
