/*
 * Hosts the driver's main tabbed screen. It posts an ongoing notification, registers with JPush
 * using the driver number as alias, and lays a bottom bar of four items over a TabHost that holds
 * two tabs, state and more. Clicks on the bar go through onClick, which restyles the bar with
 * changeRadioColor and switches tabs. The back key opens a quit dialog; on confirm, QuitExector
 * runs the quit request and calls onResult, which clears the login flag, removes the notification
 * and exits the app. Failed alias attempts reach gotResult, which schedules a retry.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;
import com.selvovel.util.QuitExector;
import com.selvovel.util.UtilTools;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class RegularBusActivity extends TabActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener, QuitExector.QuitCallback, TagAliasCallback {
	TabHost tabHost;
	private Intent Intent1;
	private Intent Intent4;
	private RelativeLayout rLay1;
	private RelativeLayout rLay2;
	private RelativeLayout rLay3;
	private RelativeLayout rLay4;

	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;

	private TextView tvCount;

	private UtilTools tools;

	/**
	 * 1 while no quit dialog is open. It is set to -1 when a dialog opens, so further back events
	 * pass to the superclass instead of opening another, and it is reset to 1 when the dialog is
	 * dismissed with Cancel or cancelled.
	 */
	private int flag = 1;

	/**
	 * Public static flags; within this class only task writes them, setting isExit false and
	 * hasTask true when it runs.
	 */
	public static boolean isExit = false;
	public static boolean hasTask = false;

	Handler QUITHandler = new Handler() {
		public void handleMessage(Message arg0) {
			// Any message sent here posts a QUIT command with the driver number to the server URL;
			// the reply is ignored.
			String cmdstr = CreateJsonCmd.createCmd("QUIT",
					tools.getDriverBh(), null);
			String urlHttp = tools.getHttpUrl();
			CustomerHttpClient.post(urlHttp, cmdstr);
		};
	};

	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		showNotification(R.drawable.ic_notify, "代驾司机端",
				"智驾通-智能代驾领导者");

		// Tab content intents; each tab runs its activity inside this TabActivity.
		Intent1 = new Intent(this, StateActivity.class);
		Intent4 = new Intent(this, MoreActivity.class);

		// setupIntent has to run before addListener, which registers on tabHost; init also has to
		// come first, because it finds the bar layouts that addListener uses.
		setupIntent();
		init();
		addListener();

	}

	private void init() {
		tools = new UtilTools(this);
		// Registered with the application, whose exit() is called from onResult.
		MyApplication.getInstance().addActivity(this);
		JPushInterface.init(getApplicationContext());
		// If push was stopped, it is resumed and registered again before the alias is set.
		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(getApplicationContext());// 设置开始推送
			JPushInterface.register(getApplicationContext()); // 注册
			MyLog.d("重启极光推送...");
		}

		// The alias is the driver number, so pushes can be addressed to this driver; the outcome
		// arrives in gotResult.
		JPushInterface.setAlias(getApplicationContext(), tools.getDriverBh(),
				this);
		rLay1 = (RelativeLayout) findViewById(R.id.rlay_state);
		rLay2 = (RelativeLayout) findViewById(R.id.rlay_order);
		rLay3 = (RelativeLayout) findViewById(R.id.rlay_notice);
		rLay4 = (RelativeLayout) findViewById(R.id.rlay_more);
		// Only the state and more items are shown; the order and notice items stay hidden, which
		// matches the two tabs added in setupIntent.
		rLay2.setVisibility(View.GONE);
		rLay3.setVisibility(View.GONE);

		tv1 = (TextView) findViewById(R.id.tv_state);
		tv2 = (TextView) findViewById(R.id.tv_order);
		tv3 = (TextView) findViewById(R.id.tv_notice);
		tv4 = (TextView) findViewById(R.id.tv_more);

		tvCount = (TextView) findViewById(R.id.tv_order_count);
		// Badge count from shared preferences, default 0; zero hides the badge, and a count of 3
		// shows it with the text "3".
		int countOrderTip = new UtilTools(this).getIntFromShared(
				"sp_count_order", 0);

		int visiable = countOrderTip == 0 ? View.GONE : View.VISIBLE;
		tvCount.setVisibility(visiable);
		tvCount.setText(countOrderTip + "");

		// Starts with the state item highlighted, which matches tab_1, the first tab added and so
		// the one the TabHost shows first.
		changeRadioColor(rLay1.getId());
	}

	private void addListener() {
		rLay1.setOnClickListener(this);
		rLay2.setOnClickListener(this);
		rLay3.setOnClickListener(this);
		rLay4.setOnClickListener(this);
		tabHost.setOnTabChangedListener(this);
	}

	private void setupIntent() {
		this.tabHost = this.getTabHost();
		tabHost.addTab(buildTabSpec("tab_1", R.string.state,
				R.drawable.frame_foot_icon_01, Intent1));
		tabHost.addTab(buildTabSpec("tab_4", R.string.more,
				R.drawable.frame_foot_icon_04, Intent4));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		// Each spec shows the label and icon as the tab indicator and launches the given intent as
		// the tab's content.
		return this.tabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key, with no dialog open, is taken here. The check reads the key code but
		// not the action, so the down event opens the dialog and the up event that follows, with
		// flag now -1, goes to the superclass. Returning true consumes the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && flag == 1) {
			flag = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出提示");
			builder.setMessage("是否确定退出" + this.getString(R.string.app_name) + "?");
			/** 确定按钮 */
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							QuitExector mQuitExector = new QuitExector(
									RegularBusActivity.this);
							// QuitExector sends the quit request and reports back through
							// onResult; flag stays -1, so back events in the meantime go to the
							// superclass.
							mQuitExector
									.execQuit(tools.getHttpUrl(),
											tools.getDriverBh(),
											RegularBusActivity.this);
						}
					});
			/** 取消按钮 */
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							flag = 1;
						}
					});
			/** 取消(点击窗体外也取消dialog) */
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					flag = 1;
				}
			});
			builder.show();
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not stored with setIntent, so getIntent keeps returning the first one.
		super.onNewIntent(intent);
	}

	// 改变选择的颜色的方法
	private void changeRadioColor(int rbtnid) {
		// All four items are reset to white text, clickable, a transparent background and their
		// normal icons before one is highlighted, so the previous selection never stays styled.
		tv1.setTextColor(Color.WHITE);
		tv2.setTextColor(Color.WHITE);
		tv3.setTextColor(Color.WHITE);
		tv4.setTextColor(Color.WHITE);
		rLay1.setClickable(true);
		rLay2.setClickable(true);
		rLay3.setClickable(true);
		rLay4.setClickable(true);
		rLay1.setBackgroundColor(getResources().getColor(
				R.color.h_Transparent));
		rLay2.setBackgroundColor(getResources().getColor(
				R.color.h_Transparent));
		rLay3.setBackgroundColor(getResources().getColor(
				R.color.h_Transparent));
		rLay4.setBackgroundColor(getResources().getColor(
				R.color.h_Transparent));
		changeDrawableTop(tv1, R.drawable.frame_foot_icon_01);
		changeDrawableTop(tv2, R.drawable.frame_foot_icon_02);
		changeDrawableTop(tv3, R.drawable.frame_foot_icon_03);
		changeDrawableTop(tv4, R.drawable.frame_foot_icon_04);

		// The chosen item gets the theme colour, the highlight background and its current icon,
		// and is made unclickable, so tapping the open item again does nothing. An id outside the
		// four cases leaves every item in the reset state.
		switch (rbtnid) {
		case R.id.rlay_state:
			tv1.setTextColor(getResources().getColor(R.color.theme));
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
		}
	}

	private void changeDrawableTop(TextView tv, int topId) {
		Drawable drawableTop = getResources().getDrawable(topId);
		// setCompoundDrawables draws nothing unless bounds are set, so the bounds are first sized
		// to the drawable's minimum width and height.
		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(),
				drawableTop.getMinimumHeight());
		tv.setCompoundDrawables(null, drawableTop, null, null);
	}

	/** 通知栏 */
	public void showNotification(int icon, String appName, String message) {
		Intent intent = new Intent();
		// Points at this activity. getLocalClassName drops the package prefix, so if the package
		// is com.selvovel it gives activity.RegularBusActivity and the full name is
		// com.selvovel.activity.RegularBusActivity.
		ComponentName cn = new ComponentName("com.selvovel", this.getPackageName()
				+ "." + this.getLocalClassName());
		intent.setComponent(cn);

		// The launcher action plus NEW_TASK and RESET_TASK_IF_NEEDED make tapping the notification
		// bring the app's existing task forward, as the launcher icon would.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		Notification notif = new Notification(icon, appName + "正在运行",
				System.currentTimeMillis());
		// 常驻通知栏
		notif.flags = Notification.FLAG_ONGOING_EVENT;
		// Because of FLAG_ONGOING_EVENT the user cannot clear it; only cancel with the same id
		// R.string.app_name, as in onResult, removes it.
		notif.setLatestEventInfo(this, appName, message, contentIntent);
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(R.string.app_name, notif);
	}

	@Override
	public void onClick(View v) {
		changeRadioColor(v.getId());
		switch (v.getId()) {
		case R.id.rlay_state:
			// Only tab_1 and tab_4 are added in setupIntent; the items that lead to tab_2 and
			// tab_3 are hidden in init.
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
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if ("tab_2".equals(tabId)) {
			// For tab_2, the focus change listener of its tab view is removed; other tabs keep
			// theirs.
			tabHost.getCurrentTabView().setOnFocusChangeListener(null);
		}
	}

	@Override
	public void onResult(int result) {
		// Called by QuitExector after the quit request. The result code is not checked, so the
		// login flag is always cleared, the notification removed and the app exited.
		tools.writeObjectToShared("sp_is_login", false);

		// 取消常驻通知
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancel(R.string.app_name);

		MyApplication.getInstance().exit();
		finish();
	}

	@Override
	public void gotResult(int result, String arg1, Set<String> arg2) {
		// 0 is success in the JPush alias callback, and no retry is scheduled then.
		if (result == 0) {
			MyLog.d("JGPush 别名设置成功!");
		} else {
			MyLog.d("JGPush 别名设置失败, 30秒后重新设定别名!");
			// Each failure schedules one retry after 30 s on a new Timer thread, which ends after it.
			// The retry passes this activity as callback again, so retries continue until the alias
			// is set or the activity is finished.
			final Timer timer = new Timer();

			TimerTask task = new TimerTask() {
				public void run() {
					timer.cancel();
					if (!isFinishing()) {
						JPushInterface.setAlias(getApplicationContext(),
								tools.getDriverBh(), RegularBusActivity.this);
					}
				}
			};
			timer.schedule(task, 30 * 1000);
		}
	}

}
