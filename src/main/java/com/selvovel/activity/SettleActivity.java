/*
 * Drives the settlement screen for a single order, which arrives as a BillingInfo extra. The total
 * is the driver sum plus the wait sum. The user picks a payment mode from a popup: cash, member
 * card, voucher, charge to account or platform. Each mode sets settleMode and may fill
 * payCard/payPwd (member popup or scan result) or vouchersValue/isVouchersEffect (voucher lookup
 * via QueryTask). Confirming builds a command with CreateJsonCmd.createDDJSCmd and posts it
 * through SettleTask. The server's result code then leads to success cleanup, an error dialog, or
 * a card-plus-cash popup when the card balance falls short.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.scan.CaptureActivity;
import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.model.BillingInfo;
import com.selvovel.model.CouponInfo;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结算 页面
 * 
 */
public class SettleActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Member card/password popup; created on first use and reused afterwards, so its prefilled
	 * card number reflects payCard at creation time only.
	 */
	private PopupWindow popMmbSet;
	/**
	 * Payment-mode chooser; built once on the first payway click, using the order's settle mode at
	 * that moment.
	 */
	private PopupWindow popPayway;
	/**
	 * Card-balance-plus-cash confirmation popup; rebuilt each time the server reports an
	 * insufficient member card balance.
	 */
	private PopupWindow popMixSettle1;
	/**
	 * Voucher-plus-cash confirmation popup; rebuilt each time a voucher covers less than the
	 * total.
	 */
	private PopupWindow popMixSettle2;

	// 控件------------------------
	private LinearLayout layPwd;
	/**
	 * Voucher entry row; visible only while voucher mode is selected.
	 */
	private LinearLayout linearCard;
	private Button btnPayway;
	private Button nextBtn;
	private Button btnAlert;
	private TextView tvCardInfo;
	/**
	 * Voucher number input; MyTextWatcher starts a lookup when it holds exactly 10 non-blank
	 * characters.
	 */
	private EditText etCard;
	private TextView tvTotal;
	/**
	 * Shows the chosen member card number; a scanned code shows masked digits instead.
	 */
	private TextView tvMMbAccount;
	private TextView tvMMbPwd;

	// 参数--------
	private BillingInfo billingInfo;
	/** 当前结算方式:0现金,1会员卡,2卡券,3挂账,4平台*/
	private int settleMode = 0;
	/**
	 * Mode codes sent as the first pay mode; showDialog passes settleMode straight through with
	 * String.valueOf.
	 */
	final int SETTLEMODE_CASH = 0;
	final int SETTLEMODE_CARD = 1;
	final int SETTLEMODE_VOUCHER = 2;
	final int SETTLEMODE_LOSSES = 3;
	final int SETTLEMODE_PLATFORM = 4;

	// 订单总金额
	private double _totalAmount = 0;
	/**
	 * Card number used for member-card settlement; set by the member popup, the order itself, or
	 * the scan result, and cleared by switching to cash, voucher, platform or charge mode.
	 */
	private String payCard;
	/**
	 * Password paired with payCard; for a scanned code it holds the scanned text with newlines
	 * removed.
	 */
	private String payPwd;

	/**
	 * Amount the last successful voucher lookup can cover; reset to 0 at the start of every lookup
	 * result.
	 */
	private double vouchersValue = 0D;

	/**
	 * True only after a lookup answered result 0 and before any further edit of the voucher field;
	 * voucherSettle refuses to submit while it is false.
	 */
	private boolean isVouchersEffect = false;

	protected static final int UPDATE_TEXT = 0;

	/**
	 * Layout and top bar must exist before init, because init looks up views and writes to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settle);
		initTopBar("结算", null, null, null);
		init();
		 // billingInfo is filled inside init, so this log must stay after it.
		 MyLog.d("获得的结束地址是 == "+billingInfo.getEndAddr());
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		// 一切皆从Intent传递过来的值谈起
		getValueFromIntent();

		// The password row starts hidden; initMMbInfo or a scan result shows it once card
		// credentials exist.
		layPwd = (LinearLayout) findViewById(R.id.linear_activity_settle_pwd);
		linearCard = (LinearLayout) findViewById(R.id.linear_activity_settle_card_vouchers);
		btnAlert = (Button) findViewById(R.id.btn_activity_settle_pwd_alert);
		btnPayway = (Button) findViewById(R.id.btn_activity_settle_payway);
		etCard = (EditText) findViewById(R.id.et_activity_settle_card_vouchers);
		layPwd.setVisibility(View.GONE);
		nextBtn = (Button) findViewById(R.id.nextbtn1);
		tvMMbAccount = (TextView) findViewById(R.id.tv_activity_settle_mmb_account);
		tvMMbPwd = (TextView) findViewById(R.id.tv_activity_settle_mmb_pwd);
		// The total is a double, so it prints with a decimal, e.g. 100 shows as 100.0 followed by
		// the yuan unit.
		tvTotal = (TextView) findViewById(R.id.tv_activity_settle_totalsum);
		tvCardInfo = (TextView) findViewById(R.id.tv_activity_settle_card_vouchers_info);

		// 总金额
		tvTotal.setText(getString(R.string.mark_rmb) + _totalAmount + "元");
		// 备注
		((TextView) findViewById(R.id.tv_activity_settle_remark))
				.setText(billingInfo.getRemark());

		// 单位客户名称不为空时以括号形式附加在类型后
		String ty=billingInfo.getCompanyClientName();
		// Blank names and the literal text "null" are both treated as absent, so no empty brackets
		// are added to the type label.
		if(!(ty.trim().equals("") || ty.trim().equals("null"))){
			ty="("+ty.trim()+")";
		}
		// 类型
		String type = UtilTools.getType(billingInfo.getUserType()) + ty;
		((TextView) findViewById(R.id.tv_activity_settle_type)).setText(type);

		//如果是挂账结算，则隐藏 密码查看按钮 ， 直接显示挂账结算
		if(billingInfo.getSettleMode()==3||billingInfo.getSettleMode()==5){
			// Orders with settle mode 3 or 5 open already in charge-to-account mode, which clears
			// card credentials and hides the voucher row.
			settleMode = SETTLEMODE_LOSSES;
			btnPayway.setText("挂账结算");
			if (popPayway != null) {
				popPayway.dismiss();
			}
			initMMbInfo(null, null);
			linearCard.setVisibility(View.GONE);
		}else  if ("会员".equals(UtilTools.getType(billingInfo.getUserType()))) {
			// Member orders preset the card from the order, so the member popup shown after the
			// delay opens with the number filled in and focus on the password.
			payCard = billingInfo.getMmb_card();
			// 延迟1s后再打开popwindow.
			UIHandler.sendEmptyMessageDelayed(msg_1, 1000);
		}

		// 监听
		btnAlert.setOnClickListener(this);
		btnPayway.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		// The watcher holds the field it reads, so its text is checked after each change.
		etCard.addTextChangedListener(new MyTextWatcher(etCard));// 注册监听
	}

	@SuppressWarnings("deprecation")
	private void getValueFromIntent() {
		// Expects a BillingInfo under the "BillingInfo" key; everything else on the screen is
		// derived from it.
		Intent intent = getIntent();
		Serializable bi = intent.getSerializableExtra("BillingInfo");
		billingInfo = (BillingInfo) bi;

		// Both sums are parsed as whole numbers, e.g. "80" and "20" give 100.0. A non-integer
		// string throws NumberFormatException, which is not caught here.
		_totalAmount = Integer.parseInt(billingInfo.getDriverSum())
				+ Integer.parseInt(billingInfo.getWaitSum());
	}

	/**
	 * Dialog提示是否结算
	 * 
	 * @param msg
	 *            提示语句
	 */
	private void showDialog(String msg) {
		// Non-cancelable, so the user must press one of the two buttons, and each one re-enables
		// nextBtn, which onClick disabled to avoid stacking dialogs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setTitle("消息").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						nextBtn.setEnabled(true);

						// 会员卡结算时需带上卡号与密码
						String do_password = "";
						String do_card_mmb = "";
						// Only member-card mode sends card and password; cash, charge and platform
						// send empty strings for both.
						if (settleMode == SETTLEMODE_CARD) {
							do_card_mmb = payCard;
							do_password = payPwd;
						}

						// 生成接口
						String cmdstr = CreateJsonCmd.createDDJSCmd(
								billingInfo, getDriverBh(),String.valueOf(settleMode),"",do_card_mmb,"",
								do_password, _totalAmount + "","",
								billingInfo.getEndAddr(),billingInfo.getDjTime());
						// 这时候在提交
						SettleTask qt = new SettleTask();
						// Sends the total as the first amount and leaves the second pay mode,
						// second card and second amount empty.
						qt.execute(new String[] { cmdstr });
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						nextBtn.setEnabled(true);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Shared by the payway menu item and the delayed handler message; it switches to card mode and
	 * always shows the member popup, creating it if needed.
	 */
	private void mmbSelected() {
		settleMode = SETTLEMODE_CARD;
		btnPayway.setText("会员卡结算");
		if (popPayway != null) {
			popPayway.dismiss();
		}

		if (popMmbSet == null) {
			popMmbSet = createPopupWindow(null);
		}
		popMmbSet.showAtLocation(btnPayway, Gravity.CENTER, 0, 0); // 居中
		// Card mode hides the voucher row; credentials are applied only when the popup's confirm
		// button is pressed.
		linearCard.setVisibility(View.GONE);
	}

	/**
	 * 现金、刷卡 结算成功后的操作，单独封装
	 */
	private void doWhenBillingSuccess(String msgStr) {

		// 次数减少
		writeObjectToShared("sp_count_order",
				getIntFromShared("sp_count_order", 1) - 1);

		// 删除该订单的里程记录
		// mile_time 数据库操作对象
		MySQLiteOpenHelper mile_time = null;
		// Helper and database start as null so the finally block can attempt closing even when
		// opening failed; the inner catch absorbs the resulting exception.
		SQLiteDatabase mile_time_db = null;
		try {
			mile_time = new MySQLiteOpenHelper(SettleActivity.this);
			mile_time_db = mile_time.getWritableDatabase();

			// Removes the stored mileage rows for this order once it is settled.
			String cmd = "delete from mileage_resume" + " where order_id = ?;";
			mile_time_db.execSQL(cmd, new Object[] { billingInfo.getOrderid() });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				mile_time_db.close();
				mile_time.close();
			} catch (Exception el) {
				el.printStackTrace();
			}

		}

		// Non-cancelable: the only way out is the OK button, which refreshes the list and closes
		// the screen.
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		bd.setTitle("提示");
		bd.setMessage(msgStr);
		bd.setCancelable(false);
		bd.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 这个广播的作用 让 list 刷新
				Intent intent = new Intent();
				// Receivers of this action refresh the order list.
				intent.setAction("android.intent.action.ORDER_LIST");
				sendBroadcast(intent);

				// 关闭当前页面
				finish();

			}
		});

		bd.show();
	}

	/**
	 * 代金卡结算 接口生成
	 * 
	 * @param amount
	 * @param vouchersValue
	 */
	private void voucherSettle(double amount, double vouchersValue) {
		// Checks run in order: empty field, then a failed or stale lookup, then coverage. For
		// example, total 100 with a voucher worth 30 opens the mix popup asking for 70 in cash,
		// while a voucher worth 120 settles all 100 by voucher.
		if (settleMode == SETTLEMODE_VOUCHER) { // 代金卡

			if ("".equals(etCard.getText().toString())) {
				showToast("请输入您的卡券");
			} else if (!isVouchersEffect) {
				showToast("无效的代金券");
			} else if (amount > vouchersValue) { // 现金+代金券
				popMixSettle2 = createPopup_MixSettle2(amount, vouchersValue);
				popMixSettle2.showAtLocation(btnPayway, Gravity.CENTER, 0, 0); // 居中
			} else if (amount <= vouchersValue) { // 代金卡

				// Pay mode "2" marks voucher payment; the card slot carries the trimmed voucher
				// number and the password stays empty.
				String do_paymode = "2";
				String do_paymount1 = amount + "";
				String do_paymount2 = "";
				String do_password = "";
				String do_card_tf = "";
				String do_pay_card1 = etCard.getText().toString().trim();

				// 生成接口
				 String cmdstr = CreateJsonCmd.createDDJSCmd(billingInfo,
				 getDriverBh(),do_paymode,"",do_pay_card1,do_card_tf,
				 do_password, do_paymount1,do_paymount2,
				 billingInfo.getEndAddr(),billingInfo.getDjTime());
				// 这时候在提交
				SettleTask qt = new SettleTask();
				qt.execute(new String[] { cmdstr });
			}
		}
	}

	/**
	 * 整型时间 转 字符串时间
	 * 
	 * @param sec
	 *            整型秒数
	 * @return 字符串时间(xx小时xx分钟xx秒)
	 */
	private String int2String(int sec) {
		// Hours wrap every 24, e.g. 3725 seconds gives 1 hour 2 minutes 5 seconds, and 90000
		// seconds (25 hours) shows as 1 hour.
		int hor = sec / 3600 % 24;
		int min = sec / 60 % 60;
		int secd = sec % 60;
		return hor + " 小时" + min + " 分钟" + secd + " 秒";

	}

	/**
	 * popupwindow 输入账号&密码
	 * 
	 * @param lp
	 * @return 账号密码输入窗口
	 */
	protected PopupWindow createPopupWindow(ViewGroup.LayoutParams lp) {
		LayoutInflater li = LayoutInflater.from(this);
		RelativeLayout layWindow = (RelativeLayout) li.inflate(
				R.layout.pop_member_settle, null);
		// A null lp means full width and content height.
		if (lp == null) {
			layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			layWindow.setLayoutParams(lp);
		}
		// 控件--------
		Button btnYes = (Button) layWindow
				.findViewById(R.id.btn_pop_memeber_settle_yes);
		Button btnNo = (Button) layWindow
				.findViewById(R.id.btn_pop_memeber_settle_no);
		TextView tvCapture = (TextView) layWindow
				.findViewById(R.id.tv_pop_memeber_capture);
		final EditText etAccount = (EditText) layWindow
				.findViewById(R.id.et_pop_memeber_settle_account);
		final EditText etPwd = (EditText) layWindow
				.findViewById(R.id.et_pop_memeber_settle_pwd);
		// -------

		if (payCard != null) {
			etAccount.setText(payCard);
			etPwd.requestFocus();
		}

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 验证(如果空)

				final String account = etAccount.getText().toString().trim();
				// The account is trimmed but the password is used as typed, so spaces in it count.
				String pwd = etPwd.getText().toString();

				if (account.equals("")) {
					showToast("请输入卡号");
				} else if (pwd.equals("")) {
					showToast("请输入密码");

				} else {

					// Credentials are stored only after both fields are non-empty; initMMbInfo
					// then shows the password row.
					settleMode = SETTLEMODE_CARD;
					popMmbSet.dismiss();
					initMMbInfo(account, pwd);
				}

			}
		});

		// 取消，即修改为现金
		btnNo.setOnClickListener(new View.OnClickListener() {

			// Cancel falls back to cash mode but leaves payCard, payPwd and the password row as
			// they were.
			@Override
			public void onClick(View v) {
				popMmbSet.dismiss();
				settleMode = SETTLEMODE_CASH;
				btnPayway.setText("现金结算");
			}
		});

		// 扫码
		tvCapture.setOnClickListener(this);

		// 处理Popupwindow
		PopupWindow pop = new PopupWindow(this);
		int width = getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		pop.setWidth(width);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// With no background drawable set, outside touches may not dismiss this popup on older
		// platform versions, unlike the payway popup.
		pop.setBackgroundDrawable(null);

		pop.setContentView(layWindow);

		// 菜单以外的地方点击，popup 隐藏
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);

		return pop;
	}

	/**
	 * 结算方式选择窗口
	 * 
	 * 挂账、平台结算按订单的结算方式决定是否显示
	 * 
	 * @param lp 订单的结算方式
	 * @return 结算方式窗口
	 */
	protected PopupWindow createPopup_Payway(int lp) {
		LayoutInflater li = LayoutInflater.from(this);
		RelativeLayout layWindow = (RelativeLayout) li.inflate(
				R.layout.pop_payway, null);

		layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvCash = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_cash);
		TextView tvLosses = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_losses);
		TextView tvCard = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_mmbcard);
		TextView tvPlatform = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_platform);
		TextView tvKaquan = (TextView) layWindow
				.findViewById(R.id.tv_pop_payway_card);
		View vLosses=layWindow.findViewById(R.id.view_pop_payway_losses);
		View vPlatform=layWindow.findViewById(R.id.view_pop_payway_platform);

		//根据结算方式显示相应的按钮
		if(lp==3){//挂账
			tvLosses.setVisibility(View.VISIBLE);
			vLosses.setVisibility(View.VISIBLE);
		}else if(lp==4){//平台
			tvPlatform.setVisibility(View.VISIBLE);
			vPlatform.setVisibility(View.VISIBLE);
		}else if(lp==5){//平台+挂账
			tvLosses.setVisibility(View.VISIBLE);
			vLosses.setVisibility(View.VISIBLE);
			tvPlatform.setVisibility(View.VISIBLE);
			vPlatform.setVisibility(View.VISIBLE);
		}

		// All menu items route to the activity's onClick, where the view id selects the mode.
		tvCash.setOnClickListener(this);
		tvLosses.setOnClickListener(this);
		tvCard.setOnClickListener(this);
		tvPlatform.setOnClickListener(this);
		tvKaquan.setOnClickListener(this);

		// 处理Popupwindow
		PopupWindow pop = new PopupWindow(this);
		int width = getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		pop.setWidth(width);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// A background drawable is required for outside taps to dismiss a PopupWindow on older
		// platform versions.
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pop));

		pop.setContentView(layWindow);

		// 菜单以外的地方点击，popup 隐藏
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);

		return pop;
	}

	/**
	 * 混合支付 会员卡余额 < 订单金额
	 * 
	 * @return 混合支付确认窗口
	 */
	protected PopupWindow createPopup_MixSettle1(final double amount,
			final double vouchersValue) {
		// 差额
		final double cashNeeded = amount - vouchersValue;

		LayoutInflater li = LayoutInflater.from(this);
		RelativeLayout layWindow = (RelativeLayout) li.inflate(
				R.layout.pop_mixsettle, null);

		layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvInfo = (TextView) layWindow
				.findViewById(R.id.tv_pop_mixsettle_info);
		tvInfo.setText(Html.fromHtml("卡内余额￥" + vouchersValue + "元<br>"
				+ "另需支付现金<font color=\"#ff0000\">￥" + cashNeeded
				+ "元</font>"));
		Button btnYes = (Button) layWindow
				.findViewById(R.id.btn_pop_mixsettle_yes);
		Button btnNo = (Button) layWindow
				.findViewById(R.id.btn_pop_mixsettle_no);

		// 会员卡余额 + 现金
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 生成接口
				String cmdstr = getMixSettle_1(amount, vouchersValue);
				// 这时候在提交
				SettleTask qt = new SettleTask();
				qt.execute(new String[] { cmdstr });
			}
		});

		// 取消，返回上层
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only closes the popup; settleMode and credentials remain in card mode.
				popMixSettle1.dismiss();
			}
		});

		// 处理Popupwindow
		PopupWindow pop = new PopupWindow(this);
		int width = getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		pop.setWidth(width);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		pop.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_bar));

		pop.setContentView(layWindow);

		// 菜单以外的地方点击，popup 隐藏
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);

		return pop;
	}

	/**
	 * 混合支付 代金券 < 订单金额
	 * 
	 * @return 混合支付确认窗口
	 */
	protected PopupWindow createPopup_MixSettle2(final double amount,
			final double vouchersValue) {
		// 差额
		double cashNeeded = amount - vouchersValue;

		LayoutInflater li = LayoutInflater.from(this);
		RelativeLayout layWindow = (RelativeLayout) li.inflate(
				R.layout.pop_mixsettle, null);

		layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvInfo = (TextView) layWindow
				.findViewById(R.id.tv_pop_mixsettle_info);
		tvInfo.setText(Html.fromHtml("代金券可抵￥" + vouchersValue + "元<br>"
				+ "另需支付现金<font color=\"#ff0000\">￥" + cashNeeded
				+ "元</font>"));
		Button btnYes = (Button) layWindow
				.findViewById(R.id.btn_pop_mixsettle_yes);
		Button btnNo = (Button) layWindow
				.findViewById(R.id.btn_pop_mixsettle_no);

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 生成接口
				String cmdstr = getMixSettle_2(amount, vouchersValue);
				// 这时候在提交
				SettleTask qt = new SettleTask();
				qt.execute(new String[] { cmdstr });
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popMixSettle2.dismiss();

			}
		});

		// 处理Popupwindow
		PopupWindow pop = new PopupWindow(this);
		int width = getResources().getDimensionPixelSize(
				R.dimen.width_66_80);
		pop.setWidth(width);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		pop.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_bar));

		pop.setContentView(layWindow);

		// 菜单以外的地方点击，popup 隐藏
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);

		return pop;
	}

	/**
	 * 初始化会员卡信息
	 * 
	 * @param account
	 *            账号
	 * @param pwd
	 *            密码
	 */
	private void initMMbInfo(final String account, final String pwd) {
		// Passing nulls clears both credentials and hides the password row; the account text is
		// still set, showing "null" in the hidden row.
		payCard = account;
		payPwd = pwd;
		tvMMbAccount.setText("卡号：" + account);
		tvMMbPwd.setText("密码：" + "******");
		if (payCard != null && payPwd != null) {
			layPwd.setVisibility(View.VISIBLE);
		} else {
			layPwd.setVisibility(View.GONE);
		}

	}

	/**
	 * 混合支付 显示提示dialog
	 */
	private void showMixSettleDialog(double totalAmount,
			final double vouchersValue) {

		// Called from SettleTask when the server reports result 3, with the returned balance as
		// vouchersValue.
		popMixSettle1 = createPopup_MixSettle1(totalAmount, vouchersValue);
		popMixSettle1.showAtLocation(btnPayway, Gravity.CENTER, 0, 0); // 居中
	}

	/**
	 * 混合支付 会员卡余额 + 现金
	 */
	private String getMixSettle_1(final double amount, final double vouchersValue) {
		// Mode "1" (card) goes in the first slot with the card balance, and mode "0" (cash) in the
		// second with the remainder, e.g. 60 by card and 40 in cash for a 100 total.
		String do_paymode = "0";
		String do_paymode2 = "1";

		String do_pay_card2 = "";
		String do_paymount1 = (amount - vouchersValue) + "";
		String do_paymount2 = vouchersValue + "";

		String do_card_mmb = payCard;
		String do_password = payPwd;

		// 生成接口
		String cmdstr = CreateJsonCmd.createDDJSCmd(billingInfo, getDriverBh(),do_paymode2,do_paymode,do_card_mmb,
				do_pay_card2,do_password, do_paymount2,do_paymount1,
				billingInfo.getEndAddr(),billingInfo.getDjTime());
		return cmdstr;
	}

	/**
	 * 混合支付 代金券 + 现金
	 */
	private String getMixSettle_2(final double amount,
			final double vouchersValue) {
		// Voucher "2" in the first slot with the voucher value and the voucher number as card,
		// cash "0" in the second with the remainder; no password is sent.
		String do_paymode = "0";
		String do_paymode2 = "2";

		String do_pay_card2 = "";
		String do_password = "";
		String do_card_mmb = etCard.getText().toString().trim();
		String do_paymount1 = (amount - vouchersValue) + "";
		String do_paymount2 = vouchersValue + "";

		// 生成接口
		String cmdstr = CreateJsonCmd.createDDJSCmd(billingInfo, getDriverBh(),do_paymode2,do_paymode,do_card_mmb,
				do_pay_card2,do_password, do_paymount2,do_paymount1,
				billingInfo.getEndAddr(),billingInfo.getDjTime());
		return cmdstr;
	}
	/**
	 * What code for the delayed message that opens the member popup; it must match the case in
	 * UIHandler.
	 */
	final int msg_1=1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the scan started from the member popup; only result code 0 with data is
		// handled here.
		if (resultCode == 0 && requestCode == 0 && data != null) {
			String str = data.getStringExtra("capturecode");
			if (str != null && !"null".equals(str)) {
				settleMode = SETTLEMODE_CARD;
				layPwd.setVisibility(View.VISIBLE);
				tvMMbAccount.setText("卡号：" + "******");
				tvMMbPwd.setText("密码：" + "******");
				// A scanned code replaces manual credentials: the card becomes a fixed marker
				// value and the scanned text becomes the password.
				this.payCard = "dimensionalbarcodepay";
				this.payPwd = str.replace("\n", "");
			} else {
				// A missing scan value or the literal "null" falls back to cash.
				settleMode = SETTLEMODE_CASH;
				btnPayway.setText("现金结算");
			}

		} else if (resultCode == -1 && requestCode == 2) {
			settleMode = SETTLEMODE_CASH;
			btnPayway.setText("现金结算");
		}else if (resultCode == 1 && requestCode == 2){

			//这个广播的作用 让 list 刷新
			Intent intent = new Intent();
			intent.setAction("android.intent.action.ORDER_LIST");
			sendBroadcast(intent);

			//关闭当前页面
			finish();
		}
	}

	/**
	 * 异步提交结算
	 */
	class SettleTask extends AsyncTask<String, Integer, String> {

		/**
		 * Progress dialog is cancelable, but cancelling it does not stop the post.
		 */
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(SettleActivity.this, "", "正在提交数据...",
					true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				String urlHttp = getHttpUrl();
				// Any exception, including network failure, returns null, which onPostExecute
				// reports as a network error.
				String result = CustomerHttpClient.post(urlHttp, params[0]);
				printUrl(getHttpUrl(), params[0]);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result == null) {
				UtilTools.msgDialog("提交错误，请检查网络，并重新提交！",
						SettleActivity.this);
			} else {
				// Defaults to "1", so an unparsable response is shown as a failed submission;
				// codes other than 0 to 5 show nothing.
				String rt = "1";
				try {
					rt = new JSONObject(result).getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if ("0".equals(rt)) {
					doWhenBillingSuccess("结算成功,点击确定返回!");
				}else if("1".equals(rt)){
					UtilTools.msgDialog("提交失败，请重新提交！", SettleActivity.this);
				}else if("2".equals(rt)){
					UtilTools.msgDialog("会员卡号或密码错误！", SettleActivity.this);
				}else if("5".equals(rt)){
					UtilTools.msgDialog("该会员卡已被停用！", SettleActivity.this);
				}else if("3".equals(rt)){
					// Result 3 means the member card balance is short; the balance comes from
					// "yue", and a missing field leaves "0.0", meaning the whole total would be
					// asked for in cash.
					String yue = "0.0";
					try {
						yue = new JSONObject(result).getString("yue");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 服务器直接传余额，故客户端从json中获取余额
					showMixSettleDialog(_totalAmount, Double.parseDouble(yue));
				}else if("4".equals(rt)){
					// Result 4 means the order was already settled, so it gets the same cleanup as
					// a success.
					doWhenBillingSuccess("订单已结算,点击确定返回!");
				}
			}
		}
	}

	// 代金卡异步查询
	class QueryTask extends AsyncTask<String, String, CouponInfo> {

		ProgressDialog proDialog;

		private void setDrawable(final TextView tview, int res) {

			Drawable drawable = getResources().getDrawable(res);
			// Icon is fixed at 40 by 40 pixels regardless of screen density.
			drawable.setBounds(0, 0, 40, 40);
			tview.setCompoundDrawables(drawable, null, null, null);
		}

		/**
		 * Shows the red error line with an icon; vouchersValue and isVouchersEffect were already
		 * reset by the caller.
		 */
		void cardError() {
			tvCardInfo.setText("错误:无效的卡券");
			tvCardInfo.setTextColor(android.graphics.Color.RED);
			tvCardInfo.setVisibility(View.VISIBLE);
			setDrawable(tvCardInfo, R.drawable.ic_error);
		}

		private void hiddenSoftInput() {

			// Hides the keyboard of the currently focused view once the lookup result arrives.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// 关闭软键盘
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			proDialog = new ProgressDialog(SettleActivity.this);
			proDialog.setMessage("正在查询卡券信息...");
			proDialog.show();
		}

		@Override
		protected CouponInfo doInBackground(String... params) {
			try {
				// The voucher number is sent as the command parameter; the JSON reply is parsed
				// directly into a CouponInfo.
				String getOrderCmd = CreateJsonCmd.createCmd(
						"QUREYCOUPON", getDriverBh(), params);
				// 调用HttpPost方法

				String result = CustomerHttpClient.post(getHttpUrl(),
						getOrderCmd);
				Type listType = new TypeToken<CouponInfo>() {
				}.getType();

				Gson gson = new Gson();

				CouponInfo list = gson.fromJson(result, listType);

				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(CouponInfo result) {
			super.onPostExecute(result);

			proDialog.dismiss();
			hiddenSoftInput();
			// Reset first so a failed or unknown answer never leaves a previous voucher's value
			// usable.
			vouchersValue = 0;
			isVouchersEffect = false;
			if (result == null) {

				cardError();

			} else if (result.getResult() == 0) { // 交易结果result ,
													// 为错误码，0是正确
				vouchersValue = result.getPrice();
				tvCardInfo.setText("可抵金额:" + result.getPrice() + "元");
				tvCardInfo.setTextColor(android.graphics.Color.BLACK);
				tvCardInfo.setVisibility(View.VISIBLE);
				tvCardInfo.setCompoundDrawables(null, null, null, null);
				isVouchersEffect = true;
			} else if (1 == result.getResult()) {

				cardError();

			}
		}
	}

	/**
	 * 监听卡号的输入
	 */
	class MyTextWatcher implements TextWatcher {

		EditText editText;

		MyTextWatcher(EditText et) {
			this.editText = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Any edit voids and hides the old lookup result until a new query answers.
			isVouchersEffect = false;
			if (tvCardInfo.getVisibility() == View.VISIBLE) {
				tvCardInfo.setText("");
				tvCardInfo.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 输入满10位卡号时进入查询
			if (editText.getText().toString().trim().length() == 10) {
				new QueryTask().execute(new String[] { editText.getText()
						.toString() });
			}
		}

	}

	/**
	 * Hander解决popupwindow刷新延迟
	 */
	Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				mmbSelected();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back only dismisses the payway popup when it is showing; the toast appears only if that
		// popup was never created, and otherwise the key is reported unhandled.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 屏蔽返回键
			if (popPayway != null) {
				if (popPayway.isShowing()) {
					popPayway.dismiss();
					return true;
				}
			} else {
				showToast("请先结算您的订单");
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Voucher mode goes straight to voucherSettle without confirmation; other modes confirm
		// once, guarded by the disabled button.
		case R.id.nextbtn1: // 完成订单支付
			if (settleMode == SETTLEMODE_VOUCHER) // 代金卡支付
				voucherSettle(_totalAmount, vouchersValue);
			else if (nextBtn.isEnabled()) {
				nextBtn.setEnabled(false);
				showDialog("确定要结算吗?");
			}
			break;

		case R.id.btn_activity_settle_payway: // 选择结算方式
			// Lazy creation fixes the visible charge and platform items from the order's settle
			// mode at the first click.
			if (popPayway == null) {
				popPayway = createPopup_Payway(billingInfo.getSettleMode());
			}
			popPayway.showAtLocation(btnPayway, Gravity.CENTER, 0, 0); // 居中
			break;

		case R.id.btn_activity_settle_pwd_alert: // 提示输入密码
			// Reuses the member popup if it exists, so its fields keep whatever was last typed.
			if (popMmbSet == null) {
				popMmbSet = createPopupWindow(null);
				popMmbSet.showAtLocation(btnPayway, Gravity.CENTER, 0, 0); // 居中
			} else {
				popMmbSet.showAtLocation(btnPayway, Gravity.CENTER, 0, 0); // 居中
			}
			break;

		case R.id.tv_pop_memeber_capture: // 弹出窗里面的扫码
			intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 0);

			break;
		// Charge mode clears card credentials and hides the voucher row, like cash and platform.
		case R.id.tv_pop_payway_losses:
			settleMode = SETTLEMODE_LOSSES;
			btnPayway.setText("挂账结算");
			if (popPayway != null) {
				popPayway.dismiss();
			}
			initMMbInfo(null, null);
			linearCard.setVisibility(View.GONE);

			break;
		case R.id.tv_pop_payway_cash: // 现金结算

			settleMode = SETTLEMODE_CASH;
			btnPayway.setText("现金结算");
			if (popPayway != null) {
				popPayway.dismiss();
			}
			initMMbInfo(null, null);
			linearCard.setVisibility(View.GONE);
			break;
		case R.id.tv_pop_payway_platform: // 平台结算
			settleMode = SETTLEMODE_PLATFORM;
			btnPayway.setText("平台结算");
			if (popPayway != null) {
				popPayway.dismiss();
			}
			initMMbInfo(null, null);
			linearCard.setVisibility(View.GONE);
			break;

		// Voucher mode clears member credentials; submission later depends on the voucher lookup
		// state.
		case R.id.tv_pop_payway_card: // 卡券结算
			linearCard.setVisibility(View.VISIBLE);
			settleMode = SETTLEMODE_VOUCHER;
			btnPayway.setText("卡券结算");
			linearCard.setVisibility(View.VISIBLE);
			if (popPayway != null) {
				popPayway.dismiss();
			}
			initMMbInfo(null, null);
			break;

		case R.id.tv_pop_payway_mmbcard: // 会员卡结算
			// Same path the delayed handler uses for member orders.
			mmbSelected();

			break;
		}
	}

}
