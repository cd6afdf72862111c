/*
 * Lists notices held as string-keyed maps, one row each, reusing rows through a holder of their
 * views kept in the row tag. Each row shows id, flag, title and date as text. The flag label gets
 * a blue background when the flag reads 未读 (unread) and green otherwise.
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

public class NoticeAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> list;
	private Context context;
	
	public NoticeAdapter(Context context,List<Map<String, Object>> list){
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		 Item item;
		 // Any non-null convertView is taken to come from this adapter and to carry an Item tag.
		 if(convertView == null){
			 convertView = layoutInflater.inflate(R.layout.listitem_notice, null);
			 item = new Item();
			 item.tvDate = (TextView)convertView.findViewById(R.id.tv_listitem_notice_datetime);
			 item.tvID = (TextView)convertView.findViewById(R.id.tv_listitem_notice_id);
			 item.tvFlag = (TextView)convertView.findViewById(R.id.tv_listitem_notice_flag);
			 item.tvTitle = (TextView)convertView.findViewById(R.id.tv_listitem_notice_title);
			 convertView.setTag(item);
		 }else{
			 item = (Item)convertView.getTag();
		 }
		 Map<String, Object> map = list.get(position);
		 // Every map needs non-null id, flag, title and date entries; a missing one makes toString
		 // throw a NullPointerException while the row is bound.
		 String id = map.get("id").toString();
		 String flag = map.get("flag").toString();
		 String title = map.get("title").toString();
		 String date = map.get("date").toString();
		 item.tvID.setText(id);
		 item.tvFlag.setText(flag);
		 item.tvTitle.setText(title);
		 item.tvDate.setText(date);
		 // Green is set first on every bind, so a reused row that was blue for an unread notice
		 // does not keep that colour.
		 int background = R.drawable.icon_green;
		 if("未读".equals(flag)){
			 background = R.drawable.icon_blue;
		 }
		 item.tvFlag.setBackgroundResource(background);
		 // Padding is set again after the background, because setting a background resource can
		 // replace the view's padding with the drawable's own.
		 item.tvFlag.setPadding(5, 0, 5, 0);
		return convertView;
	}
	
	class Item{
		TextView tvID,tvFlag,tvTitle,tvDate;
	}

}
