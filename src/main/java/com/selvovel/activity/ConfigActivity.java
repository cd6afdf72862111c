/*
 * Edits stored settings: init fills one field from getImgUrl and another from getAgentID, and
 * getMeta supplies the JPUSH_APPKEY manifest meta-data for display. Saving trims both fields and
 * writes them with writeObjectToShared under temp_config_url_1 and temp_config_url_AGENTID, then
 * closes the screen.
 */
package com.selvovel.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.R;

/**
 * 设置软件内部参数
 *
 */
public class ConfigActivity extends BaseActivity implements View.OnClickListener {

	private EditText etUrl;
	private EditText etAgentID;
	private Button btnSave;
	private TextView tvKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);

		init();
	}

	private void init() {
		etUrl = (EditText) findViewById(R.id.et_activity_config_url1);
		etAgentID = (EditText) findViewById(R.id.et_activity_config_agentid);

		btnSave = (Button) findViewById(R.id.btn_activity_config_save);
		tvKey = (TextView) findViewById(R.id.tv_activity_config_jpushkey);
		
		tvKey.setText(getMeta("JPUSH_APPKEY"));
		
		etUrl.setText(getImgUrl());
		etAgentID.setText(getAgentID());

		btnSave.setOnClickListener(this);
	}

	/**
	 * 获取 application 元数据节点中的字符串数据
	 * 
	 * @param key
	 *            meta 节点的名字
	 * @return 名字为key的meta属性值
	 */
	public String getMeta(String key) {
		// Any lookup failure is caught and returns the text "null", including missing application
		// meta-data, whose null bundle throws. A bundle that exists but lacks the key yields a
		// real null.
		String result = null;
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			result = appInfo.metaData.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			result = "null";
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_config_save:
			// Values are saved even when empty, since nothing is checked before writing.
			String url = etUrl.getText().toString().trim();
			String agentID = etAgentID.getText().toString().trim();
			
			writeObjectToShared("temp_config_url_1", url);
			writeObjectToShared("temp_config_url_AGENTID", agentID);
			
			showToast("保存成功");
			finish();
			
			break;

		default:
			break;
		}
	}

}
