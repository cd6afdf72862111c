/*
 * Launcher screen that shows the began layout, immediately opens LoginActivity and finishes
 * itself, so Back from login does not return here.
 */
package com.selvovel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: shows the start screen and opens the login screen.
 */
public class Began extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.began);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
