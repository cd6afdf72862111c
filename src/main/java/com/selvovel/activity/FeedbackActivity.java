/*
 * Collects free-text feedback and sends it as an "ADVICEBACK" command with the stored user name,
 * an empty phone, the agent id and the text. SubmitTask posts the command in the background and
 * reads the "result" field as a string: "0" thanks the user and closes the screen, while null or
 * "1" shows a failure toast.
 */
package com.selvovel.activity;

import android.app.ProgressDialog;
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

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private Button btnSubmit;
	private EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		init();
	}

	private void init() {
		initTopBar("意见反馈", null, null, this);

		btnSubmit = (Button) findViewById(R.id.btn_activity_feedback_submit);
		etContent = (EditText) findViewById(R.id.et_activity_feedback_content);

		btnSubmit.setOnClickListener(this);
	}

	/**
	 * Whitespace-only input counts as empty and triggers a prompt toast.
	 */
	private boolean isOk() {
		boolean ok = true;
		String str = etContent.getText().toString().trim();
		if ("".equals(str)) {
			ok = false;
			showToast("请输入内容");
		}
		return ok;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_feedback_submit:
			if (isOk()) {
				// Falls back to a default name when no user name is stored under "str_username".
				String dName = getStringFromShared("str_username", "测试");
				String dTel = "";
				String agentID = getAgentID();
				// The content is sent untrimmed, even though the emptiness check trims it.
				String content = etContent.getText().toString();
				new SubmitTask().execute(dName, dTel, agentID, content);
			}
			break;
		case R.id.btn_include_topbar_back:
			finish();
			break;
		default:
			break;
		}
	}

	class SubmitTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			proDialog = new ProgressDialog(FeedbackActivity.this);
			proDialog.setMessage("提交中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String cmdstr = CreateJsonCmd.createCmd(
						"ADVICEBACK",
						getDriverBh(), new String[] { params[0], params[1],
								params[2], params[3] });
				String strJson = CustomerHttpClient
						.post(getHttpUrl(), cmdstr);

				// 解析结果
				JSONObject json = new JSONObject(strJson);
				// getString also turns a numeric result into text, so a numeric 0 still compares
				// equal to "0" below.
				result = json.getString("result");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// A result other than null, "1" or "0" only closes the progress dialog, leaving the
			// screen open with no message.
			if (result == null || "1".equals(result)) {
				showToast("提交失败");
			} else if ("0".equals(result)) {
				showToast("感谢您的反馈");
				finish();
			}
		}

	}
}
