/*
 * Shows the app name followed by the installed version name, or the name alone if the package info
 * can't be found, and closes the screen from the back icon.
 */
package com.zalsato.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsato.R;

/**
 * 关于: the app's name and version with a back button.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView content = (TextView) findViewById(R.id.content);
		try {
			// Flags 0 requests basic package info, which already includes versionName.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			content.setText(getString(R.string.app_name) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			content.setText(R.string.app_name);
		}
		findViewById(R.id.backpic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
