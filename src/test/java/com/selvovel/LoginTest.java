/*
 * Drives the login and settings screens end to end against a test server. Each test starts a fresh
 * login screen, types an account and password, and clicks login. It then checks either the next
 * screen started and the values stored in shared preferences, or the dialog or toast that stopped
 * the login. Login answers arrive asynchronously, so results are awaited with waitUntil or
 * waitForDialog before anything is asserted.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selvovel.activity.ConfigActivity;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.RegularBusActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

	/**
	 * Starts a new login screen and fills both fields without clicking login, so each caller can
	 * change more first, as the remember box below.
	 */
	private LoginActivity typeIn(String account, String pwd) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_activity_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_activity_login_pwd)).setText(pwd);
		return login;
	}

	@Test
	public void settingsShowAndSaveTheServerAndAgent() {
		// The settings screen is prefilled from the server address and agent 1. Saving writes the
		// edited agent under temp_config_url_AGENTID and closes the screen.
		ConfigActivity config = start(ConfigActivity.class);
		assertEquals(server.baseUrl(), text(config, R.id.et_activity_config_url1));
		assertEquals("1", text(config, R.id.et_activity_config_agentid));
		assertEquals("placeholder-no-real-key", text(config, R.id.tv_activity_config_jpushkey));

		((EditText) config.findViewById(R.id.et_activity_config_agentid)).setText("2");
		config.findViewById(R.id.btn_activity_config_save).performClick();
		assertEquals("2", prefs().getString("temp_config_url_AGENTID", null));
		assertEquals(server.baseUrl(), prefs().getString("temp_config_url_1", null));
		assertTrue(config.isFinishing());
	}

	@Test
	public void loginOpensTheMainScreenAndRemembersTheAccount() {
		LoginActivity login = typeIn("D1001", "123456");
		login.findViewById(R.id.btn_activity_login_login).performClick();
		// Finishing marks a successful login; checking the started intent or the stored
		// preferences before that would race the background request.
		waitUntil(login::isFinishing);

		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// The account, the password, the name, the level and both counters are all copied from the
		// login answer into preferences.
		assertEquals("D1001", prefs().getString("sp_driverbh", null));
		assertEquals("123456", prefs().getString("sp_login_pwd", null));
		assertEquals("张师傅", prefs().getString("str_username", null));
		assertEquals(8, prefs().getInt("int_driverlevel", 0));
		assertEquals(1, prefs().getInt("int_unread_notice", 0));
		assertEquals(1, prefs().getInt("int_phone_order", 0));
		assertTrue(prefs().getBoolean("sp_is_login", false));
	}

	@Test
	public void aRegularBusDriverGoesToItsHomeAndAnUncheckedBoxForgetsThePassword() {
		LoginActivity login = typeIn("D1003", "123456");
		((CheckBox) login.findViewById(R.id.cbox_activity_login_remember)).setChecked(false);
		login.findViewById(R.id.btn_activity_login_login).performClick();
		waitUntil(login::isFinishing);

		assertEquals(RegularBusActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// The null default makes this fail if the key is absent, so an unchecked box must store an
		// empty string rather than skip the write.
		assertEquals("", prefs().getString("sp_login_pwd", null));
		assertTrue(prefs().getBoolean("sp_is_regular", false));
	}

	@Test
	public void everyRefusalOfTheServerHasItsOwnMessage() {
		// Each row is account, password, agent id and the exact dialog text. The fourth row uses
		// the right password with agent 2 to reach the agent mismatch. A wrong password and an
		// unknown account share one message.
		String[][] cases = {
				{ "D1001", "wrong", "1", "登录失败，请检查账号和密码。" },
				{ "NOBODY", "123456", "1", "登录失败，请检查账号和密码。" },
				{ "D9002", "123456", "1", "登录失败,手机与IMEI号不匹配!" },
				{ "D1001", "123456", "2", "代驾公司不匹配!" },
				{ "D9004", "123456", "1", "您的账户已停用!" },
				{ "D9006", "123456", "1", "您的账户余额不足，账号被停用，请联系客服!" },
				{ "D9007", "123456", "1", "您的驾照已过期，账号被停用，请联系客服!" },
				{ "D9008", "123456", "1", "您的账户已在其他终端登录!" } };
		for (String[] c : cases) {
			// The agent is committed synchronously before the screen starts, so that login reads
			// it.
			prefs().edit().putString("temp_config_url_AGENTID", c[2]).commit();
			LoginActivity login = typeIn(c[0], c[1]);
			login.findViewById(R.id.btn_activity_login_login).performClick();
			waitForDialog(c[3]);
			// The account is the failure message, and the screen must stay open for every refusal.
			assertFalse(c[0], login.isFinishing());
		}
	}

	@Test
	public void missingFieldsNetworkOrGpsStopTheLogin() {
		// Empty fields are refused with a toast shown synchronously, so it is read right after the
		// click without waiting.
		typeIn("", "123456").findViewById(R.id.btn_activity_login_login).performClick();
		assertEquals("用户名称不能为空!", ShadowToast.getTextOfLatestToast());
		typeIn("D1001", "").findViewById(R.id.btn_activity_login_login).performClick();
		assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());

		Context app = RuntimeEnvironment.getApplication();
		// GPS is switched off in the shadow location manager and stays off for the network case
		// below.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		typeIn("D1001", "123456").findViewById(R.id.btn_activity_login_login).performClick();
		waitForDialog("GPS未打开，确定进入GPS设置页面！");

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity login = typeIn("D1001", "123456");
		login.findViewById(R.id.btn_activity_login_login).performClick();
		// Accepting the no-network dialog opens the wireless settings screen, and the login flag
		// is never set.
		click(waitForDialog("网络无法连接，请确认网络已打开！"), DialogInterface.BUTTON_POSITIVE);
		Intent settings = nextStarted(login);
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
		assertFalse(prefs().getBoolean("sp_is_login", false));
	}
}
