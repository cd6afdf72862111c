/*
 * Runs the billing screen for one driving order. It reads the order from the launching intent,
 * keeps the screen and CPU awake, and counts driving and waiting seconds on two sets of rolling
 * hour/minute/second digits. Pressing start opens a confirm dialog whose meaning depends on
 * djBtnStat. Confirming a first start posts a command through QueryTask, and only a server reply
 * other than null or "1" starts the one-second timer. Timer ticks only post messages; UIHandler on
 * the main thread advances the counter chosen by waitBtnStat, updates the price and redraws the
 * digits. Confirming the end stops the timer, packs counters and order fields into a BillingInfo
 * and hands it to FillFee2Activity.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.model.BillingInfo;
import com.selvovel.model.OrderInfo;
import com.selvovel.receiver.MyReceiver;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDriving2Activity extends BaseActivity implements
		android.view.View.OnClickListener {

	private Button btnStart, btnWait;
	private TextSwitcher tsWaitHour, tsUseHour, tsWaitMin, tsUseMin, tsWaitSec,
			tsUseSec;
	private TextView tvPrice, tvDistance;
	private OrderInfo orderInfo;
	/**
	 * The value moves 0 to 1 only after the server accepts the start, 1 to 2 when waiting begins
	 * during driving, 2 back to 1 through the wait button or the continue dialog, and back to 0 on
	 * end. A value of 1 or 2 therefore implies that startTime is set.
	 */
	private int djBtnStat = 0; // 代驾按钮状态0代表还没开始代驾 ，1代表正在代驾，2代表继续代驾
	private boolean waitBtnStat = false; // false代表正在代驾，true代表正在等待
	/**
	 * Counted in seconds, one per tick of its kind. Neither counter is ever reset in this class.
	 */
	private int waitTime = 0;// 等待的时长
	private int djUseTime = 0;// 代驾用的时长
	/**
	 * Message codes posted by the timer task to UIHandler: msg_1 advances driving time and msg_3
	 * advances waiting time.
	 */
	final int msg_1 = 1;
	final int msg_3 = 3;
	private Date startTime, endTime;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private MediaPlayer mediaPlayer;
	private int baseFee = 0; // 基本费用
	private PowerManager.WakeLock mWakeLock;
	private AlertDialog infoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving2);
		// The screen stays on while this activity is shown, and the partial wake lock below keeps
		// the CPU running; it is released in onDestroy.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST");
		mWakeLock.acquire();
		// Must run before init, which reads orderInfo for the initial price.
		getValueFromIntent();
		init();
		addListener();
	}

	private void init() {
		initTopBar("计费", R.drawable.ic_back, R.drawable.ic_i, this);
		tvPrice = (TextView) findViewById(R.id.tv_activity_driving2_price);
		tvDistance = (TextView) findViewById(R.id.tv_activity_driving2_distance);
		btnWait = (Button) findViewById(R.id.btn_activity_driving2_wait);
		btnStart = (Button) findViewById(R.id.btn_activity_driving2_start);
		tsWaitHour = (TextSwitcher) findViewById(R.id.ts_activity_driving2_wait_hour);
		tsUseHour = (TextSwitcher) findViewById(R.id.ts_activity_driving2_used_hour);
		tsWaitMin = (TextSwitcher) findViewById(R.id.ts_activity_driving2_wait_min);
		tsUseMin = (TextSwitcher) findViewById(R.id.ts_activity_driving2_used_min);
		tsWaitSec = (TextSwitcher) findViewById(R.id.ts_activity_driving2_wait_sec);
		tsUseSec = (TextSwitcher) findViewById(R.id.ts_activity_driving2_used_sec);
		tsUseMin.setFactory(new MyViewFactory());
		tsWaitMin.setFactory(new MyViewFactory());
		tsUseHour.setFactory(new MyViewFactory());
		tsWaitHour.setFactory(new MyViewFactory());
		tsUseSec.setFactory(new MyViewFactory());
		tsWaitSec.setFactory(new MyViewFactory());
		// A nonzero fixed amount is shown as the price from the start, and statisticalTime then
		// leaves it alone. A zero amount shows "0" and lets the per-tick fee replace it.
		String s = orderInfo.getYjamount() == 0 ? "0" : orderInfo.getYjamount()
				+ "";
		tvPrice.setText(s);
		tvDistance.setText("0");
	}

	/**
	 * 实例化计时器
	 */
	private void instanceTimer() {
		// The null check makes this idempotent, so both the wait button and a successful start can
		// call it and only one timer is ever created.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, so it only reads waitBtnStat and posts a message;
					// all counters and views change on the main thread in UIHandler.
					if (waitBtnStat == false)
						UIHandler.sendEmptyMessage(msg_1);
					else
						UIHandler.sendEmptyMessage(msg_3);
				}
			};
			// The first tick comes after one second, then every second.
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	private void getValueFromIntent() {
		Serializable serializable = getIntent().getSerializableExtra(
				"orderInfo");
		orderInfo = (OrderInfo) serializable;
	}

	private void addListener() {
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeObjectToShared("sp_guest_loc", "null");
				startListener();
			}
		});
		btnWait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding back here, and again after a successful start, removes the on-screen way
				// to leave; the hardware back key is consumed in onKeyDown.
				findViewById(R.id.btn_include_topbar_back).setVisibility(
						View.GONE);
				waitListener();
			}
		});
	}

	/**
	 * 显示dialog提示，start代表开始代驾，end代表结束
	 * 
	 * @param msg
	 */
	private void showDialog(String msg, final String status) {
		// Not cancelable, so the only exits are the two buttons, and both re-enable btnStart,
		// which startListener disabled before opening this dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setTitle("消息").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						btnStart.setEnabled(true);
						if (status.equals("start")) {
							// The timer does not start here; QueryTask starts it only if the
							// server accepts the command.
							String cmdstr = CreateJsonCmd.createCmd("RWKS",
									getDriverBh(),
									new String[] { orderInfo.getOrderid() });
							QueryTask qt = new QueryTask();
							qt.execute(new String[] { cmdstr });
							dialog.cancel();
						} else if (status.equals("end")) {
							playSound(R.raw.djjsmusic);
							// Stopping the timer before reading the counters fixes djUseTime and
							// waitTime for the bill.
							mTimer.cancel();
							mTimerTask.cancel();
							btnStart.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.selector_btn_blue));
							djBtnStat = 0;
							endTime = new Date();
							BillingInfo billingInfo = new BillingInfo();
							billingInfo.setDjTime(djUseTime);
							billingInfo
									.setDistance(tvDistance.getText()
											.toString());
							billingInfo.setAmount(tvPrice.getText().toString());
							billingInfo.setOrderid(orderInfo.getOrderid());
							billingInfo.setWaitTime(waitTime);
							// startTime is non-null here because djBtnStat can only be 1 after a
							// successful start. Both times are sent as millisecond strings.
							billingInfo.setStartTime(startTime.getTime() + "");
							billingInfo.setEndTime(endTime.getTime() + "");
							billingInfo.setYjamount(orderInfo.getYjamount());
							billingInfo.setSettleMode(orderInfo
									.getSettleMode());// 结算方式
							billingInfo.setBillingMode(orderInfo
									.getBillingmode());
							billingInfo.setUserType(orderInfo.getUserType());
							billingInfo.setPlate(orderInfo.getPlate());
							billingInfo.setPlate_num(orderInfo.getPlate_num());
							billingInfo.setRemark(orderInfo.getRemark());
							billingInfo.setMmb_card(orderInfo.getMmb_card());
							Intent intent = new Intent(MyDriving2Activity.this,
									FillFee2Activity.class);
							intent.putExtra("BillingInfo", billingInfo);
							startActivity(intent);
							finish();
						} else if (status.equals("continueDj")) {
							// Leaving a wait through this dialog switches the timer back to
							// posting msg_1, so driving time resumes.
							if (waitBtnStat == true) {
								waitBtnStat = false;
								btnWait.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.selector_btn_blue));
								btnWait.setText("继续等待");
							}
							djBtnStat = 1;
							btnStart.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.selector_btn_red));
							btnStart.setText("结束代驾");
							showToast("继续代驾");
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						btnStart.setEnabled(true);
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * 播放声音
	 * 
	 * @param rawID
	 *            播放声音的id
	 */
	private void playSound(int rawID) {
		mediaPlayer = MediaPlayer.create(this, rawID);
		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 设置监听当前音频播放是否结束。
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player that finished; a newer sound may hold the field.
						mp.stop();
						mp.release();
					}
				});
	}

	/**
	 * 把秒计时换成分秒计时
	 * 
	 * @param timeType
	 *            0代表等待时间 1代表代驾时间
	 * @return 时间例如：XX小时XX分钟XX秒
	 */
	private String statisticalTime(int timeType) {
		// Each counter is read before it is incremented, so the first tick of each kind shows zero
		// seconds.
		int _time = 0, amount = 0;
		switch (timeType) {
		case 0:
			_time = waitTime;
			waitTime++;
			break;
		case 1:
			_time = djUseTime;
			djUseTime++;
			break;
		}
		// Hours wrap at 24. Example: _time 3725 gives h 1, m 2, s 5. m then becomes 3 so a started
		// minute is charged whole, and the fee is asked for 63 minutes. m is then put back to 2
		// and the text reads 1小时2分钟5秒.
		int h = (_time / 3600) % 24;
		int m = (_time / 60) % 60;
		int s = _time % 60;
		m = s > 0 ? m + 1 : m;
		// amount starts at 0, so the price shown is whatever calDJAmount2 returns for the elapsed
		// minutes, not a running sum.
		int lastHour = getIntFromShared("sp_int_lasthour", 0);

		if (timeType == 1) {
			amount += calDJAmount2(lastHour, h * 60 + m);
		}
		// Only driving ticks compute the fee; a wait tick leaves the shown price.
		if (timeType == 1 && orderInfo.getYjamount() == 0) {
			tvPrice.setText(amount + "");
		}
		m = s > 0 ? m - 1 : m;
		return h + "小时" + m + "分钟" + s + "秒";
	}

	private void setUseTextSwitch(TextSwitcher tsHour, TextSwitcher tsMin,
			TextSwitcher tsSec, String timeText) {
		// "1小时2分钟5秒" becomes "1:2:5:", and split gives three parts because Java drops trailing
		// empty strings. formatStr then pads them to "01", "02" and "05".
		String[] strs = timeText.replace("小时", ":").replace("分钟", ":")
				.replace("秒", ":").split(":");
		tsHour.setText(formatStr(strs[0]));
		tsMin.setText(formatStr(strs[1]));
		tsSec.setText(formatStr(strs[2]));
		// The offsets use the switcher's current height. The new digit slides in from above and
		// the old one slides out below, each over 500 ms.
		Animation anim1 = new TranslateAnimation(0, 0, -tsSec.getHeight(), 0);
		anim1.setDuration(500);
		Animation anim2 = new TranslateAnimation(0, 0, 0, tsSec.getHeight());
		anim2.setDuration(500);
		// 向上滚动翻页
		tsSec.setInAnimation(anim1);
		tsSec.setOutAnimation(anim2);
		// Animations set here apply to the next setText. So when seconds read 59, the minute digit
		// is armed to roll on the coming tick; otherwise it changes without motion. Hours likewise
		// roll only after 59:59.
		if ("59".equals(strs[2])) {
			tsMin.setInAnimation(anim1);
			tsMin.setOutAnimation(anim2);
		} else {
			tsMin.setInAnimation(null);
			tsMin.setOutAnimation(null);
		}
		if ("59".equals(strs[1]) && "59".equals(strs[2])) {
			tsHour.setInAnimation(anim1);
			tsHour.setOutAnimation(anim2);
		} else {
			tsHour.setInAnimation(null);
			tsHour.setOutAnimation(null);
		}
	}

	private String formatStr(String str) {
		// Only one-character strings are padded; longer ones pass unchanged.
		return str.length() < 2 ? "0" + str : str;
	}

	/**
	 * Each digit switcher holds two views made by this factory, and both start as "00" in white at
	 * the text_4 size.
	 */
	class MyViewFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			TextView tv = new TextView(MyDriving2Activity.this);
			int textSize = getResources().getDimensionPixelSize(
					R.dimen.text_4);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(getResources().getColor(R.color.m_white));
			tv.setText("00");
			return tv;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
		// The timer stops with the screen, also when a cancelled order closes it.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back and home keeps the driver on this screen. Other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return false;
	}

	/**
	 * 开始代驾的按钮处理
	 */
	private void startListener() {
		// Without GPS, only the location settings screen opens and no state changes.
		if (!isGPSEnable()) {
			showToast("请先开启GPS");
			Intent myIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(myIntent);
		} else if (btnStart.isEnabled()) {
			btnStart.setEnabled(false);
			btnWait.setEnabled(true);
			switch (djBtnStat) {
			case 0:// 表明现在这单确认单还没有开始代驾并且当前状态为开始等待
				showDialog("确认要开始代驾吗？", "start");
				break;
			case 1:// 表明现在这单确认单处于正在等待或者代驾，并且当前按钮显示结束代驾
				showDialog("确认要结束代驾吗？", "end");
				break;
			case 2:// 表明现在这单确认单处于开始等待，并且当前按钮显示继续代驾
				showDialog("确认要继续代驾吗？", "continueDj");
				break;
			}
		}
	}

	/**
	 * 等待按钮的触发处理事件
	 */
	private void waitListener() {
		// Only startListener re-enables the wait button, so each wait toggle needs a press of the
		// start button in between.
		btnWait.setEnabled(false);
		// Waiting can begin before driving starts, so this call may be what first creates the
		// timer.
		instanceTimer();
		// Ending a wait returns to driving only if driving was paused (state 2); in state 0 or 1
		// only the wait button changes.
		if (waitBtnStat == true) {
			waitBtnStat = false;
			btnWait.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selector_btn_blue));
			btnWait.setText("继续等待");
			switch (djBtnStat) {
			case 1:// 正在代驾
				break;
			case 2:// 表示正在等待
				djBtnStat = 1;
				btnStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.selector_btn_red));
				break;
			}
		} else {
			waitBtnStat = true;
			btnWait.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_blue_cur));
			btnWait.setText("等待中...");
			switch (djBtnStat) {
			case 0:// 没有代驾
				break;
			case 1:// 表示正在代驾
				btnStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.selector_btn_green));
				btnStart.setText("继续代驾");
				djBtnStat = 2;
				break;
			}
		}
	}

	/**
	 * 代驾任务完成之后，需要显示当前任务的详情信息，所以要存在一个对话框提示订单详情
	 */
	protected View createWindow(int resid, int[] itemId, String[] keys,
			ViewGroup.LayoutParams params) {
		RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(this)
				.inflate(resid, null);
		// Null params default to full width and content height.
		if (params == null) {
			layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			layWindow.setLayoutParams(params);
		}

		// itemId must have at least keys.length entries. Every item sends its clicks to this
		// activity's onClick.
		for (int i = 0; i < keys.length; i++) {
			TextView tvItem = (TextView) layWindow.findViewById(itemId[i]);
			tvItem.setText(keys[i]);
			tvItem.setOnClickListener(this);
			if (itemId[i] == R.id.tv_listitem_myorder_docall)
				tvItem.setBackgroundResource(R.drawable.selector_btn_cnt_customer);
			else if (itemId[i] == R.id.tv_listitem_myorder_chdrive)
				tvItem.setBackgroundResource(R.drawable.selector_btn_cnt_service);
		}
		return layWindow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;

		case R.id.btn_include_topbar_navi_1:

			// The dialog is built on the first tap and reused afterwards, so its fields, including
			// the state label, are those of that first tap.
			if (infoDialog == null) {
				int[] itemId = { R.id.orderid, R.id.order_state,
						R.id.daijiatime, R.id.stratAddress, R.id.EndAddress,
						R.id.CustomerName, R.id.ContactPhoneNumber,
						R.id.orderremark, R.id.tv_listitem_myorder_docall,
						R.id.tv_listitem_myorder_chdrive };
				// Waiting takes precedence over driving; with state 0 and no wait running, the
				// label stays at the confirmed text.
				String state = "已确认";
				if (waitBtnStat) {
					state = "等待中";
				} else if (djBtnStat != 0) {
					state = "代驾中";
				}
				String[] keys = new String[] { orderInfo.getOrderid(), state,
						orderInfo.getDaijiaTime(), orderInfo.getStartAddress(),
						orderInfo.getEndAddress(), orderInfo.getContact(),
						orderInfo.getTel(), orderInfo.getRemark(), "", "" };
				View view = createWindow(R.layout.listitem_myorder, itemId,
						keys, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("订单信息");
				builder.setView(view);
				infoDialog = builder.create();
				infoDialog.show();
			} else if (!infoDialog.isShowing()) {
				infoDialog.show();
			}
			break;

		case R.id.tv_listitem_myorder_docall:
			takePhone(orderInfo.getTel());
			break;

		case R.id.tv_listitem_myorder_chdrive:
			takePhone(getString(R.string.service_phone));
			break;
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch the views.
	 */
	Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:// 表示代驾时间
				setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec,
						statisticalTime(1));
				break;
			case msg_3:// 表示等待时间
				setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec,
						statisticalTime(0));
				break;
			}
		};
	};

	class QueryTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The user can cancel this dialog, but the request keeps running either way;
			// onPostExecute dismisses it in every branch.
			dialog = ProgressDialog.show(MyDriving2Activity.this, "",
					"正在发送请求...", true, true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String urlHttp = getHttpUrl();
			// A reply without a parseable result field yields null, which onPostExecute treats as
			// a network failure.
			String strJson = CustomerHttpClient.post(urlHttp, params[0]);
			String string = null;
			try {
				JSONObject jsonObject = new JSONObject(strJson);
				string = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return string;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				showToast("代驾开始失败，请检查网络，并重新提交！");
			} else if ("1".equals(result)) {
				new AlertDialog.Builder(MyDriving2Activity.this)
						.setMessage("代驾开始失败，订单已被取消！")
						.setTitle("消息")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										MyReceiver.orderList = null;
										Intent intent = new Intent();
										intent.setAction("android.intent.action.ORDER_LIST");
										sendBroadcast(intent); // 通知状态改变
										finish();
									}
								}).show();
			} else {
				// Any other non-null result counts as an accepted start.
				instanceTimer();
				baseFee = getBaseFee(true);
				if (waitBtnStat == true) {
					waitBtnStat = false;
					btnWait.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selector_btn_blue));
					btnWait.setText("开始等待");
				}
				djBtnStat = 1;
				btnStart.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.selector_btn_red));
				btnStart.setText("结束代驾");

				playSound(R.raw.djksmusic);
				// Only the first accepted start sets startTime, so a later accepted start keeps
				// the original time.
				if (startTime == null)
					startTime = new Date();
				findViewById(R.id.btn_include_topbar_back).setVisibility(
						View.GONE);
			}
			dialog.dismiss();
		}
	}

}
