/*
 * Lets a user fill in a customer order (name, address, phone, plate fields) and send it to the
 * server as a "NEWORDER" command. On creation a queued handler message starts InitTask, which
 * fills the address field from a location lookup in the background. The phone field is not typed
 * into directly: tapping it offers manual entry or a pick from the recent call log. Submitting
 * checks the network and phone, then CreateTask posts the command off the UI thread and reads an
 * integer "result", where 0 opens a success dialog whose dismissal broadcasts an order-list action
 * and closes the screen.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import org.json.JSONObject;

public class CreateOrderActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btnSubmit;
	private EditText etName, etAddr, etPlate, etPlNum;
	private TextView tvTel;

	private MyApplication app = null;

	/**
	 * The only message code UIHandler reacts to; it is sent once, from init.
	 */
	final int msg_1 = 0x1;

	// 接收消息，在UI线程中启动地址获取任务
	Handler UIHandler = new Handler() {
		// The no-argument Handler is built during activity construction on the main thread, so
		// this runs there, which AsyncTask.execute requires.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				new InitTask().execute();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createorder);
		init();
	}

	private void init() {
		// 初始化TopBar
		initTopBar("创建订单", null, null, this);

		app = (MyApplication) this.getApplication();

		etName = (EditText) findViewById(R.id.et_activity_createorder_guestname);
		etAddr = (EditText) findViewById(R.id.et_activity_createorder_guestaddr);
		tvTel = (TextView) findViewById(R.id.tv_activity_createorder_mobilenum);
		etPlate = (EditText) findViewById(R.id.et_activity_createorder_plate);
		etPlNum = (EditText) findViewById(R.id.et_activity_createorder_plate_num);

		tvTel.setTextColor(getResources().getColor(R.color.black));
		btnSubmit = (Button) findViewById(R.id.btn_activity_createorder_submit);
		btnSubmit.setOnClickListener(this);

		tvTel.setOnClickListener(this);

		// Queuing a message instead of starting the task directly delays the location lookup until
		// the main looper processes it, after onCreate has returned.
		UIHandler.sendEmptyMessage(msg_1);
	}

	/**
	 * Returns up to six numbers from the call log, newest first because of the "date DESC" sort,
	 * or null when the log has no rows; the cursor is closed on both paths.
	 */
	private String[] getCallRecord() throws Exception {
		String[] result = null;
		// 得到ContentResolver对象
		ContentResolver cr = this.getContentResolver();
		// 按时间倒序查询通话记录中的号码
		Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[] { "number" }, null, null, "date DESC");
		if (cursor.getCount() != 0) {
			// For example, 10 logged calls give an array of 6 and 3 logged calls give an array of
			// 3.
			int count = Math.min(6, cursor.getCount());
			result = new String[count];
			for (int i = 0; i < count; i++) { // 取最近的通话号码
				cursor.moveToPosition(i);
				result[i] = cursor.getString(0);
			}
			cursor.close();
			return result;
		} else {
			cursor.close();
			return result;
		}
	}

	/**
	 * Checks run in order and stop at the first failure, so with no network the phone is not
	 * checked and only the network toast appears; the literal text "null" counts as an empty
	 * phone.
	 */
	private boolean isLicit(String name, String tel) {
		boolean licit = false;
		if (!isNetWorkAvailable(this)) {
			showToast("网络不可用!");
		} else {
			if (tel.trim().equals("null") || tel.trim().equals("")) {
				showToast("手机号不能为空");
			} else {
				licit = true;
			}
		}
		return licit;
	}

	/**
	 * Any exception from the query is swallowed here and, like an empty log, ends in a toast
	 * instead of a dialog.
	 */
	private void showRecord() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("通话记录");

		String[] result = null;
		try {
			result = getCallRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			showToast("抱歉，不能获取到您的通话记录!");
		} else {
			final String[] items = result;
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes every "+86" substring from the chosen number before showing it.
					tvTel.setText(items[which].replace("+86", ""));
				}
			});
			builder.show();

		}

	}

	/**
	 * The entered number is capped at 11 characters and trimmed before display; cancelling leaves
	 * the current phone text unchanged.
	 */
	private void inputTel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("手动输入");
		final EditText etItem = new EditText(this);
		etItem.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		etItem.setBackgroundColor(getResources().getColor(R.color.white));
		etItem.setInputType(InputType.TYPE_CLASS_PHONE);
		etItem.setTextSize(20.0f);
		etItem.setPadding(8, 12, 8, 12);
		etItem.setHint("输入手机号");
		builder.setView(etItem);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String telNum = etItem.getText().toString().trim();
				tvTel.setText(telNum);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void doWhenSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("成功");
		builder.setMessage("恭喜，订单创建成功!");
		builder.setPositiveButton("确定", null);
		final AlertDialog dialog = builder.create();
		// The dismiss listener runs however the dialog closes, by its button or by the back key,
		// so both paths broadcast the refresh action and finish.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.ORDER_LIST");
				sendBroadcast(intent);
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_activity_createorder_submit:
			String name = etName.getText().toString();
			// A blank or whitespace-only name is replaced by a placeholder customer name.
			if ("".equals(name.trim())) {
				name = "未登记客户";
			}
			final String tel = tvTel.getText().toString();
			String addr = etAddr.getText().toString();
			String plate = etPlate.getText().toString();
			String plNum = etPlNum.getText().toString();
			// An empty address is sent as the literal string "null".
			if (addr == null || addr.equals("")) {
				addr = "null";
			}

			if (isLicit(name, tel)) {
				// The argument order must match the params indexes that CreateTask.doInBackground
				// passes on to the command.
				new CreateTask().execute(getDriverBh(), tel, name, addr, plate, plNum);
			}

			break;
		case R.id.tv_activity_createorder_mobilenum:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("手机号");
			String[] items = { "手动输入", "从通话记录选取" };
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						inputTel();
						break;
					case 1:
						showRecord();
						break;
					default:
						break;
					}
				}
			});
			builder.show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = true;
		// Back finishes the screen only when the event reports a repeat count of exactly 1; every
		// other key event, including a first back press, goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 1) {
			finish();
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	class CreateTask extends AsyncTask<String, String, Integer> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(CreateOrderActivity.this);
			proDialog.setMessage("创建中...");
			// Not cancelable, so the user cannot dismiss the progress dialog while the request is
			// in flight.
			proDialog.setCancelable(false);
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer code = null;
			try {

				// The driver id goes in both as the command's own argument and as params[0] of the
				// field list.
				String cmdstr = CreateJsonCmd.createCmd(
						"NEWORDER",
						getDriverBh(), new String[] { params[0], params[1],
								params[2], params[3], params[4], params[5] });
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				printUrl(urlHttp, cmdstr);

				// 解析结果
				JSONObject json = new JSONObject(strJson);
				// A missing or non-integer "result", a network error or unparsable JSON all end in
				// the catch, leaving code null.
				code = json.getInt("result");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null and 1 both show a failure toast and 0 shows the success dialog; any other code
			// only closes the progress dialog.
			if (result == null) {
				showToast("创建失败!");
			} else if (result == 1) {
				showToast("创建失败!");
			} else if (result == 0) {
				doWhenSuccess();
			}
		}
	}

	/**
	 * Any exception in the lookup yields "", which clears the address field in onPostExecute.
	 */
	class InitTask extends AsyncTask<Integer, String, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String addr = "";
			try {
				addr = getLocation(app.getBaidudata());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return addr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			etAddr.setText(result);
		}

	}

}
