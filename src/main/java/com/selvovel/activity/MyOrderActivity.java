/*
 * Shows the driver's order list and reacts to incoming-call orders and cancellations. Every
 * refresh goes through UIHandler. The refresh button, or onResume while the list has no adapter,
 * sends msg_1. The ORDER_LIST broadcast or a created order sends msg_2, which also closes the call
 * popup. Both start a QueryTask, which runs getData off the main thread, then switches between the
 * list and the empty view and saves the order count under sp_count_order. A launch intent with
 * flag -3 schedules the call-order popup, whose buttons start CreateTask or open
 * CancleOrderActivity. Flag -2 schedules the cancellation dialog.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.adapter.LvBtnAdp4MyOrAct;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener {
	private Button btnRight, btnCreate;
	private AlertDialog cancleDialog;
	private ListView vncListView;
	/**
	 * Rows currently bound to the list; null whenever the empty view is showing.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private LvBtnAdp4MyOrAct listItemAdapter;
	private RefreshListReceiver receiver;
	private LinearLayout linearNone;
	/**
	 * Incoming-call confirmation popup, set by msg_3 and checkInCall and reset to null by
	 * dismissPopInCall.
	 */
	private PopupWindow popInCall;
	/**
	 * Order count badge, looked up through the window container in onCreate.
	 */
	private TextView tvCount;
	
	/**
	 * Message codes for UIHandler: 1 refreshes; 2 closes the call popup, then refreshes; 3 shows
	 * the call popup for msg.obj; 5 shows the cancellation dialog with msg.obj as its text.
	 */
	final int msg_1 = 1;
	final int msg_2 = 2;
	final int msg_3 = 3;
	final int msg_5 = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		tvCount = (TextView) getWindow().getContainer().findViewById(
				R.id.tv_order_count);
		init();
	}

	private void init() {
		this.initTopBar("我的订单", null, null, this);
		btnRight = (Button) findViewById(R.id.btn_include_topbar_navi_1);
		btnRight.setBackgroundResource(R.drawable.ic_refresh);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		vncListView = (ListView) findViewById(android.R.id.list);

		btnCreate = (Button) findViewById(R.id.btn_activity_order_create);
		linearNone = (LinearLayout) findViewById(R.id.linear_activity_order_none);
		btnCreate.setOnClickListener(this);

		Intent intent = getIntent();
		// Flag -2 carries a cancellation text in the msg extra, and msg_5 shows it one second
		// later. Overwriting flag with 1 means later reads of this intent no longer match -2 or
		// -3.
		if (intent.getIntExtra("flag", 0) == -2) {
			String strMsg = intent.getStringExtra("msg");
			Message msg = Message.obtain(UIHandler, msg_5, strMsg);
			UIHandler.sendMessageDelayed(msg, 1000);
			getIntent().putExtra("flag", 1);
		} else if (intent.getIntExtra("flag", 0) == -3) {
			// Flag -3 carries the caller number in the number extra, and msg_3 opens the
			// call-order popup for it after one second.
			String number = intent.getStringExtra("number");
			Message msg = Message.obtain(UIHandler, msg_3, number);
			UIHandler.sendMessageDelayed(msg, 1000);
			getIntent().putExtra("flag", 1);
		}

	}

	/**
	 * 隐藏来电订单弹出框
	 */
	private void dismissPopInCall(boolean checkInCall) {
		// Passing true shows the next queued call through checkInCall. Passing false empties the
		// whole queue by writing the string null.
		if (popInCall != null && popInCall.isShowing()) {
			popInCall.dismiss();
		}
		popInCall = null;
		if (checkInCall) {
			checkInCall();
		} else {
			writeObjectToShared("sp_str_incall_stack", "null");
		}
	}

	/**
	 * ListView数据
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		// Runs on QueryTask's background thread. It posts a DDXX command for this driver and
		// parses the array stored under the key order.
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		String getOrderCmd = CreateJsonCmd.createCmd("DDXX",
				getDriverBh(), null);
		String urlHttp = this.getHttpUrl();
		String strJson = CustomerHttpClient.post(urlHttp, getOrderCmd);
		this.printUrl(urlHttp, getOrderCmd);
		if (!"".equals(strJson.trim())) {
			try {
				JSONObject jsonObject = new JSONObject(strJson);
				strJson = jsonObject.getString("order");
				ArrayList<HashMap<String, Object>> list = this.json2List(strJson);
				for (HashMap<String, Object> map : list) {
					result.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A blank reply, a parse error and a list with zero orders all end here as null, so
		// onPostExecute checks only one case.
		if (result.size() < 1) {
			result = null;
		}
		return result;

	}

	/**
	 * 检查电话弹出堆栈信息
	 */
	private void checkInCall() {
		// The stack is a comma-separated list of caller numbers, and the string null means empty.
		// The head is removed first, then the new head, if any, gets a popup. Example: 111,222
		// becomes 222, and a popup for 222 is shown.
		deleteFirstInCall();
		String inCall = this.getStringFromShared("sp_str_incall_stack", "null");
		if (!"null".equals(inCall)) {
			String number = inCall.split(",")[0];
			popInCall = this.createPopupWindow(R.layout.pop_create_order, null,
					number);
			popInCall.showAtLocation((View) this
					.findViewById(R.id.tv_include_topbar_title), Gravity.CENTER,
					0, 0);
		}
	}

	/**
	 * 删除堆栈中的第一条记录
	 */
	private void deleteFirstInCall() {
		String inCall = this.getStringFromShared("sp_str_incall_stack", "null");
		String item = inCall.split(",")[0];
		// One entry or none leaves the stack empty. Otherwise the first entry and its comma are
		// removed, e.g. a,b,c becomes b,c.
		if (inCall.split(",").length <= 1) {
			this.writeObjectToShared("sp_str_incall_stack", "null");
		} else {
			this.writeObjectToShared("sp_str_incall_stack",
					inCall.replaceFirst(item + ",", ""));
		}
	}

	/**
	 * 将JSONArray字符串解析为List
	 * 
	 * @throws org.json.JSONException
	 */
	private ArrayList<HashMap<String, Object>> json2List(String strJson)
			throws JSONException {
		// Builds one insertion-ordered map per order. Several keys differ from the JSON names,
		// e.g. startaddress becomes stratAddress and tel becomes contactPhoneNumber.
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		JSONArray orderDetailJson = new JSONArray(strJson);// 解析得到JSONArray，这是orderdetail数组，数组中保存的是某张订单的所有订单细节字段
		for (int i = 0; i < orderDetailJson.length(); i++) {
			JSONObject orderJsonObj = (JSONObject) orderDetailJson.get(i);
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("orderid", orderJsonObj.getString("orderid")); // 将字段存在map里
			map.put("daijiatime", orderJsonObj.getString("daijiatime"));
			map.put("stratAddress", orderJsonObj.getString("startaddress"));
			map.put("endAddress", orderJsonObj.getString("endaddress"));
			map.put("customerName", orderJsonObj.getString("contact"));
			map.put("contactPhoneNumber", orderJsonObj.getString("tel"));
			map.put("yjamount", orderJsonObj.getString("yjamount"));
			map.put("billingmode", orderJsonObj.getString("billingmode"));
			map.put("remark", orderJsonObj.getString("remark"));
			// settlemode, status and user_type are stored as Integer, the rest as String. Any
			// missing required key throws JSONException, which ends the whole parse, so getData
			// returns null.
			map.put("settlemode", orderJsonObj.getInt("settlemode"));
			map.put("status", orderJsonObj.getInt("status"));
			map.put("user_type", orderJsonObj.getInt("user_type"));
			map.put("plate", orderJsonObj.getString("plate"));
			map.put("companyClientName",
					orderJsonObj.getString("companyClientName"));
			map.put("plate_num", orderJsonObj.getString("plate_num"));
			map.put("mmb_card", orderJsonObj.getString("mmb_card"));
			map.put("sameDesDrivers",
					orderJsonObj.getString("sameDesDrivers"));
			// is_same_des is optional: a missing or non-boolean value becomes false instead of
			// ending the parse.
			try{
				map.put("is_same_des", orderJsonObj.getBoolean("is_same_des"));
			}catch(JSONException e){
				map.put("is_same_des", false);
			}
			// Each order overwrites sp_guest_loc, so after the loop it holds the start position of
			// the last order in the array.
			this.writeObjectToShared("sp_guest_loc",
					orderJsonObj.getString("startLonLat"));
			result.add(map);// 将map存在list里
		}
		return result;
	}

	/**
	 * 创建来电订单确认弹出框
	 */
	protected PopupWindow createPopupWindow(int viewId,
			ViewGroup.LayoutParams params, final String number) {
		RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(this)
				.inflate(viewId, null);
		// A null params gives the popup full width and wrap-content height.
		if (null == params) {
			layWindow.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			layWindow.setLayoutParams(params);
		}
		Button btnYes = (Button) layWindow
				.findViewById(R.id.btn_pop_create_order_yes);
		Button btnNo = (Button) layWindow
				.findViewById(R.id.btn_pop_create_order_no);
		TextView tvMsg = (TextView) layWindow
				.findViewById(R.id.tv_pop_create_order_msg);
		tvMsg.setText("接收来自" + number + "的订单?");
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes runs CreateTask with the driver number, the caller number and four fixed
				// values for the other NEWORDER fields. The popup stays open until msg_2 closes it
				// after a successful create.
				new CreateTask().execute(new String[] {
						MyOrderActivity.this.getDriverBh(), number, "", "null", "", "" });
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderActivity.this,
						CancleOrderActivity.class);
				intent.putExtra("number", number);
				MyOrderActivity.this.startActivity(intent);
				// No opens CancleOrderActivity for this number, then closes the popup and empties
				// the call stack.
				dismissPopInCall(false);
			}
		});
		PopupWindow result = new PopupWindow(getParent());
		int width = getResources().getDimensionPixelSize(R.dimen.width_66_80);
		result.setWidth(width);
		result.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		result.setBackgroundDrawable(null);
		result.setContentView(layWindow);
		// The popup is focusable and is not closed by outside touches, so it holds input until one
		// of its buttons is used.
		result.setFocusable(true);
		result.setTouchable(true);
		result.setOutsideTouchable(false);
		return result;
	}

	/**
	 * 取消订单时弹出的提示框
	 */
	private void showCancleOrderDialog(String title, String msg, int rawId) {
		// Resets the screen to the no-orders state, clearing sp_guest_loc and the saved count,
		// before it plays rawId and shows the dialog.
		writeObjectToShared("sp_guest_loc", "null");
		tvCount.setVisibility(View.GONE);
		writeObjectToShared("sp_count_order", 0);
		linearNone.setVisibility(View.VISIBLE);
		this.vncListView.setVisibility(View.GONE);
		vncListView.setAdapter(null);
		listItem = null;
		// The player sits in the static MyApplication field so that the dismiss listener below can
		// stop and release it.
		MyApplication.mediaPlayer = MediaPlayer.create(this, rawId);
		try {
			if (MyApplication.mediaPlayer != null) {
				MyApplication.mediaPlayer.stop();
			}
			MyApplication.mediaPlayer.prepare();
			MyApplication.mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("我知道了", null);
		cancleDialog = builder.create();
		// Dismissing stops and releases the sound and drops the dialog reference.
		// QueryTask.onPreExecute also dismisses the dialog if it is still showing.
		cancleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (MyApplication.mediaPlayer != null) {
					MyApplication.mediaPlayer.stop();
					MyApplication.mediaPlayer.release();
					MyApplication.mediaPlayer = null;
				}
				cancleDialog = null;
			}
		});
		cancleDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered once per instance and unregistered in onDestroy, so broadcasts still trigger
		// refreshes while the activity is stopped.
		if (receiver == null) {
			receiver = new RefreshListReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.ORDER_LIST");
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		// Loads only while the list has no adapter, e.g. on first display or after
		// showCancleOrderDialog cleared it.
		if (vncListView.getAdapter() == null) {
			UIHandler.sendEmptyMessageDelayed(msg_1, 500);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_navi_1:
			Animation refreshAnim = AnimationUtils.loadAnimation(this,
					R.anim.refresh);
			// Spins the refresh button and queues msg_1, which starts a QueryTask after 500 ms.
			btnRight.startAnimation(refreshAnim);
			UIHandler.sendEmptyMessageDelayed(msg_1, 500);
			break;
		case R.id.btn_activity_order_create:
			Intent intent = new Intent(MyOrderActivity.this,
					CreateOrderActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/********************** 异步任务 ****************************/
	class QueryTask extends
			AsyncTask<Integer, Integer, ArrayList<HashMap<String, Object>>> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new refresh closes any open cancellation dialog, and its dismiss listener stops
			// the sound.
			if (cancleDialog != null && cancleDialog.isShowing()) {
				cancleDialog.dismiss();
			}
			proDialog = new ProgressDialog(MyOrderActivity.this.getParent());
			proDialog.setMessage("订单列表刷新中...");
			proDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				Integer... params) {
			ArrayList<HashMap<String, Object>> result = null;
			// With no network, or when getData throws, null is returned and onPostExecute shows
			// the empty state.
			if (isNetWorkAvailable(MyOrderActivity.this)) {
				try {
					result = getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null shows the empty view and zeroes sp_count_order. Any earlier adapter stays set,
			// but the list is hidden.
			if (result == null) {
				tvCount.setVisibility(View.GONE);
				writeObjectToShared("sp_count_order", 0);
				linearNone.setVisibility(View.VISIBLE);
				MyOrderActivity.this.vncListView.setVisibility(View.GONE);
				listItem = null;
			} else {
				listItem = result;
				MyOrderActivity.this.vncListView.setVisibility(View.VISIBLE);
				linearNone.setVisibility(View.GONE);
				// Each successful refresh builds a new adapter. The badge and sp_count_order both
				// get the row count, so 3 orders show 3.
				tvCount.setText("" + listItem.size());
				tvCount.setVisibility(View.VISIBLE);
				/**
				 * 将数组与ListAdapter建立映射
				 * */
				listItemAdapter = new LvBtnAdp4MyOrAct(MyOrderActivity.this,
						listItem);
				vncListView.setAdapter(listItemAdapter);
				writeObjectToShared("sp_count_order", listItem.size());
			}
		}

	}

	class CreateTask extends AsyncTask<String, String, Integer> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(MyOrderActivity.this);
			proDialog.setMessage("创建中...");
			proDialog.setCancelable(false);
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Posts a NEWORDER command built from the six params and returns the server's result
			// code, or null on any exception.
			Integer integer = null;
			try {
				String cmdstr = CreateJsonCmd.createCmd(
						"NEWORDER", getDriverBh(), new String[] {
								params[0], params[1], params[2], params[3], params[4], params[5] });
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				printUrl(urlHttp, cmdstr);
				JSONObject jsonObject = new JSONObject(strJson);
				integer = jsonObject.getInt("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// The call stack is emptied whatever the outcome.
			writeObjectToShared("sp_str_incall_stack", "null");
			// Only 0 counts as created and sends msg_2, which closes the popup and refreshes. Null
			// or 1 shows the failure toast, and any other code does nothing.
			if (result != null && result != 1) {
				if (result == 0) {
					UIHandler.sendEmptyMessage(MyOrderActivity.this.msg_2);
				}
			} else {
				showToast("创建失败！");
			}
		}

	}

	/**
	 * 接收订单列表刷新广播
	 */

	class RefreshListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sends msg_2 after 500 ms, which closes any call popup and reloads the list.
			if (intent.getAction().equals("android.intent.action.ORDER_LIST")) {
				UIHandler.sendEmptyMessageDelayed(MyOrderActivity.this.msg_2,
						500);
			}
		}
	}

	/********************** 消息处理 ****************************/
	final Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so each case can touch views and start AsyncTasks directly.
			switch (msg.what) {
			case msg_1:
				new QueryTask().execute();
				break;
			case msg_2:
				dismissPopInCall(false);
				new QueryTask().execute();
				break;
			case msg_3:
				// Builds the call popup for the number in msg.obj and centres it, using the top
				// bar title view as the anchor.
				popInCall = MyOrderActivity.this.createPopupWindow(
						R.layout.pop_create_order, null, (String) msg.obj);
				popInCall
						.showAtLocation((View) findViewById(R.id.tv_include_topbar_title),
								Gravity.CENTER, 0, 0);
				break;
			case msg_5:
				String strMsg = (String) msg.obj;
				// Shows the cancellation dialog with msg.obj as its text and the beep sound.
				MyOrderActivity.this.showCancleOrderDialog("订单取消", strMsg,
						R.raw.beep);
				break;

			default:
				break;
			}

		}

	};
}
