/*
 * Shows the app name followed by the installed versionName on the about screen, and closes when
 * the top bar's back button is tapped.
 */
package com.selvovel;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initTopBar("关于", null, null, this);
		// Stays "" if the package lookup fails, so the label then shows the app name followed by a
		// trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.versiontv)).setText(getString(R.string.app_name) + " " + version);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_include_topbar_back) {
			finish();
		}
	}
}
