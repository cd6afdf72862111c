/*
 * Lets a driver review and adjust the fare of a finished order before settlement. A BillingInfo
 * arrives serialized in the launching Intent, and init fills the fields from it. It also attaches
 * text watchers that clear bad input through UIHandler and, when there is no preset amount,
 * recompute the price from the distance. An AsyncTask looks up the end address off the UI thread
 * and posts it back through the same handler. The next button validates the fields, confirms the
 * total in a dialog, writes the edited values into the BillingInfo and passes it to
 * SettleActivity, finishing this screen.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.Constants;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.model.BillingInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FillFeeActivity extends BaseActivity {

	private BillingInfo billingInfo;
	private Button btnNext;
	private EditText distance;
	private EditText etPrice;
	private EditText waitPrice;
	private TextView tvUseTime;
	private EditText etEndAddr;
	private EditText etPotal, etPotalNum;
	private TextView tvWaitTime;
	/**
	 * Start and end times are written back into BillingInfo as two-digit year through seconds, for
	 * example 240105143000.
	 */
	private SimpleDateFormat datetimeformat = new SimpleDateFormat("yyMMddHHmmss");

	private Date startTime;
	private Date endTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fillfee);
		init();
		addListener();
	}

	/**
	 * getValueFromIntent must run first, because every later step reads billingInfo.
	 */
	private void init() {
		getValueFromIntent();
		initTopBar("费用填写", null, null, null);
		btnNext = (Button) findViewById(R.id.btn_activity_fillfee_next);
		etEndAddr = (EditText) findViewById(R.id.et_activity_fillfee_endaddr);
		etPotal = (EditText) findViewById(R.id.et_activity_fillfee_plate);
		etPotalNum = (EditText) findViewById(R.id.et_activity_fillfee_plate_nul);
		etEndAddr.setHint("位置获取中...");

		etPotal.setText(billingInfo.getPlate());
		etPotalNum.setText(billingInfo.getPlate_num());
		distance = (EditText) findViewById(R.id.djdistance);
		
		TextView orderidTvv = (TextView) findViewById(R.id.userord);
		etPrice = (EditText) findViewById(R.id.et_activity_fillfee_price);
		waitPrice = (EditText) findViewById(R.id.ddjety);
		tvUseTime = (TextView) findViewById(R.id.starttime);
		tvWaitTime = (TextView) findViewById(R.id.tv_billingmode_nor_waittime);
		// Durations are in seconds; for example, 3725 is shown as 1 hour, 2 minutes and 5 seconds.
		tvUseTime.setText(int2String(billingInfo.getDjTime()));
		tvWaitTime.setText(int2String(billingInfo.getWaitTime()));
		// 初始化可编辑状态 
		if(!Constants.isFill_A_Edit){
			etPrice.setEnabled(false);
			etPrice.setFocusable(false);
		}
		if(!Constants.isFill_D_Edit){
			distance.setEnabled(false);
			distance.setFocusable(false);
		}
		if(!Constants.isFill_W_Edit){
			waitPrice.setEnabled(false);
			waitPrice.setFocusable(false);
		}
		
		
		if("0".equals(billingInfo.getDistance())){
			distance.setHint("0");
		}else{
			distance.setText(billingInfo.getDistance());
		}
		orderidTvv.setText(billingInfo.getOrderid());
		// A nonzero preset amount takes precedence over the stored amount string.
		if(billingInfo.getYjamount() == 0){
			etPrice.setText(billingInfo.getAmount());
		}else{
			etPrice.setText(""+billingInfo.getYjamount());
		}

		distance.setHint("0");

		// The hour comes from shared preferences, defaulting to 0, and is final so the distance
		// watcher can pass it to calDJAmount.
		final int hour = getIntFromShared("sp_int_lasthour", 0);
		int waitAmount = calWaitAmount(hour, billingInfo.getWaitTime());
		waitPrice.setText(""+waitAmount);
		etPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String tmp = etPrice.getText().toString();
				// A leading zero, including a lone "0", sends message 2 so the handler clears the
				// price field.
				if(tmp.startsWith("0")){
					UIHandler.sendEmptyMessage(2);
				}
			}

		
		});
		// The distance watcher is attached only when there is no preset amount, so editing the
		// distance never overwrites a preset fare.
		if (billingInfo.getYjamount() == 0) {
			distance.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String tmp = distance.getText().toString().trim();
					// A leading zero or a lone minus sign clears the distance through message 1,
					// and the return skips the fare calculation. The clearing fires this watcher
					// again with empty text, which then sets the price hint to 0.
					if (tmp.startsWith("0") || "-".equals(tmp)) {
						UIHandler.sendEmptyMessage(1);
						return;
					}
					if (tmp == null || "".equalsIgnoreCase(tmp)) {
						etPrice.setHint("0");
						return;
					}
					// Computes the fare from the stored hour and the typed distance.
					int iprice = calDJAmount(hour, tmp);
					if (iprice == 0) {
						// A zero result means no computed fare, so the driver types a negotiated
						// amount.
						etPrice.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
						etPrice.setHint("填写议价金额");
					} else {
						etPrice.setText("" + calDJAmount(hour, tmp));
						if (tmp != null && !"".equalsIgnoreCase(tmp)) {
						etPrice.setText("" + calDJAmount(hour, tmp));
					} else {
						etPrice.setHint("0");
					}

				}

			}
		});
		}

		// A leading zero or a lone minus in the wait price sends message 3, which empties that
		// field.
		waitPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String tmp = waitPrice.getText().toString().trim();
				if (tmp.startsWith("0") || "-".equals(tmp)) {
					UIHandler.sendEmptyMessage(3);
				}
			}
		});
		
		new InitTask().execute();
		
	}

	private void addListener() {
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty distance is rejected here, while the price must be neither empty
				// nor exactly "0".
				if (distance.getText().toString().equals(""))
					showToast("里程不能为0");
				else {
					if (etPrice.getText().toString().equals("") || etPrice.getText().toString().equals("0"))
						showToast("金额不能为0");
					else {
						final String dPrice = etPrice.getText().toString();
						String tempPrice = waitPrice.getText().toString();
						// An empty wait price is treated as "0", so both the dialog and
						// BillingInfo get a number.
						if (tempPrice.equals("") || tempPrice.equals(null)) {
							tempPrice = "0";
						}
						final String wPrice = tempPrice;
						AlertDialog.Builder builder = new AlertDialog.Builder(FillFeeActivity.this);
						builder.setTitle("确认提示");
						builder.setMessage("您本条订单将收取：\n代驾金额: " + dPrice + "元\n等待金额: " + wPrice 
								+ "元\n总计: "+ getTotalInCome(dPrice,wPrice) +"元");
						builder.setPositiveButton("前去结算", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The confirmed values replace the ones in billingInfo, which is
								// passed on under the same extra key it arrived with.
								Intent intent = new Intent(FillFeeActivity.this, SettleActivity.class);
								billingInfo.setWaitTime(billingInfo.getWaitTime());
								billingInfo.setWaitSum(wPrice);
								billingInfo.setDjTime(billingInfo.getDjTime());
								billingInfo.setDistance(distance.getText().toString());
								billingInfo.setDriverSum(dPrice);
								billingInfo.setStartTime(datetimeformat.format(startTime));
								billingInfo.setEndTime(datetimeformat.format(endTime));
								billingInfo.setPlate(etPotal.getText().toString());
								billingInfo.setPlate_num(etPotalNum.getText().toString());
								billingInfo.setEndAddr(etEndAddr.getText().toString());

								intent.putExtra("BillingInfo", billingInfo);
								startActivity(intent);
								finish();
							}
						});
						builder.setNegativeButton("重填", null);
						builder.show();
					}
				}
			}
		});
	}

	/**
	 * Adds the two prices as whole numbers. If either one fails to parse, for example "12.5", the
	 * exception is caught and the total shown is 0.
	 */
	private int getTotalInCome(String dPrice, String wPrice) {

		int total =0;
		try {
			int waitPrice = Integer.parseInt(wPrice);
			int driverPrice = Integer.parseInt(dPrice);
			total = waitPrice + driverPrice;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return total;
	}

	private void getValueFromIntent() {
		Intent intent = getIntent();
		Serializable serializable = intent.getSerializableExtra("BillingInfo");
		billingInfo = (BillingInfo) serializable;
		// The start and end strings are read as epoch milliseconds; a non-numeric value throws
		// here, during onCreate.
		startTime = new Date(Long.parseLong(billingInfo.getStartTime()));
		endTime = new Date(Long.parseLong(billingInfo.getEndTime()));
	}

	private String int2String(int sec) {
		// Hours wrap at 24, so 90000 seconds (25 hours) is shown as 1 hour.
		int hor = sec / 60 / 60 % 24;
		int min = (sec / 60) % 60;
		int secd = (sec) % 60;

		return hor + " 小时" + min + " 分钟" + secd + " 秒";
	}

	final int msg_4 = 4;
	/**
	 * The handler is created during construction on the main thread, so handleMessage runs on the
	 * UI thread. Message 4 carries the address in obj, and messages 1 to 3 clear the distance,
	 * price and wait fields.
	 */
	Handler UIHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case msg_4:
				etEndAddr.setText((String) msg.obj);
				break;
			case 3:
				waitPrice.setText("");
				break;
			case 2:
				etPrice.setText("");
				break;
			case 1:
				distance.setText("");
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The location lookup runs in doInBackground so it does not block the UI, and its result
	 * reaches the UI through UIHandler rather than onPostExecute.
	 */
	class InitTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {

			String addr = getLocation(MyApplication.getInstance().getBaidudata());

			Message msg = UIHandler.obtainMessage();
			msg.obj = addr;
			msg.what = msg_4;
			UIHandler.sendMessage(msg);
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed with a toast, so this screen is left only through settlement; other
		// keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showToast("请先结算您的订单");
			return true;
		} else
			return false;
	}

}
