/*
 * Signs a driver in. The login button first runs isOk, then a LoginTask posts a LOGIN2 command to
 * the configured HTTP URL and parses the reply into a LoginResult with Gson. The command carries
 * the typed account, the password and the agent ID. Result "0" or "5" starts the charge-rule
 * loader, saves session data to shared preferences and opens the matching home screen. Other known
 * codes go through handler, which shows a dialog. Saved credentials are put back into the form at
 * startup, and a background update check runs each time the screen is created.
 */
package com.selvovel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvovel.activity.ConfigActivity;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.RegularBusActivity;
import com.selvovel.dao.ChargeRuleLoader;
import com.selvovel.dao.OnInitChargeruleListener;
import com.selvovel.model.LoginResult;
import com.selvovel.update.UpdateTask;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.lang.reflect.Type;

public class LoginActivity extends BaseActivity implements View.OnClickListener, OnInitChargeruleListener {
	 /**
	  * Codes 1001 to 1005 are outside the server's result range, so they cannot clash with the
	  * single-digit codes below.
	  */
	 final int msgLoginOk = 1001; // 登录ok

	 final int msgLoginFail = 1002; // 登录失败

	 final int msgLoginError = 1003;

	 final int msgLoginImeiError = 1004;

	 final int msgLoginTimeOut = 1005;

	 /**
	  * Each single-digit code equals the server result string it is sent for. For example, result
	  * "4" sends msgLoginStopped (4).
	  */
	 final int msgLoginAgentError = 3;

	 final int msgLoginStopped = 4;

	 final int msgLoginBalanceLow = 6;

	 final int msgLoginLicenceExpired = 7;

	 final int msgLoginElsewhere = 8;

	private Button btnLogin;

	private Button btnConfig;

	private EditText etAccount;

	private EditText etPwd;

	private CheckBox cBoxRemember;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {
		btnLogin = (Button) findViewById(R.id.btn_activity_login_login);
		btnConfig = (Button) findViewById(R.id.btn_activity_login_config);
		etAccount = (EditText) findViewById(R.id.et_activity_login_account);
		etPwd = (EditText) findViewById(R.id.et_activity_login_pwd);
		cBoxRemember = (CheckBox) findViewById(R.id.cbox_activity_login_remember);
		// Ticked by default, so the password is saved on a successful login unless the user
		// unticks the box.
		cBoxRemember.setChecked(true);
		btnLogin.setOnClickListener(this);
		btnConfig.setOnClickListener(this);
		// The listener is attached after setChecked(true), so the startup tick does not trigger
		// the hint toast.
		cBoxRemember
				.setOnCheckedChangeListener(this.MyOnCheckedChangeListener);
		this.initLoginInfo();
		
		// The update check runs without its progress dialog and does not wait for, or block, the
		// login.
		UpdateTask upTask = new UpdateTask(LoginActivity.this);
		upTask.showProgressDialog(false);
		upTask.execute();
	}
	 // 设备号为空时使用司机编号代替
	 private void initImei(String driverBh)
	    {
	    	// Falls back to the driver number when the device ID is null or empty, so
	    	// MyApplication.imei is never null after this method. For example, no device ID and
	    	// account "A01" gives imei "A01".
	    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	        String imei = tm.getDeviceId();
	        
	        if(imei==null)
	        	imei = driverBh;
	        else if(imei.equals(""))
	        	imei = driverBh;
	        // A public static field, so any class can read it once a login attempt has started.
	        MyApplication.imei=imei;
	    }
	// 记住用户名和密码是否勾选
	CompoundButton.OnCheckedChangeListener MyOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		// Only shows a hint. Unticking has no effect until doLoginOk, which then clears the saved
		// password.
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked == true) {
				LoginActivity.this.showToast("登录成功后保存账号和密码!");
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so its dialogs appear on the UI thread.
	 * Messages come from onPostExecute.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success is fully handled in onPostExecute, so this case does nothing.
			case msgLoginOk:

				break;
			case msgLoginFail:
				UtilTools.msgDialog("登录失败，请检查账号和密码。", LoginActivity.this);
				break;
			case msgLoginError:
				// The sender must put the error text in msg.obj as a String, or this cast fails.
				String e = (String) msg.obj;
				UtilTools.msgDialog("登录出错：" + e, LoginActivity.this);
				break;
			case msgLoginImeiError:
				UtilTools.msgDialog("登录失败,手机与IMEI号不匹配!",LoginActivity.this);
				break;
			case msgLoginTimeOut:
				UtilTools.msgDialog("网络连接超时!", LoginActivity.this);
				break;
			case msgLoginAgentError:
				UtilTools.msgDialog("代驾公司不匹配!",LoginActivity.this);
				break;
			case msgLoginStopped:
				UtilTools.msgDialog("您的账户已停用!",LoginActivity.this);
				break;
			case msgLoginBalanceLow:
				UtilTools.msgDialog("您的账户余额不足，账号被停用，请联系客服!",LoginActivity.this);
				break;
			case msgLoginLicenceExpired:
				UtilTools.msgDialog("您的驾照已过期，账号被停用，请联系客服!",LoginActivity.this);
				break;
			case msgLoginElsewhere:
				UtilTools.msgDialog("您的账户已在其他终端登录!",LoginActivity.this);
				break;
			}
		}
	};

	/**
	 * Persists the session and picks the next screen from type, the server result code. The
	 * account is saved upper-cased, e.g. "ab12" becomes "AB12".
	 */
	private void doLoginOk(String avatarUrl, String type) {
		this.writeObjectToShared("systemStat", true);
		String driverBh = etAccount.getText().toString();
		final String pwd = etPwd.getText().toString();
		
		if (cBoxRemember.isChecked()) {
			writeObjectToShared("sp_driverbh", driverBh.toUpperCase());
			writeObjectToShared("sp_login_pwd", pwd);
		} else {
			writeObjectToShared("sp_driverbh", driverBh.toUpperCase());
		}
		// Clearing the password when remember is off makes initLoginInfo leave the field blank
		// next time.
		if (!cBoxRemember.isChecked())
			writeObjectToShared("sp_login_pwd", "");

		writeObjectToShared("sp_is_login", true);

		writeObjectToShared("sp_str_avatarurl", avatarUrl);
		// "0" opens MainActivity and "5" opens RegularBusActivity. Any other type opens nothing,
		// but the activity still finishes.
		if("0".equals(type))
		{
			writeObjectToShared("sp_is_regular", false);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}else
			if("5".equals(type))
			{
				writeObjectToShared("sp_is_regular", true);
				Intent intent = new Intent(this, RegularBusActivity.class);
				startActivity(intent);
			}
		
		// Removes the login screen from the back stack, so Back on the next screen does not return
		// here.
		this.finish();

	}

	/**
	 * Checks run in order and stop at the first failure, showing a single message: empty account,
	 * empty password, no network, then GPS off. The last two open a dialog that leads to the
	 * matching settings page.
	 */
	private boolean isOk() {
		if (etAccount.getText().toString().equals("")) {
			this.showToast("用户名称不能为空!");
		} else if (etPwd.getText().toString().equals("")) {
			this.showToast("密码不能为空!");
		} else if (!isNetWorkAvailable(this)) {
			this.showDialog("网络无法连接，请确认网络已打开！", "opennet");
		} else if (!isGPSEnable()) {
			this.showDialog("GPS未打开，确定进入GPS设置页面！", "opengps");
		} else
			return true;
		return false;
	}

	/**
	 * One login attempt. Each click creates a new instance, because an AsyncTask can execute only
	 * once.
	 */
	class LoginTask extends AsyncTask<String, Integer, LoginResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, which blocks further clicks until onPostExecute
			// dismisses it.
			proDialog = new ProgressDialog(LoginActivity.this);
			proDialog.setMessage("正在登录...");
			proDialog.setCancelable(false);
			proDialog.show();
		}

		ProgressDialog proDialog;

		@Override
		protected LoginResult doInBackground(String... params) {
			// Stays null on an empty response or any exception, and onPostExecute reports that as
			// a connection error.
			LoginResult result = null;
			String username = etAccount.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			
			// Sets MyApplication.imei before the request is built and sent.
			initImei(username);
			
			
			// This stores the typed account for now; on success it is overwritten with the driver
			// name from the server.
			LoginActivity.this.writeObjectToShared("str_username",username);
			
			try {
				// Parameter order is account, password, agent ID.
				String cmdstr = CreateJsonCmd.createCmd("LOGIN2",
						getDriverBh(), new String[] { username, pwd, getAgentID() });
				String httpUrl = getHttpUrl();
				String response = CustomerHttpClient.post(httpUrl, cmdstr);
				printUrl(httpUrl, cmdstr);
				if (response == null || "".equals(response)) {
					result = null;
				} else {
					Type listType = new TypeToken<LoginResult>() {
					}.getType();
					Gson gson = new Gson();
					result = gson.fromJson(response, listType);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("连接错误");
			} else {
				// Both success codes go through the same steps. doLoginOk then uses the code to
				// choose the screen.
				if ("0".equals(result.getResult()) || "5".equals(result.getResult())) {
					// Charge rules load asynchronously, and this activity receives onSuccess or
					// onError when they finish.
					new ChargeRuleLoader(getApplicationContext(), LoginActivity.this).execute(getHttpUrl(), getAgentID());
					LoginActivity.this.doLoginOk(result.getDriverphotourl(), result.getResult());
					// These writes come after doLoginOk has called finish(). finish() only
					// schedules destruction, so they still run.
					writeObjectToShared("str_username", result.getDrivername());
					// Defaults apply when a field is missing or not numeric: level 5, and 0 for
					// the two counts.
					writeObjectToShared("int_driverlevel", str2Int(result.getDriverLevel(),5));
					writeObjectToShared("int_unread_notice", str2Int(result.getNoticeCount(),0));
					writeObjectToShared("int_phone_order", str2Int(result.getIsNewOrder(),0));
				} else if ("1".equals(result.getResult())) {
					handler.sendEmptyMessage(msgLoginFail);
				} else if ("2".equals(result.getResult())) {
					handler.sendEmptyMessage(msgLoginImeiError);
				} else if ("3".equals(result.getResult()))//代驾公司不匹配
					handler.sendEmptyMessage(msgLoginAgentError);
				else if ("4".equals(result.getResult()))//您的账户已停用
					handler.sendEmptyMessage(msgLoginStopped);
				else if ("6".equals(result.getResult()))
					handler.sendEmptyMessage(msgLoginBalanceLow);
				else if ("7".equals(result.getResult()))
					handler.sendEmptyMessage(msgLoginLicenceExpired);
				else if ("8".equals(result.getResult()))
					handler.sendEmptyMessage(msgLoginElsewhere);
			}
		}
		
		/**
		 * Returns deft when str cannot be parsed as a decimal int. For example, str2Int("abc",5)
		 * gives 5 and str2Int("12",5) gives 12.
		 */
		private int str2Int(String str,int deft)
		{
			int i=deft;
			try
			{
				i=Integer.parseInt(str);
			}catch( NumberFormatException  e )
			{
				MyLog.e("数字转换异常...");
			} catch (NullPointerException e) {
				MyLog.e("空指针异常...");
			}
			return i;
		}

	}

	/**
	 * Fills in only the non-empty saved values. A saved password also re-ticks remember.
	 */
	private void initLoginInfo() {

		String userName = getStringFromShared("sp_driverbh", "");
		String password = getStringFromShared("sp_login_pwd", "");
		if (!"".equals(userName)) {
			etAccount.setText(userName);
		}
		if (!"".equals(password)) {
			etPwd.setText(password);
			cBoxRemember.setChecked(true);
		}
	}

	// 对话框
	private void showDialog(String msg, final String status) {
		// status picks what OK opens: "opengps" opens location settings, "opennet" opens wireless
		// settings, and any other value just closes the dialog. The dialog cannot be cancelled, so
		// OK is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setTitle("消息")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						if (status.equals("opengps")) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} else if (status.equals("opennet")) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels the notification whose ID is the app_name resource ID, so it disappears when
		// this screen is shown.
		NotificationManager mn = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancel(R.string.app_name);
	}

	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    boolean handled = false; 
	    switch (keyCode){ 
	        case KeyEvent.KEYCODE_BACK: 
	           this.finish();
	            handled = true; 
	            break; 
	    } 

	    return handled; 
	} 
	
	/**
	 * Callback from the ChargeRuleLoader started after a successful login.
	 */
	@Override
	public void onSuccess() {
		MyLog.d("计费规则已更新");
	}

	@Override
	public void onError() {
		showToast("计费规则更新失败");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Each click that passes validation starts a fresh LoginTask.
		case R.id.btn_activity_login_login:
			if (isOk()) {
				LoginTask qt = new LoginTask();
				qt.execute();
			}
			break;
		case R.id.btn_activity_login_config:
			Intent intent = new Intent(this, ConfigActivity.class);
			startActivity(intent);
			break;
		}
	}

}
