/*
 * Lists notices page by page and opens a tapped notice in HtmlActivity. LoadDataTask posts a
 * NOTICELIST command for the current page and parses the reply through getData. It then replaces
 * the list on the first load or appends to it when loading more. A page of 10 or more advances
 * page, and a shorter page removes the footer. onActivityResult uses the result code as a row
 * index to mark that row read and lower the unread count in int_unread_notice.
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
import com.selvovel.HtmlActivity;
import com.selvovel.R;
import com.selvovel.adapter.NoticeAdapter;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告界面
 * */
public class NoticeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView listView;
	private NoticeAdapter adapter;
	private View btView;
	private TextView btViewLoadMore, tvNone;
	private LinearLayout btViewLoading;
	/**
	 * Rows behind adapter; null until a load returns data.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * Next page to request. It starts at 1 and advances only after a page of at least 10 items.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		init();
	}

	private void init() {
		this.initTopBar("公告", null, null, this);
		listView = (ListView) this.findViewById(R.id.listview_activity_notice);
		tvNone = (TextView) this.findViewById(R.id.tv_activity_notice_none);
		btView = this.getLayoutInflater().inflate(R.layout.list_bootview, null);
		btViewLoadMore = (TextView) btView.findViewById(R.id.tv_load_more);
		btViewLoading = (LinearLayout) btView
				.findViewById(R.id.linear_loading_pro);
		// The footer is the row after the last notice, so its position equals list.size(), which
		// onItemClick relies on.
		listView.addFooterView(btView);
		listView.setAdapter(null);

		listView.setOnItemClickListener(this);

		tvNone.setText("暂无公告");

		new LoadDataTask(false).execute("" + page);
	}

	private List<Map<String, Object>> getData(String strJson) {
		List<Map<String, Object>> data;
		// A null, empty or [] reply gives null, and so does a parse error. Flag 1 becomes the read
		// label, and any other value becomes unread.
		if (strJson != null && !"".equals(strJson) && !strJson.trim().equals("[]")) {
			data = new ArrayList<Map<String, Object>>();
			try {
				JSONArray jsonArray = new JSONArray(strJson);
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", jsonObject.getString("id"));
					map.put("flag", jsonObject.getInt("flag") == 1 ? "已读" : "未读");
					map.put("title", jsonObject.getString("title"));
					map.put("date", jsonObject.getString("pushTime"));
					data.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				data = null;
			}
		} else {
			data = null;
		}
		return data;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (list == null || position == list.size()) {// 加载更多; with no list yet, the first page again
			new LoadDataTask(list != null).execute("" + page);
		} else {
			Intent intent = new Intent(this, HtmlActivity.class);
			// The notice id is appended to the notice URL, e.g. id 42 gives getNoticeUrl() + 42.
			// The row position travels along, with request code 1.
			String nid = list.get(position).get("id").toString();
			intent.putExtra("nid", nid);
			intent.putExtra("position", position);
			intent.putExtra("title", "公告内容");
			intent.putExtra("url", this.getNoticeUrl() + nid);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			this.finish();
			break;
		case R.id.tv_load_more:// 加载更多
			new LoadDataTask(true).execute("" + page);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when resultCode is not RESULT_OK and that row is still unread. The counter is
		// read with a default of 1 and lowered by one.
		if (resultCode != RESULT_OK && !list.get(resultCode).get("flag").equals("已读")) {
			list.get(resultCode).put("flag", "已读");
			adapter.notifyDataSetChanged();
			this.writeObjectToShared("int_unread_notice",
					this.getIntFromShared("int_unread_notice", 1) - 1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/********************** 异步任务 ****************************/
	class LoadDataTask extends AsyncTask<String, String, List<Map<String, Object>>> {
		/**
		 * e keeps a background failure for onPostExecute. isExpend true means the results are
		 * appended to the current list instead of replacing it.
		 */
		ProgressDialog proDialog = null;
		Exception e;
		boolean isExpend = false;

		LoadDataTask(boolean isExpend) {
			this.isExpend = isExpend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An earlier empty or short page removed the footer, so it is put back to show the
			// loading indicator.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(btView);
			}
			proDialog = new ProgressDialog(NoticeActivity.this);
			proDialog.setMessage("数据加载中...");
			proDialog.show();
			btViewLoading.setVisibility(View.VISIBLE);
			btViewLoadMore.setVisibility(View.GONE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = null;
			try {
				String cmdstr = CreateJsonCmd.createCmd(
						"NOTICELIST", getDriverBh(),
						new String[] { params[0] });
				String urlHttp = NoticeActivity.this.getHttpUrl();
				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				printUrl(urlHttp, cmdstr);
				// A null reply becomes an IOException, so it is reported through showException
				// instead of being treated as no data.
				if (strJson == null) {
					throw new IOException("网络连接错误");
				}
				list = getData(strJson);
			} catch (Exception e) {
				this.e = e;
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			btViewLoading.setVisibility(View.GONE);
			btViewLoadMore.setVisibility(View.VISIBLE);
			// A failure shows the error and keeps the footer to load again. No data: the footer is
			// dropped. On the first load the empty text replaces the list; when loading more, the
			// loaded items stay.
			if (e != null) {
				showException(e);
			} else if (result == null) {
				listView.removeFooterView(btView);
				if (!isExpend) {
					listView.setAdapter(null);
					tvNone.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			} else {
				if (isExpend) {
					for (Map<String, Object> item : result) {
						NoticeActivity.this.list.add(item);
					}
					adapter.notifyDataSetChanged();
				} else {
					list = result;
					adapter = new NoticeAdapter(NoticeActivity.this, list);
					listView.setAdapter(adapter);
				}
				// Pages are taken as 10 items: 10 results move page from 1 to 2 and keep the
				// footer, while 7 results remove it.
				if (result.size() < 10) {
					listView.removeFooterView(btView);
				} else {
					page++;
				}
			}
		}

	}

}
