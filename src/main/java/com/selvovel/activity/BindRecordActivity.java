/*
 * Shows the driver's binding records in a list: init looks up the views and immediately starts
 * InitTask, so the query runs each time the screen is created. InitTask posts a
 * DRIVERBINDINGCLIENT command with no extra arguments. str2List turns the reply into one map per
 * record. On the UI thread the result either fills the ListView through a BindRecordAdapter or
 * produces a toast. The adapter receives maps keyed datetime, tel, state and amount.
 */
package com.selvovel.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.adapter.BindRecordAdapter;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录 -- 绑定记录
 * 
 */
public class BindRecordActivity extends BaseActivity implements View.OnClickListener {
	
	ListView lvBind;
	LinearLayout layNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindrecord);
		
		init();
	}

	private void init() {
		initTopBar("记录", null, null, this);
		lvBind = (ListView) findViewById(R.id.listview_activity_bindrecord_bind);
		layNoData = (LinearLayout) findViewById(R.id.linear_activity_bindrecord_norecord);
		
		new InitTask().execute();
	}
	
	private BindRecordAdapter getAdapter(List<Map<String, Object>> list){
		BindRecordAdapter adapter = new BindRecordAdapter(this, list);
		return adapter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * ==================内部类============================
	 */
	
	/**
	 * 初始化数据
	 *
	 */
	class InitTask extends AsyncTask<String, String, List<Map<String,Object>>>{

		ProgressDialog proDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(BindRecordActivity.this);
			proDialog.setMessage("数据获取中...");
			proDialog.show();
		}
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// Stays null if the request or the parsing throws; a successful empty reply yields an
			// empty list instead.
			List<Map<String, Object>> list = null;
			try {
				String cmdstr = CreateJsonCmd.createCmd(
						"DRIVERBINDINGCLIENT", getDriverBh(), null);
				String urlHttp = getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				printUrl(urlHttp,cmdstr);
				System.out.println("strJson == "+strJson);
				list = str2List(strJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null means the query failed and an empty list means there are no records, so the two
			// cases get different toasts. The adapter is set only when there is at least one row.
			if(result == null){
				showToast("查询失败");
			} else if(result.size() == 0){
				showToast("没有您的绑定记录");
			}
			else{
				lvBind.setAdapter(getAdapter(result));
			}
		}
		
		
		/**
		 * Expects the reply to be a top-level JSON array whose elements each have createTime,
		 * clientTel, status and giftAmount. A missing key throws JSONException, which abandons the
		 * whole list. Every value is stored in string form; for example, a numeric giftAmount of 5
		 * becomes "5".
		 */
		private List<Map<String, Object>> str2List(String strJson)throws JSONException{
			List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
			JSONArray jsonArray = new JSONArray(strJson);
			for(int i=0; i < jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("datetime", jsonObject.get("createTime").toString());
				map.put("tel", jsonObject.get("clientTel").toString());
				map.put("state", jsonObject.get("status").toString());
				map.put("amount", jsonObject.get("giftAmount").toString());
		
				list.add(map);
			}
			return list;
		}
		
	}
	

}
