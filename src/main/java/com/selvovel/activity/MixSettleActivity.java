/*
 * Settles a bill on an Android screen by cash, a coupon, a member card, or cash combined with a
 * coupon or a card. init reads the bill, the amount and a preset cash value from the launching
 * intent, wires the boxes and fields, and preselects cash plus card or cash plus coupon. Typing a
 * 10-character coupon code runs QueryTask, which sets couponValue and isVouchersEffect for later
 * checks. The settle button runs isOK, derives pay modes and amounts, and sends the command
 * through SettleTask. Coupon and card exclude each other through onCheckedChanged, and the screen
 * returns 1 after success and -1 on back.
 */
package com.selvovel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.scan.CaptureActivity;
import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.model.BillingInfo;
import com.selvovel.model.CouponInfo;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：账单结算界面
 * 
 *          支持现金、代金券、会员卡支付方式
 */
public class MixSettleActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Serialized bill taken from the intent extras and passed unchanged into the settle command.
	 */
	private BillingInfo billingInfo;

	private LinearLayout linearMixWay, linearCash, linearCard, linearMember;

	private EditText etCard, etCash, etPayCard, etPayPwd; // 代金券支付、现金支付、会员卡支付

	/**
	 * Set from a scan as the marker "dimensionalbarcodepay" plus the scanned code, or from the
	 * typed fields at settle time; typed values win unless the card field shows the mask "******".
	 */
	private String strPayCard, strPayPwd; // 会员卡号或二维码数据

	private Button btnSettle;

	private TextView tvAmount, tvCardInfo; // 结算数目、代金券信息

	private CheckBox cBox1, cBox2, cBox3; // 现金、代金券、会员卡

	private RelativeLayout rLay1, rLay2, rLay3;

	private Bundle bundle;

	private int boxTag = 0;

	private double amount = 0.00; // 账单原价

	/**
	 * Starts as the "cash" extra and is overwritten with the parsed field value when card and cash
	 * are combined.
	 */
	private double cash = 0.00;

	/**
	 * Reset to false whenever a query result arrives and set true only when the query returns
	 * result 0.
	 */
	private boolean isVouchersEffect = false; // 判断代金券是否有效

	private final int msg_1 = 1;

	/**
	 * The clear is posted as a message rather than done inside afterTextChanged, so it runs after
	 * the current text-change callback has returned.
	 */
	@SuppressLint("HandlerLeak")
	Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				etCash.setText("");
				break;
			}
		}
	};

	/**
	 * Stays 0 after an invalid or failed query, because each query result resets it before
	 * applying a new price.
	 */
	private double couponValue = 0.00;// 代金券净值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mixsettle);

		init();
	}

	/**
	 * 描述：数据初始化
	 * 
	 */

	@SuppressWarnings("unused")
	public void init() {
		// Assumes the launching intent carries extras; the same bundle is read again at settle for
		// endAddr and djSeconds.
		bundle = getIntent().getExtras();

		billingInfo = (BillingInfo) bundle.getSerializable("billingInfo");

		linearMixWay = (LinearLayout) findViewById(R.id.linear_activity_mixsettle_ways);
		linearCash = (LinearLayout) findViewById(R.id.linear_activity_mixsettle_cash);
		linearCard = (LinearLayout) findViewById(R.id.linear_activity_mixsettle_card_vouchers);
		linearMember = (LinearLayout) findViewById(R.id.linear_activity_mixsettle_member_card);
		btnSettle = (Button) findViewById(R.id.btn_activity_mixsettle_settle);
		etCard = (EditText) findViewById(R.id.et_activity_mixsettle_card_vouchers);
		etCash = (EditText) findViewById(R.id.et_activity_mixsettle_carsh);
		etPayCard = (EditText) findViewById(R.id.et_activity_mixsettle_account); // 会员支付账号
		etPayPwd = (EditText) findViewById(R.id.et_activity_mixsettle_pwd); // 会员支付密码

		tvCardInfo = (TextView) findViewById(R.id.tv_activity_mixsettle_card_vouchers_info);
		tvAmount = (TextView) findViewById(R.id.tv_activity_mixsettle_amount);
		cBox1 = (CheckBox) findViewById(R.id.cbox_activity_mixsettle_1); // 现金
		cBox2 = (CheckBox) findViewById(R.id.cbox_activity_mixsettle_2); // 代金券
		cBox3 = (CheckBox) findViewById(R.id.cbox_activity_mixsettle_3); // 会员卡

		rLay1 = (RelativeLayout) findViewById(R.id.rlay_activity_mixsettle_1);
		rLay2 = (RelativeLayout) findViewById(R.id.rlay_activity_mixsettle_2);
		rLay3 = (RelativeLayout) findViewById(R.id.rlay_activity_mixsettle_3);

		rLay1.setOnClickListener(this);
		rLay2.setOnClickListener(this);
		rLay3.setOnClickListener(this);

		btnSettle.setOnClickListener(this);
		cBox1.setOnCheckedChangeListener(this);
		cBox2.setOnCheckedChangeListener(this);
		cBox3.setOnCheckedChangeListener(this);
		// This watcher starts a coupon query whenever the field holds exactly 10 characters.
		etCard.addTextChangedListener(new MyTextWatcher(etCard));
		etCash.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = etCash.getText().toString().trim();
				if (!"".equals(str)) {
					// Any text starting with "0" or "-" is cleared, so neither a negative value
					// nor a leading zero stays in the field.
					if (str.startsWith("0") || str.startsWith("-"))
						UIHandler.sendEmptyMessage(msg_1);
				}
			}
		});

		final Intent data = getIntent();
		amount = data.getDoubleExtra("amount", 0.00);
		cash = data.getDoubleExtra("cash", 0.00);

		tvAmount.setText("  " + amount + "元");
		// With the default cash of 0.0 the field gets "0.0", the watcher sees the leading "0" and
		// posts a clear, so the field ends up empty.
		etCash.setText(cash + "");

		// 获取二维码返回中的卡号、密码
		if (data.getBooleanExtra("hasCardInfo", false)) {
			String payCard = data.getStringExtra("payCard");
			// The mask is shown only for the barcode marker; a real card number is shown as is and
			// is read back from the field at settle time.
			if ("dimensionalbarcodepay".equals(payCard)) {
				etPayCard.setText("******");
			} else {
				etPayCard.setText(payCard);
			}

			etPayPwd.setText(data.getStringExtra("payPwd"));
			// Checking boxes here fires onCheckedChanged, which shows the matching panels;
			// checking the card box also unchecks the coupon box.
			cBox1.setChecked(true);
			cBox3.setChecked(true);

			// Always the marker here, whatever payCard holds, but settle replaces it with the
			// field text when that text is not the mask.
			strPayCard = "dimensionalbarcodepay";
			strPayPwd = data.getStringExtra("payPwd");
		} else { // 手机代金券结算
			cBox1.setChecked(true);
			cBox2.setChecked(true);
		}
	}

	/**
	 * 描述：三种支付方式选择，选中了几个
	 * 
	 */

	private int getCheckedCount() {
		// Gives 0 to 3, one for each checked box.
		int count = 0;
		if (cBox1.isChecked()) {
			count++;
		}
		if (cBox2.isChecked()) {
			count++;
		}
		if (cBox3.isChecked()) {
			count++;
		}
		return count;
	}

	/**
	 * 描述：选择了三种支付方式时，结算消除tag值较小的钩选框
	 * 
	 */

	private void setMinUnChecked() {
		// Each box needs an Integer tag, since the cast unboxes it; ties go to the first box in
		// order cash, coupon, card. Example: tags 3, 1, 2 uncheck the coupon box.
		int t0 = (Integer) cBox1.getTag();
		int t1 = (Integer) cBox2.getTag();
		int t2 = (Integer) cBox3.getTag();

		int tmp = Math.min(t0, Math.min(t1, t2));
		if (tmp == t0) {
			cBox1.setChecked(false);
		} else if (tmp == t1) {
			cBox2.setChecked(false);
		} else if (tmp == t2) {
			cBox3.setChecked(false);
		}
	}

	/**
	 * 描述：结算时判断数据是否合适
	 * 
	 */
	private boolean isOK() {

		// Stays false unless a passing branch sets it; each failing path shows a toast first.
		boolean b = false;

		// 如果选了现金
		if (cBox1.isChecked()) {
			// 同时选了代金券或者会员卡中的一种的情况
			if (cBox2.isChecked() || cBox3.isChecked()) {
				// Cash is only checked when combined with another method; cash alone skips this
				// block.
				String str = etCash.getText().toString().trim();
				if ("".equals(str)) {
					showToast("请输入现金");
					return b;
				} else {
					double _cash;
					try {
						_cash = Double.parseDouble(etCash.getText()
								.toString().trim());
					} catch (NumberFormatException e) { // 如只输入了小数点
						showToast("请输入现金");
						return b;
					}
					// With a coupon, cash must make up the bill exactly. Example: amount 50,
					// coupon 20, cash 30 passes, 35 asks for at most 30, 25 reports a wrong
					// amount.
					if (cBox2.isChecked()) { // 同时使用了代金券
						if (couponValue + _cash > amount) {
							showToast("您输入的现金最多只能为" + (amount - couponValue)
									+ "元");
							return b;
						} else if (couponValue + _cash < amount) {
							showToast("现金的数目不对哦!");
							return b;
						}
					}
					// Covers cash with a member card, where cash may be any value up to the bill.
					if (_cash > amount) {
						showToast("您输入的现金最多只能为" + amount + "元");
						return b;
					}
				}

			}
		}

		// The first matching branch of this chain decides the outcome, so the order of the checks
		// matters.
		if (cBox2.isChecked() && !isVouchersEffect) { // 选了代金券，但代金券无效
			if (!"".equals(etCard.getText().toString())) {
				showToast("无效的卡券");
			} else {
				showToast("请输入您的卡券");
			}
		} else if ((cBox2.isChecked() && couponValue < amount)
				&& !cBox1.isChecked() && !cBox3.isChecked()) {
			// 代金券不足以支付本次订单,请选择其他支付方式
			showToast("代金券不足以支付本次代驾费用");
		} else if ((cBox2.isChecked() && couponValue >= amount)// 如果代金券已经足以支付账单金额时
				&& (cBox1.isChecked() || cBox3.isChecked())) {
			showToast("代金券足以支付本次代驾，请重新提交");
			cBox1.setChecked(false);
			cBox3.setChecked(false);
		} else if (cBox3.isChecked()) {
			// The masked "******" text from a scan counts as filled.
			if (etPayCard.getText().toString().trim().equals("")
					|| etPayPwd.getText().toString().trim().equals("")) {
				showToast("请输入会员卡号、密码");
			} else
				b = true;
		} else if (!cBox1.isChecked() && !cBox2.isChecked()
				&& !cBox3.isChecked()) {
			showToast("请至少选择一种结算方式");
		} else {
			// Reached for cash alone, a coupon alone that covers the bill, or cash plus coupon
			// already checked above.
			b = true;
		}
		return b;
	}

	/**
	 * 结算成功后回调函数
	 * 
	 * @param message
	 */
	private void doWhenBillingSuccess(String message) {
		// 订单计数减一
		writeObjectToShared("sp_count_order",
				getIntFromShared("sp_count_order", 1) - 1);

		// The order counter was read with a default of 1, so a missing value becomes 0; the dialog
		// cannot be cancelled, so its button is the only way to return result 1.
		AlertDialog.Builder builder = new AlertDialog.Builder(MixSettleActivity.this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(1);
				finish();
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.btn_include_topbar_back:
			setResult(-1);
			finish();

			break;
		case R.id.btn_include_topbar_navi_1:
			Intent intent = new Intent(MixSettleActivity.this,
					CaptureActivity.class);
			// Request code 0; the scanned code comes back through onActivityResult.
			startActivityForResult(intent, 0);

			break;
		// 点击提交
		case R.id.btn_activity_mixsettle_settle:

			String payamount1 = "", payamount2 = "";
			if (isOK()) { // 数据合理
				String paymode1 = "";
				String paymode2 = "";
				String paycardId1 = "";
				String paypwd1 = "";
				String paycardId2 = "";

				String endAddr = bundle.getString("endAddr");
				int djSeconds = bundle.getInt("djSeconds", 0);
				
				// paymode2 takes the first checked method in the order cash "0", coupon "2", card
				// "1" and paymode1 the second, or stays empty. Example: cash plus coupon gives
				// paymode2 "0" and paymode1 "2".
				if (cBox1.isChecked()) {
					paymode2 = "0";// 现金
				}

				if (cBox2.isChecked()) {
					if (paymode2.equals(""))
						paymode2 = "2";// 手机代金券
					else
						paymode1 = "2";
				}

				if (cBox3.isChecked()) {
					if (paymode2.equals(""))
						paymode2 = "1";// 会员卡代付
					else
						paymode1 = "1";
				}

				// One method pays the whole bill as payamount1 and payamount2 stays empty.
				if (paymode1.equals("")) {
					payamount1 = "" + amount;// 需要结算的总金额
				} else {
					if (paymode2.equals("0") && paymode1.equals("2")) {// 现金+手机代金券
						// Example: amount 50 and coupon 20 give cash "30.0" and coupon "20.0".
						payamount1 = (amount - couponValue) + "";// 现金需要支付的金额
						payamount2 = couponValue + "";// 电子券需要支付的金额
					} else if (paymode1.equals("1") && paymode2.equals("0")) {// 用户代付+现金
						// isOK has already parsed this text, so it is numeric here. Example:
						// amount 50 and cash 10 give "10.0" cash and "40.0" card.
						cash = Double.parseDouble(etCash.getText().toString().trim());// 现金需要支付的金额
						payamount1 = cash + "";
						payamount2 = (amount - cash) + "";// 代付金额
						MyLog.d("cash == " + cash + ", amount2 == "
								+ (amount - cash));
					} else if (paymode1.equals("1") && paymode2.equals("2")) {// 用户代付+电子券
						payamount1 = couponValue + "";
						payamount2 = (amount - couponValue) + "";// 代付金额
					}
				}

				// A masked field means the values from the scan are kept.
				if (etPayCard.getText().toString().trim()
						.equals("******") == false) {
					strPayCard = etPayCard.getText().toString().trim();
					strPayPwd = etPayPwd.getText().toString();
				}

				if (cBox3.isChecked() && cBox2.isChecked()) { // 手机券+二维码
					paycardId1 = strPayCard;// 用户代付使用的卡号
					paypwd1 = strPayPwd;// 用户代付使用的密码
					paycardId2 = etCard.getText().toString().trim();// 司机终端电子券ID
				} else if (cBox2.isChecked() && (!cBox3.isChecked())) {// 仅仅使用手机券
					paycardId1 = etCard.getText().toString().trim();// 司机终端电子券ID
				} else if ((!cBox2.isChecked()) && (cBox3.isChecked())) {// 仅仅使用二维码
					paycardId1 = strPayCard;
					paypwd1 = strPayPwd;
				}

				String cmdstr = "";
				// With two methods, modes and amounts are passed swapped, so the second method and
				// its own amount come first. Example: cash plus coupon passes "2" with "20.0" and
				// "0" with "30.0".
				if (paymode1.equals("")) {
					cmdstr = CreateJsonCmd.createDDJSCmd(billingInfo,
							getDriverBh(), paymode2, paymode1, paycardId1,
							paycardId2, paypwd1, payamount1, payamount2,
							endAddr,djSeconds);
				} else {
					cmdstr = CreateJsonCmd.createDDJSCmd(billingInfo,
							getDriverBh(), paymode1, paymode2, paycardId1,
							paycardId2, paypwd1, payamount2, payamount1,
							endAddr,djSeconds);
				}
				// The network call runs off the main thread; SettleTask handles the reply.
				SettleTask qt = new SettleTask();
				qt.execute(cmdstr);
			}
			break;
		case R.id.rlay_activity_mixsettle_1:
			cBox1.setChecked(!cBox1.isChecked());
			break;
		case R.id.rlay_activity_mixsettle_2:
			// Coupon and card rows toggle only while the other is unchecked.
			if (!cBox3.isChecked())
				cBox2.setChecked(!cBox2.isChecked());
			break;
		case R.id.rlay_activity_mixsettle_3:
			if (!cBox2.isChecked())
				cBox3.setChecked(!cBox3.isChecked());
			break;
		default:
			break;
		}

	}

	/**
	 * 描述：重写返回按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Gives the same -1 result as the top-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 如果是返回键
			setResult(-1);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking coupon or card unchecks the other box, which runs this method again for that
		// box and hides its panel.
		switch (buttonView.getId()) {
		case R.id.cbox_activity_mixsettle_1:
			if (isChecked) {
				linearCash.setVisibility(View.VISIBLE);
			} else {
				linearCash.setVisibility(View.GONE);
			}
			break;
		case R.id.cbox_activity_mixsettle_2:
			if (isChecked) {
				linearCard.setVisibility(View.VISIBLE);
				// 选择了代金券则不选会员卡
				cBox3.setChecked(false);
			} else {
				linearCard.setVisibility(View.GONE);
			}
			break;
		case R.id.cbox_activity_mixsettle_3:
			if (isChecked) {
				linearMember.setVisibility(View.VISIBLE);
				// 选择了会员卡则不选代金券
				cBox2.setChecked(false);
			} else {
				linearMember.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}

		// Cash alone pays the full amount, so its input panel is shown only when cash is combined
		// with another method.
		if (cBox1.isChecked()) {
			if (cBox2.isChecked() || cBox3.isChecked())
				linearCash.setVisibility(View.VISIBLE);
			else
				linearCash.setVisibility(View.GONE);
		}
	}

	class MyTextWatcher implements TextWatcher {
		EditText editText;

		MyTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The query gets the untrimmed text, while the length test uses the trimmed text.
			if (editText.getText().toString().trim().length() == 10) {
				QueryTask qt = new QueryTask();
				qt.execute(editText.getText().toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only the displayed info is cleared; couponValue and isVouchersEffect keep the last
			// query's values until a new query finishes.
			if (tvCardInfo.getVisibility() == View.VISIBLE) {// 可见
				tvCardInfo.setText("");
				tvCardInfo.setVisibility(View.GONE);
			}

		}
	}

	/*
	 * 查询卡券信息
	 */

	class QueryTask extends AsyncTask<String, String, CouponInfo> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() { // 在doInBackground(String... params)方法之前执行，用于准备显示进度对话框
			super.onPreExecute();
			// 显示加载中对话框
			proDialog = new ProgressDialog(MixSettleActivity.this);
			proDialog.setMessage("正在查询卡券信息...");
			proDialog.show();
		}

		@Override
		protected CouponInfo doInBackground(String... params) {

			CouponInfo couponInfo = null;
			try {

				// Sends the coupon code as the query parameters along with the driver number.
				String getOrderCmd = CreateJsonCmd.createCmd("QUREYCOUPON",
						getDriverBh(), params);

				String json = CustomerHttpClient.post(getHttpUrl(), getOrderCmd);

				Type listType = new TypeToken<CouponInfo>() {
				}.getType();
				Gson gson = new Gson();

				couponInfo = gson.fromJson(json, listType);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return couponInfo;
		}

		@Override
		protected void onPostExecute(CouponInfo result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			hiddenSoftInput();
			couponValue = 0.00;// 复位
			isVouchersEffect = false;
			if (result == null) {
				cardError();
			} else if (result.getResult() == 0) {
				couponValue = result.getPrice();

				tvCardInfo.setText("可抵金额:" + result.getPrice() + "元");
				tvCardInfo.setTextColor(Color.BLACK);
				tvCardInfo.setVisibility(View.VISIBLE);

				tvCardInfo.setCompoundDrawables(null, null, null, null);

				// 若账单金额少于代金券余额
				if (result.getPrice() > amount) {
					cBox1.setChecked(false);
					cBox3.setChecked(false);
				} else {// 刷新文本
					if (cBox1.isChecked()) {
						etCash.setText("" + (amount - result.getPrice()));
					}
				}
				isVouchersEffect = true;
			} else if (1 == result.getResult()) {// 卡券错误
				cardError();
			}
		}

		void cardError() {
			tvCardInfo.setText("错误:无效的卡券");
			tvCardInfo.setTextColor(Color.RED);
			tvCardInfo.setVisibility(View.VISIBLE);
			setDrawable(tvCardInfo, R.drawable.ic_error);
		}

		/**
		 * 设置图片
		 * 
		 * @param drawable
		 */

		private void setDrawable(TextView tv, int drawable) {
			Drawable error = getResources().getDrawable(drawable);
			// setCompoundDrawables draws with the bounds it is given, so the icon needs them set
			// first.
			error.setBounds(0, 0, 40, 40);
			tv.setCompoundDrawables(error, null, null, null);
		}

		/**
		 * 描述：隐藏软键盘
		 */
		private void hiddenSoftInput() {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Uses the currently focused view's window token to hide the keyboard.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 描述：结算账号、密码
	 * 
	 */

	class SettleTask extends AsyncTask<String, Integer, String> {

		ProgressDialog dialog;

		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for the reply.
			dialog = ProgressDialog.show(MixSettleActivity.this, "", "正在提交数据...",
					true, false);
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String urlHttp = getHttpUrl();
				// Any exception leaves result null, which onPostExecute reports as a network
				// error.
				result = CustomerHttpClient.post(urlHttp, params[0]);
				printUrl("结算URL  == " + urlHttp, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			dialog.dismiss();

			if (result == null) {

				UtilTools.msgDialog("提交错误，请检查网络，并重新提交！", MixSettleActivity.this);

			} else {
				// Defaults to "1", so a reply without a readable result field is treated as a
				// failed submission.
				String str = "1";

				try {
					JSONObject obj = new JSONObject(result);
					str = obj.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Both "0" and "4" count as settled, decrementing the order counter and returning
				// 1; any code not listed shows nothing.
				if ("0".equals(str)) { // 成功
					doWhenBillingSuccess("结算成功,点击确定返回!");
				} else if ("1".equals(str)) { // 订单提交失败
					UtilTools.msgDialog("提交失败，请重新提交！", MixSettleActivity.this);
				} else if ("2".equals(str)) { // 会员卡号或密码错误
					UtilTools.msgDialog("会员卡号或密码错误！", MixSettleActivity.this);
				} else if ("5".equals(str)) { // 会员卡被停用
					UtilTools.msgDialog("该会员卡已被停用！", MixSettleActivity.this);
				} else if ("3".equals(str)) { // 余额不足
					showToast("余额不足!");
				}else if ("4".equals(str)) { // 订单已经结算
					doWhenBillingSuccess("订单已结算,点击确定返回!");
				} 
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 0 && data != null) { // 扫描二维码返回; backing out may bring no data
			String code = data.getStringExtra("capturecode");

			// A literal "null" string is rejected as well as a missing code.
			if (code != null && !"null".equals(code)) {
				// Checking the card box also unchecks the coupon box; both fields are masked, so
				// settle keeps these scanned values.
				cBox3.setChecked(true);
				etPayCard.setText("******");
				etPayPwd.setText("******");

				strPayCard = "dimensionalbarcodepay";
				// Newlines are removed from the scanned code before it is used as the payment
				// password.
				strPayPwd = code.replace("\n", "");
			}

		}
	}

}
