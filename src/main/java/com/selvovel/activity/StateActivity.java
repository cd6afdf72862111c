/*
 * Shows a driver's status screen: yesterday's and this month's income, balance, rating, avatar,
 * last location and an online/offline badge, and lets the driver switch push messages and
 * return-trip mode. On creation it starts DogService, fills the views from shared preferences and
 * posts a message to mHandler, which fetches income on ThreadPool and sets the three income views
 * back on the main thread. A broadcast receiver registered in onStart reacts to connectivity,
 * phone-state, notice and location broadcasts, and plays a repeating voice alert through the
 * shared disConnectPlayer field while the network is down. Manual refresh and the return-trip
 * toggle each run as an AsyncTask that posts a JSON command and updates the views in
 * onPostExecute.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.receiver.PhoneStateReceiver;
import com.selvovel.service.DogService;
import com.selvovel.util.AsyncBitmapLoader;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.ThreadPool;

import java.util.Date;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StateActivity extends BaseActivity implements View.OnClickListener,
		TagAliasCallback, AsyncBitmapLoader.ImageCallBack {

	private RatingBar ratingBar;
	private ImageView imgAvatar;
	private RelativeLayout rLay1, rLay2, rLay3, rLayWorkInfo;
	private TextView tv1, tv2, tv3;
	/**
	 * Static so the static changeUIInfo can reach them; they hold the views of whichever instance
	 * last ran init.
	 */
	private static TextView tvUpTime, tvLocAddr, tvName;
	private Button btnRight, btnOnLine, btnBackToCity;
	private CheckBox cbox;
	private MediaPlayer disConnectPlayer;
	private MyBroadcastReceiver receiver;
	protected static final int UPDATE_TEXT = 0;
	/**
	 * Kept in a static field, so the Intent used to start DogService can be read without an
	 * instance of this activity.
	 */
	public static Intent dogService;
	/**
	 * HANDLER_MSG_GETINCOME starts the background income fetch; msg_1 carries a Bitmap in msg.obj
	 * for the avatar.
	 */
	final int HANDLER_MSG_GETINCOME = 3004, msg_1 = 1;
	/**
	 * Completions seen by the disconnect alert since it last reached its limit; reset to 0 only
	 * when the alert stops itself at ten.
	 */
	private int repeatCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state);
		init();
		addListener();
		cbox = (CheckBox) findViewById(R.id.cbox_activity_state_jpush);
		// Checked before the listener is attached, so opening the screen does not itself call
		// JPush.
		cbox.setChecked(true);
		cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Push is resumed and re-registered only if it was stopped earlier; otherwise
					// only the alias is set again.
					if (JPushInterface.isPushStopped(getApplicationContext())) {
						JPushInterface.resumePush(getApplicationContext());
						JPushInterface.register(getApplicationContext());
					}
					// The driver number becomes the push alias; the outcome arrives later in
					// gotResult.
					JPushInterface.setAlias(getApplicationContext(),
							getDriverBh(), StateActivity.this);
				} else {
					JPushInterface.stopPush(getApplicationContext());

				}
			}
		});
	}

	private void init() {
		// Starts DogService on every creation of this activity, before any view is looked up.
		openService();
		initTopBar("我的状态", null, null, null);
		btnRight = (Button) findViewById(R.id.btn_include_topbar_navi_1);
		btnBackToCity = (Button) findViewById(R.id.btn_activity_state_backtocity);

		btnRight.setBackgroundResource(R.drawable.ic_refresh);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		rLay1 = (RelativeLayout) findViewById(R.id.rlay_activity_state_1);
		rLay2 = (RelativeLayout) findViewById(R.id.rlay_activity_state_2);
		rLay3 = (RelativeLayout) findViewById(R.id.rlay_activity_state_3);
		rLayWorkInfo = (RelativeLayout) findViewById(R.id.rlay_activity_state_workinfo);
		tv1 = (TextView) findViewById(R.id.tv_activity_state_income_yestoday);
		tv2 = (TextView) findViewById(R.id.tv_activity_state_income_thismonth);
		tv3 = (TextView) findViewById(R.id.tv_activity_state_balance);
		btnOnLine = (Button) findViewById(R.id.btn_activity_state_online);
		tvUpTime = (TextView) findViewById(R.id.tv_activity_state_update_time);
		tvLocAddr = (TextView) findViewById(R.id.tv_activity_state_location_address);
		tvName = (TextView) findViewById(R.id.tv_activity_main_name);
		tvName.setText(getStringFromShared("str_username", "状态"));
		imgAvatar = (ImageView) findViewById(R.id.img_activity_state_avatar);
		ratingBar = (RatingBar) findViewById(R.id.rating_activity_state);
		TextView tvNoticeCount = (TextView) getWindow().getContainer()
				.findViewById(R.id.tv_notice_count);
		// The badge is visible only for a nonzero stored count; the UPDATE_NOTCIE broadcast shows
		// it again later.
		int count = getIntFromShared("int_unread_notice", 0);
		if (count == 0) {
			tvNoticeCount.setVisibility(View.GONE);
		} else {
			tvNoticeCount.setVisibility(View.VISIBLE);
		}
		int rating = getIntFromShared("int_driverlevel", 5);
		// The stored level is halved for the star bar, e.g. the default 5 shows 2.5 stars and 10
		// shows 5.
		ratingBar.setRating((float) (rating / 2.0));
		// 绑定头像
		String avatarUrl = getStringFromShared("sp_str_avatarurl", "null");
		// "null" is the default passed above, so the avatar is loaded only when a URL was stored.
		if (!"null".equals(avatarUrl)) {
			String imgUrl = getResources().getString(R.string.url_img)
					+ avatarUrl;
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// A non-null return is shown at once; otherwise the imageLoad callback below is the
			// path that can set the avatar.
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(imgAvatar, imgUrl,
					this);
			if (bitmap != null) {
				imgAvatar.setImageBitmap(bitmap);
			}
		}
		// Sending rather than fetching here keeps the network call off onCreate; the handler hands
		// it to ThreadPool.
		mHandler.sendEmptyMessage(HANDLER_MSG_GETINCOME);
	}

	private void addListener() {
		rLay1.setOnClickListener(this);
		rLay2.setOnClickListener(this);
		rLay3.setOnClickListener(this);
		rLayWorkInfo.setOnClickListener(this);
		btnBackToCity.setOnClickListener(this);
	}

	// 将获取的的收入数组置入到控件中
	private void changInCome(String[] arrays) {
		// Index 0 goes to yesterday's income, 1 to this month, 2 to balance; extra entries are
		// ignored and a shorter array leaves the remaining views unchanged.
		if (arrays != null) {
			for (int i = 0; i < arrays.length; i++) {
				if (i == 0) {
					tv1.setText(arrays[i]);
				} else if (i == 1) {
					tv2.setText(arrays[i]);
				} else if (i == 2) {
					tv3.setText(arrays[i]);

				}
			}
		} else {
			return;
		}
	}

	/**
	 * Static because it only touches the static views; it is called from the receiver when a
	 * location broadcast arrives.
	 */
	private static void changeUIInfo(String date, String strAddr) {
		tvUpTime.setText(date);
		tvLocAddr.setText(strAddr);
	}

	private void openService() {
		dogService = new Intent();
		dogService.setAction("com.selvovel.service.DogService");
		dogService.setClass(this, DogService.class);
		startService(dogService);
	}

	// 获取订单数量
	public int getOrderCount() {
		// Returns 0 when offline or when the reply is null or empty, and 1 for any other reply;
		// the reply body is not parsed for a number.
		int count = 0;
		if (isNetWorkAvailable(this)) {
			String getOrderCmd = CreateJsonCmd
					.createCmd("DDXX", getDriverBh(), null);
			String urlHttp = getHttpUrl();
			String strJson = CustomerHttpClient.post(urlHttp, getOrderCmd);
			if ("".equals(strJson) || strJson == null) {

			} else {
				count++;
			}
		}
		return count;
	}

	public void showDialog(String msg, final String op) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setTitle("消息")
				.setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 通过系统intent跳入到网络或定位设置界面

						try {
							// Only "opennet" and "opengps" open a settings screen; any other op
							// does nothing, and a null op throws inside the try and is only
							// logged.
							if (op.equals("opennet")) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);
							} else if (op.equals("opengps")) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	// 未联网状态下循环语音
	private void playDisConnectMedia(int rawID) {
		// Looping is off because replays are driven by the completion listener, which adds a
		// one-second pause and a count. Completions 1 to 10 each restart the clip. On the 11th
		// completion the player is stopped, released and the counter reset, so the clip is heard
		// eleven times in full. A player still there from an earlier alert is released first.
		breakPlayer();
		disConnectPlayer = MediaPlayer.create(this, rawID);
		disConnectPlayer.setLooping(false);
		disConnectPlayer.start();
		disConnectPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The one-second pause is a delayed post, so the main thread does not wait.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (disConnectPlayer!=null) {
									disConnectPlayer.start();
									if (repeatCount++==10) {
										disConnectPlayer.stop();
										disConnectPlayer.release();
										disConnectPlayer = null;
										repeatCount=0;
									}
								}
							}
						}, 1000);
					}
				});
	}

	/**
	 * Stops and releases the alert player and clears the field, so later null checks treat the
	 * alert as finished.
	 */
	private void breakPlayer() {
		if (disConnectPlayer != null) {
			disConnectPlayer.stop();
			disConnectPlayer.release();
			disConnectPlayer = null;
		}
	}

	// 根据状态改变控件内容
	private void changeUIByState(boolean isOnLine) {
		// Offline is set first and replaced only when online, so the badge always ends in one of
		// the two states.
		btnOnLine.setBackgroundResource(R.drawable.ic_offline);
		if (isOnLine) {
			btnOnLine.setBackgroundResource(R.drawable.ic_online);
		}
	}

	// jsonStr转换成String数组
	private String[] json2Array(String strJson) {
		// Always returns three entries; if reading the value or any of the three keys fails, all
		// three become "0", so the views show zeros rather than stale text.
		String[] result = new String[3];
		JSONTokener jsonTokener = new JSONTokener(strJson);
		try {
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			result[0] = jsonObject.getString("yesterdayincome");
			result[1] = jsonObject.getString("monthincome");
			result[2] = jsonObject.getString("balance");
		} catch (Exception e) {
			e.printStackTrace();
			result[0] = "0";
			result[1] = "0";
			result[2] = "0";
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check keeps the receiver from being registered twice when onStart runs again
		// after the activity was stopped.
		if (receiver == null) {
			receiver = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.addAction("android.intent.action.UPDATE_NOTCIE");
			filter.addAction("android.intent.action.LOCATION_SUCCESS");
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration in onStart; the receiver field is not cleared here.
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;
		switch (v.getId()) {
		// The refresh button spins and starts a RefreshTask; the task shows its own progress
		// dialog.
		case R.id.btn_include_topbar_navi_1:
			Animation refreshAnim = AnimationUtils.loadAnimation(this,
					R.anim.refresh);
			btnRight.startAnimation(refreshAnim);
			new RefreshTask().execute();
			break;
		case R.id.rlay_activity_state_workinfo:
			intent = new Intent(this, MyCommentActivity.class);
			// The current income and balance are passed on as text, so the next screen gets
			// whatever these views show now.
			intent.putExtra("balance", tv3.getText().toString());
			intent.putExtra("income_yestoday", tv1.getText().toString());
			intent.putExtra("income_month", tv2.getText().toString());
			break;
		case R.id.rlay_activity_state_3:
			intent = new Intent(this, TransLog1Activity.class);
			intent.putExtra("title", getResources().getString(R.string.balance));
			break;
		case R.id.rlay_activity_state_1:
			intent = new Intent(this, MyInComeActivity.class);
			intent.putExtra("title",
					getResources().getString(R.string.income_yestoday));
			break;
		case R.id.rlay_activity_state_2:
			intent = new Intent(this, MyInComeActivity.class);
			intent.putExtra("title",
					getResources().getString(R.string.income_thismonth));
			break;
		case R.id.btn_activity_state_backtocity:
			// A label of "返程" means return trip is off, so 1 asks to start it; any other label
			// sends 0 to end it.
			int t = btnBackToCity.getText().toString().equals("返程") ? 1 : 0;
			new SAMEDESTask(t).execute();
			break;

		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}

	}

	@Override
	protected void onResume() {
		// For drivers flagged as regular the income panel is hidden; it is never shown again here
		// once hidden.
		if (getBooleanFromShared("sp_is_regular", false)) {
			findViewById(R.id.linear_activity_state_income).setVisibility(
					View.GONE);
		}
		super.onResume();
	}

	@Override
	public void gotResult(int result, String alias, Set<String> tags) {
		// JPush reports 0 for a successful alias call; any other code is shown as an error.
		if (result == 0) {
			showToast("极光推送  重置成功!");
		} else {
			showToast("极光推送  开启错误!");
		}
	}

	// 头像异步回调函数
	@Override
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
		// Sets imgAvatar directly, whatever ImageView the loader passes in.
		if (bitmap != null) {
			imgAvatar.setImageBitmap(bitmap);
		}
	}

	/**
	 * Created on the main thread with the activity, so its messages and posted runnables run where
	 * views may be changed.
	 */
	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				imgAvatar.setImageBitmap((Bitmap) msg.obj);
				break;
			case HANDLER_MSG_GETINCOME:
				// 获取收入信息并更新控件: the request runs on the pool, the views are set back here.
				ThreadPool.execTread(new Runnable() {
					@Override
					public void run() {
						// Runs on a pool thread; the views are only touched in the runnable posted
						// back through mHandler.
						String cmd = CreateJsonCmd.createCmd("INCOMESTATISTICS",
								getDriverBh(), null);
						String urlHttp = getHttpUrl();
						String strJson = CustomerHttpClient.post(urlHttp, cmd);
						final String[] strs = json2Array(strJson);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								changInCome(strs);
							}
						});
					}
				});
				break;

			default:
				break;
			}
		}

	};

	// 网络、电话状态及通知广播接收器
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any phone state change stops the disconnect alert, so it does not play over a call.
			if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				breakPlayer();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Reconnection shows the online badge and releases any alert player, whether or
				// not it is still playing.
				if (isNetWorkAvailable(StateActivity.this)) {
					changeUIByState(true);
					if (disConnectPlayer != null) {
						if (disConnectPlayer.isPlaying()) {
							disConnectPlayer.stop();
						}
						disConnectPlayer.release();
						disConnectPlayer = null;
					}
				} else {
					changeUIByState(false);
					// No alert starts while PhoneStateReceiver reports a call; each disconnect
					// broadcast otherwise restarts the alert from the beginning.
					if (!PhoneStateReceiver.iscalling) {
						playDisConnectMedia(R.raw.networkoff);
					}
				}
			} else if (action.equals("android.intent.action.UPDATE_NOTCIE")) {
				TextView tvNoticeCount = (TextView) getWindow().getContainer()
						.findViewById(R.id.tv_notice_count);
				tvNoticeCount.setVisibility(View.VISIBLE);
			} else if (action.equals("android.intent.action.LOCATION_SUCCESS")) {
				// The update time is the phone's clock when the broadcast arrives, not a time sent
				// with it.
				changeUIInfo(new Date().toLocaleString(), intent.getStringExtra("strAddr"));
			}
		}

	}

	// 异步刷新
	class RefreshTask extends AsyncTask<Integer, Integer, String[]> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(StateActivity.this);
			proDialog.setMessage("刷新中...");
			proDialog.show();
		}

		@Override
		protected String[] doInBackground(Integer... integers) {
			// Stays null only if an exception is thrown before json2Array returns; a reply
			// json2Array cannot read still gives three "0" entries.
			String[] string = null;
			try {
				String cmd = CreateJsonCmd.createCmd("INCOMESTATISTICS",
						getDriverBh(), null);
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmd);
				printUrl(urlHttp, cmd);
				string = json2Array(strJson);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return string;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// The dialog is dismissed and the toast shown even when the result is null.
			proDialog.dismiss();
			showToast("刷新完成!");

			if (result != null) {
				changInCome(result);
			}
		}

	}

	// 异步回程传送状态
	class SAMEDESTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;
		/**
		 * 1 starts the return trip and 0 ends it, as chosen by the button label in onClick.
		 */
		int type = 1;

		SAMEDESTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(StateActivity.this);
			proDialog.setMessage("返程状态切换中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String string = null;
			try {
				String cmd = CreateJsonCmd.createCmd("SAMEDES", getDriverBh(),
						new String[] { type + "" });

				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmd);
				printUrl(urlHttp, cmd);
				// Any failure to post or to read "result" leaves the value null, which
				// onPostExecute reports as a failed switch.
				string = new JSONObject(strJson).getString("result");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return string;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// "0" switches the button, the return-city marker and the stored flag; "1" shows a
			// failure toast; any other value changes nothing and shows no message.
			if (result != null) {
				if (type == 1) {
					if (result.equals("0")) {
						findViewById(R.id.btn_activity_state_backcity)
								.setVisibility(View.VISIBLE);
						btnBackToCity
								.setBackgroundResource(R.drawable.selector_btn_red);
						btnBackToCity.setText("结束返程");
						writeObjectToShared("sp_is_backtocity", true);
					} else if (result.equals("1")) {
						showToast("状态切换失败");
					}
				} else if (type == 0) {
					if (result.equals("0")) {
						findViewById(R.id.btn_activity_state_backcity)
								.setVisibility(View.GONE);
						btnBackToCity
								.setBackgroundResource(R.drawable.selector_btn_blue);
						btnBackToCity.setText("返程");
						writeObjectToShared("sp_is_backtocity", false);
					} else if (result.equals("1")) {
						showToast("状态切换失败");
					}
				}
			} else {
				showToast("状态切换失败");
			}
		}

	}
}
