/*
 * Builds the about screen once in onCreate: the layout's own title bar replaces the window title
 * and its icon goes back, and two text views show the app label and the package's version name.
 */
package com.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrinex.smarp.R;

/**
 * Shows the app's name and version, read from the package, under a title bar with back.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.about));
		ImageView title_icon = (ImageView)findViewById(R.id.title_icon);
		title_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView app_name_text = (TextView)findViewById(R.id.app_name_text);
		app_name_text.setText(getApplicationInfo().loadLabel(getPackageManager()));
		TextView version_text = (TextView)findViewById(R.id.version_text);
		try {
			version_text.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version is shown blank rather than left at the
			// layout's own text.
			version_text.setText("");
		}
	}
}
