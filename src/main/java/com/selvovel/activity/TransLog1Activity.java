/*
 * Shows the driver's account log as a paged list: InitTask posts a DRIVERACCOUNTLOG command with
 * the driver number and the current page. json2List turns the JSON array reply into row maps, and
 * onPostExecute either replaces the list and adapter or appends to them. A footer view under the
 * list starts the next page load and is removed once a page comes back with fewer than 40 rows or
 * none. The page and list fields are shared by the task and the click handlers, so rows and page
 * number advance together. Tapping a row opens TransDetailActivity with that row's order number.
 */
package com.selvovel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.adapter.TransLogAdapter;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransLog1Activity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView listView;
	private View  transView, btView;
	private TextView tvTitle, tvNone, btViewLoadMore;
	private LinearLayout btViewLoading;
	private TransLogAdapter adapter;
	/**
	 * Rows shown by the adapter; null until the first load succeeds, which the footer click uses
	 * to choose between append and reload.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Next page to request, starting at 1; advanced only after a full page of 40 or more rows.
	 */
	private int page = 1;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transcation_log1);
		init();
		addListener();
		if (isNetWorkAvailable(this)) {
			new InitTask(false).execute();
		} else {
			showToast("网络不可用");
		}
	}

	private void init() {
		getValueFromIntent();
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.listview_transcation_log1);
		transView = findViewById(R.id.view_transcation_log1);
		btView = getLayoutInflater().inflate(R.layout.list_bootview, null);
		btViewLoadMore = (TextView) btView.findViewById(R.id.tv_load_more);
		btViewLoading = (LinearLayout) btView
				.findViewById(R.id.linear_loading_pro);
		tvNone = (TextView) findViewById(R.id.tv_transcation_log1_none);
		// The footer holds both the load-more text and the loading indicator, which InitTask
		// toggles.
		listView.addFooterView(btView);
		transView.setVisibility(View.GONE);

		initTopBar(title, R.drawable.arrow_down);
	}

	private void initTopBar(String title, int resid) {
		tvTitle.setText("收支明细");
	}

	private void getValueFromIntent() {
		title = getIntent().getStringExtra("title");
	}

	private void addListener() {
		listView.setOnItemClickListener(this);
		btView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Appends to the current list; with none yet (the first load failed) it loads again.
				new InitTask(list != null).execute();
			}
		});
	}

	class InitTask extends AsyncTask<Integer, Integer, List<Map<String, Object>>> {
		ProgressDialog proDialog = new ProgressDialog(TransLog1Activity.this);
		/**
		 * True appends the result to list; false replaces list and creates a new adapter.
		 */
		boolean isExpend = false;
		int operaType = 3;
		/**
		 * Set only for JSON and null-pointer failures so onPostExecute can report them; other
		 * failures leave it null and look like an empty page.
		 */
		Exception e;

		InitTask(boolean isExpend) {
			this.isExpend = isExpend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Puts the footer back if an earlier load removed it, so its loading indicator can
			// show.
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(btView);
			proDialog.setMessage("数据加载中...");
			proDialog.show();
			btViewLoading.setVisibility(View.VISIBLE);
			btViewLoadMore.setVisibility(View.GONE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Integer... params) {
			List<Map<String, Object>> data = null;
			String strResult = null;

			try {
				String urlHttp = getHttpUrl();
				String getOrderCmd = CreateJsonCmd
						.createCmd("DRIVERACCOUNTLOG", getDriverBh(), new String[]{getDriverBh(), page+""});
				strResult = CustomerHttpClient.post(urlHttp, getOrderCmd);
				// A null reply throws NullPointerException on startsWith, caught below and stored
				// in e; replies starting with "null" or equal to "[]" leave data null, which
				// onPostExecute treats as no rows.
				if (!strResult.startsWith("null")
						&& !strResult.equals(null) && strResult != null && !strResult.equals("[]")) {
					data = json2List(strResult);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.e = e;
			} catch (NullPointerException e) {
				e.printStackTrace();
				this.e = e;
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			tvNone.setVisibility(View.GONE);
			btViewLoading.setVisibility(View.GONE);
			btViewLoadMore.setVisibility(View.VISIBLE);
			// null with a stored exception shows the error and keeps the rows already listed. null
			// without one ends a list being loaded further, or shows the empty message.
			if (result == null) {
				if (e != null) {
					showException(e);
				} else if (isExpend) {
					listView.removeFooterView(btView);
					showToast("加载完毕");
				} else {
					listView.setAdapter(null);
					listView.removeFooterView(btView);
					tvNone.setText(getNoneMsgByType());
					tvNone.setVisibility(View.VISIBLE);
				}
			} else {
				if (isExpend) {
					for (Map<String, Object> map : result) {
						list.add(map);
					}
					adapter.notifyDataSetChanged();
				} else {
					list = result;
					adapter = getAdapterByType(list);
					listView.setAdapter(adapter);
				}
				// Fewer than 40 rows is taken as the last page, so the footer goes; a full page
				// moves page on so the next footer click fetches the following one.
				if (result.size() < 40) {
					listView.removeFooterView(btView);
				} else {
					page++;
				}
			}
		}
	}

	/**
	 * Builds one map per array element with keys orderID, datetime, amount and remark; remark is
	 * optional and defaults to empty, while a missing income, amount, action or dateTime throws
	 * and ends the whole parse.
	 */
	private List<Map<String, Object>> json2List(String jsonStr)
			throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = new JSONArray(jsonStr);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String remark = "";
			try {
				remark = jsonObject.getString("remark");
			} catch (JSONException e) {
			}
			Map<String, Object> map = new HashMap<String, Object>();
			// Signed amount: a nonzero amount field is shown as spending, otherwise a nonzero
			// income as earning. Example: amount "12.5" with income "0.0" gives "-12.5"; amount
			// "0.0" with income "30.0" gives "+30.0"; both "0.0" keep "+0.0".
			String amount = "+0.0";
			String inCome = jsonObject.getString("income");
			String outPut = jsonObject.getString("amount");
			if (!outPut.equals("0.0")) {
				amount ="-"+outPut;
			} else if(!inCome.equals("0.0")){
				amount =  "+" + inCome;
			}
			map.put("orderID", jsonObject.getString("action"));
			map.put("datetime", jsonObject.getString("dateTime"));
			map.put("amount", amount);
			map.put("remark", remark);

			list.add(map);
		}
		// An empty array yields null, matching the no-rows case in onPostExecute.
		if (list.size() == 0) {
			list = null;
		}
		return list;
	}

	private TransLogAdapter getAdapterByType(List<Map<String, Object>> data) {
		TransLogAdapter adapter = new TransLogAdapter(this, data);
		return adapter;
	}

	private String getNoneMsgByType() {
		String msg = "抱歉,没有您的账号交易记录";
		return msg;
	}

	// -------------------item点击事件start---------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(TransLog1Activity.this,
				TransDetailActivity.class);
		// The row's orderID has any "单号:" prefix stripped before it goes to TransDetailActivity
		// under "orderid"; position indexes list directly.
		intent.putExtra("orderid", list.get(position).get("orderID").toString()
				.replace("单号:", ""));
		startActivity(intent);
	}
	// -------------------item点击事件end---------------

}
