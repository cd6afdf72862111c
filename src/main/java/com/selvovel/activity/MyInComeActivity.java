/*
 * Shows a driver's paged income records for the period named by the "title" intent extra and opens
 * a trade detail screen for a tapped row. onCreate reads the title, attaches a footer view and
 * starts an InitTask, which posts an ORDERINCOMELIST command with the type code and current page
 * in the background, parses the reply with json2List, then on the UI thread replaces or extends
 * the shared list and adapter. Tapping the footer runs the task again, and the page field grows
 * only after a reply of at least 40 rows.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.R;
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
 * 司机我的收入列表
 * 
 */
public class MyInComeActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * One-based page index sent with every request; only onPostExecute advances it.
	 */
	private int page = 1;
	private ListView listView;
	private View btView;
	private TextView btViewLoadMore, tvNone;
	private LinearLayout btViewLoading;
	private SimpleAdapter adapter;
	/**
	 * Rows behind the adapter; it stays null until a first load returns rows, and onItemClick uses
	 * that to choose between reloading and loading more.
	 */
	private List<Map<String, Object>> list;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myincome);
		init();
		if (this.isNetWorkAvailable(this)) {
			new InitTask(false).execute(getTypeByTitle(title));
		} else {
			this.showToast("网络不可用");
		}
	}

	private void init() {
		getValueFromIntent();
		listView = (ListView) this.findViewById(R.id.listview_activity_myincome);
		btView = this.getLayoutInflater().inflate(R.layout.list_bootview, null);
		btViewLoadMore = (TextView) btView.findViewById(R.id.tv_load_more);
		btViewLoading = (LinearLayout) btView
				.findViewById(R.id.linear_loading_pro);
		tvNone = (TextView) this
				.findViewById(R.id.tv_activity_myincome_none);
		// Added before any adapter is set; InitTask.onPreExecute adds it back when an earlier load
		// removed it.
		listView.addFooterView(btView);
		this.initTopBar(title, null, null, null);
		listView.setOnItemClickListener(this);
	}

	/** 获得通过intent传递过来的参数 **/
	private void getValueFromIntent() {
		title = this.getIntent().getStringExtra("title");
	}

	private List<Map<String, Object>> json2List(String jsonStr, int operaType)
			throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = new JSONArray(jsonStr);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			// Keeps only the text before the first space, so a date-time value shows just its date
			// part.
			map.put("datetime", (jsonObject.getString("dateTime")
					.split(" "))[0]);
			// Amounts gain a plus sign, e.g. 12.5 is shown as "+12.5".
			map.put("incomeAmount", "+" + jsonObject.getDouble("incomeAmount"));
			// onItemClick strips this prefix again to recover the bare order ID.
			map.put("orderID", "单号:" + jsonObject.getString("orderID"));
			list.add(map);
		}
		// 如果list长度为0，将list改为null
		if (list.size() == 0) {
			// An empty array thus reaches onPostExecute the same way as a reply that was skipped.
			list = null;
		}
		return list;
	}

	private SimpleAdapter getAdapterByType(List<Map<String, Object>> data) {
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.listitem_income, new String[] { "orderID", "datetime",
						"incomeAmount" }, new int[] {
						R.id.tv_listitem_income_orderid,
						R.id.tv_listitem_income_datetime,
						R.id.tv_listitem_income_amount });
		return adapter;
	}

	private int getTypeByTitle(String strTitle) {
		// "昨日收入" gives 1, "本月收入" gives 2 and any other title gives 3; a null title throws here.
		int rtn = strTitle.equals("昨日收入") ? 1
				: strTitle.equals("本月收入") ? 2 : 3;
		return rtn;
	}

	private String getNoneMsgByType(int operaType) {
		String strRtn = operaType == 1 ? "您昨天没有收入哦!"
				: operaType == 2 ? "有点糟，您本月都还没银子入账呢！"
						: operaType == 3 ? "抱歉,没有您的账号交易记录" : "-_-''未知错误!";
		return strRtn;
	}

	// 获取列表项的点击事件
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// 点击底部标题
		if (list == null || position == list.size()) {
			// With no list yet (the first load failed) the footer loads the first page again.
			new InitTask(list != null).execute(getTypeByTitle(title));
		} else {
			// 跳到交易详情页
			Intent intent = new Intent(this,
					TransDetailActivity.class);
			// Positions below list.size() map straight to rows, since the footer is the only view
			// after them.
			intent.putExtra("orderid", list.get(position).get("orderID")
					.toString().replace("单号:", ""));
			startActivity(intent);
		}
	}

	// 查询信息的异步任务
	class InitTask extends
			AsyncTask<Integer, Integer, List<Map<String, Object>>> {
		Exception e;
		/**
		 * Built per task, so each run shows and dismisses its own dialog.
		 */
		ProgressDialog proDialog = new ProgressDialog(MyInComeActivity.this);
		boolean isExpend = false;

		// true:加载更多 false:重新加载
		InitTask(boolean isExpend) {
			this.isExpend = isExpend;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// listview添加底部数据项
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(btView);
			}
			proDialog.setMessage("数据加载中...");
			proDialog.show();
			btViewLoading.setVisibility(View.VISIBLE);
			btViewLoadMore.setVisibility(View.GONE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Integer... params) {
			List<Map<String, Object>> tempList = null;
			try {
				String urlHttp = getHttpUrl();
				String getOrderCmd = CreateJsonCmd.createCmd("ORDERINCOMELIST",
						getDriverBh(),
						new String[] { params[0] + "", page + "" });
				String jsonStr = CustomerHttpClient.post(urlHttp, getOrderCmd);
				// A reply starting with "null" or equal to "[]" leaves tempList null, which
				// onPostExecute reads as no data.
				if (!jsonStr.startsWith("null")
						&& !jsonStr.equals(null) && jsonStr != null
						&& !jsonStr.equals("[]")) {
					tempList = json2List(jsonStr, params[0]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Storing the exception lets onPostExecute report it instead of the empty-list
				// message.
				this.e = e;
			} catch (NullPointerException e) {
				e.printStackTrace();
				this.e = e;
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				this.e = e;
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// 关闭数据加载条
			proDialog.dismiss();
			tvNone.setVisibility(View.GONE);
			btViewLoading.setVisibility(View.GONE);
			btViewLoadMore.setVisibility(View.VISIBLE);
			// A null result means an error, the end of paging, or an empty first load, checked in
			// that order.
			if (result == null) {
				if (this.e != null) {
					showException(e);
				} else if (isExpend) {
					listView.removeFooterView(btView);
					showToast("加载完毕");
				} else {
					listView.setAdapter(null);
					listView.removeFooterView(btView);
					tvNone.setText(getNoneMsgByType(getTypeByTitle(title)));
					tvNone.setVisibility(View.VISIBLE);
				}
			} else {
				if (isExpend) {
					for (Map<String, Object> map : result) {
						// Rows go into the list the adapter already holds, so notifyDataSetChanged
						// is enough to redraw.
						list.add(map);
					}
					adapter.notifyDataSetChanged();
				} else {
					list = result;
					adapter = getAdapterByType(list);
					// 装载数据
					listView.setAdapter(adapter);
				}

				// A reply of 25 rows removes the footer as the last page, while 40 rows moves page
				// from 1 to 2 for the next tap.
				if (result.size() < 40) {
					listView.removeFooterView(btView);
				} else {
					page++;
				}
			}
		}
	}
}
