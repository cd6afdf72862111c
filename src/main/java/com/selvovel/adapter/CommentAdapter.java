/*
 * Binds a list of Comment objects into recycled ListView rows showing the content, creation time,
 * a masked client phone number and a star rating. Each row's views are found once at inflation and
 * cached in the Item holder set as the view's tag.
 */
package com.selvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selvovel.R;
import com.selvovel.model.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter{

	private List<Comment> list;
	private LayoutInflater layInflater;
	
	public CommentAdapter(Context context,List<Comment> list){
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
		if (convertView == null) {
			convertView = layInflater.inflate(R.layout.listitem_comment, null);
			
			item = new Item();
			item.tvContent = (TextView) convertView.findViewById(R.id.tv_listitem_comment_content);
			item.tvDate = (TextView) convertView.findViewById(R.id.tv_listitem_comment_date);
			item.tvTel = (TextView) convertView.findViewById(R.id.tv_listitem_comment_tel);
			item.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar_listitem_comment);
			
			convertView.setTag(item);
		}else{
			item = (Item) convertView.getTag();
		}
		
		Comment comment = list.get(position);
		item.tvContent.setText(comment.getContent());
		item.tvDate.setText(comment.getCreateTime());
		item.tvTel.setText(formatClientTel(comment.getClientTel()));
		// The score is halved into stars, so a score of 7 shows 3.5 stars; a score of 0 is shown
		// as a full 5 stars rather than none.
		float level = comment.getScore() / 2f;
		item.ratingBar.setRating(level == 0f ? 5f : level);
		return convertView;
	}

	class Item{
		TextView tvTel,tvDate,tvContent;
		RatingBar ratingBar;
	}
	
	/**
	 * Masks the middle of the number, keeping the first three and last four characters with four
	 * asterisks between; fewer than four characters throws.
	 */
	private String formatClientTel(String orginTel){
		String formatTel = orginTel.substring(0, 3) + "****" + orginTel.subSequence(orginTel.length()-4, orginTel.length());
		return formatTel;
	}
}
