/*
 * Shows and edits app-wide settings kept in the default SharedPreferences: hardware decoding, a
 * drop flag, burst picture count, recording length and format, the SSID prefix and the connected
 * device name. onCreate reads the START_FROM extra and then builds every view and listener in
 * initUi. onResume reloads the stored values into labels and spinner selections, so changes made
 * elsewhere appear when the screen returns. Every toggle, spinner pick and confirmed prefix edit
 * commits to prefs at once. A full wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinex.smarp.R;

public class AppSettingActivity extends Activity {
	/**
	 * Created lazily by acquireWakeLock and set back to null after a release, so the next onStart
	 * builds a fresh lock.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	ImageView iv_hardwareswitch, title_icon, iv_dropswitch;
	/**
	 * isdrop is the inverse of the stored dropflag: false goes with dropflag 1 and the on image,
	 * true with 0 and the off image.
	 */
	boolean isdrop = false;
	/**
	 * Mirrors HARDWARE_DECODE: true for any non-zero stored value.
	 */
	boolean isHardware = false;

	private CamAlertDialog prefixSsidDialog;
	SharedPreferences prefs;

	RelativeLayout prefix_ssid_layout;
	RelativeLayout connect_device_layout;
	LinearLayout ll_connect_device_line;
	TextView tv_prefix_ssid_show, title_text;
	TextView contiuns_pic_count, connect_device, record_length, record_format;
	Spinner countinus_pic_count_spinner, record_length_spinner, record_format_spinner;
	/**
	 * Entries are parsed to ints when picked, so count n sits at index n-1, which onResume relies
	 * on.
	 */
	private String coutinus_pic[] = { "1", "2", "3", "4", "5" };
	/**
	 * onResume maps a stored length back to its index with a switch, e.g. 10 gives index 3.
	 */
	private String record_length_set[] = { "1", "3", "5", "10", "30" };
	/**
	 * Index 0 is mp4 and 1 is avi; onResume selects by this order.
	 */
	private String record_format_set[] = { "mp4", "avi" };
	static final String START_FROM = "START_FROM";

	/**
	 * A value of 1 hides the connect-device row in initUi; a missing extra gives 0 and the row
	 * shows.
	 */
	int gl_From = 0;

	/**
	 * Does nothing while a lock object exists, so repeated onStart calls don't stack acquisitions;
	 * the class's canonical name is the lock tag.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void getIntentExtra() {
		gl_From = getIntent().getIntExtra(START_FROM, 0);
	}

	/**
	 * Releases only a lock that is still held, then clears the field so acquireWakeLock creates a
	 * new one.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onStart() {
		// Pairs with the release in onStop, so the lock covers only the time this screen is
		// started.
		acquireWakeLock();
		super.onStart();

	}

	@Override
	protected void onStop() {
		releaseWakeLock();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_setting);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before initUi, which reads gl_From to decide whether the connect-device row
		// shows.
		getIntentExtra();
		initUi();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The default prefix applies until the user saves one through the prefix dialog.
		String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_");
		tv_prefix_ssid_show.setVisibility(View.VISIBLE);
		tv_prefix_ssid_show.setText(currentPrefix);

		int tmpLength = prefs.getInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", 30);
		int continusPicLength = prefs.getInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", 1);
		String tmpRecordType = prefs.getString("SP_APP_RECORD_TYPE", "mp4");
		record_format.setText(tmpRecordType);
		// A stored type other than avi or mp4 leaves the spinner where it was, while the label
		// still shows the stored text.
		if (tmpRecordType.equals("avi")) {
			record_format_spinner.setSelection(1);
		} else if (tmpRecordType.equals("mp4")) {
			record_format_spinner.setSelection(0);

		}
		contiuns_pic_count.setText(String.valueOf(continusPicLength));
		// Stored count n selects index n-1, e.g. 3 selects the entry "3" at index 2; the stored
		// value is expected in 1..5.
		countinus_pic_count_spinner.setSelection(continusPicLength - 1);

		record_length.setText(String.valueOf(tmpLength));
		// Starts at index 4 (the entry "30"), so an unlisted stored length selects the last entry
		// while the label shows the raw number.
		int position = 4;
		switch (tmpLength) {
		case 1:
			position = 0;
			break;
		case 3:
			position = 1;
			break;
		case 5:
			position = 2;
			break;
		case 10:
			position = 3;
			break;
		case 30:
			position = 4;
			break;
		default:
			break;
		}

		// Selecting can raise the listener installed in initUi, which commits the chosen entry
		// back to prefs; for a listed length that rewrites the same value.
		record_length_spinner.setSelection(position, true);

		// Fall back to the stored device SSID when the current network does not carry the prefix
		String device_name = getCurrentSsid();
		// Substring match: with prefix X_ an SSID of X_CAM01 is shown as is, while any other
		// network falls back to DEVICE_SSID.
		if (!device_name.contains(currentPrefix)) {
			device_name = prefs.getString("DEVICE_SSID", "");
		}
		// Empty means neither the current network nor DEVICE_SSID gave a name, so the label is
		// hidden.
		if (!device_name.equals("")) {
			connect_device.setVisibility(View.VISIBLE);
			connect_device.setText(device_name);
		} else {
			connect_device.setVisibility(View.GONE);
			connect_device.setText("");
		}
	}

	/**
	 * Builds the prefix editor inside a CamAlertDialog, prefilled with the stored prefix.
	 */
	private void openSetPrefixDialog() {
		// Keeps a second dialog from opening over one already showing; a dialog closed by OK is no
		// longer showing, so it passes this check.
		if (prefixSsidDialog != null && prefixSsidDialog.isShowing()) {
			return;
		}
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(AppSettingActivity.this);
		builder.setTitle(R.string.setting_text);
		final View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog_set_ssid_prefix, null);
		final EditText edit_ssid_prefix = (EditText) choose_view.findViewById(R.id.edit_ssid_prefix);
		String currentPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_");
		edit_ssid_prefix.setText(currentPrefix);
		builder.setView(choose_view);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry is rejected with a toast and the stored prefix is kept;
				// CamAlertDialog dismisses the dialog after this listener either way.
				if (edit_ssid_prefix.getText().toString().equals("")) {
					Toast.makeText(AppSettingActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
				} else {
					// commit() writes synchronously, so the new prefix is in prefs before the
					// label changes and before onResume next reads it.
					prefs.edit().putString("SHARED_PREFERENCE_SSID_PREFIX_KEY", edit_ssid_prefix.getText().toString()).commit();
					tv_prefix_ssid_show.setText(edit_ssid_prefix.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				prefixSsidDialog = null;
			}
		});
		// show() returns the dialog even when it was not displayed because the activity is
		// finishing.
		prefixSsidDialog = builder.show();
	}

	/**
	 * Removes the double quotes that WifiInfo puts around SSIDs it can decode as UTF-8, so the
	 * value compares directly with the stored prefix and DEVICE_SSID.
	 */
	private String getCurrentSsid() {
		WifiManager mwifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = mwifiManager.getConnectionInfo();
		return wifiInfo.getSSID().replace("\"", "");
	}

	private void initUi() {

		iv_hardwareswitch = (ImageView) findViewById(R.id.iv_hardwareswitch);
		// 0 means off; any other stored value counts as on.
		int hardwareOpt = prefs.getInt("HARDWARE_DECODE", 0);
		Log.d("Quill", "hardwareOpt =" + hardwareOpt);
		if (hardwareOpt == 0) {
			isHardware = false;
			iv_hardwareswitch.setImageResource(R.drawable.off);
		} else {
			isHardware = true;
			iv_hardwareswitch.setImageResource(R.drawable.on);
		}
		iv_hardwareswitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flip first, then write 0 or 1, so the stored flag and the image both follow the
				// new state.
				isHardware = !isHardware;
				if (!isHardware) {
					iv_hardwareswitch.setImageResource(R.drawable.off);
					prefs.edit().putInt("HARDWARE_DECODE", 0).commit();
				} else {
					iv_hardwareswitch.setImageResource(R.drawable.on);
					prefs.edit().putInt("HARDWARE_DECODE", 1).commit();
				}
			}
		});

		record_format_spinner = (Spinner) findViewById(R.id.record_format_spinner);
		ArrayAdapter<String> RecordTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, record_format_set);
		record_format_spinner.setAdapter(RecordTypeAdapter);
		record_format_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes record_format_set, so position 0 stores mp4 and 1 stores avi.
				String tmpType = record_format_set[position];
				prefs.edit().putString("SP_APP_RECORD_TYPE", tmpType).commit();
				record_format.setText(tmpType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Looked up after the listener is attached; the listener reads this field only when a
		// selection event fires.
		record_format = (TextView) findViewById(R.id.record_format);
		String tmpRecordType = prefs.getString("SP_APP_RECORD_TYPE", "mp4");
		record_format.setText(tmpRecordType);

		ll_connect_device_line = (LinearLayout) findViewById(R.id.ll_connect_device_line);

		prefix_ssid_layout = (RelativeLayout) findViewById(R.id.prefix_ssid_layout);
		prefix_ssid_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSetPrefixDialog();

			}
		});

		tv_prefix_ssid_show = (TextView) findViewById(R.id.tv_prefix_ssid_show);
		connect_device = (TextView) findViewById(R.id.connect_device);
		iv_dropswitch = (ImageView) findViewById(R.id.iv_dropswitch);

		// dropflag 1 shows the switch as on, 0 as off
		int tmpDrop = prefs.getInt("dropflag", 1);

		iv_dropswitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flip, then store the inverse: isdrop false writes 1 with the on image, true
				// writes 0 with the off image.
				isdrop = !isdrop;
				if (!isdrop) {

					iv_dropswitch.setImageResource(R.drawable.on);
					prefs.edit().putInt("dropflag", 1).commit();
				} else {

					iv_dropswitch.setImageResource(R.drawable.off);
					prefs.edit().putInt("dropflag", 0).commit();
				}
			}
		});
		// A stored value other than 0 or 1 leaves isdrop false and keeps whatever image the layout
		// gives.
		if (tmpDrop == 1) {
			isdrop = false;
			iv_dropswitch.setImageResource(R.drawable.on);
		} else if (tmpDrop == 0) {
			isdrop = true;
			iv_dropswitch.setImageResource(R.drawable.off);
		}
		countinus_pic_count_spinner = (Spinner) findViewById(R.id.countinus_pic_count_spinner);
		ArrayAdapter<String> continusPicAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, coutinus_pic);
		countinus_pic_count_spinner.setAdapter(continusPicAdapter);
		contiuns_pic_count = (TextView) findViewById(R.id.contiuns_pic_count);
		countinus_pic_count_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the parsed entry, e.g. position 2 stores 3.
				prefs.edit().putInt("SHARED_PREFERENCE_CONTINUS_PIC_LENGTH", Integer.valueOf(coutinus_pic[position])).commit();
				contiuns_pic_count.setText(String.valueOf(coutinus_pic[position]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		record_length = (TextView) findViewById(R.id.record_length);
		record_length_spinner = (Spinner) findViewById(R.id.record_length_spinner);
		ArrayAdapter<String> minList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, record_length_set);
		record_length_spinner.setAdapter(minList);
		record_length_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the parsed entry, e.g. position 3 stores 10.
				prefs.edit().putInt("SHARED_PREFERENCE_PHONE_RECORD_LENGTH", Integer.valueOf(record_length_set[position])).commit();
				record_length.setText(String.valueOf(record_length_set[position]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		connect_device_layout = (RelativeLayout) findViewById(R.id.connect_device_layout);

		connect_device_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_device = new Intent(AppSettingActivity.this, DeviceListActivity.class);
				// Tells DeviceListActivity that it was opened from this settings screen.
				intent_device.putExtra("from", "setting");
				startActivity(intent_device);
			}
		});

		// When START_FROM was 1, both the row and its divider line are hidden.
		if (gl_From == 1) {
			ll_connect_device_line.setVisibility(View.GONE);
			connect_device_layout.setVisibility(View.GONE);
		} else {
			ll_connect_device_line.setVisibility(View.VISIBLE);
			connect_device_layout.setVisibility(View.VISIBLE);
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.application));
		title_icon = (ImageView) findViewById(R.id.title_icon);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen; onStop then releases the wake lock.
				finish();
			}
		});

	}

}
