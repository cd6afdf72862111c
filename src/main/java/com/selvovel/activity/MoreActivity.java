package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvovel.AboutActivity;
import com.selvovel.BaseActivity;
import com.selvovel.HtmlActivity;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.alipay.AlipayActivity;
import com.selvovel.update.UpdateTask;
import com.selvovel.util.QuitExector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多activity
 *
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener,QuitExector.QuitCallback,
	AdapterView.OnItemClickListener {

	private List<Map<String, Object>> list;
	private SimpleAdapter simpleAdapter;
	private Button btnRight;
	private ListView listView;
	/**
	 * Message code for UIHandler: rebuild the list.
	 */
	final int msg_notify_adapter=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		init();
	}
	
	private void init(){
		initTopBar("更多", null, null, null);
		btnRight=(Button)findViewById(R.id.btn_include_topbar_navi_1);
		btnRight.setBackgroundResource(R.drawable.ic_info);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);		
		listView=(ListView)findViewById(R.id.listview_activity_more);
		listView.setOnItemClickListener(this);		
	}
	
	/**	
	 * 获取数据
	 * @return
	 */
	private List<Map<String, Object>> getData(int noticeCount){
		// Builds one row per label. strs and resID pair up by index, so both arrays need the same
		// length and order. Only the notice row gets an unread suffix: 3 gives "(3条未读)", and 0
		// gives "".
		List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
		String[] strs={"公告","支付宝充值","推荐下载客户端","检查更新","修改密码","意见反馈","常见问题","退出"};
		int [] resID={R.drawable.ic_notice,R.drawable.ic_alipay,R.drawable.androidclientapp,R.drawable.ic_update,R.drawable.ic_pwd,R.drawable.ic_feedback,R.drawable.ic_question,R.drawable.ic_exit};
		for (int i = 0; i < strs.length; i++) {
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("name", strs[i]);
			map.put("icon", resID[i]);
			if("公告".equals(strs[i]) && noticeCount!=0){
				map.put("name2","("+noticeCount+"条未读)");
			}else{
				map.put("name2","");
			}
			// The exit row carries no arrow resource, unlike the rows that open another screen.
			if("退出".equals(strs[i])){
				map.put("icon_arrow",null);
			}else{
				map.put("icon_arrow", R.drawable.arrow_right);
			}
			list.add(map);
		}
		return list;
	}
	
	private int getNoticeCount(){
		// A negative stored count is clamped to 0, which hides both the badge and the unread
		// suffix.
		int count=getIntFromShared("int_unread_notice", 0);
		if(count<0) count=0;
		return count;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_navi_1:
			Intent intent=new Intent(this,AboutActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}		
	}
	
	
	@Override
	protected void onResume() {
		// Rebuilds the list on every resume so the unread count from shared storage is current
		// when returning from another screen. The badge visibility follows the same count.
		UIHandler.sendEmptyMessage(msg_notify_adapter);
		if(getNoticeCount()==0){
			getWindow().getContainer().findViewById(R.id.tv_notice_count).setVisibility(View.GONE);
		}else{
			((TextView)getWindow().getContainer().findViewById(R.id.tv_notice_count)).setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	
	/**
	 * 更新界面
	 */
	Handler UIHandler=new Handler(){
		// Created during activity construction, so it runs on the UI thread. Refreshes requested
		// by the receiver therefore also touch views on that thread. Each refresh builds a fresh
		// adapter.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_notify_adapter:
				list=getData(getNoticeCount());
				// Keys in the from array map by position to the view ids in the to array.
				simpleAdapter=new SimpleAdapter(	
					MoreActivity.this,
					list, 
					R.layout.listitem_more, 
					new String[]{"icon","name","name2","icon_arrow"}, 
					new int[]{R.id.img_listitem_more_icon,R.id.tv_listitem_more_name,
						R.id.tv_listitem_more_name2,R.id.img_listitem_more_arrow_right});
				listView.setAdapter(simpleAdapter);
				break;

			default:
				break;
			}
		};
	};
	
	//退出命令执行完毕，设置登录状态为false
	public void onResult(int result) {
		// The result value is not checked, so the login flag is cleared, the notification is
		// cancelled and the app exits whatever the quit command returned.
		writeObjectToShared("sp_is_login", false);
		NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
		MyApplication.getInstance().exit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows are dispatched by their displayed label, so these strings must match the labels
		// built in getData.
		TextView tvItem = (TextView)view.findViewById(R.id.tv_listitem_more_name);	
		String name = tvItem.getText().toString();
		Intent intent=null;
		if ("公告".equals(name)) {//公告
			intent=new Intent(this,NoticeActivity.class);
		}else if("支付宝充值".equals(name)){
			intent=new Intent(this,AlipayActivity.class);
		}else if("推荐下载客户端".equals(name)){
			intent=new Intent(this,BindTelActivity.class);
		}
		else if("检查更新".equals(name)){
			//检查更新
            UpdateTask update=new UpdateTask(this);
            // The update check starts here without an intent, so intent stays null and nothing
            // else is launched.
            update.execute();
		}else if("修改密码".equals(name)){
			intent=new Intent(this,AlterPwdActivity.class);
		}else if("意见反馈".equals(name)){
			intent=new Intent(this,FeedbackActivity.class);
		}else if("常见问题".equals(name)){//常见问题
			intent=new Intent(this,HtmlActivity.class);
			intent.putExtra("title", "常见问题");
			intent.putExtra("url", getResources().getString(R.string.url_frequestion));
		}else if ("退出".equals(name)) {//退出
			//弹出对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);	
			builder.setTitle("退出提示");
			builder.setMessage("是否确定退出"+getString(R.string.app_name)+"?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					//退出
	            	QuitExector mQuitExector=new QuitExector(MoreActivity.this);
	            	// The quit request is sent only after confirmation. This activity receives the
	            	// outcome in onResult.
	            	mQuitExector.execQuit(getHttpUrl(), getDriverBh(),MoreActivity.this);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}	
		if(intent!=null) startActivity(intent);	
	}
	
	MyBroadcastReceiver receiver;
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground; the null check keeps the receiver
		// registered once until onDestroy.
		if(receiver==null){
			receiver=new MyBroadcastReceiver();
			IntentFilter filter=new IntentFilter();
			filter.addAction("android.intent.action.UPDATE_NOTCIE");
			registerReceiver(receiver, filter);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	public class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string must match the sender's spelling character for character.
			if(intent.getAction().equals("android.intent.action.UPDATE_NOTCIE")){
				UIHandler.sendEmptyMessage(msg_notify_adapter);
			}
		}
		
	}
}
