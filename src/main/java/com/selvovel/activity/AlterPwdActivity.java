/*
 * Lets the signed-in driver set a new password: onClick reads both fields, checks them in isLicit
 * and only then starts AlterTask. AlterTask shows a progress dialog the user cannot cancel and
 * posts a CHANGEPASSWORD command built by CreateJsonCmd on a background thread. It then reads the
 * integer result field from the JSON reply. Back on the UI thread, 0 opens a success dialog whose
 * dismissal closes the activity, while null or 1 shows a toast and leaves the form open for
 * another try.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import org.json.JSONObject;

/**
 * 密码修改
 *
 */
public class AlterPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPwd;
	private EditText etCfPwd;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alterpwd);

		init();
		addListener();

	}

	private void init() {
		initTopBar("密码修改", null, null, this);
		etPwd = (EditText) findViewById(R.id.et_activity_alterpwd_newpwd);
		etCfPwd = (EditText) findViewById(R.id.et_activity_alterpwd_cf_newpwd);
		btnSubmit = (Button) findViewById(R.id.btn_activity_alterpwd_submit);
	}

	private void addListener() {

		btnSubmit.setOnClickListener(this);
	}

	/**
	 * ==========================内部实现========================
	 */

	/**
	 * 成功
	 */
	private void doWhenSuccess() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("成功");
		b.setMessage("恭喜，密码修改成功!");
		b.setPositiveButton("确定", null);
		AlertDialog dlg = b.create();
		// Finishing on dismiss rather than in the button handler also closes the activity when the
		// dialog is dismissed in any other way.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dlg.show();
	}

	/**
	 * 输入正确性检验
	 */
	private boolean isLicit(String pwd, String cfPwd) {
		// Checks run in order and stop at the first failure, so only one toast appears; an empty
		// password reports emptiness even if the two fields also differ. Because the network check
		// comes last, input errors are still reported while offline.
		boolean result = false;
		if (pwd.equals("")) {
			showToast("密码不能为空");
		} else if ( !pwd.equals(cfPwd)) {
			showToast("两次密码不一致");
		} else if (!isNetWorkAvailable(this)) {
			showToast("网络不可用!");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_include_topbar_back:// 返回
			finish();
			break;
		case R.id.btn_activity_alterpwd_submit:// 提交修改
			String pwd = etPwd.getText().toString();
			String cfPwd = etCfPwd.getText().toString();
			if (isLicit(pwd, cfPwd)) {
				// The password goes in as params[0] and the driver number as params[1];
				// doInBackground forwards both in that order.
				new AlterTask().execute(pwd, getDriverBh());
			}

			break;
		default:
			break;
		}

	}

	/**
	 * ================内部类=================
	 */

	/**
	 * 任务
	 * 
	 */
	class AlterTask extends AsyncTask<String, String, Integer> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(AlterPwdActivity.this);
			proDialog.setMessage("修改中...");
			proDialog.setCancelable(false);
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Any failure lands in the catch and returns null, which onPostExecute reports as
			// failure; this covers the network, an unparseable reply or a missing result key.
			Integer result = null;
			try {
				String cmdstr = CreateJsonCmd.createCmd(
						"CHANGEPASSWORD", getDriverBh(), new String[] { params[0], params[1] });
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				JSONObject objJson = new JSONObject(strJson);
				result = objJson.getInt("result");
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("网络原因,修改失败！");
			} else if (result == 1) {
				showToast("网络原因,修改失败！");
			} else if (result == 0) {
				doWhenSuccess();
			}
		}
	}

}
