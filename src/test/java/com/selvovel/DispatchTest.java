/*
 * Exercises the push-driven order flow against the test server. It covers the background service
 * that reports location and polls for work, dispatch and cancel messages delivered as JPush
 * broadcasts, and the offer screen with its accept, refuse and close paths. It also covers
 * notification counting and the network and phone-state receivers. Broadcasts are delivered by
 * idling the main looper, and screens are reached by taking the next started intent from the
 * application shadow and starting it. The queue in MyReceiver is static and shared between tests,
 * so it is cleared before each one.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.selvovel.activity.CancleOrderActivity;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.MyOrderActivity;
import com.selvovel.activity.NoticeActivity;
import com.selvovel.activity.RecOrderActivity;
import com.selvovel.model.Order;
import com.selvovel.receiver.MyReceiver;
import com.selvovel.service.DogService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DispatchTest extends ServerTest {

	/**
	 * Runs before every test because orderList is static and would otherwise keep offers queued by
	 * an earlier test, which would change the queue sizes asserted below.
	 */
	@Before
	public void noQueuedOrders() {
		MyReceiver.orderList = null;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A push message, as DogService rebroadcasts what FINDJOB answered. */
	private static void push(String json) {
		// Sends the intent action and extras a JPush message carries, so the app's receiver
		// handles it as it would a real push.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_MESSAGE, json).putExtra(JPushInterface.EXTRA_EXTRA, "extra"));
		// Robolectric queues broadcasts on the main looper, and idling it here makes the receivers
		// run before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The order id and driver number are inserted into the JSON text as they are, so they must not
	 * contain quotes.
	 */
	private static String dispatch(String orderid, String driverBh) {
		return "{\"cmd\":\"DISTRIBUTEORDER\",\"orderid\":\"" + orderid + "\",\"startadds\":\"西湖区南山路1号\",\"driverbh\":\""
				+ driverBh + "\"}";
	}

	/**
	 * Each call removes the intent from the shadow's queue, so two calls return two different
	 * started screens, and null once none is left.
	 */
	private static Intent nextScreen() {
		return shadowOf((android.app.Application) app()).getNextStartedActivity();
	}

	/**
	 * Looks through every broadcast the application has sent so far, not just the latest, so an
	 * earlier step in the same test can satisfy it.
	 */
	private static boolean broadcastSent(String action) {
		return shadowOf((android.app.Application) app()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void backgroundServiceStoresFixesSendsTheHeartbeatAndPollsForOrders() {
		loggedInAs("D1001");
		// Push is stopped first so that the final wait can show the service turning it back on.
		JPushInterface.stopPush(app());
		ServiceController<DogService> service = Robolectric.buildService(DogService.class).create();
		fix(30.2800, 120.1600);
		assertEquals(30.28, MyApplication.getInstance().getBaidudata().getLatitude(), 1e-9);
		// The preference keeps the latitude scaled by one million as an int, so 30.28 is stored as
		// 30280000.
		assertEquals(30280000, prefs().getInt("sp_locdata_latitude", 0));
		assertTrue(broadcastSent("android.intent.action.LOCATION_SUCCESS"));

		// The server only sees the fix after the service has reported it, so this is polled rather
		// than asserted at once.
		waitUntil(() -> server.data.driver("D1001").lat == 30.28);
		// The polled order reaches the app as a rebroadcast JPush message whose text carries the
		// order id.
		waitUntil(() -> shadowOf((android.app.Application) app()).getBroadcastIntents().stream()
				.anyMatch(i -> JPushInterface.ACTION_MESSAGE_RECEIVED.equals(i.getAction())
						&& i.getStringExtra(JPushInterface.EXTRA_MESSAGE).contains("P3001")));
		waitUntil(() -> !JPushInterface.isPushStopped(app()));
		service.get().closeService();
		// closeService is expected to stop DogService through the context, which the shadow
		// records as the next stopped service.
		assertEquals(DogService.class.getName(), shadowOf((android.app.Application) app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void aDispatchedOrderIsAcceptedTakenOrRefused() {
		loggedInAs("D1001");
		push(dispatch("P3001", "D1001"));
		Intent offer = nextScreen();
		assertEquals(RecOrderActivity.class.getName(), offer.getComponent().getClassName());
		push(dispatch("P3002", "D1001"));
		// The second dispatch opens no screen of its own and joins the list behind the first,
		// giving two entries.
		assertEquals("queued behind the one on screen", 2, MyReceiver.orderList.size());

		PowerManager.WakeLock woken = ShadowPowerManager.getLatestWakeLock();
		assertTrue(woken.isHeld());
		// Advancing eleven seconds of simulated time is expected to release the wake lock acquired
		// when the offer arrived.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse("the screen is woken for a while, not for good", woken.isHeld());
		RecOrderActivity screen = start(RecOrderActivity.class, offer);
		assertEquals("西湖区南山路1号", text(screen, R.id.tv_activity_recorder_addr));
		assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertTrue(MyApplication.mediaPlayer != null);
		// The countdown label starts at 50, and waiting for it to change shows the timer is
		// running before the driver answers.
		waitUntil(() -> !"50".equals(text(screen, R.id.tv_activity_recorder_seconds)));
		screen.findViewById(R.id.btn_activity_recorder_accept).performClick();
		waitForToast("接收成功!");
		assertEquals("D1001", server.data.order("P3001").driverBh);
		Intent main = nextScreen();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Flag -1 marks MainActivity as opened after an accepted order; the cancel and call paths
		// below use -2 and -3.
		assertEquals(-1, main.getIntExtra("flag", 0));

		// another driver was quicker; the next queued order is two minutes old and skipped
		server.data.order("P3002").driverBh = "D1002";
		push(dispatch("P3002", "D1001"));
		// A hand-made order timestamped 3 × 60 × 1000 = 180000 ms ago is queued behind the one on
		// screen.
		Order stale = new Order();
		stale.setOrderId("P9999");
		stale.setStartAddr("old");
		stale.setCurrentTime(System.currentTimeMillis() - 3 * 60 * 1000);
		MyReceiver.orderList.add(stale);
		RecOrderActivity taken = start(RecOrderActivity.class, nextScreen());
		taken.findViewById(R.id.btn_activity_recorder_accept).performClick();
		// Accepting fails because the server now holds the order under another driver, and the
		// dialog's positive button is expected to close the screen.
		click(waitForDialog("订单已被其他司机抢走，您下手慢了哦！"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(taken.isFinishing());

		// refusing frees the order, which goes to the next driver
		server.data.order("P3002").driverBh = null;
		push(dispatch("P3002", "D1001"));
		RecOrderActivity refused = start(RecOrderActivity.class, nextScreen());
		refused.findViewById(R.id.btn_activity_recorder_refusal).performClick();
		assertEquals("订单已拒接", ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
		waitUntil(() -> server.data.order("P3002").refusedBy.contains("D1001"));
		// After the refusal the server is expected to pass the order on as a message to D1002.
		assertTrue(server.data.messages.stream().anyMatch(m -> m.orderid.equals("P3002") && m.driverBh.equals("D1002")));

		// a screen closed before the driver answers stops ringing and counting
		ActivityController<RecOrderActivity> closed = Robolectric.buildActivity(RecOrderActivity.class, offer).setup();
		closed.destroy();
		assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertNull(MyApplication.mediaPlayer);
	}

	@Test
	public void aCancelledOrderReopensTheOrderTabWithItsDialog() {
		loggedInAs("D1001");
		// another driver's cancelled order leaves this one's screen alone
		MainActivity shown = start(MainActivity.class);
		// Wake locks from earlier steps are cleared, so the null check below reflects only this
		// push.
		ShadowPowerManager.clearWakeLocks();
		// The cancel names a different driver, so the receiver must ignore it: no wake lock, no
		// new screen, and the current screen stays open.
		push("{\"cmd\":\"CANCELORDER\",\"orderid\":\"O9999\",\"driverbh\":\"D1002\"}");
		assertFalse(shown.isFinishing());
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertNull(nextScreen());

		push("{\"cmd\":\"CANCELORDER\",\"orderid\":\"O1002\",\"driverbh\":\"D1001\"}");
		Intent opened = nextScreen();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// Flag -2 is expected to select tab_2 and make the order tab show the cancel dialog naming
		// the order id.
		assertEquals(-2, opened.getIntExtra("flag", 0));
		MainActivity main = start(MainActivity.class, opened);
		assertEquals("tab_2", main.getTabHost().getCurrentTabTag());
		// Intent2 is the intent MainActivity prepared for its second tab, read by reflection so
		// the tab content can be started with it.
		Intent tab = ReflectionHelpers.getField(main, "Intent2");
		MyOrderActivity orders = startInTab(main, MyOrderActivity.class, tab);
		AlertDialog dialog = waitForDialog("您有一条订单号为：O1002被取消了");
		assertEquals("订单取消", shadowOf(dialog).getTitle());
		assertNotNull(MyApplication.mediaPlayer);
		assertNotNull(orders);
	}

	@Test
	public void pushNotificationsCountAndOpenTheNotices() {
		loggedInAs("D1001");
		// Starting from one unread notice, a received notification is expected to raise the count
		// to two and announce the change by broadcast.
		prefs().edit().putInt("int_unread_notice", 1).commit();
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, prefs().getInt("int_unread_notice", 0));
		assertTrue(broadcastSent("android.intent.action.UPDATE_NOTCIE"));

		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NoticeActivity.class.getName(), nextScreen().getComponent().getClassName());
		// With the login flag cleared, opening a notification is expected to lead to Began instead
		// of the notice list.
		prefs().edit().putBoolean("sp_is_login", false).commit();
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Began.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void theNetworkComingBackRestartsPush() {
		loggedInAs("D1001");
		JPushInterface.stopPush(app());
		// A connectivity change while push is stopped is expected to turn push back on.
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(JPushInterface.isPushStopped(app()));
	}

	/**
	 * Walks the call states ringing, off-hook and idle, a full answered call, sending a
	 * PHONE_STATE broadcast and draining the looper at each step.
	 */
	private static void call(String number) {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
				TelephonyManager.CALL_STATE_IDLE }) {
			shadowOf(tm).setCallState(state, number);
			app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", number));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void anIncomingCallBecomesAnOrderOrIsTurnedDown() {
		loggedInAs("D1001");
		// These preferences set up the state in which an incoming call is expected to open the
		// order screen with flag -3 and the caller's number.
		prefs().edit().putInt("int_phone_order", 1).putInt("sp_count_order", 0).commit();
		call("13911112222");
		Intent opened = nextScreen();
		assertEquals(-3, opened.getIntExtra("flag", 0));
		assertEquals("13911112222", opened.getStringExtra("number"));
		// A second call while the first is still pending opens nothing, and its number is appended
		// to a comma-separated stack in preferences.
		call("13933334444");
		assertEquals("13911112222,13933334444", prefs().getString("sp_str_incall_stack", null));

		MainActivity main = start(MainActivity.class, opened);
		MyOrderActivity orders = startInTab(main, MyOrderActivity.class, ReflectionHelpers.getField(main, "Intent2"));
		waitUntil(() -> popup() != null && popup().isShowing());
		View pop = popup().getContentView();
		assertEquals("接收来自13911112222的订单?", ((TextView) pop.findViewById(R.id.tv_pop_create_order_msg)).getText());
		pop.findViewById(R.id.btn_pop_create_order_yes).performClick();
		waitUntil(() -> server.data.orders.stream().anyMatch(o -> "13911112222".equals(o.tel)));
		assertEquals("D1001", server.data.orders.stream().filter(o -> "13911112222".equals(o.tel)).findFirst().get().driverBh);

		orders.getIntent().putExtra("flag", 0);
		MyOrderActivity again = startInTab(main, MyOrderActivity.class,
				new Intent().putExtra("flag", -3).putExtra("number", "13955556666"));
		// Two seconds of simulated time let the popup for the new call appear before its No button
		// is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		popup().getContentView().findViewById(R.id.btn_pop_create_order_no).performClick();
		Intent turnDown = nextScreen();
		assertEquals(CancleOrderActivity.class.getName(), turnDown.getComponent().getClassName());
		CancleOrderActivity reason = start(CancleOrderActivity.class, turnDown);
		((RadioButton) reason.findViewById(R.id.rbtn_activity_cancleorder_2)).setChecked(true);
		catchExit();
		reason.findViewById(R.id.btn_activity_cancleorder_submit).performClick();
		waitUntil(() -> !server.data.refusedCalls.isEmpty());
		// mainThreadConnected reports whether a connection was made on the main thread, and the
		// refusal must not make one.
		assertFalse("the refusal is sent off the main thread", mainThreadConnected.get());
		// The checked second reason supplies the remark sent with the refusal, together with the
		// number of the turned-down call.
		assertEquals("客户已找到其他司机", server.data.refusedCalls.get(0).remark);
		assertEquals("13955556666", server.data.refusedCalls.get(0).contacttel);
		waitUntil(reason::isFinishing);
		assertNotNull(again);
	}

	private static PopupWindow popup() {
		return shadowOf((android.app.Application) app()).getLatestPopupWindow();
	}

	@Test
	public void theTestScreenShowsItsNoticeAndCloses() {
		// The screen is expected to show an alert whose message is a fixed prefix followed by the
		// msg extra, and its positive button finishes the screen.
		com.selvovel.Test screen = start(com.selvovel.Test.class, new Intent().putExtra("msg", "你好"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("天王盖地，小鸡炖蘑菇!你好", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}
}
