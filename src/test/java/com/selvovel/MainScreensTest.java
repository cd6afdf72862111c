/*
 * Exercises the screens a logged-in driver sees: the tab hosts of the main and regular-bus homes,
 * the state dashboard, and the more menu with its about and update paths. Each test seeds a driver
 * with loggedInAs and starts a home activity. It then starts a tab's activity inside that home
 * with startInTab, so the tab's views and the host's views can be checked together. Exits are
 * intercepted with catchExit before the back key or the exit row is used. assertExitedAfterQuit
 * then checks both the server record and the local state the exit must clear.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.selvovel.activity.BindTelActivity;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.MoreActivity;
import com.selvovel.activity.RegularBusActivity;
import com.selvovel.activity.StateActivity;
import com.selvovel.alipay.AlipayActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainScreensTest extends ServerTest {

	/**
	 * The homes post their ongoing notification here with a null tag and the app_name string id,
	 * which is how the tests look it up.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Waits for the exit request, then checks four things. The request left the main thread, the
	 * server cleared the driver's loggedInImei, and the notification was cancelled. The login flag
	 * must be stored as false: the true default makes a missing key fail.
	 */
	private void assertExitedAfterQuit(String driverBh) {
		waitUntil(exitAsked::get);
		assertFalse("QUIT is sent off the main thread", mainThreadConnected.get());
		assertEquals("", server.data.driver(driverBh).loggedInImei);
		assertFalse(prefs().getBoolean("sp_is_login", true));
		assertNull(shadowOf(notifications()).getNotification(null, R.string.app_name));
	}

	@Test
	public void mainTabsSwitchShowTheOngoingNotificationAndBackExits() {
		loggedInAs("D1001");
		MainActivity main = start(MainActivity.class);
		startInTab(main, StateActivity.class, null);
		TabHost tabs = main.getTabHost();
		assertEquals("tab_1", tabs.getCurrentTabTag());
		for (String tag : new String[] { "tab_1", "tab_2", "tab_3", "tab_4" }) {
			assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
		}
		// Starting a home posts the ongoing notification before any tab is used.
		assertNotNull(shadowOf(notifications()).getNotification(null, R.string.app_name));

		// The bottom bar layouts switch tabs: more selects tab_4 and state returns to tab_1.
		main.findViewById(R.id.rlay_more).performClick();
		assertEquals("tab_4", tabs.getCurrentTabTag());
		main.findViewById(R.id.rlay_state).performClick();
		assertEquals("tab_1", tabs.getCurrentTabTag());

		catchExit();
		// Back on the home asks for confirmation instead of closing; only the positive button
		// leads to the exit.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(waitForDialog("是否确定退出代驾司机?"), DialogInterface.BUTTON_POSITIVE);
		assertExitedAfterQuit("D1001");
	}

	@Test
	public void stateDashboardShowsWhatTheServerComputed() throws Exception {
		startDefaultServer();
		// External storage is mounted and every media player is recorded as it is created, so the
		// sound played on losing the network can be counted later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		loggedInAs("D1001");
		// The avatar path is relative to the server; the dashboard loads it into the avatar view,
		// which is awaited below as a BitmapDrawable.
		prefs().edit().putString("sp_str_avatarurl", "/idriven/photo/D1001.png").commit();
		prefs().edit().putString("str_username", "张师傅").putInt("int_driverlevel", 7)
				.putInt("int_unread_notice", 0).commit();
		MainActivity main = start(MainActivity.class);
		catchExit();
		StateActivity state = startInTab(main, StateActivity.class, null);
		// The balance shows 0 until the server's income answer arrives, so its change marks that
		// answer.
		waitUntil(() -> !"0".equals(text(state, R.id.tv_activity_state_balance)));
		assertFalse("the income is asked for off the main thread", mainThreadConnected.get());

		assertEquals("张师傅", text(state, R.id.tv_activity_main_name));
		// Name and level come from the preferences just stored: level 7 shows as rating 3.5. Money
		// is shown with two decimals, so a balance of 500 becomes 500.00.
		assertEquals(3.5f, ((RatingBar) state.findViewById(R.id.rating_activity_state)).getRating(), 0);
		assertEquals("80.00", text(state, R.id.tv_activity_state_income_yestoday));
		assertEquals("500.00", text(state, R.id.tv_activity_state_balance));
		// An unread count of 0 hides the badge on the host.
		assertEquals(View.GONE, main.findViewById(R.id.tv_notice_count).getVisibility());
		ImageView avatar = state.findViewById(R.id.img_activity_state_avatar);
		waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

		// Changing the server's balance before pressing refresh shows that the dashboard asks
		// again rather than reusing the first answer: 420 becomes 420.00.
		server.data.driver("D1001").balance = 420;
		state.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		waitForToast("刷新完成!");
		assertEquals("420.00", text(state, R.id.tv_activity_state_balance));

		// The return-trip button toggles the server's returnTrip flag and its own label, and shows
		// the back-city button while the trip is on.
		state.findViewById(R.id.btn_activity_state_backtocity).performClick();
		waitUntil(() -> "结束返程".equals(text(state, R.id.btn_activity_state_backtocity)));
		assertTrue(server.data.driver("D1001").returnTrip);
		assertEquals(View.VISIBLE, state.findViewById(R.id.btn_activity_state_backcity).getVisibility());
		state.findViewById(R.id.btn_activity_state_backtocity).performClick();
		waitUntil(() -> "返程".equals(text(state, R.id.btn_activity_state_backtocity)));
		assertFalse(server.data.driver("D1001").returnTrip);

		CheckBox push = state.findViewById(R.id.cbox_activity_state_jpush);
		push.setChecked(false);
		// Unchecking stops push; rechecking resumes it and toasts the reset.
		assertTrue(JPushInterface.isPushStopped(state));
		push.setChecked(true);
		assertFalse(JPushInterface.isPushStopped(state));
		assertEquals("极光推送  重置成功!", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) state.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast switches the online button to the
		// offline drawable and starts one sound. Idling the main looper delivers the broadcast.
		shadowOf(cm).setActiveNetworkInfo(null);
		state.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View online = state.findViewById(R.id.btn_activity_state_online);
		assertEquals(R.drawable.ic_offline, shadowOf(online.getBackground()).getCreatedFromResId());
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// A location broadcast carries the address in strAddr and also fills the update time.
		state.sendBroadcast(new Intent("android.intent.action.LOCATION_SUCCESS").putExtra("strAddr", "西湖区文三路100号"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("西湖区文三路100号", text(state, R.id.tv_activity_state_location_address));
		assertFalse(text(state, R.id.tv_activity_state_update_time).isEmpty());

		// The notice action is spelled as the app registers it; receiving it makes the host's
		// badge visible again.
		state.sendBroadcast(new Intent("android.intent.action.UPDATE_NOTCIE"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_count).getVisibility());
	}

	@Test
	public void moreListsTheRowsOpensAboutAndItsExitRowQuits() {
		loggedInAs("D1001");
		// Three unread notices appear in row 0's name2 field and show the badge on the host.
		prefs().edit().putInt("int_unread_notice", 3).commit();
		MainActivity main = start(MainActivity.class);
		startInTab(main, StateActivity.class, null);
		MoreActivity more = startInTab(main, MoreActivity.class, null);
		ListView rows = more.findViewById(R.id.listview_activity_more);
		assertEquals(8, rows.getAdapter().getCount());
		assertEquals("(3条未读)", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("name2"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_count).getVisibility());
		// Rows 1, 2 and 6 each start another screen; the help page gets its title and its url as
		// extras.
		shadowOf(rows).performItemClick(1);
		assertEquals(AlipayActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		shadowOf(rows).performItemClick(2);
		assertEquals(BindTelActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		shadowOf(rows).performItemClick(6);
		Intent help = shadowOf(more).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("常见问题", help.getStringExtra("title"));
		assertEquals(more.getString(R.string.url_frequestion), help.getStringExtra("url"));

		// The top bar's first button opens About, which is then started with that same intent to
		// check its version label.
		more.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		Intent about = shadowOf(more).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("代驾司机 1.0", text(start(AboutActivity.class, about), R.id.versiontv));

		catchExit();
		rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7); // the last row, scrolled to
		click(waitForDialog("是否确定退出代驾司机?"), DialogInterface.BUTTON_POSITIVE);
		assertExitedAfterQuit("D1001");
	}

	@Test
	public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
		startDefaultServer();
		loggedInAs("D1001");
		MainActivity main = start(MainActivity.class);
		MoreActivity more = startInTab(main, MoreActivity.class, null);
		ListView rows = more.findViewById(R.id.listview_activity_more);
		// Row 3 checks for an update; with the default server's version not newer, it only toasts.
		shadowOf(rows).performItemClick(3);
		waitForToast("已是最新版本");

		// Raising the default server's version code to 2 makes the next login screen offer version
		// 1.1 by itself.
		defaultServer.data.update.verCode = 2;
		defaultServer.data.update.verName = "1.1";
		start(LoginActivity.class);
		AlertDialog offer = waitForDialog("发现新版本 1.1，是否更新？\n");
		click(offer, DialogInterface.BUTTON_POSITIVE);
		// The download runs in the background. The loop only peeks, without consuming, until an
		// ACTION_VIEW intent appears, and then takes it.
		waitUntil(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent carries the package archive type and points at the downloaded file,
		// which must not be empty.
		assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void regularBusHomeHasTwoTabsItsNotificationAndExits() {
		loggedInAs("D1003");
		prefs().edit().putBoolean("sp_is_regular", true).commit();
		// Push is stopped before the home starts, so the check below shows that opening the home
		// restarts push.
		JPushInterface.stopPush(RuntimeEnvironment.getApplication());
		RegularBusActivity home = start(RegularBusActivity.class);
		// The regular-bus home keeps tab_4 but has no tab_2 and hides the order bar; its state tab
		// hides the income block.
		assertNotNull(shadowOf(home.getTabHost()).getSpecByTag("tab_4"));
		assertNull(shadowOf(home.getTabHost()).getSpecByTag("tab_2"));
		assertEquals(View.GONE, home.findViewById(R.id.rlay_order).getVisibility());
		assertFalse(JPushInterface.isPushStopped(home));
		assertNotNull(shadowOf(notifications()).getNotification(null, R.string.app_name));
		StateActivity state = startInTab(home, StateActivity.class, null);
		assertEquals(View.GONE, state.findViewById(R.id.linear_activity_state_income).getVisibility());

		home.findViewById(R.id.rlay_more).performClick();
		assertEquals("tab_4", home.getTabHost().getCurrentTabTag());

		catchExit();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(waitForDialog("是否确定退出代驾司机?"), DialogInterface.BUTTON_POSITIVE);
		assertExitedAfterQuit("D1003");
	}
}
