/*
 * Feeds a list view with one row per OveritemInfo, filling a reused row layout through a holder of
 * its views kept in the row's tag. An entry named there_is_no_driver gets a separate layout with
 * no tag instead. takePhone starts a call intent through the stored context.
 */
package com.selvovel.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selvovel.R;
import com.selvovel.model.OveritemInfo;

import java.util.List;

public class MyLocationAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<OveritemInfo> listDriver;
	
	public MyLocationAdapter(Context context,List<OveritemInfo> listDriver){
		this.context = context;
		this.listDriver = listDriver;
		// The inflater is fetched once here and reused for every row getView builds.
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return listDriver.size();
	}

	public Object getItem(int position) {
		return listDriver.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so an entry's id changes when the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		// The "no driver" row has no holder, so it is not reused for a driver.
		if(convertView == null || convertView.getTag() == null){
			convertView = layoutInflater.inflate(R.layout.listitem_mylocation, null);
			item = new Item();
			item.ratingBar = (RatingBar)convertView.findViewById(R.id.rating_listitem_mylocation);
			item.tvContent = (TextView)convertView.findViewById(R.id.tv_listitem_mylocation_content);
			item.tvName = (TextView)convertView.findViewById(R.id.tv_listitem_mylocation_name);
			item.tvTel = (TextView)convertView.findViewById(R.id.tv_listitem_mylocation_tel);
			item.tvDistacne = (TextView)convertView.findViewById(R.id.tv_listitem_mylocation_distance);
			convertView.setTag(item);
		}else{
			item = (Item)convertView.getTag();
		}
		OveritemInfo overitemInfo = listDriver.get(position);
		// placeholder entry shown when no driver is available
		if("there_is_no_driver".equals(overitemInfo.getName())){
			// Returns a newly inflated view and drops the holder-backed row prepared above for
			// this position.
			convertView = layoutInflater.inflate(R.layout.listitem_driver_none, null);
		}else{
			item.tvName.setText(overitemInfo.getName());
			item.tvContent.setText(overitemInfo.getNum());
			item.ratingBar.setRating(overitemInfo.getRating());
			item.tvTel.setText(overitemInfo.getNum());
			// The fixed label is joined with whatever getDistance returns, turned into text by
			// string concatenation.
			item.tvDistacne.setText("距离:"+overitemInfo.getDistance());
			// Written after the number, so the content field ends up showing the driver status.
			item.tvContent.setText(overitemInfo.getDriverStatus());
		}
		return convertView;
	}
	
	class Item{
		TextView tvName, tvContent, tvTel, tvDistacne;
		RatingBar ratingBar;
	}
	
	public void takePhone(String tel){
		// The number goes into the tel: URI unformatted, and ACTION_CALL places the call directly
		// rather than opening the dialer.
		Intent intent = new Intent(android.content.Intent.ACTION_CALL,Uri.parse("tel:"+tel));
		context.startActivity(intent);
	}
	
}
