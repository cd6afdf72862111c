/*
 * Shows transaction log rows from string-keyed maps with the same holder reuse pattern, writing
 * order id, time, amount and remark as text. The remark colour marks the outcome: green only when
 * the remark equals 操作成功 (operation succeeded), and yellow for every other text.
 */
package com.selvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvovel.R;

import java.util.List;
import java.util.Map;

public class TransLogAdapter extends BaseAdapter {

	private LayoutInflater layInflater;
	private List<Map<String, Object>> data;
	private Context context;

	public TransLogAdapter(Context context, List<Map<String, Object>> data) {
		layInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// All rows share id 0, so the id cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		if (convertView == null) {
			convertView = layInflater.inflate(R.layout.listitem_translog, null);
			item = new Item();
			item.tvOrderID = (TextView) convertView.findViewById(R.id.tv_listitem_translog_orderid);
			item.tvDate = (TextView) convertView.findViewById(R.id.tv_listitem_translog_datetime);
			item.tvAmount = (TextView) convertView.findViewById(R.id.tv_listitem_translog_amount);
			item.tvRemark = (TextView) convertView.findViewById(R.id.tv_listitem_translog_remark);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		Map<String, Object> map = data.get(position);
		// Each map needs non-null remark, orderID, datetime and amount values, or toString throws;
		// the time is read from the datetime key.
		String remark = map.get("remark").toString();
		item.tvOrderID.setText(map.get("orderID").toString());
		item.tvDate.setText(map.get("datetime").toString());
		item.tvAmount.setText(map.get("amount").toString());
		item.tvRemark.setText(remark);
		// Yellow is chosen first and only the exact success text switches it, so any other remark,
		// an empty one included, stays yellow. A colour is set on every bind, so a reused row
		// never keeps an old one.
		int colorID = R.color.m_yellow;
		if("操作成功".equals(remark)){
			colorID = R.color.m_green;
		}
		// The colour id is resolved through the stored context's resources on each bind.
		item.tvRemark.setTextColor(context.getResources().getColor(colorID));
		return convertView;
	}

	class Item {
		TextView tvOrderID, tvDate, tvAmount, tvRemark;
	}

}
