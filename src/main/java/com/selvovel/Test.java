/*
 * Shows a notification dialog over the lock screen. onCreate wakes the device, disables the
 * keyguard and flags the window to stay on and dismiss the keyguard. It then shows an alert whose
 * text ends with the intent's "msg" extra; Close finishes the activity.
 */
package com.selvovel;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

public class Test extends BaseActivity {
	public KeyguardManager.KeyguardLock mKeyguardLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.wakeLock();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);// 当关闭屏幕，在显示一条消息
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("通知");
		// If the "msg" extra is absent, getStringExtra returns null and the text ends in "null".
		builder.setMessage("天王盖地，小鸡炖蘑菇!"+ this.getIntent().getStringExtra("msg"));
		builder.setPositiveButton("关闭",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Test.this.finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);//如果是service里面的dialog，需要设置
		dialog.show();
	}

	private void wakeLock() {
		PowerManager pManager = (PowerManager) this
				.getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on instead of only keeping it
		// on.
		PowerManager.WakeLock wl = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Gank");
		if (!wl.isHeld()) {// a new lock: wakes the screen for ten seconds and unlocks it
			wl.acquire(10 * 1000);
			KeyguardManager mKeyguardManager = (KeyguardManager) this
					.getSystemService(KEYGUARD_SERVICE);// 解锁
			// Kept in a public field because this lock object is the handle needed to re-enable
			// the keyguard later.
			mKeyguardLock = mKeyguardManager.newKeyguardLock("MainActivity");
			mKeyguardLock.disableKeyguard();
		}
	}

}
