/*
 * Runs the driver's information screens against the test server. These are the notice list with
 * paging, read marks and retry after an error, the work summary with comments, income and
 * account-log lists with their detail screens, a password change followed by login, feedback,
 * client number binding and the help page. Lists are checked through their adapters, so counts
 * include the load-more footer while it is attached. Item clicks are routed through the ListView
 * shadow. Server state is edited directly through server.data before a screen starts, and
 * loggedInAs switches the driver between cases.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selvovel.activity.AlterPwdActivity;
import com.selvovel.activity.BindRecordActivity;
import com.selvovel.activity.BindTelActivity;
import com.selvovel.activity.FeedbackActivity;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.MyCommentActivity;
import com.selvovel.activity.MyInComeActivity;
import com.selvovel.activity.NoticeActivity;
import com.selvovel.activity.TransDetailActivity;
import com.selvovel.activity.TransLog1Activity;

import dispatchserver.Data;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InfoScreensTest extends ServerTest {

	/**
	 * Asks the adapter for a fresh row with no recycled view, so the text reflects the adapter's
	 * data and not whichever row happens to be on screen.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Consumes the next started intent from the application shadow, so later calls return later
	 * screens.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void noticesPageReadAndMarkTheRowRead() {
		loggedInAs("D1001");
		// Pointing the stored server address at an unreachable host makes the first load fail with
		// a network error toast.
		prefs().edit().putString("temp_config_url_1", UNREACHABLE).commit();
		NoticeActivity failed = start(NoticeActivity.class);
		ListView failedList = failed.findViewById(R.id.listview_activity_notice);
		waitForToast("出错了: IOException 网络连接错误");
		assertEquals("the footer stays to load again", 1, failedList.getFooterViewsCount());
		assertEquals(View.GONE, failed.findViewById(R.id.tv_activity_notice_none).getVisibility());
		prefs().edit().putString("temp_config_url_1", server.baseUrl()).commit();
		// With no rows loaded, position 0 is the footer, so clicking it retries the load against
		// the restored address.
		shadowOf(failedList).performItemClick(0);
		waitUntil(() -> failedList.getAdapter().getCount() == 2);

		prefs().edit().putInt("int_unread_notice", 11).commit();
		// Ten more notices, ids 3 to 12, bring the total to twelve, which is more than one page.
		for (int i = 3; i <= 12; i++) {
			Data.Notice n = new Data.Notice();
			n.id = "" + i;
			n.title = "公告" + i;
			n.pushTime = "2026-12-0" + (i % 9 + 1) + " 09:00:00";
			n.content = "内容" + i;
			server.data.notices.add(n);
		}
		NoticeActivity notices = start(NoticeActivity.class);
		ListView list = notices.findViewById(R.id.listview_activity_notice);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		assertEquals("10 rows and the load-more footer", 1, list.getFooterViewsCount());
		assertEquals("未读", rowText(list, 0, R.id.tv_listitem_notice_flag));
		assertEquals("已读", rowText(list, 1, R.id.tv_listitem_notice_flag));
		// After ten rows, position 10 is the footer; clicking it loads the rest, the footer is
		// removed, and all twelve rows show.
		shadowOf(list).performItemClick(10);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(12, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		Intent page = next();
		// The notice page address is built from the server base URL, with the notice id passed as
		// nid.
		assertEquals(server.baseUrl() + "/idriven/driverService/notice.do?nid=1", page.getStringExtra("url"));
		HtmlActivity html = start(HtmlActivity.class, page);
		assertEquals(page.getStringExtra("url"), shadowOf((WebView) html.findViewById(R.id.myorderwebview)).getLastLoadedUrl());
		html.onBackPressed();
		assertTrue(html.isFinishing());
		// The result the HTML screen set on back is fed to the notice list by hand, as returning
		// from it would, and this marks row 0 read.
		shadowOf(notices).receiveResult(page, shadowOf(html).getResultCode(), null);
		assertEquals("已读", rowText(list, 0, R.id.tv_listitem_notice_flag));
		// Reading one notice lowers the stored unread count by one, from 11 to 10, and the read
		// mark also reaches the server.
		assertEquals(10, prefs().getInt("int_unread_notice", 0));
		waitUntil(() -> server.data.notices.get(0).readBy.contains("D1001"));
		NoticeActivity reloaded = start(NoticeActivity.class);
		ListView again = reloaded.findViewById(R.id.listview_activity_notice);
		waitUntil(() -> again.getAdapter() != null);
		assertEquals("已读", rowText(again, 0, R.id.tv_listitem_notice_flag));

		// With no notices on the server, the list gives way to the empty message.
		server.data.notices.clear();
		NoticeActivity none = start(NoticeActivity.class);
		waitUntil(() -> none.findViewById(R.id.tv_activity_notice_none).getVisibility() == View.VISIBLE);
		assertEquals("暂无公告", text(none, R.id.tv_activity_notice_none));
	}

	@Test
	public void workInfoShowsItsFiguresAndTheComments() {
		loggedInAs("D1001");
		// Name and level come from preferences, balance and incomes come from intent extras, and
		// the driver number comes from the login.
		prefs().edit().putString("str_username", "张师傅").putInt("int_driverlevel", 8).commit();
		MyCommentActivity info = start(MyCommentActivity.class, new Intent().putExtra("balance", "500.00")
				.putExtra("income_yestoday", "80.00").putExtra("income_month", "120.00"));
		assertEquals("张师傅", text(info, R.id.tv_activity_mycomment_name));
		assertEquals("500.00元", text(info, R.id.tv_activity_mycomment_balance));
		assertEquals("D1001", text(info, R.id.tv_activity_mycomment_driverbh));
		assertEquals("昨日收入: \n80.00元", text(info, R.id.tv_activity_mycomment_income_yestoday));
		waitForToast("评论已完全加载");
		ListView list = info.findViewById(R.id.listview_activity_mycomment);
		assertEquals(2, list.getAdapter().getCount());
		// The client number in each comment row is masked, keeping the first three and last four
		// digits.
		assertEquals("139****0001", rowText(list, 0, R.id.tv_listitem_comment_tel));
		assertEquals(5f, ((RatingBar) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.ratingbar_listitem_comment)).getRating(), 0);
		assertEquals(3.5f, ((RatingBar) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.ratingbar_listitem_comment)).getRating(), 0);

		// A driver with no comments gets the empty layout instead of a list.
		loggedInAs("D1002");
		MyCommentActivity none = start(MyCommentActivity.class);
		waitUntil(() -> none.findViewById(R.id.linear_activity_mycomment_nocomment).getVisibility() == View.VISIBLE);
	}

	@Test
	public void incomeListsPagesAndOpensTheDetail() {
		loggedInAs("D1001");
		MyInComeActivity yesterday = start(MyInComeActivity.class, new Intent().putExtra("title", "昨日收入"));
		ListView list = yesterday.findViewById(R.id.listview_activity_myincome);
		waitUntil(() -> list.getAdapter() != null);
		// Rows are maps: the order id carries a label prefix and the income gets a plus sign.
		assertEquals("单号:S0001", ((Map<?, ?>) list.getAdapter().getItem(0)).get("orderID"));
		assertEquals("+80.0", ((Map<?, ?>) list.getAdapter().getItem(0)).get("incomeAmount"));
		shadowOf(list).performItemClick(0);
		Intent detail = next();
		assertEquals("S0001", detail.getStringExtra("orderid"));
		TransDetailActivity shown = start(TransDetailActivity.class, detail);
		// The detail screen loads asynchronously, so the test waits for the total before reading
		// the other fields.
		waitUntil(() -> "100.0元".equals(text(shown, R.id.tv_transdetail_total_fee)));
		assertEquals("20.0元", text(shown, R.id.tv_transdetail_company_tc));
		assertEquals("80.0元", text(shown, R.id.tv_transdetail_income));
		assertEquals("现金", text(shown, R.id.tv_transdetail_pay_way));

		// Forty-one settlements for D1002 copy the settleTime of an existing entry, so they fall
		// into the same month query.
		for (int i = 0; i < 41; i++) {
			Data.Settlement s = new Data.Settlement();
			s.orderid = "M" + i;
			s.driverBh = "D1002";
			s.settleTime = server.data.settlements.get(1).settleTime;
			s.driverticheng = 40;
			server.data.settlements.add(s);
		}
		loggedInAs("D1002");
		MyInComeActivity month = start(MyInComeActivity.class, new Intent().putExtra("title", "本月收入"));
		ListView monthList = month.findViewById(R.id.listview_activity_myincome);
		waitUntil(() -> monthList.getAdapter() != null && monthList.getAdapter().getCount() == 41);
		// Position 40 is expected to be the footer; after the click the footer is gone and the
		// count stays at 41.
		shadowOf(monthList).performItemClick(40);
		waitUntil(() -> monthList.getAdapter().getCount() == 41 && monthList.getFooterViewsCount() == 0);
		assertEquals(41, monthList.getAdapter().getCount());

		loggedInAs("D1003");
		MyInComeActivity none = start(MyInComeActivity.class, new Intent().putExtra("title", "昨日收入"));
		// A driver with no settlements sees the empty message for yesterday's income.
		waitUntil(() -> "您昨天没有收入哦!".equals(text(none, R.id.tv_activity_myincome_none)));
	}

	@Test
	public void accountLogShowsSignedColouredAmountsAndTheDetail() {
		loggedInAs("D1001");
		// An income entry and an amount entry for the same order should show as +62.4 and -15.6.
		// Their remarks are expected in green for success and yellow for failure.
		Data.AccountEntry in = new Data.AccountEntry();
		in.driverBh = "D1001";
		in.income = 62.4;
		in.action = "S0001";
		in.dateTime = "2026-12-15 22:00:00";
		in.remark = "操作成功";
		Data.AccountEntry out = new Data.AccountEntry();
		out.driverBh = "D1001";
		out.amount = 15.6;
		out.action = "S0001";
		out.dateTime = "2026-12-15 22:00:00";
		out.remark = "余额不足";
		server.data.accountLog.add(in);
		server.data.accountLog.add(out);
		TransLog1Activity log = start(TransLog1Activity.class, new Intent().putExtra("title", "余额"));
		assertEquals("收支明细", text(log, R.id.tv_title));
		ListView list = log.findViewById(R.id.listview_transcation_log1);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		View plus = list.getAdapter().getView(0, null, list);
		View minus = list.getAdapter().getView(1, null, list);
		TextView plusAmount = plus.findViewById(R.id.tv_listitem_translog_amount);
		TextView minusAmount = minus.findViewById(R.id.tv_listitem_translog_amount);
		assertEquals("+62.4", plusAmount.getText().toString());
		assertEquals("-15.6", minusAmount.getText().toString());
		int success = ((TextView) plus.findViewById(R.id.tv_listitem_translog_remark)).getCurrentTextColor();
		int failure = ((TextView) minus.findViewById(R.id.tv_listitem_translog_remark)).getCurrentTextColor();
		assertEquals(log.getResources().getColor(R.color.m_green), success);
		assertEquals(log.getResources().getColor(R.color.m_yellow), failure);
		shadowOf(list).performItemClick(1);
		// Clicking a log row opens the detail screen, with the entry's action value passed as the
		// order id.
		assertEquals("S0001", next().getStringExtra("orderid"));

		// exactly one full page: loading more finds nothing and keeps the rows
		for (int i = 0; i < 38; i++) {
			// Thirty-eight more copies of the same object bring the log to 40 entries, exactly one
			// page.
			server.data.accountLog.add(in);
		}
		TransLog1Activity full = start(TransLog1Activity.class, new Intent().putExtra("title", "余额"));
		ListView fullList = full.findViewById(R.id.listview_transcation_log1);
		waitUntil(() -> fullList.getAdapter() != null && fullList.getAdapter().getCount() == 41);
		// btView is the load-more footer, read by reflection and clicked directly.
		ReflectionHelpers.<View>getField(full, "btView").performClick();
		waitUntil(() -> fullList.getFooterViewsCount() == 0);
		// The empty second page removes the footer but keeps the 40 rows, and the none message
		// stays hidden.
		assertEquals(40, fullList.getAdapter().getCount());
		assertEquals(View.GONE, full.findViewById(R.id.tv_transcation_log1_none).getVisibility());

		// the first load fails; the footer loads again once the server answers
		prefs().edit().putString("temp_config_url_1", UNREACHABLE).commit();
		TransLog1Activity failed = start(TransLog1Activity.class, new Intent().putExtra("title", "余额"));
		ListView failedList = failed.findViewById(R.id.listview_transcation_log1);
		// Here a failed first load shows a NullPointerException toast rather than the network
		// error the notice list shows.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("出错了: NullPointerException"));
		prefs().edit().putString("temp_config_url_1", server.baseUrl()).commit();
		// The footer stays after the failure, so clicking it once the address is restored loads
		// the full first page.
		ReflectionHelpers.<View>getField(failed, "btView").performClick();
		waitUntil(() -> failedList.getAdapter() != null && failedList.getAdapter().getCount() == 41);

		loggedInAs("D1002");
		TransLog1Activity none = start(TransLog1Activity.class, new Intent().putExtra("title", "余额"));
		waitUntil(() -> "抱歉,没有您的账号交易记录".equals(text(none, R.id.tv_transcation_log1_none)));
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		loggedInAs("D1001");
		AlterPwdActivity alter = start(AlterPwdActivity.class);
		// An empty password and a mismatched confirmation are rejected with toasts before anything
		// is sent.
		alter.findViewById(R.id.btn_activity_alterpwd_submit).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) alter.findViewById(R.id.et_activity_alterpwd_newpwd)).setText("654321");
		((EditText) alter.findViewById(R.id.et_activity_alterpwd_cf_newpwd)).setText("654320");
		alter.findViewById(R.id.btn_activity_alterpwd_submit).performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		((EditText) alter.findViewById(R.id.et_activity_alterpwd_cf_newpwd)).setText("654321");
		alter.findViewById(R.id.btn_activity_alterpwd_submit).performClick();
		waitForDialog("恭喜，密码修改成功!");

		server.data.driver("D1001").loggedInImei = "";
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_activity_login_account)).setText("D1001");
		((EditText) login.findViewById(R.id.et_activity_login_pwd)).setText("654321");
		// Logging in with the new password finishes the login screen and opens MainActivity, which
		// shows the server kept the change.
		login.findViewById(R.id.btn_activity_login_login).performClick();
		waitUntil(login::isFinishing);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentAndThanked() {
		loggedInAs("D1001");
		FeedbackActivity feedback = start(FeedbackActivity.class);
		feedback.findViewById(R.id.btn_activity_feedback_submit).performClick();
		// Empty content is rejected with a toast, while sent content is stored on the server and
		// the screen closes after the thank-you toast.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.et_activity_feedback_content)).setText("希望增加夜间模式");
		feedback.findViewById(R.id.btn_activity_feedback_submit).performClick();
		waitForToast("感谢您的反馈");
		assertTrue(feedback.isFinishing());
		assertEquals("希望增加夜间模式", server.data.advices.get(0).adviceContent);
	}

	@Test
	public void recommendingTheClientBindsTheNumberAndListsTheBindings() {
		loggedInAs("D1001");
		BindTelActivity bind = start(BindTelActivity.class);
		EditText tel = bind.findViewById(R.id.et_activity_bind_tel_tel);
		bind.findViewById(R.id.btn_activity_bind_tel_bind).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		tel.setText("12345");
		bind.findViewById(R.id.btn_activity_bind_tel_bind).performClick();
		assertEquals("请输入有效手机号", ShadowToast.getTextOfLatestToast());
		// Each number is paired with the toast the server's answer should produce: a new number
		// binds, and the other two are refused as already bound or already used for client orders.
		String[][] cases = { { "13700000009", "绑定成功!" }, { "13700000001", "该手机号已被绑定!" },
				{ "13700000002", "该号码已使用过客户端下单!" } };
		for (String[] c : cases) {
			tel.setText(c[0]);
			bind.findViewById(R.id.btn_activity_bind_tel_bind).performClick();
			waitForToast(c[1]);
		}

		// The first top-bar navigation button opens the binding records.
		bind.findViewById(R.id.btn_include_topbar_navi_1).performClick();
		Intent records = next();
		assertEquals(BindRecordActivity.class.getName(), records.getComponent().getClassName());
		BindRecordActivity shown = start(BindRecordActivity.class, records);
		ListView list = shown.findViewById(R.id.listview_activity_bindrecord_bind);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// A binding that earned a reward shows the amount in its state label, and one without a
		// reward shows the not-rewarded text.
		assertEquals("已获赠(10.0元)", rowText(list, 0, R.id.tv_listitem_bindrecord_state));
		assertEquals("未获赠", rowText(list, 1, R.id.tv_listitem_bindrecord_state));

		loggedInAs("D1002");
		start(BindRecordActivity.class);
		// A driver with no bindings gets a toast instead of a list.
		waitForToast("没有您的绑定记录");
	}

	@Test
	public void theHelpPageOpensInTheHtmlScreen() {
		String url = RuntimeEnvironment.getApplication().getString(R.string.url_frequestion);
		// The HTML screen takes its title and URL from extras, loads the URL in its WebView and
		// finishes on the top-bar back button.
		HtmlActivity help = start(HtmlActivity.class, new Intent().putExtra("title", "常见问题").putExtra("url", url));
		assertEquals("常见问题", text(help, R.id.tv_include_topbar_title));
		assertEquals(url, shadowOf((WebView) help.findViewById(R.id.myorderwebview)).getLastLoadedUrl());
		help.findViewById(R.id.btn_include_topbar_back).performClick();
		assertTrue(help.isFinishing());
	}
}
