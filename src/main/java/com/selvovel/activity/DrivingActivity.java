/*
 * Runs the meter for one driving order: the texts on the start and wait buttons act as the trip
 * state, and every transition is a change of those texts. A one-second Timer posts ticks to
 * UIHandler, which adds a second to either the waiting or the driving counter and saves the whole
 * state to the order's mileage_resume row. Location updates arriving in onLocationChanged add
 * mileage only while driving. Starting needs server confirmation from StartTask, which also
 * creates the row; onResume reloads that row when no timer runs and credits the time since the
 * last save, and ending marks the row finished and passes the figures to FillFeeActivity.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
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
import com.selvovel.util.GpsManager;
import com.selvovel.util.MyLog;
import com.selvovel.util.WriteTxtToSDCard;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**计费界面，开始代驾...*/
public class DrivingActivity extends BaseActivity implements View.OnClickListener, GpsManager.GPSLocationChangedListener {

	private final String TAG = "DrivingActivity -->> ";

	private TextView tvDistance ,tvPrice ;

	private Button btnWait ,btnStart ;

    private TextSwitcher tsWaitHour,tsUseHour, tsWaitMin, tsUseMin, tsWaitSec,tsUseSec;
    
    private OrderInfo orderInfo ;

    public Timer mTimer;

    public TimerTask mTimerTask;
    
	/**
	 * lat1/lon1 hold the last position taken while driving (saved as last_lat/last_lon); lat2/lon2
	 * are the point a segment is measured from. 0.0,0.0 in lat1/lon1 means no driving position
	 * yet.
	 */
	private double lat1 = 0.0 , lon1 = 0.0 , lat2 = 0.0 , lon2 = 0.0 ;
	/**
	 * Total mileage in metres; it is displayed in kilometres.
	 */
	private double distance = 0.0 ;
	
	/**
	 * Epoch milliseconds kept as strings; endTime is only read back from the database and marks
	 * the moment of the last save.
	 */
	private String startTime;
	private String endTime;
	
	GpsManager gpsManager ;
	
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * What.codes for UIHandler: 1 driving tick, 2 mileage segment in obj, 3 waiting tick, 4
	 * restore with saved button texts in obj, 5 button text changed, 6 and 7 toasts reporting
	 * whether a location arrived.
	 */
	final int msg_1 = 1;
	final int msg_2 = 2;
	final int msg_3 = 3;
	final int msg_4 = 4;
	final int msg_5 = 5;
	final int msg_test_null = 6 ;
	final int msg_test_notnull = 7 ;
	
	private int baseFee = 0 ;
	
	/**
	 * Seconds of waiting and of driving, advanced one per tick and by the gap since the last save
	 * on restore.
	 */
	public int waitTime = 0 , djUseTime = 0 ;
	
	private int LOCATION_ABLE = 1 ;
	private int LOCATION_UNABLE = -1 ;
	/**
	 * Only set to LOCATION_UNABLE on a null location while the start button still reads 开始代驾, so
	 * once driving it keeps its last value.
	 */
	private int locationState = LOCATION_UNABLE ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving);
        // Screen stays on and a partial wake lock is held for the whole trip; both end with this
        // activity, the lock in onDestroy.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);   
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST");
		mWakeLock.acquire();  
		// Must run before init, which reads orderInfo to fill the price field.
		getValueFromIntent();
		init();
		addListener();
		gpsManager = new GpsManager() ;
		// Passing this as the listener routes every location update to onLocationChanged.
		gpsManager.load(this, this) ;
		
	}
	
	private void init(){
		this.initTopBar("计费", R.drawable.ic_back, R.drawable.ic_i, this);
		tvPrice = (TextView)this.findViewById(R.id.tv_activity_billing_price);
		tvDistance = (TextView)this.findViewById(R.id.tv_activity_billing_distance);
		
		btnWait = (Button)this.findViewById(R.id.btn_activity_billing_wait);
		btnStart = (Button)this.findViewById(R.id.btn_activity_billing_start);


		tsWaitHour = (TextSwitcher)this.findViewById(R.id.ts_activity_billing_wait_hour);
		tsUseHour = (TextSwitcher)this.findViewById(R.id.ts_activity_billing_used_hour);
		

		tsWaitMin = (TextSwitcher)this.findViewById(R.id.ts_activity_billing_wait_min);
		tsUseMin = (TextSwitcher)this.findViewById(R.id.ts_activity_billing_used_min);

		tsWaitSec = (TextSwitcher)this.findViewById(R.id.ts_activity_billing_wait_sec);
		tsUseSec = (TextSwitcher)this.findViewById(R.id.ts_activity_billing_used_sec);

	
		tsUseMin.setFactory(new MyViewFactory());
		tsWaitMin.setFactory(new MyViewFactory());

		tsUseHour.setFactory(new MyViewFactory());
		tsWaitHour.setFactory(new MyViewFactory());

		tsUseSec.setFactory(new MyViewFactory());
		tsWaitSec.setFactory(new MyViewFactory());


		// A non-zero yjamount is shown as the fixed price; with 0 the field shows "0" until the
		// first mileage update computes a fare.
		String s = (orderInfo.getYjamount() == 0) ? "0" : orderInfo.getYjamount()+"";
		tvPrice.setText(s);
		tvDistance.setText("0");
	}
	
	/**
	 * Creates at most one timer; later calls do nothing while mTimer is set, so pressing wait and
	 * start both reuse the same ticks.
	 */
	private void instanceTimer(){
		if(mTimer == null){
		mTimer = new Timer();
			mTimerTask = new TimerTask(){

				@Override
				public void run() {
					// Runs on the timer thread; the wait button text decides which counter the
					// tick goes to, so waiting and driving never count together.
					String btnWaitText = btnWait.getText().toString();
					if ("等待中...".equals(btnWaitText)) {
						UIHandler.sendEmptyMessage(msg_3);
					}else{
						UIHandler.sendEmptyMessage(msg_1);
					}
				}
				
			};
			// First tick after one second, then every second.
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
		
	}
	
	private void getValueFromIntent(){
		Serializable serializable =  getIntent().getSerializableExtra("orderInfo");
		orderInfo =(OrderInfo) serializable;
	}
	
	private void addListener(){
		btnStart.setOnClickListener(this);
		btnWait.setOnClickListener(this);
		// These watchers turn every programmatic setText on the buttons into a msg_5 restyle.
		btnStart.addTextChangedListener(new BtnStartTextWatcher());
		btnWait.addTextChangedListener(new BtnWaitTextWatcher());
		
	}
	
	private void showStartDJDialog(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle("提示");  
        builder.setMessage(message); 
        builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int id) {  
                    	// Command RWKS carries the driver number and the order id; the reply is
                    	// handled by StartTask.
                    	String cmdstr = CreateJsonCmd.createCmd("RWKS", getDriverBh(), new String[] { orderInfo.getOrderid()});
        				StartTask qt = new StartTask();
        				qt.execute(new String[] { cmdstr });
                    }  
                });
        builder.setNegativeButton("取消",  null);  
        builder.show();  
	}
	
	class MyViewFactory implements ViewSwitcher.ViewFactory{

		/**
		 * ViewSwitcher asks the factory for two children, so each switcher gets two of these white
		 * "00" labels to alternate between.
		 */
		public View makeView() {
			TextView tv = new TextView(DrivingActivity.this);	
			int textSize = DrivingActivity.this.getResources().getDimensionPixelSize(R.dimen.text_4);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(DrivingActivity.this.getResources().getColor(R.color.m_white));	
			tv.setText("00");

			return tv;
		}
		
	}

	Handler UIHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Read on every message; it is handed to calDJAmount with the formatted kilometres.
			int hour = getIntFromShared("sp_int_lasthour", 0);
			switch (msg.what) {
			
			case msg_1:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec, statisticalTime(1, true));
				break;
			case msg_2:
				// obj is a segment length in metres from onLocationChanged, already padded.
				double itemDis = (Double)msg.obj;
				distance += itemDis ;
				// The fare is computed from the rounded string, not the raw metres: 1234.5 m
				// becomes "1.2".
				String strDis = formatOneDecimal(distance/1000);
				tvDistance.setText(strDis);
				if (orderInfo.getYjamount() == 0) {
					tvPrice.setText(""+calDJAmount(hour, strDis));
				}else{
					tvPrice.setText("" + orderInfo.getYjamount());
				}
				break;
			case msg_3:
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec, statisticalTime(0, true));
				break;
			case msg_4:
				showToast("数据已恢复...");
				findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);
				MyDrivingHelp.getInstance().setUseTextSwitch(tsUseHour, tsUseMin, tsUseSec, statisticalTime(1 ,false));
				MyDrivingHelp.getInstance().setUseTextSwitch(tsWaitHour, tsWaitMin, tsWaitSec, statisticalTime(0 ,false));
				
				tvDistance.setText("" + distance) ;
				String strDis2 = formatOneDecimal(distance/1000);
				tvDistance.setText(strDis2) ;
				if (orderInfo.getYjamount() == 0) {
					tvPrice.setText(""+calDJAmount(hour, strDis2));
				}else{
					tvPrice.setText("" + orderInfo.getYjamount());
				}
				// The saved start and wait texts; setting them triggers the watchers, which
				// restore the button colours.
				String[] strs = (String[])msg.obj ;
				if (strs != null && strs.length == 2) {
					btnStart.setText(strs[0]);
					btnWait.setText(strs[1]);
				}
				// The timer starts before the gap is added, and fillTime runs after the wait text
				// is restored because it reads that text to pick the counter.
				instanceTimer();
				// Gap since the last save, e.g. saved at 1,000,000 ms and now 1,065,000 ms gives
				// 65 seconds added.
				long long_startTime = Long.parseLong(endTime);
				long long_endTime = new Date().getTime();
				int split_time = (int)((long_endTime - long_startTime)/1000);
				fillTime(split_time) ;
				break ;
		    case msg_5: //按钮文字改变，动态改变按钮的背景图片
		    	String text = msg.obj.toString() ;
		    	if ("开始代驾".equals(text)) {
		    		btnStart.setBackgroundResource(R.drawable.selector_btn_blue);
				}else if ("结束代驾".equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_red);
				}else if ("继续代驾".equals(text)) {
					btnStart.setBackgroundResource(R.drawable.selector_btn_green);
				}
		    	else if ("开始等待".equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_blue);
				}else if ("继续等待".equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_green);
				}else if ("等待中...".equals(text)) {
					btnWait.setBackgroundResource(R.drawable.selector_btn_yellow);
				}
		    	break ;
		    // Posted for every location callback, so a toast appears on each update.
		    case msg_test_null:
		    	showToast("location is null ... ");
		    	break ;
		    case msg_test_notnull:
		    	showToast("location not null ... ");
		    	break ;
			default:
				break;
			}
		};

	};

	class BtnStartTextWatcher implements TextWatcher{

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		/**
		 * Posting rather than restyling here lets the background change run after the current
		 * setText has finished.
		 */
		public void afterTextChanged(Editable s) {
			Message msg = UIHandler.obtainMessage() ;
			msg.obj = btnStart.getText().toString() ;
			msg.what = msg_5 ;
			UIHandler.sendMessage(msg) ;
		}
		
		
	}
	
	class BtnWaitTextWatcher implements TextWatcher{

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			Message msg = UIHandler.obtainMessage() ;
			msg.obj = btnWait.getText().toString() ;
			msg.what = msg_5 ;
			UIHandler.sendMessage(msg) ;
		}
		
		
	}
	
	/**
	 * timeType 0 is waiting and 1 is driving; the value returned is the one before the increment,
	 * so the first tick shows 0秒. With add false nothing is incremented.
	 */
	private String statisticalTime(int timeType , boolean add){
		int _time = 0 ;
		switch (timeType) {
		case 0:
			_time = waitTime ;
			waitTime += (add) ? 1 : 0 ;
			break;
		case 1:
			_time = djUseTime ;
			djUseTime += (add) ? 1 : 0 ;
			break;
		}
		// Each tick rewrites the database row, so a restart loses at most about a second of
		// counting.
		updateDatabase(false) ;
		// Example: 3725 s gives 1小时2分钟5秒; hours wrap at 24.
		int hor = (_time/3600)%24;
		int min = (_time/60)%60;
		int secd = _time%60;
		return new StringBuilder().append(hor).append("小时").
		append(min).append("分钟").append(secd).append("秒").toString();
		
		}
	/**
	 * Adds the whole gap to one counter, chosen by the current wait text; 0 leaves both unchanged.
	 */
	private void fillTime(int splitTime){
		if (splitTime == 0) return ;
		if ("等待中...".equals(btnWait.getText().toString())) {
			waitTime += splitTime ;
		}else{
			djUseTime += splitTime ;
		}
	}
	
	/**
	 * Sends the start command off the main thread behind a progress dialog, then applies the
	 * outcome on the main thread.
	 */
	class StartTask extends AsyncTask<String, Integer, String> implements StartCallBack{
		ProgressDialog proDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(DrivingActivity.this);  
			proDialog.setMessage("正在发送请求...");  
			proDialog.show(); 
		}
		@Override
		protected String doInBackground(String... arg0) {
			String info = null ;
			try {
				String urlHttp = getHttpUrl();
				// Any failure in the post or JSON parse leaves info null, which onPostExecute
				// treats as a network error.
				String strJson = CustomerHttpClient.post(urlHttp, arg0[0]);
				JSONObject jsonParser = new JSONObject(strJson);
				printUrl(urlHttp, arg0[0]);
				info = jsonParser.getString("result") ;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info ;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// null means no usable reply, "1" means the order was cancelled, and every other value
			// is taken as a successful start.
			if (result == null) {
				showToast("代驾开始失败，请检查网络，并重新提交！");
			}else if("1".equals(result)){
				showOrderCancleDialog();
			}
			else{
				startResult(true , btnWait.getText().toString());
				instanceTimer();
				// Stored in the new row and in every later save.
				baseFee = getBaseFee(true) ;
				MyDrivingHelp.getInstance().playMedia(DrivingActivity.this, R.raw.djksmusic);
				// A startTime already restored from the database is kept, so a resumed trip keeps
				// its original start.
				if (startTime == null) {
					startTime = new Date().getTime()+"";
				}
				findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);
				
				// The row is created only on the first successful start for this order; later
				// saves update it.
				boolean isExist = MyDrivingHelp.getInstance().isDataExist(DrivingActivity.this, orderInfo.getOrderid());
				if(! isExist ){
					MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(DrivingActivity.this) ;
					SQLiteDatabase database = dbHelper.getWritableDatabase() ;
					try {
						// Positional insert: its values must follow the table's column order,
						// which onResume also relies on when reading columns 1 to 10 by index.
						String insert = "insert into mileage_resume values(?, 0, " + baseFee + ", 0, 0, 0, 0, ?, '0', ?, ?, 0, 1);" ;
						database.execSQL(insert, new Object[] { String.valueOf(orderInfo.getOrderid()), startTime,
								btnStart.getText().toString(), btnWait.getText().toString() }) ;
						
					} catch (Exception e) {
						e.printStackTrace() ;
					}finally{
						try {
							dbHelper.close() ;
							database.close() ;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		@Override
		public void startResult(boolean suc,String strWait) {
			if (suc) {
				btnStart.setText("结束代驾");
				btnStart.setText("结束代驾");
				if (strWait.equals("等待中...")) {
					btnWait.setText("继续等待");
				}
			}
		}
		
	}
	public interface StartCallBack{
		public void startResult(boolean suc , String strWait);
		
	}
	
	/**保存当前计费进度到数据库*/
	private void updateDatabase(boolean isFinish){
		// A new helper is opened and closed on every call, including every timer tick.
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this) ;
		SQLiteDatabase database = dbHelper.getWritableDatabase() ;
		try {
			ContentValues values = new ContentValues() ;
			values.put("mileage", distance) ;
			values.put("baseFee", baseFee) ;
			values.put("driver_time", djUseTime) ;
			values.put("wait_time", waitTime) ;
			values.put("last_lat", lat1) ;
			values.put("last_lon", lon1) ;
			values.put("start_time", startTime) ;
			// end_time is always the save moment, which the restore uses to compute the gap.
			values.put("end_time", "" + (new Date().getTime())) ;
			values.put("text_start", btnStart.getText().toString()) ;
			values.put("text_wait", btnWait.getText().toString()) ;
			values.put("fee_dj", tvPrice.getText().toString()) ;
			// order_state 2 marks the finished trip, 1 a trip in progress.
			if (isFinish) {
				values.put("order_state", 2) ;
			}else{
				values.put("order_state", 1) ;
			}

			// With no row for this order, nothing is written.
			database.update("mileage_resume", values,
					"order_id = ?", new String[] { String.valueOf(orderInfo.getOrderid()) }) ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}finally{
			try {
				dbHelper.close() ;
				database.close() ;
			} catch (Exception e) {
				e.printStackTrace() ;
			}
		}
	}
	
	/**
	 * Adds mileage only when the start button reads neither 开始代驾 nor 继续代驾, i.e. while driving;
	 * positions during waiting do not move lat1/lon1.
	 */
	@Override
	public void onLocationChanged(Location location) { 
		String text_wait = btnWait.getText().toString() ;
		String text_start = btnStart.getText().toString() ;
		
		if(location == null){
			UIHandler.sendEmptyMessage(msg_test_null) ;
		}else{
			UIHandler.sendEmptyMessage(msg_test_notnull) ;
		}
		
		if (location == null && "开始代驾".equals(text_start)) {
			locationState = LOCATION_UNABLE ;
		}else if (location != null) {
			
			locationState = LOCATION_ABLE ;
			// The points set here are replaced by lat1/lon1 in the driving branch before any
			// distance is measured.
			if ("等待中...".equals(text_wait)) {
				lat2 = location.getLatitude() ;
				lon2 = location.getLongitude() ;
			}else if("开始代驾".equals(text_start) || "继续代驾".equals(text_start)){
				
			}else { //代驾中
				// The segment starts at the last driving position, so movement made while waiting
				// is counted in the first segment after driving resumes.
				lon2 = lon1 ;
				lat2 = lat1 ;
				// First driving position ever: both ends are the same point and the segment length
				// is 0.
				if (lon2 == 0.0 && lat2 == 0.0) { //如果是第一次获取到数据
					lat2 = location.getLatitude() ;
					lon2 = location.getLongitude() ;
				}
				lat1 = location.getLatitude() ;
				lon1 = location.getLongitude() ;
				
				double itemDis = MyDrivingHelp.GetShortDistance(lon1, lat1, lon2, lat2) ;
				
				WriteTxtToSDCard.getInstance().writer("定位成功,距离间隔：" + itemDis + "米" , WriteTxtToSDCard.Type.Log) ;
				// Adds 0.3 m per full 10 m, e.g. 25 m becomes 25 + 2 × 0.3 = 25.6 m.
				itemDis += ((int)(itemDis/10.0)) * 0.3 ;
				Message msg = UIHandler.obtainMessage(msg_2,itemDis) ;
				UIHandler.sendMessage(msg) ;
			}
		}else{
			WriteTxtToSDCard.getInstance().writer("没有收到GPS数据 ...", WriteTxtToSDCard.Type.Log) ;
		}
		
	}
	
	/**
	 * Always one decimal place; DecimalFormat follows the device locale, so grouping and decimal
	 * separators can vary.
	 */
	private String formatOneDecimal(double d){
		DecimalFormat dim = new DecimalFormat() ;
		dim.setMinimumFractionDigits(1);
		dim.setMaximumFractionDigits(1);
		String dd = dim.format(d) ;
		return dd ;
	}
	
	@Override
	protected void onDestroy() {
		// The wake lock and GPS updates are tied to this activity's lifetime.
		mWakeLock.release() ;
		gpsManager.stop() ;
		// The timer stops with the screen; a new screen resumes the trip from mileage_resume.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed so the trip screen cannot be left by the key; the top-bar back button
		// is hidden once a trip or wait begins.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true ;
		}else{
			return false ;
		}
	}
	
	/**
	 * Drives the button-text state machine; every change made here feeds the watchers and the
	 * timer's choice of counter.
	 */
	private void myButtonOnClick(Button button){
		String text_start = btnStart.getText().toString() ;
		String text_wait = btnWait.getText().toString() ;
		
		if (button.equals(btnStart)) {
			
			// Ending is checked before the GPS test, so a trip can always be ended.
			if ("结束代驾".equals(text_start)) {
				showEndDialog() ;
			}
			else if (!isGPSEnable()) {
				showToast("请先开启GPS");
				Intent myIntent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
				startActivity(myIntent); 
			}
			else if ("开始代驾".equals(text_start)) {
				// Starting is still offered without a fix, only with a warning about mileage
				// error. locationState is used for nothing else.
				if (locationState == LOCATION_ABLE) {
					showStartDJDialog("确定开始代驾?") ;
				}else {
					showStartDJDialog("GPS未锁定，继续代驾可能会造成里程计算误差，确定开始代驾?") ;
				}
			}else if ("继续代驾".equals(text_start)) { 
				// Resuming driving from a wait only changes texts; the already running timer then
				// counts driving.
				btnStart.setText("结束代驾");
				if (text_wait.equals("等待中...")) {
					btnWait.setText("继续等待");
				}
				
			}
		}else if (button.equals(btnWait)) {
			if ("开始等待".equals(text_wait)) {
				// Waiting may begin before driving has started, which starts the timer at that
				// moment.
				instanceTimer();
				btnWait.setText("等待中...");
				if(text_start.equals("结束代驾")){
					btnStart.setText("继续代驾");
				}
			}
			else if("等待中...".equals(text_wait)){
			}else if ("继续等待".equals(text_wait)) {
				// Returning to a wait also only changes texts; the timer switches counters on its
				// next tick.
				btnWait.setText("等待中...");
				if(text_start.equals("结束代驾")){
					btnStart.setText("继续代驾");
				}
			}
		}
		
	}
	
	private void showEndDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle("提示");  
        builder.setMessage("结束代驾?"); 
        builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int id) {  
                    	MyDrivingHelp.getInstance().playMedia(DrivingActivity.this, R.raw.djjsmusic);
                    	// Stops the ticks before the final save in gotoFillFee, so the counters no
                    	// longer move.
                    	mTimer.cancel() ;
                    	mTimerTask.cancel() ;
						gotoFillFee();
                    }  
                });  
        builder.setNegativeButton("取消",  null);  
        builder.show();  
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_billing_wait:
			findViewById(R.id.btn_include_topbar_back).setVisibility(View.GONE);
			myButtonOnClick(btnWait) ;
			break;
		case R.id.btn_activity_billing_start:
			// Each press of the start button stores the string "null" under sp_guest_loc.
			writeObjectToShared("sp_guest_loc", "null");
			myButtonOnClick(btnStart) ;
			break;
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_include_topbar_navi_1:
			MyDrivingHelp.getInstance().showInfoDialog(this, btnWait, btnStart, orderInfo,this);
			break;
		case R.id.tv_listitem_myorder_docall:
			takePhone(orderInfo.getTel());
			break;
		case R.id.tv_listitem_myorder_chdrive:
			takePhone(getString(R.string.service_phone));
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restores only when a row exists and no timer runs, so returning to a live screen does
		// not reload over running counters.
		boolean needResume = MyDrivingHelp.getInstance().isDataExist(this, orderInfo.getOrderid()) ;
		MyLog.d(TAG, "onResume in ... " + " 恢复 == " + (needResume ? "需要" : "不需要"));
		if (needResume && mTimer == null) { //数据库内有数据，并没有开启计时器，需要重新计费
			MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this) ;
			SQLiteDatabase database = dbHelper.getWritableDatabase() ;
			String query = "select * from mileage_resume where order_id = ?;" ;
			Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(orderInfo.getOrderid()) }) ;
			try {
				if (cursor.moveToFirst()) { //之前代驾过
					// Column indices follow the insert order used by StartTask.
					distance = cursor.getDouble(1) ;
					baseFee = cursor.getInt(2) ;
					djUseTime = cursor.getInt(3) ;
					waitTime = cursor.getInt(4) ;
					lat1 = cursor.getDouble(5) ;
					lon1 = cursor.getDouble(6) ;
					startTime = cursor.getString(7) ;
					endTime = cursor.getString(8) ;
					
					String[] strs = new String[] { cursor.getString(9) , cursor.getString(10) } ;
					// Posted so the restore runs on the main thread after onResume returns.
					Message msg = UIHandler.obtainMessage() ;
					msg.obj = strs ;
					msg.what = msg_4 ;
					UIHandler.sendMessage(msg) ;
				}
				
			} catch (Exception e) {
				e.printStackTrace() ;
			}finally{
				try {
					cursor.close() ;
					dbHelper.close() ;
					database.close() ;
				} catch (Exception e) {
					e.printStackTrace() ;
				}
			}
		}
	}
	
	
	private void showOrderCancleDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle("提示");  
        builder.setMessage("代驾开始失败，订单已被取消！"); 
        builder.setCancelable(false);
        builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int id) {  
                    	// The non-cancelable dialog clears the static order list and broadcasts
                    	// ORDER_LIST before closing the screen.
                    	MyReceiver.orderList = null;
        				Intent intent = new Intent();
        				intent.setAction("android.intent.action.ORDER_LIST");
        				sendBroadcast(intent);
                    	finish();
                    }  
                });  
        builder.show();  
	}
	
	private void gotoFillFee(){
		BillingInfo billingInfo = new BillingInfo();
		// Distance and amount are passed as the displayed strings, not the raw values.
		billingInfo.setDistance(tvDistance.getText().toString());
		billingInfo.setAmount(tvPrice.getText().toString());
		billingInfo.setOrderid(orderInfo.getOrderid());

		billingInfo.setDjTime(djUseTime);
		billingInfo.setWaitTime(waitTime);
		billingInfo.setStartTime(startTime);
		billingInfo.setEndTime("" + (new Date().getTime()));
		billingInfo.setYjamount(orderInfo.getYjamount());
		billingInfo.setSettleMode(orderInfo.getSettleMode());
		billingInfo.setBillingMode(orderInfo.getBillingmode());
		billingInfo.setUserType(orderInfo.getUserType());
		billingInfo.setPlate(orderInfo.getPlate());
		billingInfo.setPlate_num(orderInfo.getPlate_num());
		billingInfo.setRemark(orderInfo.getRemark());
		billingInfo.setMmb_card(orderInfo.getMmb_card());
		billingInfo.setCompanyClientName(orderInfo.getCompanyClientName());
		// Saves the final state as finished before leaving, so a later onResume for this order
		// still finds the row.
		updateDatabase(true) ;
		Intent intent = new Intent(this, FillFeeActivity.class);
		intent.putExtra("BillingInfo", billingInfo);
		startActivity(intent);
		finish() ;
	}
}
