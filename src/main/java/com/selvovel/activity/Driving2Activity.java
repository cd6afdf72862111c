/*
 * Runs the billing screen for one designated-driving order. Two second counters, one for waiting
 * and one for driving, advance on a shared Timer, and when no prepaid amount is set the driving
 * count prices the trip. The labels on the start and wait buttons hold the screen's state: clicks
 * rewrite them, the timer reads the wait label to pick which counter to bump, and the text
 * watchers recolour the buttons. The server confirms the start in StartTask, which inserts the
 * order's mileage_resume row; every tick rewrites that row, so onResume can rebuild the counts,
 * labels and elapsed gap after the screen is recreated. Ending packs the totals into a BillingInfo
 * for FillFee2Activity.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.help.MyDrivingHelp;
import com.selvovel.model.BillingInfo;
import com.selvovel.model.OrderInfo;
import com.selvovel.receiver.MyReceiver;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Driving2Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each counter is shown across three switchers for hours, minutes and seconds, filled by
	 * MyDrivingHelp.setUseTextSwitch from the string that statisticalTime returns.
	 */
	private TextSwitcher tsWaitHour, tsUseHour, tsWaitMin, tsUseMin, tsWaitSec,		tsUseSec;
	private Button btnWait, btnStart;
	private TextView tvPrice, tvDistance;
	
	private OrderInfo orderInfo;	//订单信息
	/**
	 * Seconds spent waiting; restored from column 4 of the saved row in onResume.
	 */
	private int waitTime = 0;	//等待计时
	/**
	 * Seconds spent driving; restored from column 3; this is the only count that feeds the
	 * computed fee.
	 */
	private int djUseTime = 0;	//代驾计时
	/**
	 * Created at most once, by instanceTimer; while it is null, onResume treats the screen as not
	 * yet counting and may restore.
	 */
	private Timer mTimer;	//计时器
	private TimerTask mTimerTask;	//计时器任务
	
	/**
	 * Epoch milliseconds as strings. startTime is set once, when the server accepts the start;
	 * endTime is the saved row's end_time, the moment of the last save, used to fill the gap after
	 * a restore.
	 */
	private String startTime, endTime;	//代驾开始时间,结束时间
	
	/**
	 * UIHandler codes: msg_1 is a driving tick, msg_3 a waiting tick, msg_4 a restore from the
	 * database, msg_5 a button recolour.
	 */
	final int msg_1 = 1;
	final int msg_3 = 3;
	final int msg_4 = 4;
	final int msg_5 = 5;
	/**
	 * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running the timer while
	 * the screen is off.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * baseFee comes from getBaseFee when driving starts and is saved on each tick; djFee is the
	 * last fee computed from driving minutes.
	 */
	private int baseFee = 0, djFee = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving2);
		//保持屏幕长亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST");
        mWakeLock.acquire();
        
		// The order must be read before init, which displays its prepaid amount.
		getValueFromIntent();
		init();
		addListener();
	}

	private void init() {
		//顶部
		initTopBar("计费", R.drawable.ic_back, R.drawable.ic_i, this);
		//中间部分
		tvPrice = (TextView) findViewById(R.id.tv_activity_driving2_price);
		tvDistance = (TextView) findViewById(R.id.tv_activity_driving2_distance);
		//底部按钮
		btnWait = (Button) findViewById(R.id.btn_activity_driving2_wait);
		btnStart = (Button) findViewById(R.id.btn_activity_driving2_start);
		
		//TextSwitcher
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
		
		// A nonzero prepaid amount is shown as the fixed price; zero leaves the price to be
		// computed from driving time.
		String s = orderInfo.getYjamount() == 0 ? "0" : orderInfo.getYjamount()+"";
		tvPrice.setText(s);
		tvDistance.setText("0");
	}

	/**
	 * Adds the seconds that passed while no screen was counting to the counter chosen by the
	 * current wait label; a gap of zero is ignored.
	 */
	private void fillTime(int splitTime) {
		if(splitTime != 0){
			if("等待中...".equals(btnWait.getText().toString())){
				waitTime += splitTime;
			}else{
				djUseTime += splitTime;
			}
		}
	}
	
	/**
	 * The null check lets the restore, the first wait and the start all call this without stacking
	 * timers. The first tick comes after one second, then one every second, posted from the timer
	 * thread to UIHandler.
	 */
	private void instanceTimer() {
		if(mTimer == null){
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Only the wait label chooses the counter: "等待中..." counts waiting, and any
					// other label counts driving.
					if("等待中...".equals(btnWait.getText().toString())){
						UIHandler.sendEmptyMessage(msg_3);
					}else{
						UIHandler.sendEmptyMessage(msg_1);
					}
				}
			};
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	private void getValueFromIntent(){
		Intent intent = getIntent();
		Serializable serializable = intent.getSerializableExtra("orderInfo");
		orderInfo = (OrderInfo) serializable;
	}

	private void addListener() {
		btnStart.setOnClickListener(this);
		btnWait.setOnClickListener(this);
		
		btnStart.addTextChangedListener(new BtnStartTextWatcher());
		btnWait.addTextChangedListener(new BtnWaitTextWatcher());
	}

	
	/**
	 * timeType == 0等待时间, timeType == 1代驾时间
	 */
	 private String statisticalTime(int timeType, boolean add) {
		// Takes the count from before this tick's increment, so the display trails the stored
		// count by one second.
		int _time = 0;
		
		switch (timeType) {
		case 0:
			_time =  waitTime;
			waitTime += add ? 1 : 0;
			break;

		case 1:
			_time = djUseTime;
			djUseTime += add ? 1 : 0;
			break;
		}
		// Saves on every call. Until StartTask inserts the row, the update matches nothing, so
		// waiting done before the start is kept only in memory.
		updateDatabase(false);
		// Hours wrap at 24. Example: _time 3725 gives s 5, m 2, h 1.
		int s = _time % 60;
		int m = _time / 60 % 60;
		int h = _time / 3600 % 24;
		// A started minute is billed whole. In the example the fee uses 1*60+3 = 63 minutes, and m
		// goes back to 2 before the label is built, giving 1小时2分钟5秒.
		if(s > 0){
			m = m + 1;
		}
		// Read from shared preference sp_int_lasthour, default 0, and passed to calDJAmount2 along
		// with the minutes.
		int lastHour = getIntFromShared("sp_int_lasthour", 0);
		if (timeType == 1) {
			int time = h * 60 + m;
			djFee = calDJAmount2(lastHour, time);
		}
		// Waiting ticks also reach this line, so they repaint the last driving fee without
		// changing it.
		if (orderInfo.getYjamount() == 0) {
			tvPrice.setText(djFee+"");
		}
		if(s > 0){
			m = m - 1;
		}
		return h + "小时" + m + "分钟" + s + "秒";
		
	}
	
	//防止用户退出计费界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Super is never called, so Back does not reach the default handling that would finish the
		// activity.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
		// The timer stops with the screen; a new screen resumes the counts from mileage_resume.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//判断上次是否数据已保存,如果保存则重新计费
		boolean needResume = MyDrivingHelp.getInstance().isDataExist(this, orderInfo.getOrderid());
		// The timer check means only the first resume restores; later resumes of a screen that is
		// already counting leave the live counts alone.
		if(needResume && mTimer == null) {	//如果数据存在，并且定时器为空，则为第一次重新计费
			MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this);
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			String query1 = "select * from mileage_resume where order_id = ?;";
			// Columns are read by position, matching StartTask's insert: 2 baseFee, 3 driving
			// seconds, 4 waiting seconds, 7 start time, 8 last save time, 9 and 10 the start and
			// wait labels.
			Cursor cursor = database.rawQuery(query1, new String[]{String.valueOf(orderInfo.getOrderid())});
			try {
				if(cursor.moveToFirst()) {	//查询到了结果
					baseFee = cursor.getInt(2);
					djUseTime = cursor.getInt(3);
					waitTime = cursor.getInt(4);
					startTime = cursor.getString(7);
					endTime = cursor.getString(8);
					String[] strs = new String[]{cursor.getString(9),cursor.getString(10)};
					// The rest of the restore runs as msg_4 in handleMessage, where the views are
					// updated.
					Message msg = UIHandler.obtainMessage();
					msg.obj = strs;
					msg.what = msg_4;
					UIHandler.sendMessage(msg);
				}
			} catch (Exception e) {	
				e.printStackTrace();
			} finally {
				try {
					cursor.close();
					dbHelper.close();
					database.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Both labels are read before any change. Start: "开始代驾" asks the server, "结束代驾" asks to
	 * finish, and "继续代驾" resumes driving and turns a running wait into "继续等待". Wait: "开始等待" also
	 * creates the timer; it and "继续等待" both switch to "等待中..." and turn "结束代驾" into "继续代驾".
	 * Clicking "等待中..." does nothing.
	 */
	private void myButtonOnClick(Button button) {
		String text_start = btnStart.getText().toString();
		String text_wait = btnWait.getText().toString();

		if (button.equals(btnStart)) {
			if ("结束代驾".equals(text_start)) {
				showEndDialog();
			} else if ("开始代驾".equals(text_start)) {
				showStartDJDialog();
			} else if("继续代驾".equals(text_start)) {
				btnStart.setText("结束代驾");
				if(text_wait.equals("等待中...")) {
					btnWait.setText("继续等待");
				}
			}
		} else if (button.equals(btnWait)) {
			if ("开始等待".equals(text_wait)) {
				instanceTimer();
				//等待，
				btnWait.setText("等待中...");
				if(text_start.equals("结束代驾")){
					btnStart.setText("继续代驾");
				}
			} else if("继续等待".equals(text_wait)) {
				//继续等待
				btnWait.setText("等待中...");
				if(text_start.equals("结束代驾")){
					btnStart.setText("继续代驾");
				}
			}
		}
	}

	private void showEndDialog() {
		//提示对话框,是否结束代驾
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("结束代驾?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//停止计时，并进入下一个Activity。
				MyDrivingHelp.getInstance().playMedia(Driving2Activity.this, R.raw.djjsmusic);
				// "结束代驾" is set only in callbacks that also call instanceTimer, so the timer
				// exists by the time this dialog can be confirmed.
				mTimer.cancel();
				mTimerTask.cancel();
				gotoFillFee();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void showStartDJDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确认开始代驾?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String[] values = {orderInfo.getOrderid()};
				// The RWKS command carries the order id and the driver number; StartTask posts it
				// and reads the reply.
				String cmdstr = CreateJsonCmd.createCmd("RWKS", getDriverBh(), values);
				StartTask qt = new StartTask();
				qt.execute(cmdstr);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();

	}

	private void gotoFillFee() {
		//对BillingInfo对象实例化，并赋值
		BillingInfo billingInfo = new BillingInfo();
		// Distance is the "0" set in init; amount is the price text on screen, either prepaid or
		// computed.
		billingInfo.setDistance(tvDistance.getText().toString());
		billingInfo.setAmount(tvPrice.getText().toString());
		
		billingInfo.setOrderid(orderInfo.getOrderid());
		billingInfo.setDjTime(djUseTime);
		billingInfo.setWaitTime(waitTime);
		billingInfo.setStartTime(startTime);
		billingInfo.setEndTime(new Date().getTime() + "");
		billingInfo.setYjamount(orderInfo.getYjamount());
		billingInfo.setSettleMode(orderInfo.getSettleMode());
		billingInfo.setBillingMode(orderInfo.getBillingmode());
		billingInfo.setUserType(orderInfo.getUserType());
		//车牌号
		billingInfo.setPlate(orderInfo.getPlate());
		billingInfo.setPlate_num(orderInfo.getPlate_num());
		//备注和代驾会员卡号
		billingInfo.setRemark(orderInfo.getRemark());
		billingInfo.setMmb_card(orderInfo.getMmb_card());
		
		// Writes order_state 2 before leaving, marking the saved row as finished; ticks write 1.
		updateDatabase(true);
		
		//跳转到下一个Activity
		Intent intent = new Intent(this, FillFee2Activity.class);
		intent.putExtra("BillingInfo", billingInfo);
		startActivity(intent);
		
		// Finishing removes this screen from the back stack, so going back from FillFee2Activity
		// does not return here.
		finish();
	}

	//保存计费数据,isFinish为true时标记订单已结束
	private void updateDatabase(boolean isFinish) {
		// Opens a new helper and database on each call, which while counting is once a second, and
		// closes both in finally.
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			// Mileage and the last position are always written as zero.
			values.put("mileage", 0);
			values.put("baseFee", baseFee);
			values.put("driver_time", djUseTime);
			values.put("wait_time", waitTime);
			values.put("last_lat", 0.0);
			values.put("last_lon", 0.0);
			values.put("start_time", startTime);
			// end_time becomes the moment of this save; after a restore, fillTime adds the gap
			// from it to now.
			values.put("end_time", new Date().getTime() + "");
			values.put("text_start", btnStart.getText().toString());
			values.put("text_wait", btnWait.getText().toString());
			values.put("fee_dj", tvPrice.getText().toString());
			if (isFinish) {
				values.put("order_state", 2);
			} else {
				values.put("order_state", 1);
			}
			// Matches by order id only; when no row exists nothing is written and no error is
			// raised.
			database.update("mileage_resume", values, "order_id = ?",
					new String[]{String.valueOf(orderInfo.getOrderid())});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dbHelper.close();
				database.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each watcher posts msg_5 with its button's new label. The two buttons use distinct label
	 * sets, so handleMessage can tell which button changed from the text alone.
	 */
	class BtnStartTextWatcher implements TextWatcher {    
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }    
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }    
		@Override
		public void afterTextChanged(Editable editable) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = btnStart.getText().toString();
			msg.what = msg_5;
			UIHandler.sendMessage(msg);
		}
	}   
	class BtnWaitTextWatcher implements TextWatcher {    
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }    
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }    
		@Override
		public void afterTextChanged(Editable editable) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = btnWait.getText().toString();
			msg.what = msg_5;
			UIHandler.sendMessage(msg);
		}
	}   
	
	/**
	 * Built during construction on the main thread, so every message, timer ticks included, is
	 * handled there.
	 */
	Handler UIHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case msg_1:
				// With add set to true, statisticalTime both counts the second and returns the
				// label for the switchers.
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec, statisticalTime(1, true));
				break;
			case msg_3:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec, statisticalTime(0, true));
				break;
			case msg_4:
				showToast("数据已恢复...");
				findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);
				// With add set to false, the restored counts are redrawn without counting a
				// second.
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec, statisticalTime(1, false));
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec, statisticalTime(0, false));
				int lastHour = getIntFromShared("sp_int_lasthour", 0);
				if (orderInfo.getYjamount() == 0) {
					// The restore prices whole minutes, truncated: 125 driving seconds gives 2
					// minutes, while a tick at the same count rounds up to 3.
					tvPrice.setText(calDJAmount2(lastHour, djUseTime / 60)+"");
				} else {
					tvPrice.setText(orderInfo.getYjamount()+"");
				}
				String[] strs = (String[]) msg.obj;
				if(strs != null && strs.length == 2) {
					// The labels are applied before fillTime so the gap goes to the counter the
					// saved wait label selects; setting them also fires the watchers, which
					// recolour the buttons.
					btnStart.setText(strs[0]);
					btnWait.setText(strs[1]);
				}
				instanceTimer();
				//判断是否为补单,如果不是则需要计算补齐的时间------------
				if(!orderInfo.isBelongGoOn()) {
					long long_startTime = Long.parseLong(endTime);  
					long long_endTime = new Date().getTime(); 
					int split_time = (int) ((long_endTime - long_startTime)/1000); 
					fillTime(split_time);
				}
				break;
			case msg_5:
				String text = msg.obj.toString();
				if("开始代驾".equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_blue);
				} else if("结束代驾".equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_red);
				} else if("继续代驾".equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_green);
				} else if("开始等待".equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_blue);
				} else if("继续等待".equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_green);
				} else if("等待中...".equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_yellow);
				}
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Each switcher needs two views to swap between; each view starts as a white "00" at the
	 * text_4 size.
	 */
	class MyViewFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			TextView tv = new TextView(Driving2Activity.this);
			int textSize = getResources().getDimensionPixelSize(R.dimen.text_4);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(getResources().getColor(R.color.m_white));
			tv.setText("00");
			return tv;
		}
	}
	
	/**
	 * Posts the start command off the main thread with a progress dialog showing; the reply's
	 * "result" field decides the outcome.
	 */
	class StartTask extends AsyncTask<String, Integer, String> {
		ProgressDialog proDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(Driving2Activity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Any network or JSON failure leaves null, which onPostExecute reports as a failed
			// start.
			String string = null;
			try {
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, params[0]);
				JSONObject jsonParser = new JSONObject(strJson);
				printUrl(urlHttp, params[0]);
				string = jsonParser.getString("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return string;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("代驾开始失败，请检查网络，并重新提交！");
			} else {
				// A result of "1" leads to the cancellation dialog; any other non-null value is
				// treated as an accepted start.
				if ("1".equals(result)) {
					showOrderCancleDialog();
				}else{
					btnStart.setText("结束代驾");
					// A wait begun before the start pauses, so the ticks go to driving time.
					if ("等待中...".equals(btnWait.getText().toString())) {
						btnWait.setText("继续等待");
					}
					instanceTimer();

					baseFee = getBaseFee(true);

					MyDrivingHelp.getInstance().playMedia(Driving2Activity.this, R.raw.djksmusic);

					// A startTime already restored from the database is kept.
					if(startTime == null){
						startTime = new Date().getTime() + "";
					}
					findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);
					// The row is inserted once per order, with zero counts, start_time and
					// end_time both set to startTime, and the current labels; later ticks only
					// update it.
					boolean isExist = MyDrivingHelp.getInstance().isDataExist(Driving2Activity.this, orderInfo.getOrderid());
					if(!isExist) {
						MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(Driving2Activity.this);
						SQLiteDatabase database = dbHelper.getWritableDatabase();
						try {
							String insert_1 = "insert into mileage_resume values(?, 0, ?, 0, 0, "
									+ "0, 0, ?, ?, ?, ?, 0, 0);";
							database.execSQL(insert_1, new Object[]{String.valueOf(orderInfo.getOrderid()), baseFee,
									startTime, startTime, btnStart.getText().toString(),
									btnWait.getText().toString()});
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								dbHelper.close();
								database.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		/**
		 * The dialog cannot be dismissed; OK clears MyReceiver.orderList, broadcasts the
		 * ORDER_LIST action and closes the screen.
		 */
		private void showOrderCancleDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(Driving2Activity.this);
			builder.setTitle("提示");
			builder.setMessage("代驾开始失败，订单已被取消！");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					MyReceiver.orderList = null;
					Intent intent = new Intent();
					intent.setAction("android.intent.action.ORDER_LIST");
					sendBroadcast(intent);
					finish();
				}
			});
			builder.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_activity_driving2_wait:
			// Any wait click hides the top back button, as the start and the restore also do,
			// since counting may begin from here.
			findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);
			myButtonOnClick(btnWait);
			break;
		case R.id.btn_activity_driving2_start:
			// Writes the string "null" to sp_guest_loc on every start click, before the label is
			// examined.
			writeObjectToShared("sp_guest_loc", "null");
			myButtonOnClick(btnStart);
			break;
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_include_topbar_navi_1:
			//订单详情
			MyDrivingHelp.getInstance().showInfoDialog(this, btnWait, btnStart, orderInfo,
					this);
			break;
		case R.id.tv_listitem_myorder_docall:
			//拨打客户电话
			takePhone(orderInfo.getTel());
			break;
		case R.id.tv_listitem_myorder_chdrive:
			//拨打服务热线
			takePhone(getString(R.string.service_phone));
			break;
		}
	}
}
