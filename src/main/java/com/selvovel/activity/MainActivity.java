/*
 * Hosts a four-tab screen whose tabs each launch a separate activity, and drives the tabs from
 * custom footer layouts instead of the TabHost's own indicators. The order in onCreate matters:
 * tabs are built first, then views are bound and an incoming "flag" extra can jump straight to the
 * order tab. After that, click and tab listeners are wired, push aliasing is started, and an
 * ongoing notification is posted. Pressing back opens a confirm dialog, and confirming hands off
 * to QuitExector. Its onResult callback clears the login flag, removes the notification and exits
 * the application.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.util.MyLog;
import com.selvovel.util.QuitExector;
import com.selvovel.util.UtilTools;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements QuitExector.QuitCallback through onResult and TagAliasCallback through gotResult, so
 * both the quit request and the push alias request report back here.
 */
public class MainActivity extends TabActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener, QuitExector.QuitCallback, TagAliasCallback {
	public static boolean isExit = false;
	public static boolean hasTask = false;
	/**
	 * One launch intent per tab; Intent2 also receives the extras forwarded from this activity's
	 * own launch intent.
	 */
	private Intent Intent1, Intent2, Intent3, Intent4;
	private RelativeLayout rLay1, rLay2, rLay3, rLay4;
	TabHost tabHost;
	private UtilTools tools;
	private TextView tv1, tv2, tv3, tv4;
	private TextView tvCount;
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// The tab_1 to tab_4 tags used below map to these intents in this order.
		Intent1 = new Intent(this, StateActivity.class);
		Intent2 = new Intent(this, MyOrderActivity.class);
		Intent3 = new Intent(this, MyLocationActivity.class);
		Intent4 = new Intent(this, MoreActivity.class);

		// setupIntent must run before init, because init reads tabHost and switches tabs.
		setupIntent();
		init();
		addListener();
		initJPush();
		showNotification(R.drawable.ic_notify, "正在运行", getString(R.string.app_name));

	}
	private void init() {
		tools=new UtilTools(this);
		MyApplication.getInstance().addActivity(this);
		rLay1 = (RelativeLayout) this.findViewById(R.id.rlay_state);
		rLay2 = (RelativeLayout) this.findViewById(R.id.rlay_order);
		rLay3 = (RelativeLayout) this.findViewById(R.id.rlay_notice);
		rLay4 = (RelativeLayout) this.findViewById(R.id.rlay_more);
		
		tv1=(TextView) findViewById(R.id.tv_state);
		tv2=(TextView) findViewById(R.id.tv_order);
		tv3=(TextView) findViewById(R.id.tv_notice);
		tv4=(TextView) findViewById(R.id.tv_more);

		tvCount=(TextView) findViewById(R.id.tv_order_count);
		// The badge is hidden when the stored count is 0. For example, a stored 3 shows the badge
		// with the text "3".
		int orderCount=new UtilTools(this).getIntFromShared("sp_count_order", 0);
	    int visbile=orderCount==0?View.GONE:View.VISIBLE;
	    tvCount.setVisibility(visbile);
		tvCount.setText(orderCount+"");
		/**
		 * 根据传入的flag直接切换到订单标签(Tab2)，并把相关参数转交给订单界面
		 */
		Intent intent = getIntent();
		if (intent.getIntExtra("flag", 0) == -1) {
			Intent2.putExtra("flag", -1);
			changeRadioColor(rLay2.getId());
			tabHost.setCurrentTabByTag("tab_2");
			// Overwrites the launch flag with 1, so later reads of this activity's intent no
			// longer see the negative value and repeat the jump.
			getIntent().putExtra("flag", 1);
		} else if (intent.getIntExtra("flag", 0) == -2) {
			Intent2.putExtra("flag", -2);
			Intent2.putExtra("msg", intent.getStringExtra("msg"));
			Intent2.putExtra("orderid", intent.getStringExtra("orderid"));
			changeRadioColor(rLay2.getId());
			tabHost.setCurrentTabByTag("tab_2");
			getIntent().putExtra("flag", 1);
		} else if (intent.getIntExtra("flag", 0) == -3) {
			Intent2.putExtra("flag", -3);
			Intent2.putExtra("number", intent.getStringExtra("number"));
			changeRadioColor(rLay2.getId());
			tabHost.setCurrentTabByTag("tab_2");
			getIntent().putExtra("flag", 1);
		}else{
			// Without a flag, tab_1 is current because it was added first, so its footer entry is
			// highlighted.
			if(!tabHost.getCurrentTabTag().equals("tab_2"))
			 changeRadioColor(rLay1.getId());
		}

	}
	private void addListener() {
		rLay1.setOnClickListener(this);
		rLay2.setOnClickListener(this);
		rLay3.setOnClickListener(this);
		rLay4.setOnClickListener(this);
		
		// onTabChanged is registered only for changes made through tabHost, since the footer
		// clicks route through onClick.
		tabHost.setOnTabChangedListener(this);// tab监听器

	}
	private void initJPush(){
		 JPushInterface.init(getApplicationContext());
		// When push has been stopped, it is resumed and re-registered before the alias is set.
		if(JPushInterface.isPushStopped(getApplicationContext())){
			 JPushInterface.resumePush(getApplicationContext());
			 JPushInterface.register(getApplicationContext());
			 MyLog.d("重启极光推送...");			
		}
		/**
		 * 设置别名（参数：上下文，别名，回调）
		 */
		JPushInterface.setAlias(getApplicationContext(), new UtilTools(this).getDriverBh(), this);
	}
	private void setupIntent() {
		tabHost = this.getTabHost();
		tabHost.addTab(buildTabSpec("tab_1", R.string.state,R.drawable.frame_foot_icon_01, Intent1));
		// Only the order tab's intent carries FLAG_ACTIVITY_NEW_TASK.
		Intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tabHost.addTab(buildTabSpec("tab_2", R.string.order,R.drawable.frame_foot_icon_02, Intent2));
		tabHost.addTab(buildTabSpec("tab_3", R.string.notice,R.drawable.frame_foot_icon_03, Intent3));
		tabHost.addTab(buildTabSpec("tab_4", R.string.more, R.drawable.frame_foot_icon_04, Intent4));
		
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return tabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}

	/**
	 * 在通知栏显示常驻通知
	 */
	public void showNotification(int state, String appName,String message) {
		Intent intent = new Intent();
		// getLocalClassName drops the package prefix, so for a package of com.selvovel this
		// targets com.selvovel.activity.MainActivity.
		ComponentName componentName = new ComponentName("com.selvovel",getPackageName()+"."+getLocalClassName());
		intent.setComponent(componentName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Tapping the notification brings this activity back, with NEW_TASK and
		// RESET_TASK_IF_NEEDED set on the intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(false);
		builder.setDefaults(32);
		builder.setSmallIcon(state);
		// The second argument becomes the body text and the third becomes the title, which is why
		// onCreate passes the app name last.
		builder.setContentText(appName);
		builder.setContentTitle(message);
		builder.setWhen(System.currentTimeMillis());
		// Ongoing with auto-cancel off, the notification stays until onResult cancels it using the
		// same id, R.string.app_name.
		builder.setOngoing(true);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(R.string.app_name, builder.build());
	}

	/** 退出标识 */
	private int flag = 1;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag=true;
		// The instance field flag, not the local one, guards the dialog. It becomes -1 while the
		// dialog is open, so further back events go to super instead of opening a second dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && this.flag == 1) {
			this.flag = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出提示");
			builder.setMessage("是否确定退出"+getString(R.string.app_name)+"?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					QuitExector mQuitExector = new QuitExector(MainActivity.this);
					// The positive button leaves flag at -1, because the exit then depends on
					// QuitExector calling onResult.
					mQuitExector.execQuit(tools.getHttpUrl(), tools.getDriverBh(), MainActivity.this);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button and a cancel both restore 1, so the next back press asks
					// again.
					MainActivity.this.flag=1;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				MainActivity.this.flag=1;
					
				}
			});
			builder.show();
		} else {
			flag=super.dispatchKeyEvent(event);
		}
		return  flag;

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void changeRadioColor(int rbtnid) {
		// Every entry is first reset to white text, a transparent background, clickability and its
		// normal icon, and only then is the chosen one highlighted.
		tv1.setTextColor(Color.WHITE);
		tv2.setTextColor(Color.WHITE);
		tv3.setTextColor(Color.WHITE);
		tv4.setTextColor(Color.WHITE);
		rLay1.setClickable(true);
		rLay2.setClickable(true);
		rLay3.setClickable(true);
		rLay4.setClickable(true);
		rLay1.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		rLay2.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		rLay3.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		rLay4.setBackgroundColor(getResources().getColor(R.color.h_Transparent));
		changeDrawableTop(tv1, R.drawable.frame_foot_icon_01);
		changeDrawableTop(tv2, R.drawable.frame_foot_icon_02);
		changeDrawableTop(tv3, R.drawable.frame_foot_icon_03);
		changeDrawableTop(tv4, R.drawable.frame_foot_icon_04);
		switch (rbtnid) {
		case R.id.rlay_state:
			tv1.setTextColor(getResources().getColor(R.color.theme));
			// The selected entry becomes unclickable, so tapping the current tab does nothing. An
			// unknown id hits the default case and leaves all four entries unselected.
			rLay1.setClickable(false);
			rLay1.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv1, R.drawable.frame_foot_icon_01_cur);
			break;
		case R.id.rlay_order:
			tv2.setTextColor(getResources().getColor(R.color.theme));
			rLay2.setClickable(false);
			rLay2.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv2, R.drawable.frame_foot_icon_02_cur);
			break;
		case R.id.rlay_notice:
			tv3.setTextColor(getResources().getColor(R.color.theme));
			rLay3.setClickable(false);
			rLay3.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv3, R.drawable.frame_foot_icon_03_cur);
			break;
		case R.id.rlay_more:
			tv4.setTextColor(getResources().getColor(R.color.theme));
			rLay4.setClickable(false);
			rLay4.setBackgroundResource(R.drawable.frame_foot_cur_bg);
			changeDrawableTop(tv4, R.drawable.frame_foot_icon_04_cur);
			break;
		default:
			break;
		}
	}
	private void changeDrawableTop(TextView tv,int topId){
		Drawable drawableTop =getResources().getDrawable(topId);
		// setCompoundDrawables draws nothing for a drawable without bounds, so they are set to the
		// drawable's minimum size first.
		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
		tv.setCompoundDrawables(null, drawableTop, null, null);
	}
	@Override
	public void onClick(View v) {
		// The footer is recolored before the tab switch, and the switch also fires onTabChanged.
		changeRadioColor(v.getId());
		switch (v.getId()) {
		case R.id.rlay_state:
			tabHost.setCurrentTabByTag("tab_1");
			break;
		case R.id.rlay_order:
			tabHost.setCurrentTabByTag("tab_2");

			break;
		case R.id.rlay_notice:
			tabHost.setCurrentTabByTag("tab_3");
			break;
		case R.id.rlay_more:
			tabHost.setCurrentTabByTag("tab_4");
			break;
		default:
			break;
		}	
	}

	@Override
	public void onTabChanged(String tabId) {
		if ("tab_2".equals(tabId)) {
			// Removes any focus listener from tab_2's indicator view each time that tab becomes
			// current.
			tabHost.getCurrentTabView().setOnFocusChangeListener(null);// 清除焦点监听事件
			
		}

	}

	@Override
	public void onResult(int result) {
		// Runs after execQuit finishes, whatever the result value. It marks the user logged out,
		// removes the ongoing notification and closes the app through MyApplication.
		tools.writeObjectToShared("sp_is_login", false);
		NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.string.app_name);
		MyApplication.getInstance().exit();
	}

	@Override
	public void gotResult(int resultCode, String alias, Set<String> tags) {
		switch (resultCode) {
		// A result code of 0 means the alias was accepted, and any other code schedules a retry.
		case 0:
			MyLog.d("JGPush 别名设置成功!");
			break;
		default:
			MyLog.d("JGPush 别名设置失败, 30秒后重新设定别名!");
			/**
			 * 别名设置失败后，要重新设置别名,可以采取延迟提交
			 * 30秒后重新设定别名!
			 */
			final Timer timer=new Timer();
			// Each retry passes this activity as the callback again, so failures keep retrying
			// every 30 seconds until one succeeds or the activity is finishing.
			TimerTask task=new TimerTask() {
				
				@Override
				public void run() {
					// Cancelling the one-shot timer inside its task ends that timer's thread after
					// the single run.
					timer.cancel();
					if (!isFinishing()) {
						JPushInterface.setAlias(getApplicationContext(), new UtilTools(MainActivity.this).getDriverBh(), MainActivity.this);
					}
				}
			};
			timer.schedule(task, 30*1000);
			break;
		}
	}
	

}
