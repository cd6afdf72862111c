/*
 * Handles JPush broadcasts in three ways. A custom message is handled only while the "sp_is_login"
 * flag is set, and it is parsed as JSON whose "cmd" either queues an assigned order or announces a
 * cancellation. A received notification raises the unread counter in shared preferences and
 * broadcasts "android.intent.action.UPDATE_NOTCIE". An opened notification starts NoticeActivity
 * when the user is logged in and Began otherwise. The system creates a new receiver instance for
 * each broadcast, so the order queue and the keyguard lock live in static fields to carry across
 * broadcasts.
 */
package com.selvovel.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import cn.jpush.android.api.JPushInterface;

import com.selvovel.Began;
import com.selvovel.MyApplication;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.NoticeActivity;
import com.selvovel.activity.RecOrderActivity;
import com.selvovel.model.Order;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	private UtilTools tools;
	/**
	 * Static so that orders persist between receiver instances; it stays null until the first
	 * distributed order arrives and is never cleared here.
	 */
	public static List<Order> orderList=null;  //保存已被分配来的订单列表
	public static KeyguardManager.KeyguardLock mKeyguardLock;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Rebuilt on every broadcast with the context of that broadcast.
		tools=new UtilTools(context);
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			if(tools.getBooleanFromShared("sp_is_login", false)){
				//处理接受到的消息
				handleMessage(context,bundle);				
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED
				.equals(intent.getAction())) {
			bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			// Read-then-write increment, so a stored count of 2 becomes 3; the default 0 covers
			// the first notification.
			int count=tools.getIntFromShared("int_unread_notice", 0);
			tools.writeObjectToShared("int_unread_notice", count+1);
			Intent it = new Intent();
			it.setAction("android.intent.action.UPDATE_NOTCIE");
			context.sendBroadcast(it);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			if(tools.getBooleanFromShared("sp_is_login", false)){
				Intent myIntent = new Intent(context, NoticeActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
			}else{
				Intent myIntent = new Intent(context, Began.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
			}
		}

	}

	/**
	 * 把Bundle中的键值对拼接成字符串
	 * 
	 * @param bundle
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// The notification id is stored as an int, so it is read with getInt; every other key is
		// read as a string.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void handleMessage(Context context, Bundle bundle) {
		//JPush极光推送
		String message= bundle.getString(JPushInterface.EXTRA_MESSAGE);
		bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			MyLog.d("来自极光推送的message == "+message);
			// A malformed message or a missing key throws here or in the getString calls below,
			// and the catch at the end only prints it, so the message is dropped.
			JSONObject jsonObject=new JSONObject(message);
			String cmd=jsonObject.getString("cmd");
			if(cmd.equals("DISTRIBUTEORDER")){				
				String orderid=jsonObject.getString("orderid");
				String startadd=jsonObject.getString("startadds");
				String driverbh=jsonObject.getString("driverbh");
				
				//跳过已收到的订单
				if(!hasExists(orderid)){
					// Created lazily, so hasExists treats a null list as holding no orders.
					if(orderList==null){
						orderList=new ArrayList<Order>();
					}
					Order order=new Order();
					order.setOrderId(orderid);
					order.setStartAddr(startadd);
					order.setCurrentTime(System.currentTimeMillis());
					String locBh=tools.getDriverBh();
					// Only the first queued order that belongs to this driver opens
					// RecOrderActivity; for example, with order A already queued, a new order B is
					// only appended. Orders addressed to other drivers are also appended.
					if (driverbh.equals(locBh) && (orderList.size()==0)){	
						wakeLock(context);
						Intent it = new Intent(context, RecOrderActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("flag", -1);	
						it.putExtra("msg", startadd);
						it.putExtra("orderid", orderid);
						context.startActivity(it);
						// Added after the launch, so the size check above sees zero only while the
						// queue is still empty.
						orderList.add(order);
					}else{
						MyLog.d("系统已有订单，加入堆栈...");
						orderList.add(order);
					}

				}					
			}else if(cmd.equals("CANCELORDER")){
				String orderid=jsonObject.getString("orderid");
				String driverbh=jsonObject.getString("driverbh");
				// The text and the id are joined with a comma and then split again, so element 0
				// is the message text and element 1 the id; for id 123, element 1 is "123".
				String msg="您有一条订单号为：" + orderid+ "被取消了" +","+orderid;
				String[] orderInfoArr=msg.split(",");
				Intent it = new Intent(context, MainActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("flag", -2);	
				it.putExtra("msg", orderInfoArr[0]);
				it.putExtra("orderid", orderInfoArr[1]);
				String locBh=tools.getDriverBh();
				// Only this driver's order wakes the screen and closes the current screen.
				if (driverbh.equals(locBh)){
					wakeLock(context);
					MyApplication.getInstance().finishActivity();
					context.startActivity(it);	
				}

			}

		} catch (Exception e){
			e.printStackTrace();
		}

	}
	private void wakeLock(Context context){
		// ACQUIRE_CAUSES_WAKEUP together with FULL_WAKE_LOCK turns the screen on rather than only
		// keeping the CPU awake.
		PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.FULL_WAKE_LOCK, "Gank");
		// Long enough to wake the screen for the order; the lock then lets go by itself.
		wl.acquire(10 * 1000);
		// Each call replaces the stored keyguard lock with a new one, and that lock is disabled so
		// the launched screen shows over the lock screen.
		mKeyguardLock=((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("MainActivity");
		mKeyguardLock.disableKeyguard();
	}
	/**
	 * Linear scan by id using equals; it returns false when the list is null, so every order id is
	 * accepted until the queue exists.
	 */
	private boolean hasExists(String orderID) {
		if(orderList!=null) {
			for(int i = 0; i < orderList.size(); i++)
				if(orderList.get(i).getOrderId().equals(orderID))
					return true;
			return false;
		} else
			return false;
	}

}
