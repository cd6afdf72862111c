/*
 * Runs the app end to end in Robolectric against a DispatchServer started by the test itself, one
 * screen at a time: follow() builds whatever activity the current screen started, and print()
 * dumps the visible text of that screen's window. Answers from the server arrive through the main
 * looper, so after each action the test idles that looper in 20 ms steps under a 10 s deadline and
 * asserts nothing. The server is stopped in finally, so the port is freed even when a step throws.
 */
package com.selvovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovel.activity.StateActivity;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: starts the server replacement on the port strings.xml names, then the
 * launcher in its host (Robolectric) as the launcher starts it; prints the login screen it reaches,
 * logs in with the seed driver and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		DispatchServer server = DispatchServer.start(DispatchServer.DEFAULT_PORT);
		try {
			// Began hands over at once to another screen, so follow() returns the first screen
			// that starts nothing further.
			Activity screen = follow(Robolectric.buildActivity(Began.class).setup().get());
			print(screen);

			((EditText) screen.findViewById(R.id.et_activity_login_account)).setText("D1001");
			((EditText) screen.findViewById(R.id.et_activity_login_pwd)).setText("123456");
			screen.findViewById(R.id.btn_activity_login_login).performClick();
			// Waits until login finishes this screen or 10 s pass; on timeout it goes on, and
			// follow() then returns the login screen itself.
			long end = System.currentTimeMillis() + 10000;
			while (!screen.isFinishing() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			Activity main = follow(screen);
			print(main);
			if (main instanceof TabActivity) {
				// the first tab's screen, which the TabActivity starts on a device
				ActivityController<StateActivity> tab = Robolectric.buildActivity(StateActivity.class);
				// Set before setup() so the tab's window is already a child of the tab host's
				// window while onCreate builds it.
				tab.get().getWindow().setContainer(main.getWindow());
				StateActivity state = tab.setup().get();
				// its figures arrive from the server a moment after it opens
				TextView balance = state.findViewById(R.id.tv_activity_state_balance);
				end = System.currentTimeMillis() + 10000;
				// Assumes the field shows "0" until the server's figure arrives, so a real balance
				// of 0 makes this wait the full 10 s.
				while ("0".equals(balance.getText().toString()) && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				print(state);
			}
		} finally {
			server.stop();
		}
	}

	private static Activity follow(Activity screen) {
		// getNextStartedActivity removes the intent it returns, so each start is built only once,
		// and the loop follows a chain of starts to its end.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
			screen = Robolectric.buildActivity(screenClass(next), next).setup().get();
		}
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view, String indent) {
		// INVISIBLE and GONE views are skipped along with all their children, and the hint is
		// printed only when the text is empty.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
			System.out.println(indent + view.getClass().getSimpleName() + id + ": \"" + tv.getText() + "\""
					+ (tv.getText().length() == 0 && tv.getHint() != null ? " (" + tv.getHint() + ")" : ""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
