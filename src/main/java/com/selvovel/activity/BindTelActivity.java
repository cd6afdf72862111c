/*
 * Binds a customer phone number to the current driver: the bind button calls isOk, and only a
 * number that is not blank and that UtilTools.isPhone accepts reaches BindTask. BindTask posts an
 * XIAZAIKEHUDUAN command carrying the number in the background and reads the string result field.
 * onPostExecute maps that value to a toast. A top-bar button opens BindRecordActivity.
 */
package com.selvovel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.UtilTools;

import org.json.JSONObject;

/**
 * 绑定手机号
 * 
 */
public class BindTelActivity extends BaseActivity implements View.OnClickListener {
	
	EditText etTel;

	Button btnBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_tel);

		init();
	}

	private void init() {
		initTopBar("推荐下载", null, null, this);
		etTel = (EditText) findViewById(R.id.et_activity_bind_tel_tel);
		btnBind = (Button) findViewById(R.id.btn_activity_bind_tel_bind);

		btnBind.setOnClickListener(this);
	}

	private boolean isOk() {
		boolean result = false;
		String reTel = etTel.getText().toString();
		// The trimmed text is used only for the blank test; isPhone and the request receive the
		// text as typed.
		if ("".equals(reTel.trim())) {
			showToast("请输入手机号");
		} else if (!UtilTools.isPhone(reTel)) {
			showToast("请输入有效手机号");
		} else {
			result = true;
		}
		return result;
	}

	// ==================响应函数==========================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_bind_tel_bind:
			if (isOk()) {
				String tel = etTel.getText().toString();
				new BindTask().execute(tel);
			}
			break;
		case R.id.btn_include_topbar_back:
			finish();
			break;
		case R.id.btn_include_topbar_navi_1:// 绑定记录
			Intent intent = new Intent(this, BindRecordActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	// ==============内部线程===================
	class BindTask extends AsyncTask<String, String, String>{
		ProgressDialog proDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(BindTelActivity.this);
			proDialog.setMessage("绑定中...");
			proDialog.show();
		}
		@Override
		protected String doInBackground(String... param) {
			String result = null;
			try{
				String cmdstr = CreateJsonCmd.createCmd("XIAZAIKEHUDUAN",
						getDriverBh(), new String[] { param[0] });
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				printUrl(urlHttp,cmdstr);
				// An empty or null reply skips parsing and leaves result null, as does any
				// exception; onPostExecute reports null as a bind error.
				if (strJson != null && !"".equals(strJson)) {
					JSONObject j = new JSONObject(strJson);
					result = j.getString("result");
				}

			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			proDialog.dismiss();
			// Codes are compared as strings: 0 is success, 1 is failure, 2 means the number is
			// already bound and 3 means the number has already ordered through the client.
			if(result == null){
				showToast("绑定错误!");
			} else if("0".equals(result)){
				showToast("绑定成功!");
			} else if("1".equals(result)){
				showToast("绑定失败!");
			}else if("2".equals(result)){
				showToast("该手机号已被绑定!");
			}else if("3".equals(result)){
				showToast("该号码已使用过客户端下单!");
			}
		}
	}
}
