/*
 * Checks the launch path without a server: a driver number saved in the app's preferences makes
 * Began hand over to LoginActivity and finish, and the login screen shows that number while
 * leaving the password empty.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherEndsOnLoginWithTheRememberedAccount() {
		// commit() writes the value before Began is built, so the remembered account is there when
		// the screens read it.
		RuntimeEnvironment.getApplication().getSharedPreferences("dj_driver", Context.MODE_PRIVATE).edit()
				.putString("sp_driverbh", "D1001").commit();

		Began began = Robolectric.buildActivity(Began.class).setup().get();
		Intent next = shadowOf(began).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(began.isFinishing());

		// Built from Began's own intent, so any extras it passed reach the login screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		EditText account = login.findViewById(R.id.et_activity_login_account);
		EditText pwd = login.findViewById(R.id.et_activity_login_pwd);
		assertEquals("D1001", account.getText().toString());
		assertEquals("", pwd.getText().toString());
	}
}
