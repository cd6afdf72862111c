/*
 * Tests orders from the list to settlement: the order list tab, the manual order form, the charge
 * rule loader, the distance and time meters, and the two fee forms. The loader fills the local
 * charge_rule and charge_rule_value tables, which the meters and fee forms read to price a trip.
 * The meters keep a mileage_resume row per order in the app's SQLite database. That row lets a
 * rebuilt meter screen resume, and lets an order whose trip ended reopen its fee form. Helpers
 * open that database directly to seed or count rows, and GPS fixes and time are driven with fix
 * and tickFor.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.selvovel.activity.CreateOrderActivity;
import com.selvovel.activity.Driving2Activity;
import com.selvovel.activity.DrivingActivity;
import com.selvovel.activity.FillFee2Activity;
import com.selvovel.activity.FillFeeActivity;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.MyDriving2Activity;
import com.selvovel.activity.MyOrderActivity;
import com.selvovel.activity.SettleActivity;
import com.selvovel.dao.ChargeRuleLoader;
import com.selvovel.dao.OnInitChargeruleListener;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.help.MyDrivingHelp;
import com.selvovel.model.BillingInfo;
import com.selvovel.model.OrderInfo;
import com.selvovel.util.GpsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OrdersTest extends ServerTest {

	/** Runs the app's charge rule loader for an agent; returns whether it answered onSuccess. */
	private static boolean loadRules(String baseUrl, String agent) {
		// A list serves as a holder the anonymous listener can write to; the first answer is
		// returned once waitUntil sees one.
		final List<Boolean> answer = new ArrayList<>();
		// The loader runs with execute on the driver service URL and the agent id; either callback
		// adds one entry.
		new ChargeRuleLoader(RuntimeEnvironment.getApplication(), new OnInitChargeruleListener() {
			public void onSuccess() {
				answer.add(true);
			}

			public void onError() {
				answer.add(false);
			}
		}).execute(baseUrl + "/idriven/driverService/driver.do?", agent);
		waitUntil(() -> !answer.isEmpty());
		return answer.get(0);
	}

	/**
	 * Each call opens a new helper and a writable database, which the caller must close.
	 */
	private static SQLiteDatabase db() {
		return new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Runs a single-value query such as count(*) by reading the first column of the first row,
	 * then closes both the cursor and the database.
	 */
	private static int count(String sql) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * Waits until either the adapter is set or the empty layout is visible, so an empty order list
	 * also returns.
	 */
	private MyOrderActivity orderTab(String driverBh) {
		loggedInAs(driverBh);
		MainActivity main = start(MainActivity.class);
		MyOrderActivity orders = startInTab(main, MyOrderActivity.class, null);
		ListView list = orders.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter() != null
				|| orders.findViewById(R.id.linear_activity_order_none).getVisibility() == View.VISIBLE);
		return orders;
	}

	/**
	 * Builds a fresh row view with no convert view, so nothing from an earlier bind is reused.
	 */
	private static View row(MyOrderActivity orders, int position) {
		ListView list = orders.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** The view showing text under root (the order rows take their position as their buttons' id). */
	private static View withText(View root, String text) {
		// Searches the view tree depth first; the first TextView with equal text wins, and null
		// comes back when none matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds an order as the meter screens receive it in the orderInfo extra; yjamount is passed
	 * through as given.
	 */
	private OrderInfo orderInfo(String orderid, int yjamount) {
		OrderInfo info = new OrderInfo();
		info.setOrderid(orderid);
		info.setTel("13900000001");
		info.setContact("陈先生");
		info.setStartAddress("西湖区文三路100号");
		info.setEndAddress("滨江区江南大道1号");
		info.setDaijiaTime("2026-12-16 20:30");
		info.setRemark("");
		info.setUserType(1);
		info.setYjamount(yjamount);
		info.setPlate("浙A12345");
		info.setPlate_num("1");
		info.setMmb_card("13900000001");
		return info;
	}

	/**
	 * True for hours 7 to 21 stored in sp_int_lasthour, so fares are checked against the matching
	 * rate: hour 10 is day, while hour 22 or an unset -1 is not.
	 */
	private static boolean dayHour() {
		int hour = prefs().getInt("sp_int_lasthour", -1);
		return hour >= 7 && hour < 22;
	}

	@Test
	public void orderListShowsTheOrdersAndReloads() {
		MyOrderActivity orders = orderTab("D1001");
		ListAdapter adapter = ((ListView) orders.findViewById(android.R.id.list)).getAdapter();
		// D1001 has three orders, and the count shown on the host matches the adapter.
		assertEquals(3, adapter.getCount());
		assertEquals("3", text(orders.getParent(), R.id.tv_order_count));
		View first = row(orders, 0);
		assertEquals("O1001", text(first, R.id.orderid));
		assertEquals("会员", text(first, R.id.tv_listitem_myorder_type));
		assertEquals("浙A12345", text(first, R.id.tv_listitem_myorder_plate));
		assertEquals("客户在门口等候", text(first, R.id.orderremark));
		assertEquals("已确认", text(first, R.id.order_state));
		android.widget.LinearLayout sameDes = first.findViewById(R.id.linear_listitem_myorder_same_des);
		assertEquals("李师傅", ((TextView) ((android.view.ViewGroup) sameDes.getChildAt(0)).getChildAt(0)).getText());
		// Binding the same row view again must clear the same-destination drivers before adding
		// them, otherwise the child count would grow.
		adapter.getView(0, first, (ListView) orders.findViewById(android.R.id.list));
		assertEquals("a re-bound row lists each driver once", 1, sameDes.getChildCount());
		assertEquals("企业(西湖科技)", text(row(orders, 1), R.id.tv_listitem_myorder_type));

		// the trip of O1001 started elsewhere: the refresh button shows it awaiting settlement
		server.data.order("O1001").status = 3;
		orders.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		waitUntil(() -> "待结算".equals(text(row(orders, 0), R.id.order_state)));
		// While one order awaits settlement, calling another order's client is refused with a
		// toast; the pending order's own client can still be called.
		withText(row(orders, 1), "联系客户").performClick();
		assertEquals("有\"待结算\"订单,不能给客户拨打电话!", ShadowToast.getTextOfLatestToast());
		withText(row(orders, 0), "联系客户").performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());

		// the broadcast reloads it
		server.data.orders.removeIf(o -> "D1001".equals(o.driverBh));
		// With all of D1001's orders removed on the server, the reload shows the empty layout and
		// stores a count of 0.
		orders.sendBroadcast(new Intent("android.intent.action.ORDER_LIST"));
		waitUntil(() -> orders.findViewById(R.id.linear_activity_order_none).getVisibility() == View.VISIBLE);
		assertEquals(0, prefs().getInt("sp_count_order", -1));
	}

	@Test
	public void readyToDriveOpensTheMeterTheStoredRulesChoose() {
		MyOrderActivity orders = orderTab("D1001");
		// Confirming ready-to-drive opens the distance meter under the rules stored by default,
		// passing the order as orderInfo.
		withText(row(orders, 0), "代驾").performClick();
		click(waitForDialog("是否准备代驾?"), DialogInterface.BUTTON_POSITIVE);
		Intent meter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DrivingActivity.class.getName(), meter.getComponent().getClassName());
		assertEquals("O1001", ((OrderInfo) meter.getSerializableExtra("orderInfo")).getOrderid());

		// Loading agent 2's rules replaces the stored ones, and the same button then opens the
		// time meter instead.
		assertTrue(loadRules(server.baseUrl(), "2"));
		withText(row(orders, 1), "代驾").performClick();
		click(waitForDialog("是否准备代驾?"), DialogInterface.BUTTON_POSITIVE);
		meter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Driving2Activity.class.getName(), meter.getComponent().getClassName());
	}

	@Test
	public void createOrderByHandSendsItAndReloadsTheList() {
		loggedInAs("D1001");
		BDLocation here = new BDLocation(30.27, 120.15, BDLocation.TypeGpsLocation, 0, 0, "2026-12-16 20:00:00",
				"西湖区", "文三路", "100号");
		// The fix's address fills the pickup field asynchronously, so it is awaited below.
		MyApplication.getInstance().setBaidudata(here);
		CreateOrderActivity create = start(CreateOrderActivity.class);
		waitUntil(() -> "西湖区文三路100号".equals(text(create, R.id.et_activity_createorder_guestaddr)));

		create.findViewById(R.id.btn_activity_createorder_submit).performClick();
		// Submitting with no phone number stops at a toast before anything is sent.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

		// A one-row call log cursor is served for CallLog.Calls. Choosing item 1 and then item 0
		// picks its number with the +86 prefix dropped, so +8613700000009 becomes 13700000009.
		RoboCursor calls = new RoboCursor();
		calls.setColumnNames(java.util.Arrays.asList("number"));
		calls.setResults(new Object[][] { { "+8613700000009" } });
		shadowOf(create.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
		create.findViewById(R.id.tv_activity_createorder_mobilenum).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("13700000009", text(create, R.id.tv_activity_createorder_mobilenum));

		// Item 0 of the first dialog instead opens an input dialog, whose typed number replaces
		// the picked one.
		create.findViewById(R.id.tv_activity_createorder_mobilenum).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(typed).getView()).setText("13700000008");
		click(typed, DialogInterface.BUTTON_POSITIVE);
		((EditText) create.findViewById(R.id.et_activity_createorder_guestname)).setText("周先生");
		((EditText) create.findViewById(R.id.et_activity_createorder_plate)).setText("浙A99999");

		List<Intent> reloads = new ArrayList<>();
		create.findViewById(R.id.btn_activity_createorder_submit).performClick();
		AlertDialog done = waitForDialog("恭喜，订单创建成功!");
		click(done, DialogInterface.BUTTON_POSITIVE);
		// Exactly one order list reload is broadcast. The newest server order carries the form's
		// fields, the fix's address and the logged-in driver.
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("android.intent.action.ORDER_LIST".equals(b.getAction())) {
				reloads.add(b);
			}
		}
		assertEquals(1, reloads.size());
		assertTrue(create.isFinishing());
		dispatchserver.Data.Order created = server.data.orders.get(server.data.orders.size() - 1);
		assertEquals("13700000008", created.tel);
		assertEquals("周先生", created.contact);
		assertEquals("西湖区文三路100号", created.startaddress);
		assertEquals("浙A99999", created.plate);
		assertEquals("D1001", created.driverBh);
	}

	@Test
	public void chargeRuleLoaderReplacesTheRulesOrKeepsThemOnFailure() {
		SQLiteDatabase db = db();
		// A stale rule is inserted first, to show that a successful load clears the table before
		// writing.
		db.execSQL("insert into charge_rule(id, charge_type, rule_type) values ('old', 2, 1)");
		db.close();
		assertTrue(loadRules(server.baseUrl(), "1"));
		// Agent 1 yields two rules of charge type 1 with fourteen values between them.
		assertEquals(0, count("select count(*) from charge_rule where id = 'old'"));
		assertEquals(2, count("select count(*) from charge_rule where charge_type = 1"));
		assertEquals(14, count("select count(*) from charge_rule_value"));

		// An unknown agent and an unreachable port both answer onError and leave the stored rules
		// and values untouched.
		assertFalse("an unknown agent", loadRules(server.baseUrl(), "9"));
		assertFalse("no server", loadRules("http://127.0.0.1:1", "1"));
		assertEquals(2, count("select count(*) from charge_rule"));
		assertEquals(14, count("select count(*) from charge_rule_value"));

		// a login loads the rules of the agent it logged in with
		prefs().edit().putString("temp_config_url_AGENTID", "2").commit();
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_activity_login_account)).setText("D2001");
		((EditText) login.findViewById(R.id.et_activity_login_pwd)).setText("123456");
		login.findViewById(R.id.btn_activity_login_login).performClick();
		// The login replaces the two type 1 rules with agent 2's two type 2 rules; the load
		// happens in the background, so it is awaited.
		waitUntil(() -> count("select count(*) from charge_rule where charge_type = 2") == 2);
		assertEquals(0, count("select count(*) from charge_rule where charge_type = 1"));
	}

	@Test
	public void distanceMeterStartsCountsWaitsAndEnds() throws Exception {
		loggedInAs("D1001");
		assertTrue(loadRules(server.baseUrl(), "1"));
		// The xhdpi qualifier makes the digit size check below resolve text_4 at that density.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The meter's log is deleted first, so the checks at the end see only this trip's lines.
		File log = new File(Constants.RootPath + "log.txt");
		log.delete();
		Intent intent = new Intent().putExtra("orderInfo", orderInfo("O1001", 0));
		ActivityController<DrivingActivity> controller = Robolectric.buildActivity(DrivingActivity.class, intent).setup();
		DrivingActivity meter = controller.get();
		TextView digits = (TextView) ((TextSwitcher) meter.findViewById(R.id.ts_activity_billing_used_sec)).getCurrentView();
		assertEquals(meter.getResources().getDimensionPixelSize(R.dimen.text_4), digits.getTextSize(), 0);
		// Without a fix, starting goes through the GPS warning dialog. Confirming sets the server
		// status to 3 and writes a mileage_resume row in state 1.
		meter.findViewById(R.id.btn_activity_billing_start).performClick();
		click(waitForDialog("GPS未锁定，继续代驾可能会造成里程计算误差，确定开始代驾?"), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> "结束代驾".equals(text(meter, R.id.btn_activity_billing_start)));
		assertEquals(3, server.data.order("O1001").status);
		assertEquals(1, count("select count(*) from mileage_resume where order_id = 'O1001' and order_state = 1"));

		// The two fixes are 0.11 degrees of latitude apart; the fare is read at the day or night
		// rate of the stored hour.
		fix(30.2700, 120.1500);
		fix(30.3800, 120.1500);
		assertEquals("12.6", text(meter, R.id.tv_activity_billing_distance));
		assertEquals(dayHour() ? "58" : "78", text(meter, R.id.tv_activity_billing_price));

		// Waiting relabels both buttons, a fix during the wait adds no distance, and pressing
		// start resumes driving.
		meter.findViewById(R.id.btn_activity_billing_wait).performClick();
		assertEquals("等待中...", text(meter, R.id.btn_activity_billing_wait));
		assertEquals("继续代驾", text(meter, R.id.btn_activity_billing_start));
		fix(30.4900, 120.1500);
		assertEquals("waiting counts no distance", "12.6", text(meter, R.id.tv_activity_billing_distance));
		meter.findViewById(R.id.btn_activity_billing_start).performClick();
		assertEquals("继续等待", text(meter, R.id.btn_activity_billing_wait));

		// The top bar shows the order in a dialog whose call button dials the client.
		meter.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		View infoView = shadowOf(info).getView();
		assertEquals("代驾中", text(infoView, R.id.order_state));
		infoView.findViewById(R.id.tv_listitem_myorder_docall).performClick();
		assertEquals("tel:13900000001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// the screen is made anew mid-trip (after the meter's timer saved it): it resumes from mileage_resume
		waitUntil(() -> count("select count(*) from mileage_resume where mileage > 12000") == 1);
		controller.destroy();
		DrivingActivity again = Robolectric.buildActivity(DrivingActivity.class, intent).setup().get();
		waitForToast("数据已恢复...");
		assertEquals("12.6", text(again, R.id.tv_activity_billing_distance));
		assertEquals("结束代驾", text(again, R.id.btn_activity_billing_start));

		// Ending opens the distance fee form with the meter's distance and fare in BillingInfo,
		// and finishes the meter.
		again.findViewById(R.id.btn_activity_billing_start).performClick();
		click(waitForDialog("结束代驾?"), DialogInterface.BUTTON_POSITIVE);
		Intent fee = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FillFeeActivity.class.getName(), fee.getComponent().getClassName());
		BillingInfo billing = (BillingInfo) fee.getSerializableExtra("BillingInfo");
		assertEquals("12.6", billing.getDistance());
		assertEquals(dayHour() ? "58" : "78", billing.getAmount());
		assertTrue(again.isFinishing());
		// Ticking gives any leftover timer time to run before the single state 2 row is counted.
		tickFor(1500);
		assertEquals("the first screen's timer ended with it", 1,
				count("select count(*) from mileage_resume where order_id = 'O1001' and order_state = 2"));

		// the GPS restarts (a better provider), then stops: no updates stay registered
		GpsManager gps = ReflectionHelpers.getField(again, "gpsManager");
		// Restart and stop are each followed by idling the main looper, so the listener changes
		// are applied before the check.
		gps.restart();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		gps.stop();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager) again.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// the meter's log has one entry a line
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue(lines.size() > 1);
		// The lines are joined and timestamp prefixes counted; the count must equal the number of
		// lines.
		long stamps = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : ").matcher(String.join("\n", lines)).results().count();
		assertEquals(lines.size(), stamps);
	}

	@Test
	public void aCancelledOrderCannotStart() {
		loggedInAs("D1001");
		server.data.order("O1001").cancelled = true;
		// The order is cancelled on the server before the meter opens.
		DrivingActivity meter = start(DrivingActivity.class, new Intent().putExtra("orderInfo", orderInfo("O1001", 0)));
		// With a fix sent first, the plain start confirmation appears instead of the GPS warning.
		// The server's refusal then shows a cancel dialog, and accepting it closes the meter.
		fix(30.27, 120.15);
		meter.findViewById(R.id.btn_activity_billing_start).performClick();
		click(waitForDialog("确定开始代驾?"), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog("代驾开始失败，订单已被取消！"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(meter.isFinishing());
	}

	@Test
	public void timeMetersCountMinutesAndEndOnTheTimeFeeForm() throws Exception {
		loggedInAs("D2001");
		// Agent 2's rules make the time meter bill by minutes: the first fare shown is 50 by day
		// or 70 by night.
		assertTrue(loadRules(server.baseUrl(), "2"));
		Intent intent = new Intent().putExtra("orderInfo", orderInfo("O2001", 0));
		ActivityController<Driving2Activity> controller = Robolectric.buildActivity(Driving2Activity.class, intent).setup();
		Driving2Activity meter = controller.get();
		// waiting for the client first, then driving: the wait pauses and the ticks go to driving
		meter.findViewById(R.id.btn_activity_driving2_wait).performClick();
		// Start is pressed while waiting; after confirming, the wait button offers to continue
		// waiting.
		meter.findViewById(R.id.btn_activity_driving2_start).performClick();
		click(waitForDialog("确认开始代驾?"), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> "结束代驾".equals(text(meter, R.id.btn_activity_driving2_start)));
		assertEquals("继续等待", text(meter, R.id.btn_activity_driving2_wait));
		waitUntil(() -> !"0".equals(text(meter, R.id.tv_activity_driving2_price)));
		assertEquals(dayHour() ? "50" : "70", text(meter, R.id.tv_activity_driving2_price));

		// the screen is made anew mid-trip: the old one's timer ends, the new one resumes and ends the trip
		controller.destroy();
		Driving2Activity again = start(Driving2Activity.class, intent);
		waitForToast("数据已恢复...");
		again.findViewById(R.id.btn_activity_driving2_start).performClick();
		click(waitForDialog("结束代驾?"), DialogInterface.BUTTON_POSITIVE);
		Intent fee = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FillFee2Activity.class.getName(), fee.getComponent().getClassName());
		// Ticking gives the destroyed screen's timer a chance to write before the single finished
		// row for O2001 is counted.
		tickFor(1500);
		assertEquals(1, count("select count(*) from mileage_resume where order_id = 'O2001' and order_state = 2"));

		// MyDriving2Activity, a screen of the manifest, runs the same meter from an Intent
		server.data.order("O2001").status = 2;
		MyDriving2Activity my = start(MyDriving2Activity.class, intent);
		my.findViewById(R.id.btn_activity_driving2_start).performClick();
		click(waitForDialog("确认要开始代驾吗？"), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> "结束代驾".equals(text(my, R.id.btn_activity_driving2_start)));
		my.findViewById(R.id.btn_activity_driving2_wait).performClick();
		assertEquals("等待中...", text(my, R.id.btn_activity_driving2_wait));
		assertEquals("继续代驾", text(my, R.id.btn_activity_driving2_start));
		my.findViewById(R.id.btn_activity_driving2_start).performClick();
		click(waitForDialog("确认要继续代驾吗？"), DialogInterface.BUTTON_POSITIVE);
		my.findViewById(R.id.btn_activity_driving2_start).performClick();
		click(waitForDialog("确认要结束代驾吗？"), DialogInterface.BUTTON_POSITIVE);
		fee = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FillFee2Activity.class.getName(), fee.getComponent().getClassName());
		assertEquals("O2001", ((BillingInfo) fee.getSerializableExtra("BillingInfo")).getOrderid());

		// a second sound before the first ends: the first's end does not stop the second
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Two sounds start back to back, and completing the first must end only its own player.
		MyDrivingHelp.getInstance().playMedia(my, R.raw.djksmusic);
		MyDrivingHelp.getInstance().playMedia(my, R.raw.djjsmusic);
		List<ShadowMediaPlayer> playing = new ArrayList<>();
		players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).forEach(playing::add);
		assertEquals(2, playing.size());
		playing.get(0).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, playing.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.get(1).getState());
	}

	/**
	 * Builds what a meter hands to a fee form: start and end are millisecond strings one hour
	 * apart, and the drive and wait times are seconds.
	 */
	private static BillingInfo billing(String orderid, String distance, String amount, int djSeconds, int waitSeconds) {
		BillingInfo billing = new BillingInfo();
		billing.setOrderid(orderid);
		billing.setDistance(distance);
		billing.setAmount(amount);
		billing.setDjTime(djSeconds);
		billing.setWaitTime(waitSeconds);
		billing.setStartTime("" + (System.currentTimeMillis() - 3600000));
		billing.setEndTime("" + System.currentTimeMillis());
		billing.setPlate("浙A12345");
		billing.setPlate_num("1");
		billing.setRemark("");
		billing.setCompanyClientName("");
		return billing;
	}

	@Test
	public void feeFormsRecomputeTheFaresAndGoOnToSettle() {
		loggedInAs("D1001");
		assertTrue(loadRules(server.baseUrl(), "1"));
		// Hour 10 pins the fee form to the day rate.
		prefs().edit().putInt("sp_int_lasthour", 10).commit();
		MyApplication.getInstance().setBaidudata(new BDLocation(30.2, 120.2, BDLocation.TypeGpsLocation, 0, 0,
				"2026-12-16 21:00:00", "滨江区", "江南大道", "1号"));
		FillFeeActivity form = start(FillFeeActivity.class,
				new Intent().putExtra("BillingInfo", billing("O1001", "8.0", "38", 1800, 31 * 60)));
		waitUntil(() -> "滨江区江南大道1号".equals(text(form, R.id.et_activity_fillfee_endaddr)));
		assertEquals("38", text(form, R.id.et_activity_fillfee_price));
		assertEquals("20", text(form, R.id.ddjety));
		((EditText) form.findViewById(R.id.djdistance)).setText("15.5");
		// Editing the distance recomputes the fare, so 15.5 km gives 58.
		assertEquals("58", text(form, R.id.et_activity_fillfee_price));
		((EditText) form.findViewById(R.id.djdistance)).setText("1200");
		// At 1200 km no fare is computed, and the price field shows its hint instead.
		assertEquals("no computed fare", "填写议价金额", ((EditText) form.findViewById(R.id.et_activity_fillfee_price)).getHint());
		((EditText) form.findViewById(R.id.djdistance)).setText("15.5");
		form.findViewById(R.id.btn_activity_fillfee_next).performClick();
		// The confirmation sums the fees, 58 plus 20 for a total of 78. The settle screen receives
		// the edited distance and the fix's end address.
		click(waitForDialog("您本条订单将收取：\n代驾金额: 58元\n等待金额: 20元\n总计: 78元"), DialogInterface.BUTTON_POSITIVE);
		Intent settle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettleActivity.class.getName(), settle.getComponent().getClassName());
		BillingInfo out = (BillingInfo) settle.getSerializableExtra("BillingInfo");
		assertEquals("58", out.getDriverSum());
		assertEquals("20", out.getWaitSum());
		assertEquals("15.5", out.getDistance());
		assertEquals("滨江区江南大道1号", out.getEndAddr());

		assertTrue(loadRules(server.baseUrl(), "2"));
		FillFee2Activity form2 = start(FillFee2Activity.class,
				new Intent().putExtra("BillingInfo", billing("O2001", "0", "0", 70 * 60, 40 * 60)));
		// On the time form, 70 minutes of driving give 80 and 40 minutes of waiting give 30;
		// entering 20 minutes drops the driving fee to 50.
		assertEquals("80", text(form2, R.id.et_activity_fillfee2_dj_fee));
		assertEquals("30", text(form2, R.id.et_activity_fillfee2_wait_fee));
		((EditText) form2.findViewById(R.id.et_activity_fillfee2_hour)).setText("0");
		((EditText) form2.findViewById(R.id.et_activity_fillfee2_minute)).setText("20");
		assertEquals("50", text(form2, R.id.et_activity_fillfee2_dj_fee));
		((EditText) form2.findViewById(R.id.et_activity_fillfee2_dj_fee)).setText("20");
		((EditText) form2.findViewById(R.id.et_activity_fillfee2_wait_fee)).setText("");
		// A driving fee of 20 is below the starting price of 50 and is refused with a toast. An
		// empty wait fee counts as 0, so the total is 50.
		form2.findViewById(R.id.btn_activity_fillfee2_next).performClick();
		assertEquals("警告:代驾金额不能小于起步价-50元", ShadowToast.getTextOfLatestToast());
		((EditText) form2.findViewById(R.id.et_activity_fillfee2_dj_fee)).setText("50");
		form2.findViewById(R.id.btn_activity_fillfee2_next).performClick();
		click(waitForDialog("您本条订单将收取：\n代驾金额: 50元\n等待金额: 0元\n总计: 50元"), DialogInterface.BUTTON_POSITIVE);
		settle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("50", ((BillingInfo) settle.getSerializableExtra("BillingInfo")).getDriverSum());
	}

	@Test
	public void anOrderAwaitingSettlementOpensTheFeeFormWithTheMetersFigures() {
		// A mileage_resume row in state 2 plus server status 3 describe an order whose trip ended
		// but which has not been billed.
		server.data.order("O1001").status = 3;
		long end = System.currentTimeMillis() - 60000;
		ContentValues row = new ContentValues();
		row.put("order_id", "O1001");
		// Mileage is in metres: 12345 becomes 12.3 km on the form. The end time and the fee pass
		// through unchanged.
		row.put("mileage", 12345.0);
		row.put("last_lat", 0);
		row.put("last_lon", 0);
		row.put("start_time", "" + (end - 1800000));
		row.put("end_time", "" + end);
		row.put("fee_dj", "58");
		row.put("driver_time", 1800);
		row.put("order_state", 2);
		SQLiteDatabase db = db();
		db.insert("mileage_resume", null, row);
		db.close();

		MyOrderActivity orders = orderTab("D1001");
		// For that order the drive button skips the meter and opens the fee form directly.
		withText(row(orders, 0), "代驾").performClick();
		Intent fee = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FillFeeActivity.class.getName(), fee.getComponent().getClassName());
		BillingInfo billing = (BillingInfo) fee.getSerializableExtra("BillingInfo");
		assertEquals("12.3", billing.getDistance());
		assertEquals("" + end, billing.getEndTime());
		assertEquals("58", billing.getAmount());
		// Starting the form with that intent shows the same 12.3 distance.
		Activity form = start(FillFeeActivity.class, fee);
		assertEquals("12.3", text(form, R.id.djdistance));
		assertNotNull(form);
	}
}
