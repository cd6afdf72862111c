/*
 * Adapts a list of maps into ListView rows, one row per map, each showing a date, a masked phone
 * number and a status text. Rows are recycled through the Item holder stored as the view's tag, so
 * every bind has to overwrite each field it shows.
 */
package com.selvovel.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvovel.R;

import java.util.List;
import java.util.Map;

public class BindRecordAdapter extends BaseAdapter{

	private List<Map<String, Object>> list;
	private LayoutInflater layInflater;
	
	public BindRecordAdapter(Context context,List<Map<String, Object>> list){
		layInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		// Only a freshly inflated row looks up its TextViews; a recycled row reuses the holder it
		// was tagged with.
		if (convertView == null) {
			convertView = layInflater.inflate(R.layout.listitem_bindrecord, null);
			
			item = new Item();
			item.tvContent = (TextView) convertView.findViewById(R.id.tv_listitem_bindrecord_state);
			item.tvDate = (TextView) convertView.findViewById(R.id.tv_listitem_bindrecord_date);
			item.tvTel = (TextView) convertView.findViewById(R.id.tv_listitem_bindrecord_tel);
			
			convertView.setTag(item);
		}else{
			item = (Item) convertView.getTag();
		}
		
		Map<String, Object> map = list.get(position);
		item.tvDate.setText(map.get("datetime").toString());
		item.tvTel.setText(formatClientTel(map.get("tel").toString()));
		// State "1" shows a green label followed by the amount in parentheses, and state "0" shows
		// a plain label; any other state leaves tvContent with whatever text it already held.
		if (map.get("state").toString().equals("1")) {
			item.tvContent.setText(Html.fromHtml("<font color=\"#458B00\">已获赠</font>("+map.get("amount").toString()+"元)"));
		}else if (map.get("state").toString().equals("0")) {
			item.tvContent.setText("未获赠");
		} 
		
		return convertView;
	}

	class Item{
		TextView tvTel,tvDate,tvContent;
	}
	
	/**
	 * Keeps the first three and last four characters with four asterisks between, so "12345678901"
	 * becomes "123****8901"; input shorter than four characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String formatClientTel(String orginTel){
		String formatTel = orginTel.substring(0, 3) + "****" + orginTel.subSequence(orginTel.length()-4, orginTel.length());
		return formatTel;
	}
}
