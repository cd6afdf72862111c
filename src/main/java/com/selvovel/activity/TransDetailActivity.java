/*
 * Shows the income details of one order: onCreate binds the text views and reads the order id from
 * the launching intent, then InitTask posts an ORDERINCOMEINFO request in the background. When the
 * reply arrives, displayValue fills the views from the returned JSON object. Missing or JSON-null
 * fields fall back to defaults through getString, and amounts and the distance get a unit
 * appended. A missing reply shows a network toast, and an unparseable reply shows a data toast.
 */
package com.selvovel.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransDetailActivity extends BaseActivity {
	private TextView tvOrderID, tvCompanyTC, tvStartTime, tvEndTime, tvDistance,
			tvStartAddr, tvEndAddr, tvDriverFee, tvTotalFee, tvWaitFee,
			tvPayWay, tvInCome;
	private String orderid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transdetail);
		initTopBar("交易明细");
		init();
		// init must run first: the task reads orderid, and its result is written into the text
		// views bound there.
		new InitTask().execute();

	}

	private void init() {
		// Put under the key "orderid" by TransLog1Activity when a log row is tapped.
		orderid = getIntent().getStringExtra("orderid");
		tvOrderID = (TextView) findViewById(R.id.tv_transdetail_orderid);
		tvWaitFee = (TextView) findViewById(R.id.tv_transdetail_wait_fee);
		tvDriverFee = (TextView) findViewById(R.id.tv_transdetail_driver_fee);
		tvTotalFee = (TextView) findViewById(R.id.tv_transdetail_total_fee);
		tvStartAddr = (TextView) findViewById(R.id.tv_transdetail_start_addr);
		tvEndAddr = (TextView) findViewById(R.id.tv_transdetail_end_addr);
		tvStartTime = (TextView) findViewById(R.id.tv_transdetail_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_transdetail_end_time);
		tvDistance = (TextView) findViewById(R.id.tv_transdetail_distance);
		tvPayWay = (TextView) findViewById(R.id.tv_transdetail_pay_way);
		tvCompanyTC = (TextView) findViewById(R.id.tv_transdetail_company_tc);
		tvInCome = (TextView) findViewById(R.id.tv_transdetail_income);

	}

	private void displayValue(String strJson) throws JSONException {
		JSONTokener jsonTokener = new JSONTokener(strJson);
		// nextValue is cast to JSONObject, so the reply must be a single object; malformed text
		// throws JSONException, which onPostExecute turns into a toast.
		JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
		// The order id shown comes from the intent, not from the reply.
		tvOrderID.setText(orderid);
		tvDriverFee.setText(getString(jsonObject, "payAmount", "0") + "元");
		tvEndTime.setText(getString(jsonObject, "endtime", ""));
		tvStartAddr.setText(getString(jsonObject, "startaddress", ""));
		tvEndAddr.setText(getString(jsonObject, "endaddress", ""));
		tvTotalFee.setText(getString(jsonObject, "totalamount", "0") + "元");
		tvDistance.setText(getString(jsonObject, "distance", "0") + "公里");
		tvWaitFee.setText(getString(jsonObject, "waitamount", "0") + "元");
		tvPayWay.setText(getString(jsonObject, "paymode", ""));
		tvCompanyTC.setText(getString(jsonObject, "agentticheng", "0") + "元");
		tvInCome.setText(getString(jsonObject, "driverticheng", "0") + "元");
		tvStartTime.setText(getString(jsonObject, "starttime", ""));
	}

	/**
	 * Returns the field as text, or defaultValue when the key is absent or holds JSON null, which
	 * getString reports as the text "null". Example: {"payAmount":null} gives "0", so the driver
	 * fee reads "0元". A null default becomes a single space only when the key is missing.
	 */
	private String getString(JSONObject jObj, String key, String defaultValue) {
		String value = defaultValue;
		try {
			if (!"null".equals(jObj.getString(key))) {
				value = jObj.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (value == null) {
				value = " ";
			}
		}
		return value;
	}

	class InitTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(TransDetailActivity.this);
			proDialog.setMessage("详情加载中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String strResult = null;
			// The command carries the driver number plus the order id as its only argument.
			String getOrderCmd = CreateJsonCmd.createCmd("ORDERINCOMEINFO",
					getDriverBh(), new String[]{orderid});
			String urlHttp = getHttpUrl();
			strResult = CustomerHttpClient.post(urlHttp, getOrderCmd);
			printUrl(urlHttp, getOrderCmd);
			MyLog.d("strJosn == " + strResult);
			// A null reply throws on equals, and the catch returns null for it, the same as a
			// literal "null" reply; onPostExecute shows the network toast for both.
			try {
				if(strResult.equals("null") || strResult == null){
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before either branch, so the dialog goes away on failure as well as on
			// success.
			proDialog.dismiss();
			if (result == null) {
				showToast("网络不给力哦-_-''");
			} else {
				try {
					displayValue(result);
				} catch (JSONException e) {
					showToast("json数据异常");
					e.printStackTrace();
				}
			}
		}
	}
}
