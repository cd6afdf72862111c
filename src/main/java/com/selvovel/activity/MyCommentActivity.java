package com.selvovel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.adapter.CommentAdapter;
import com.selvovel.model.Comment;
import com.selvovel.util.AsyncBitmapLoader;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的评论activity
 *
 */
public class MyCommentActivity extends BaseActivity implements AsyncBitmapLoader.ImageCallBack{
	
	ListView listView;
	TextView tvName,tvBalance,tvDriverBh,tvInCome1,tvInCome2;
	RatingBar ratingBar;
	ImageView imgAvatar;
	CommentAdapter adapter;
	private List<Comment> listCommnet;
	private LinearLayout layPro,layNoComment;
	private View loadingView;
	private TextView tvLoad;
	/**
	 * Next page number to request. It is post-incremented at each execute, so the first request
	 * sends 1 and leaves page at 2.
	 */
	int page=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycomment);
		init();
	}
	
	private void init(){
		initTopBar("我的工作信息", null,null, null);
		tvName=(TextView)findViewById(R.id.tv_activity_mycomment_name);
		tvBalance=(TextView)findViewById(R.id.tv_activity_mycomment_balance);
		tvDriverBh=(TextView)findViewById(R.id.tv_activity_mycomment_driverbh);
		tvInCome1=(TextView)findViewById(R.id.tv_activity_mycomment_income_yestoday);
		tvInCome2=(TextView)findViewById(R.id.tv_activity_mycomment_income_month);
		ratingBar=(RatingBar)findViewById(R.id.rating_activity_mycomment);
		imgAvatar=(ImageView)findViewById(R.id.img_activity_mycomment_avatar);
		listView=(ListView)findViewById(R.id.listview_activity_mycomment);
		layNoComment = (LinearLayout) findViewById(R.id.linear_activity_mycomment_nocomment);
		loadingView = getLayoutInflater().inflate(R.layout.loading, null);
		tvLoad=(TextView)loadingView.findViewById(R.id.tv_loading);
		tvLoad.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				new CommentTask().execute(page++); //执行加载数据
			}
		});
		//进度条
		layPro = (LinearLayout) loadingView.findViewById(R.id.linear_loading_pro);
		//给list添加脚布局
		listView.addFooterView(loadingView);
		
		listCommnet=new ArrayList<Comment>();
		adapter=new CommentAdapter(this, listCommnet);
		listView.setAdapter(adapter);
		
		//司机评分
		int rating=getIntFromShared("int_driverlevel", 5);
		// The stored level is halved for the bar: 7 shows 3.5 stars, and the default 5 shows 2.5.
		// Dividing by 2.0 keeps the half star.
		ratingBar.setRating((float)(rating/2.0));
		
		//获取上个activity传过来的数据，并显示
		Intent intent=getIntent();
		tvBalance.setText(Html.fromHtml("<font color=\"#436EEE\">" + intent.getStringExtra("balance")+ "元</font>"));
		tvInCome1.setText(Html.fromHtml("昨日收入:<font color=\"#436EEE\"> <br/>" + intent.getStringExtra("income_yestoday")+"元</font>"));
		tvInCome2.setText(Html.fromHtml("本月收入:<font color=\"#436EEE\"> <br/>" + intent.getStringExtra("income_month")+"元</font>"));
		tvDriverBh.setText(Html.fromHtml("<font color=\"#436EEE\">" + getDriverBh()+"</font>"));
		//显示司机信息
		tvName.setText(getStringFromShared("str_username", ""));
		//头像
		String avatarUrl=getStringFromShared("sp_str_avatarurl", "null");
		// The literal "null" marks no stored avatar. Otherwise the stored relative path gets the
		// url_img prefix.
		if(!"null".equals(avatarUrl)){
			avatarUrl=getResources().getString(R.string.url_img)+avatarUrl;
			AsyncBitmapLoader loader=new AsyncBitmapLoader();
			Bitmap bitmap=loader.loadBitmap(imgAvatar, avatarUrl, this);
			// A null return leaves the avatar to the imageLoad callback.
			if(bitmap!=null){
				imgAvatar.setImageBitmap(bitmap);
			}
		}
		new CommentTask().execute(page++); //执行加载数据
	}
	

	@Override
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
		// Always targets imgAvatar, the only image this screen loads.
		if(bitmap!=null){
			//设置当前imageview的图片
			imgAvatar.setImageBitmap(bitmap);
		}
	}
	
	class CommentTask extends AsyncTask<Integer, Integer, List<Comment>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The tap-to-load text is hidden while a request runs, so it can't start another one.
			layPro.setVisibility(View.VISIBLE);
			tvLoad.setVisibility(View.GONE);
		}

		@Override
		protected List<Comment> doInBackground(Integer... params) {
			List<Comment> list=null;
			try {
    			// The page number is sent as the only command parameter.
    			String cmdstr=CreateJsonCmd.createCmd("COMMENTLIST", getDriverBh(), new String[]{params[0]+""});
     			String urlStr=getHttpUrl();
     			String post = CustomerHttpClient.post(urlStr,cmdstr);
     			Type listType = new TypeToken<List<Comment>>() {}.getType();
     			Gson gson = new Gson();
     			// Any network or parse failure leaves list null, which onPostExecute treats as a
     			// failed load.
     			list=gson.fromJson(post, listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Comment> result) {
			super.onPostExecute(result);
			if(result!=null){
				// page 2 here means page 1 came back empty, so the empty view replaces the list.
				if(result.size()==0 && page==2){//传入参数+1
					page--;
					layNoComment.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else if(result.size()<10){
					showToast("评论已完全加载");
					listView.removeFooterView(loadingView);
				}else{
					tvLoad.setVisibility(View.VISIBLE);
					layPro.setVisibility(View.GONE);
				}
				for(int i=0;i<result.size();i++){
					listCommnet.add(result.get(i));
				}
				adapter.notifyDataSetChanged();
			}else{
				// A failure rolls page back to the page just requested. If that leaves 1, the
				// first load failed and the empty view is shown.
				page--;
				listView.removeFooterView(loadingView);
				//如果是第一次调用，并且调用失败了。显示没评论
				if(page==1){
					layNoComment.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		}
		
	}

}
