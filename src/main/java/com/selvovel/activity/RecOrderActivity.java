/*
 * Shows one incoming order at a time from the shared MyReceiver.orderList queue, with its start
 * address, a countdown, a vibration and a ring, and sends the driver's answer to the server.
 * refresh loads an order from an intent and starts a timer whose ticks reach UIHandler. Accepting
 * runs AcceptTask. Refusing, or letting the count run out, posts a refusal and calls
 * checkMissOrder, which drops the head of the queue and then shows the next fresh order or
 * finishes. Each path stops the timer, ring and vibration through cancleTimer before the next
 * refresh starts new ones.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.model.Order;
import com.selvovel.receiver.MyReceiver;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;
import com.selvovel.util.ThreadPool;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** 收到订单后的界面 */
public class RecOrderActivity extends BaseActivity {
	TextView tvAddr;
	TextView tvSeconds;
	Button btnAccept;
	Button btnRefusal;
	/**
	 * Seconds left in the countdown; refresh resets it to INT_SECONDS, and each msg_1 tick lowers
	 * it by one on the main thread.
	 */
	int SECONDS = 0;
	final int INT_SECONDS = 50;
	/**
	 * Message codes for UIHandler: msg_1 is a countdown tick carrying the order id, and msg_2 is a
	 * failed accept request.
	 */
	final int msg_1 = 1;
	final int msg_2 = 2;
	/**
	 * Sent as the "flag" extra when returning to MainActivity after an accept or a failed request.
	 */
	final int msg_refusal = -1;
	/**
	 * Holds the vibrator of the latest startVib so stopVib can cancel it; it is null once
	 * cancelled.
	 */
	Vibrator vib;

	/**
	 * Replaced on every refresh; cancleTimer cancels the current pair so the countdown of an
	 * earlier order stops firing.
	 */
	Timer timer;
	TimerTask timerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);
		init();
	}

	private void init() {
		initTopBar("新订单", null, null, null);
		tvAddr = (TextView) findViewById(R.id.tv_activity_recorder_addr);
		tvSeconds = (TextView) findViewById(R.id.tv_activity_recorder_seconds);
		btnAccept = (Button) findViewById(R.id.btn_activity_recorder_accept);
		btnRefusal = (Button) findViewById(R.id.btn_activity_recorder_refusal);

		// The launching intent carries the first order as the "msg" (start address) and "orderid"
		// extras.
		refresh(getIntent());
	}

	/** 震动 */
	private void startVib(long[] pattern, int count) {
		vib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		// The second argument of vibrate is the index at which the pattern repeats, not a count.
		vib.vibrate(pattern, count);
	}

	/** 检查接收的订单是否失效 */
	private void checkMissOrder() {
		/** 删除第一条订单,然后判断下一条订单 */
		deleteFirstMissOrder();

		// deleteFirstMissOrder sets the list to null when it held at most one order, so null here
		// means nothing is left and the screen closes.
		if (MyReceiver.orderList == null) {
			finish();
		} else {

			Order obj = MyReceiver.orderList.get(0);
			String addr = obj.getStartAddr();
			String orderId = obj.getOrderId();
			// A millisecond time stamp, compared with System.currentTimeMillis to age the order.
			long pastTime = obj.getCurrentTime();
			/** 超过2分钟的订单视为失效 */
			if (System.currentTimeMillis() - pastTime >= 2 * 60 * 1000) {
				// Too old (at least 120000 ms, so an order 130 s old is skipped): recursing
				// deletes this head and tests the next one, so a run of stale orders is passed
				// over until a fresh order or an empty queue is found.
				checkMissOrder();

			} else {
				// Builds the same extras as the launching intent, so refresh reads both the same
				// way.
				Intent intent = new Intent();
				intent.putExtra("msg", addr);
				intent.putExtra("orderid", orderId);
				refresh(intent);
			}
		}
	}

	/** 删除第一条订单, 如果集合中只有1条订单,清空集合 */
	private void deleteFirstMissOrder() {

		if (MyReceiver.orderList == null) {
			finish();
		} else {
			/** 订单集合中只有1条 */
			if (MyReceiver.orderList != null
					&& MyReceiver.orderList.size() <= 1) {
				// With one or zero orders, the head is the last, so the list is dropped to null
				// rather than left empty; the callers test only for null.
				MyReceiver.orderList = null;
			} else {
				/** 订单集合中有多条 */
				MyReceiver.orderList.remove(0);
			}
		}

	}

	/** 刷新界面 */
	private void refresh(Intent intent) {
		MyLog.d("refresh -- intent -- exec -->>");

		SECONDS = INT_SECONDS;
		int count = 27;
		// With count 27 as the repeat index, 54 entries of 1000 ms alternate one second off and
		// one second on, and after the first pass the pattern loops from entry 27 until stopVib
		// cancels it.
		long[] pattern = new long[count * 2];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1000l;
		}
		startVib(pattern, count);
		tvAddr.setText(intent.getStringExtra("msg"));

		final String orderid = intent.getStringExtra("orderid");

		// Both buttons get a listener bound to this order's id, which replaces the listeners of
		// the previous order; onClick tells the buttons apart by view id.
		btnAccept.setOnClickListener(new MyOnClickListener(orderid));
		btnRefusal.setOnClickListener(new MyOnClickListener(orderid));

		/** 铃声 */
		/** 停止正在播放的 */
		if (MyApplication.mediaPlayer != null
				&& MyApplication.mediaPlayer.isPlaying()) {
			// A ring still playing from an earlier order is stopped and released, so the shared
			// field holds only one player.
			MyApplication.mediaPlayer.stop();
			MyApplication.mediaPlayer.release();
			MyApplication.mediaPlayer = null;
		}
		MyApplication.mediaPlayer = MediaPlayer.create(RecOrderActivity.this,
				R.raw.neworder);
		// create returns a prepared player, and stop moves it to the stopped state, from which
		// prepare is needed before start. If create returned null, prepare throws and the catch
		// leaves the order silent.
		try {
			if (MyApplication.mediaPlayer != null) {
				MyApplication.mediaPlayer.stop();
			}
			MyApplication.mediaPlayer.prepare();
			MyApplication.mediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

		/** 开启定时器 */
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = msg_1;
				msg.obj = orderid;
				UIHandler.sendMessage(msg);
			}
		};
		// The first tick comes after one second, then one every second. The task runs on the
		// Timer's thread, so it only posts msg_1. Trace: ticks 1 to 50 show 49 down to 0, and tick
		// 51 finds SECONDS at 0 and refuses.
		timer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * 倒计时,超时自动拒接;网络请求失败时提示
	 */
	Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				if (SECONDS == 0) {
					refusalOrder((String) msg.obj);
				} else {
					tvSeconds.setText("" + (--SECONDS));
				}
				break;
			case msg_2:
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						RecOrderActivity.this);
				builder.setTitle("提示");
				builder.setMessage("当前网络不稳定,数据请求失败!");
				builder.setCancelable(false);
				// After a failed accept the queue is already cleared in onPostExecute, so the only
				// way out is back to MainActivity.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(RecOrderActivity.this,
								MainActivity.class);
						intent.putExtra("flag", msg_refusal);
						RecOrderActivity.this.startActivity(intent);
						RecOrderActivity.this.finish();

					}
				});
				builder.show();
				break;

			}
		}
	};

	private void stopVib() {
		// A second call finds vib null and returns.
		if (vib != null) {
			vib.cancel();
			vib = null;
		}
	}

	public void cancleTimer() {
		// Stops and releases the shared ring player, stops vibration and cancels the countdown; it
		// runs before every answer and from onDestroy.
		if (MyApplication.mediaPlayer != null) {
			MyApplication.mediaPlayer.stop();
			MyApplication.mediaPlayer.release();
			MyApplication.mediaPlayer = null;
		}
		stopVib();
		timer.cancel();
		timerTask.cancel();
	}

	@Override
	protected void onDestroy() {
		// A screen closed before the driver answers stops its countdown, vibration and ring.
		cancleTimer();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key only shows a prompt and is not passed to the superclass, so the driver
			// has to accept or refuse.
			showToast("请选择接单/拒接!");
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void refusalOrder(final String orderid) {
		// The refusal is sent on a pool thread and its reply is only logged; the screen moves on
		// without waiting for it.
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String cmdstr = CreateJsonCmd.createCmd(
							"NORESP", getDriverBh(),
							new String[] { orderid });
					String result = CustomerHttpClient.post(getHttpUrl(),
							cmdstr);
					MyLog.d("拒接处理结果 == " + result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ThreadPool.execTread(thread);
		showToast("订单已拒接");
		// Stops this order's countdown and ring before checkMissOrder may call refresh, which
		// starts new ones.
		cancleTimer();

		checkMissOrder();
	}

	class MyOnClickListener implements View.OnClickListener {
		String orderId;

		MyOnClickListener(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_activity_recorder_accept:
				// The countdown stops before the request, so a timeout cannot refuse an order that
				// is already being accepted.
				cancleTimer();
				try {
					String cmdstr = CreateJsonCmd.createCmd(
							"RWQD", getDriverBh(),
							new String[] { orderId });
					AcceptTask async = new AcceptTask();
					async.execute(cmdstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_activity_recorder_refusal:
				cancleTimer();
				refusalOrder(orderId);
				break;
			}
		}
	}

	class AcceptTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog covers the screen while the accept request is in flight.
			proDialog = new ProgressDialog(RecOrderActivity.this);
			proDialog.setMessage("正在发送请求...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				return CustomerHttpClient.post(getHttpUrl(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// Null marks a failed request for onPostExecute.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null means the request threw. The whole queue is dropped, and the msg_2 dialog leads
			// back to MainActivity; so does a reply that does not parse.
			if (result == null) {
				MyReceiver.orderList = null;
				UIHandler.sendEmptyMessage(msg_2);
			} else {
				JSONObject jsonParser;
				try {
					jsonParser = new JSONObject(result);
					String cmd = jsonParser.getString("cmd");
					// Only a reply whose cmd is RWQD is acted on; "0" in result means the order
					// now belongs to this driver.
					if ("RWQD".equals(cmd)) {
						if ("0".equals(jsonParser.getString("result"))) {
							showToast("接收成功!");

							// Accepted: the remaining queued orders are dropped and the driver
							// returns to MainActivity.
							MyReceiver.orderList = null;
							Intent intent = new Intent(RecOrderActivity.this,
									MainActivity.class);
							intent.putExtra("flag", msg_refusal);
							RecOrderActivity.this.startActivity(intent);
							RecOrderActivity.this.finish();
						} else {
							// Another driver was first; after the prompt, checkMissOrder drops
							// this order and shows the next fresh one, or finishes.
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									RecOrderActivity.this);
							builder.setTitle("抢单失败");
							builder.setMessage("订单已被其他司机抢走，您下手慢了哦！");
							builder.setPositiveButton("我知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											checkMissOrder();
										}
									});
							builder.setCancelable(false);
							builder.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyReceiver.orderList = null;
					UIHandler.sendEmptyMessage(msg_2);
				}
			}
		}

	}
}
