/*
 * Lets a driver pick a top-up amount and pay it through the Alipay SDK in two stages. Submit
 * checks the account field, packs the amount and driver number into RechargeParams and hands them
 * to VerifiTask. The task posts them to the server off the main thread and parses the JSON reply
 * into a RechargeResult. When the reply grants the top-up, it builds a quoted order string from
 * the reply's fields, signs it with the key from the reply, and runs the blocking AliPay.pay call
 * on its own thread. The outcome comes back as a Message to mHandler, which shows it as a toast.
 */
package com.selvovel.alipay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.model.RechargeParams;
import com.selvovel.model.RechargeResult;
import com.selvovel.util.CustomerHttpClient;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AlipayActivity extends BaseActivity implements View.OnClickListener{

	EditText etAccount;//账号
	Button btnSubmit;//提交
	TextView tvAmount;//充值金额
	TextView tvPrefer;//实时优惠价
	
	/** 支付宝充值金额选项*/
    final String[] items = new String[] { "1元","2元","3元","5元"};
	private static final int RQF_PAY = 1;
    private static final int RQF_LOGIN = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		init();
	}

	@SuppressLint("HandlerLeak")
	private void init() {
		initTopBar("支付宝充值", null, null, null);
		etAccount = (EditText)findViewById(R.id.et_activity_alipay_account);
		tvAmount = (TextView)findViewById(R.id.tv_activity_alipay_amount);
		tvPrefer = (TextView)findViewById(R.id.tv_activity_alipay_prefer);
		btnSubmit = (Button)findViewById(R.id.btn_activity_alipay_submit);
		
		// The account starts as the current driver number, and the amount and price texts start on
		// the first option, so submit works without opening the dialog.
		etAccount.setText(getDriverBh());
		tvAmount.setText(items[0]);
		String perferHtml = "优惠价:<font color=\"#EE9A00\">"+items[0]+"</font>";
		tvPrefer.setText(Html.fromHtml(perferHtml));
		
		tvAmount.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}
	
	
	private boolean isOK(){
		boolean flag = true;
		String accountNum = etAccount.getText().toString();
		 // Rejects only leading or trailing whitespace: " 123" fails, while "1 23" and an empty
		 // field pass.
		 if(!accountNum.equals(accountNum.trim())){
			 showToast("司机编号不允许添加空格");
			 return false;
		 }
		return flag;
	}

	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_activity_alipay_amount:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);// 建立对话框
		        builder.setTitle("选择充值金额");// 标题
		        /**
		         * DialogInterface.OnClickListener 对话框的操作
		         * */
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// The amount and price labels always show the same option, because both
		            	// are built from the same item.
		            	tvAmount.setText(items[which]);
		            	String perferHtml = "优惠价:<font color=\"#EE9A00\">"+items[which]+"</font>";
		            	tvPrefer.setText(Html.fromHtml(perferHtml));
		            }
		        });
		        builder.show();
				break;
			case R.id.btn_activity_alipay_submit://支付宝充值
				if(isOK()){
					String str = tvAmount.getText().toString();
					// The displayed text is the only record of the choice; "3元" becomes 3.0 once
					// the suffix is stripped.
					double amount = Double.parseDouble(str.replace("元", ""));
					RechargeParams params = new RechargeParams();
					params.setAccountNum(etAccount.getText().toString());
					params.setAmount(amount);
					// The client phone is sent empty, and driverBh is read again from the base
					// class rather than from the editable field, so the account and driverBh can
					// differ.
					params.setClientTel("");
					params.setDriverBh(getDriverBh());
					new VerifiTask().execute(params);
				}
				break;
		}
	}
	
	
	 /**
	  * The handler is created with the activity on the main thread, so messages posted from the
	  * payment thread are handled there and can show toasts.
	  */
	 Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	// msg.obj must be the string returned by AliPay.pay; the Result is built before
	        	// the switch, so every message is parsed whatever its code.
	        	Result result = new Result((String) msg.obj);
	            switch (msg.what) {
	                case RQF_PAY:
	                case RQF_LOGIN:
	                	showToast(result.getResult());
	                    break;
	                default:
	                    break;
	            }
	        };
	    };

	class VerifiTask extends AsyncTask<RechargeParams, String, RechargeResult> {

		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(AlipayActivity.this);
			// Any dismiss, including the one in onPostExecute, calls the onCancelled() hook
			// directly; it does not call cancel(), so the background request keeps running.
			proDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					onCancelled();
				}
			});
			proDialog.setMessage("充值账号验证中...");
			proDialog.show();
		}

		@Override
		protected RechargeResult doInBackground(RechargeParams... params) {
			try {
				String urlHttp = getAliPayUrl();
				// keys and values are parallel arrays and must keep the same length and order; the
				// amount is sent as a double string such as "3.0".
				String[] keys = new String[] { "clientTel", "accountNum",
						"amount", "type", "driverBh", "agentID" };
				String[] values = new String[] { params[0].getClientTel(),
						params[0].getAccountNum(), params[0].getAmount() + "",
						params[0].getType() + "", params[0].getDriverBh(),
						getAgentID() };
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < keys.length; i++) {
					map.put(keys[i], values[i]);
				}
				String strJson = CustomerHttpClient.post(urlHttp, map);
				Type listType = new TypeToken<RechargeResult>() {
				}.getType();
				Gson gson = new Gson();
				printUrl(urlHttp, keys, values);
				return gson.fromJson(strJson, listType);
			} catch (Exception e) {
				// Any exception from the post or the JSON parse ends here, and the null returned
				// below shows the busy message.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(RechargeResult result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null and result 0 show the same busy message; any code other than 0 or 1 shows
			// nothing and starts no payment.
			if (result == null) {
				showToast("系统繁忙,请稍后再试.");
			} else if (result.getResult() == 0) {// 失败
				showToast("系统繁忙,请稍后再试.");
			} else if (result.getResult() == 1) {// 成功
				showToast("获取充值资格成功!");
				new Product();
				String orderInfo = getOrderInfo(result);
				try {
					// The signature covers the order string exactly as built, and the sign and
					// sign_type fields are appended afterwards, so the string must not change
					// between signing and sending.
					String sign = Rsa.sign(orderInfo, result.getPrivateKey());
					sign = URLEncoder.encode(sign);
					// The string now ends with &sign="<encoded signature>"&sign_type="RSA".
					orderInfo += "&sign=\"" + sign + "\"&" + getSignType();
					final String payInfo = orderInfo;
					Runnable payRunnable = new Runnable() {
						public void run() {
							AliPay alipay = new AliPay(AlipayActivity.this, mHandler);
							String result = alipay.pay(payInfo);

							Message msg = new Message();
							msg.what = RQF_PAY;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					};
					// 必须异步调用
					Thread payThread = new Thread(payRunnable);
					// The payment result reaches the UI only through mHandler, never as a return
					// value.
					payThread.start();
				} catch (Exception ex) {
					// Only signing or encoding errors land here; exceptions thrown inside the
					// payment thread are not caught by this block.
					ex.printStackTrace();
					showToast("支付宝跳转失败");
				}
			}
		}

		private String getOrderInfo(RechargeResult result) {
			// Produces key="value" pairs joined by &, with each closing quote written in the same
			// append as the next key, e.g. partner="P"&out_trade_no="N"&…, and a final append
			// closes the last value.
			StringBuilder sb = new StringBuilder();
			sb.append("partner=\"");
			sb.append(result.getPartner());
			
			sb.append("\"&out_trade_no=\"");
			sb.append(result.getOutTradeNo());
			
			sb.append("\"&subject=\"");
			sb.append(result.getSubject());
			
			sb.append("\"&body=\"");
			sb.append(result.getBody());
			
			sb.append("\"&total_fee=\"");
			sb.append(result.getTotalFee());
			
			sb.append("\"&notify_url=\"");
			// Only notify_url and the fixed return_url are URL-encoded; every other field goes in
			// exactly as the server returned it.
			sb.append(URLEncoder.encode(result.getNotifyUrl()));
			
			sb.append("\"&service=\"mobile.securitypay.pay");
			sb.append("\"&_input_charset=\"UTF-8");
			sb.append("\"&return_url=\"");
			sb.append(URLEncoder.encode("http://m.alipay.com"));
			sb.append("\"&payment_type=\"1");
			
			sb.append("\"&seller_id=\"");
			sb.append(result.getSellerID());
			sb.append("\"&it_b_pay=\"1m");
			sb.append("\"");
			return new String(sb);
		}

		private String getOutTradeNo() {
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
			Date date = new Date();
			String key = format.format(date);
			Random r = new Random();
			key = key + r.nextInt();
			key = key.substring(0, 15);
			return key;
		}

		private String getSignType() {
			// Appended after the signature, so this field is not itself covered by it.
			return "sign_type=\"RSA\"";
		}
	}

	public static class Product {
		public String subject;
		public String body;
		public String price;
	}
}
