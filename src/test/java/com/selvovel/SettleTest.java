/*
 * Checks the settlement screens against the local server: SettleActivity, opened with an order's
 * BillingInfo, and MixSettleActivity, which splits a total between cash and a card or voucher.
 * Each test builds an order with order(), opens the screen, picks a pay way through popups and
 * confirms. It then checks the screen's dialogs and toasts together with what the server recorded:
 * pay amount and mode, removal of the open order, and card, voucher and driver balances. The fee
 * form always totals 58 + 20 = 78, and every amount checked below is derived from that figure.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.scan.CaptureActivity;
import com.selvovel.activity.MixSettleActivity;
import com.selvovel.activity.SettleActivity;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.model.BillingInfo;

import dispatchserver.Data;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SettleTest extends ServerTest {

	/** An open order of D1001 and the fee form's figures for it: 58 driving + 20 waiting. */
	private BillingInfo order(String orderid, int userType, int settleMode) {
		// Every call logs D1001 in again, and the order is added only if the server lacks it, so
		// repeated calls with one id never duplicate the order.
		loggedInAs("D1001");
		if (server.data.order(orderid) == null) {
			Data.Order o = new Data.Order();
			o.orderid = orderid;
			o.driverBh = "D1001";
			o.startaddress = "西湖区";
			server.data.orders.add(o);
		}
		// A new BillingInfo is built on every call, so a test may change its orderid or card
		// without affecting other calls.
		BillingInfo billing = new BillingInfo();
		billing.setOrderid(orderid);
		// Driving 58 plus waiting 20 gives the 78 that the screen shows as ￥78.0元.
		billing.setDriverSum("58");
		billing.setWaitSum("20");
		billing.setUserType(userType);
		billing.setSettleMode(settleMode);
		billing.setMmb_card("8800000002");
		billing.setCompanyClientName("");
		billing.setRemark("");
		billing.setPlate("浙A12345");
		billing.setPlate_num("1");
		billing.setDistance("12.6");
		billing.setEndAddr("滨江区江南大道1号");
		billing.setStartTime("161216200000");
		billing.setEndTime("161216210000");
		return billing;
	}

	private static SettleActivity settle(BillingInfo billing) {
		// SettleActivity reads the order under "BillingInfo", while MixSettleActivity is given
		// "billingInfo"; the keys differ in case.
		return start(SettleActivity.class, new Intent().putExtra("BillingInfo", billing));
	}

	private static PopupWindow popup() {
		// Returns whichever popup was shown last, so it is read again after each click that opens
		// a new one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void confirmAndWaitForSuccess(SettleActivity screen) {
		// Only submits, through the positive button of the confirm dialog; despite the name,
		// callers wait for the outcome dialog themselves.
		screen.findViewById(R.id.nextbtn1).performClick();
		click(waitForDialog("确定要结算吗?"), DialogInterface.BUTTON_POSITIVE);
	}

	private void assertSettled(String orderid, double payAmount) {
		// A settled order disappears from the server's open orders, and its settlement keeps the
		// amount paid.
		assertNull(server.data.order(orderid));
		assertEquals(payAmount, server.data.settlement(orderid).payAmount, 0.001);
	}

	@Test
	public void cashSettlesClosesTheOrderAndCleansUp() {
		BillingInfo billing = order("O1001", 2, 0);
		// Order count starts at 3 so the decrement on success can be seen (3 → 2).
		prefs().edit().putInt("sp_count_order", 3).commit();
		// A leftover mileage_resume row for this order; a successful settlement must delete it.
		ContentValues row = new ContentValues();
		row.put("order_id", "O1001");
		row.put("last_lat", 0);
		row.put("last_lon", 0);
		SQLiteDatabase db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert("mileage_resume", null, row);

		SettleActivity screen = settle(billing);
		assertEquals("￥78.0元", ((TextView) screen.findViewById(R.id.tv_activity_settle_totalsum)).getText().toString());
		confirmAndWaitForSuccess(screen);
		// The negative button of the success dialog is the one that finishes the screen.
		click(waitForDialog("结算成功,点击确定返回!"), DialogInterface.BUTTON_NEGATIVE);

		assertTrue(screen.isFinishing());
		assertEquals(2, prefs().getInt("sp_count_order", 0));
		Cursor left = db.rawQuery("select count(*) from mileage_resume where order_id = 'O1001'", null);
		left.moveToFirst();
		assertEquals(0, left.getInt(0));
		db.close();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.action.ORDER_LIST".equals(i.getAction())));
		assertSettled("O1001", 78);
		assertEquals("现金", server.data.settlement("O1001").paymode);
		// The driver's balance drops from 500 by 15.6 on the first settlement.
		assertEquals(500 - 15.6, server.data.driver("D1001").balance, 0.001);

		// Settling the same order again is refused as already settled, and the unchanged balance
		// shows the driver is not charged twice.
		confirmAndWaitForSuccess(settle(billing));
		waitForDialog("订单已结算,点击确定返回!");
		assertEquals(500 - 15.6, server.data.driver("D1001").balance, 0.001);
	}

	@Test
	public void aMembersCardPaysAndTheRestInCashWhenItRunsShort() {
		// userType 1 makes the screen open the member popup on its own; the one-second idle below
		// lets it appear, prefilled with mmb_card.
		BillingInfo billing = order("O1001", 1, 0);
		billing.setMmb_card("13900000021"); // the member's phone, as the order list fills it in; it holds 8800000002
		SettleActivity screen = settle(billing);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View pop = popup().getContentView();
		EditText account = pop.findViewById(R.id.et_pop_memeber_settle_account);
		assertEquals("13900000021", account.getText().toString());
		// Validation checks the account first: an empty account gives a toast, and only then does
		// an empty password give its own toast.
		account.setText("");
		pop.findViewById(R.id.btn_pop_memeber_settle_yes).performClick();
		assertEquals("请输入卡号", ShadowToast.getTextOfLatestToast());
		account.setText("13900000021");
		pop.findViewById(R.id.btn_pop_memeber_settle_yes).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) pop.findViewById(R.id.et_pop_memeber_settle_pwd)).setText("123456");
		pop.findViewById(R.id.btn_pop_memeber_settle_yes).performClick();
		// Once the card details are accepted, the password row on the main screen becomes visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_activity_settle_pwd).getVisibility());

		confirmAndWaitForSuccess(screen);
		// The card holds only 30 of the 78, so a mixed popup offers 30 from the card plus 78 − 30
		// = 48 in cash.
		waitUntil(() -> popup().getContentView().findViewById(R.id.tv_pop_mixsettle_info) != null);
		View mix = popup().getContentView();
		assertEquals("卡内余额￥30.0元\n另需支付现金￥48.0元",
				((TextView) mix.findViewById(R.id.tv_pop_mixsettle_info)).getText().toString());
		mix.findViewById(R.id.btn_pop_mixsettle_yes).performClick();
		waitForDialog("结算成功,点击确定返回!");
		assertSettled("O1001", 78);
		// The card is emptied to 0 and the remaining 48 is recorded as cash.
		assertEquals(0, server.data.card("8800000002", "").balance, 0.001);
		assertEquals("会员卡+现金", server.data.settlement("O1001").paymode);
	}

	@Test
	public void aScannedMemberCodePays() {
		SettleActivity screen = settle(order("O1001", 2, 0));
		screen.findViewById(R.id.btn_activity_settle_payway).performClick();
		popup().getContentView().findViewById(R.id.tv_pop_payway_mmbcard).performClick();
		popup().getContentView().findViewById(R.id.tv_pop_memeber_capture).performClick();
		// backing out of the scanner may bring no data at all
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
		popup().getContentView().findViewById(R.id.tv_pop_memeber_capture).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(0, scan.requestCode);

		// The scanner's focused field takes the code typed in, and the second child of that
		// field's parent is clicked to submit it; the screen then finishes with a result.
		CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		EditText field = (EditText) ((android.view.ViewGroup) camera.findViewById(android.R.id.content))
				.findFocus();
		field.setText("QR8800000001");
		((android.view.ViewGroup) field.getParent()).getChildAt(1).performClick();
		assertTrue(camera.isFinishing());
		// The scanner's result is handed back to the settle screen by hand, the way the system
		// would return it.
		shadowOf(screen).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		confirmAndWaitForSuccess(screen);
		waitForDialog("结算成功,点击确定返回!");
		// The whole 78 comes off card 8800000001: 500 − 78 = 422.
		assertEquals(500 - 78, server.data.card("8800000001", "").balance, 0.001);
	}

	@Test
	public void vouchersAreLookedUpAndCoverTheTotalOrPartOfIt() {
		SettleActivity screen = settle(order("O1001", 2, 0));
		screen.findViewById(R.id.btn_activity_settle_payway).performClick();
		popup().getContentView().findViewById(R.id.tv_pop_payway_card).performClick();
		EditText voucher = screen.findViewById(R.id.et_activity_settle_card_vouchers);
		// Focus is set on the voucher field before typing, as a user's tap would.
		shadowOf(screen).setCurrentFocus(voucher);
		voucher.setText("Q00000000X");
		TextView info = screen.findViewById(R.id.tv_activity_settle_card_vouchers_info);
		// An unknown number gives an error line; a valid one shows what it covers, here 200, which
		// is more than 78, so the voucher pays everything.
		waitUntil(() -> "错误:无效的卡券".equals(info.getText().toString()));
		voucher.setText("Q000000001");
		waitUntil(() -> "可抵金额:200.0元".equals(info.getText().toString()));
		// Editing the number after a lookup makes the voucher invalid, and confirming shows a
		// toast instead of submitting.
		voucher.setText("Q00000000");
		screen.findViewById(R.id.nextbtn1).performClick();
		assertEquals("an edited number is no longer the voucher looked up", "无效的代金券",
				ShadowToast.getTextOfLatestToast());
		voucher.setText("Q000000001");
		waitUntil(() -> "可抵金额:200.0元".equals(info.getText().toString()));
		// With a voucher that covers the total, confirming leads straight to the success dialog
		// without a confirm dialog.
		screen.findViewById(R.id.nextbtn1).performClick();
		waitForDialog("结算成功,点击确定返回!");
		assertTrue(server.data.vouchers.get(0).used);

		SettleActivity second = settle(order("O1002", 2, 0));
		second.findViewById(R.id.btn_activity_settle_payway).performClick();
		popup().getContentView().findViewById(R.id.tv_pop_payway_card).performClick();
		shadowOf(second).setCurrentFocus(second.findViewById(R.id.et_activity_settle_card_vouchers));
		((EditText) second.findViewById(R.id.et_activity_settle_card_vouchers)).setText("Q000000002");
		TextView info2 = second.findViewById(R.id.tv_activity_settle_card_vouchers_info);
		// This voucher covers 20, so the mixed popup asks for 78 − 20 = 58 in cash.
		waitUntil(() -> "可抵金额:20.0元".equals(info2.getText().toString()));
		second.findViewById(R.id.nextbtn1).performClick();
		View mix = popup().getContentView();
		assertEquals("代金券可抵￥20.0元\n另需支付现金￥58.0元",
				((TextView) mix.findViewById(R.id.tv_pop_mixsettle_info)).getText().toString());
		mix.findViewById(R.id.btn_pop_mixsettle_yes).performClick();
		waitForDialog("结算成功,点击确定返回!");
		assertEquals("代金券+现金", server.data.settlement("O1002").paymode);
	}

	@Test
	public void onAccountIsForcedAndPlatformOffered() {
		// userType 3 with settleMode 3 fixes the pay way as on-account, and the button already
		// shows that label.
		SettleActivity onAccount = settle(order("O1002", 3, 3));
		assertEquals("挂账结算", ((TextView) onAccount.findViewById(R.id.btn_activity_settle_payway)).getText());
		confirmAndWaitForSuccess(onAccount);
		waitForDialog("结算成功,点击确定返回!");
		assertEquals("挂账", server.data.settlement("O1002").paymode);

		// settleMode 4 shows the platform option and hides the losses option.
		SettleActivity platform = settle(order("O1003", 2, 4));
		platform.findViewById(R.id.btn_activity_settle_payway).performClick();
		View ways = popup().getContentView();
		assertEquals(View.GONE, ways.findViewById(R.id.tv_pop_payway_losses).getVisibility());
		assertEquals(View.VISIBLE, ways.findViewById(R.id.tv_pop_payway_platform).getVisibility());
		ways.findViewById(R.id.tv_pop_payway_platform).performClick();
		confirmAndWaitForSuccess(platform);
		waitForDialog("结算成功,点击确定返回!");
		assertEquals("平台", server.data.settlement("O1003").paymode);
	}

	@Test
	public void everyRefusalOfTheSettlementHasItsOwnMessageAndSettlesNothing() {
		// Each row gives order id, card, password and the expected refusal; an empty card skips
		// card entry, and NOORDER is an id the server does not have.
		String[][] cases = { { "NOORDER", "", "", "提交失败，请重新提交！" },
				{ "O1001", "8800000001", "wrong", "会员卡号或密码错误！" },
				{ "O1001", "8800000003", "123456", "该会员卡已被停用！" } };
		for (String[] c : cases) {
			BillingInfo billing = order("O1001", 2, 0);
			// order() still registers O1001 on the server; only the billing sent to the screen
			// carries the case's id.
			billing.setOrderid(c[0]);
			SettleActivity screen = settle(billing);
			if (!c[1].isEmpty()) {
				screen.findViewById(R.id.btn_activity_settle_payway).performClick();
				popup().getContentView().findViewById(R.id.tv_pop_payway_mmbcard).performClick();
				View pop = popup().getContentView();
				((EditText) pop.findViewById(R.id.et_pop_memeber_settle_account)).setText(c[1]);
				((EditText) pop.findViewById(R.id.et_pop_memeber_settle_pwd)).setText(c[2]);
				pop.findViewById(R.id.btn_pop_memeber_settle_yes).performClick();
			}
			confirmAndWaitForSuccess(screen);
			waitForDialog(c[3]);
			// After a refusal the screen stays open so the driver can try again.
			assertFalse(screen.isFinishing());
		}
		// With the server stopped, the request fails on the network and shows its own message.
		server.stop();
		confirmAndWaitForSuccess(settle(order("O1001", 2, 0)));
		waitForDialog("提交错误，请检查网络，并重新提交！");
		// No attempt in this test recorded a settlement for O1001, and the card used with a wrong
		// password still holds its 500.
		assertTrue(server.data.settlements.stream().noneMatch(s -> s.orderid.equals("O1001")));
		assertEquals(500, server.data.card("8800000001", "").balance, 0.001);
	}

	@Test
	public void mixedSettlementTakesCashWithAVoucherOrACard() {
		BillingInfo billing = order("O1001", 2, 0);
		// Total 78 with 1800 seconds of driving; this intent is reused for the last screen below.
		Intent voucherAndCash = new Intent().putExtra("billingInfo", billing).putExtra("amount", 78.0)
				.putExtra("endAddr", "滨江区").putExtra("djSeconds", 1800);
		MixSettleActivity mix = start(MixSettleActivity.class, voucherAndCash);
		shadowOf(mix).setCurrentFocus(mix.findViewById(R.id.et_activity_mixsettle_card_vouchers));
		((EditText) mix.findViewById(R.id.et_activity_mixsettle_card_vouchers)).setText("Q000000002");
		EditText cash = mix.findViewById(R.id.et_activity_mixsettle_carsh);
		// The 20 voucher leaves 78 − 20 = 58, which the screen fills into the cash field.
		waitUntil(() -> "58.0".equals(cash.getText().toString()));
		// "." alone counts as no cash; 50 is short of 58 and is refused; only the exact 58 is
		// accepted.
		cash.setText(".");
		mix.findViewById(R.id.btn_activity_mixsettle_settle).performClick();
		assertEquals("请输入现金", ShadowToast.getTextOfLatestToast());
		cash.setText("50");
		mix.findViewById(R.id.btn_activity_mixsettle_settle).performClick();
		assertEquals("现金的数目不对哦!", ShadowToast.getTextOfLatestToast());
		cash.setText("58");
		mix.findViewById(R.id.btn_activity_mixsettle_settle).performClick();
		click(waitForDialog("结算成功,点击确定返回!"), DialogInterface.BUTTON_POSITIVE);
		// After the positive button of the success dialog, the screen returns result code 1.
		assertEquals(1, shadowOf(mix).getResultCode());
		assertEquals("代金券+现金", server.data.settlement("O1001").paymode);

		// Of 78, the driver pays 28 in cash, so the scanned card pays 50: 500 − 50 = 450.
		Intent cardAndCash = new Intent().putExtra("billingInfo", order("O1002", 2, 0)).putExtra("amount", 78.0)
				.putExtra("cash", 28.0).putExtra("hasCardInfo", true).putExtra("payCard", "dimensionalbarcodepay")
				.putExtra("payPwd", "QR8800000001");
		MixSettleActivity card = start(MixSettleActivity.class, cardAndCash);
		((EditText) card.findViewById(R.id.et_activity_mixsettle_carsh)).setText("28");
		card.findViewById(R.id.btn_activity_mixsettle_settle).performClick();
		click(waitForDialog("结算成功,点击确定返回!"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(500 - 50, server.data.card("8800000001", "").balance, 0.001);

		MixSettleActivity left = start(MixSettleActivity.class, voucherAndCash);
		// The top-bar navi button starts a screen for a result, answered here with code 0 and no
		// data; the back button then finishes with RESULT_OK (-1).
		left.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		shadowOf(left).receiveResult(shadowOf(left).getNextStartedActivityForResult().intent, 0, null);
		left.findViewById(R.id.btn_include_topbar_back).performClick();
		assertEquals(-1, shadowOf(left).getResultCode());
		assertTrue(left.isFinishing());
	}
}
