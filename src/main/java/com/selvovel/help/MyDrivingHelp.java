/*
 * Singleton helper for a driving screen: it plays short sounds, shows an order-info dialog built
 * from a list-item layout, updates hour, minute and second TextSwitchers from a duration string
 * with roll animations, approximates the distance between two coordinates, and checks whether
 * mileage_resume holds rows for an order. The one instance keeps the current MediaPlayer and
 * dialog between calls.
 */
package com.selvovel.help;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.selvovel.R;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.model.OrderInfo;
import com.selvovel.util.UtilTools;

public class MyDrivingHelp {
	
	static double DEF_PI = 3.14159265359; // PI
	static double DEF_2PI= 6.28318530712; // 2*PI
	static double DEF_PI180= 0.01745329252; // PI/180.0
	/**
	 * Earth radius in metres used as the sphere in GetShortDistance.
	 */
	static double DEF_R =6370693.5; // radius of earth
	
	private static MyDrivingHelp instance;
	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static MyDrivingHelp getInstance() {
		if(instance == null) {
			instance = new MyDrivingHelp();
		}
		return instance;
	}
	
	private MediaPlayer mediaPlayer;
	/**
	 * Each call creates a new player and overwrites the field; an earlier player that is still
	 * playing keeps running and releases itself when it completes.
	 */
	public void playMedia(Context context, int rawID) {
		mediaPlayer = MediaPlayer.create(context, rawID);
		mediaPlayer.start();
		// Releases the player that finished and drops the reference unless a newer sound holds it.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();
				// Stops an older player's completion from clearing the reference to a newer one.
				if(mediaPlayer == mp){
					mediaPlayer = null;
				}
			}
		});
	}
	
	private AlertDialog infoDialog;
	@SuppressWarnings("deprecation")
	public void showInfoDialog(Context context, 
			Button btnWait, Button btnStart, 
			OrderInfo orderInfo, 
			View.OnClickListener listener) {
		
		// itemId and keys are paired by index; getInfoView loops over keys.length and indexes
		// itemId, so the two arrays must keep the same length and order.
		int[] itemId = {
				R.id.orderid ,
				R.id.order_state ,
				R.id.daijiatime ,
				R.id.stratAddress ,
				R.id.EndAddress ,
				R.id.CustomerName ,
				R.id.ContactPhoneNumber ,
				R.id.orderremark ,
				R.id.tv_listitem_myorder_docall ,
				R.id.tv_listitem_myorder_chdrive ,
				R.id.tv_listitem_myorder_type,
				R.id.tv_listitem_myorder_plate,
				R.id.tv_listitem_myorder_plate_num
		};
		
		// The state comes from button labels: wait showing "等待中..." gives 等待中, otherwise a start
		// label other than "开始代驾" gives 代驾中, otherwise 已确认.
		String str_state = "已确认";
		if(btnWait.getText().toString().equals("等待中...")) {
			str_state = "等待中";
		} else if(!btnStart.getText().toString().equals("开始代驾")) {
			str_state = "代驾中";
		}
		String companyClientName = orderInfo.getCompanyClientName();
		// getCompanyClientName must be non-null for trim; an empty or literal "null" name is
		// dropped, otherwise " ABC " becomes "(ABC)".
		if(companyClientName.trim().equals("") || companyClientName.trim().equals("null")) {
			companyClientName = "";
		} else {
			companyClientName = "(" + companyClientName.trim() + ")";
		}
		String type = UtilTools.getType(orderInfo.getUserType()) + companyClientName;
		// The two empty strings blank the call and service items, which show background drawables
		// instead.
		String[] keys ={
				orderInfo.getOrderid(),
				str_state,
				orderInfo.getDaijiaTime(),
				orderInfo.getStartAddress(),
				orderInfo.getEndAddress(),
				orderInfo.getContact(),
				orderInfo.getTel(),
				orderInfo.getRemark(),
				"",
				"",
				type,
				orderInfo.getPlate(),
				orderInfo.getPlate_num()
		};
		View view = getInfoView(context, itemId, keys, listener);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("订单信息");
		builder.setView(view);
		
		infoDialog = builder.create();
		infoDialog.show();
		
		// Clears the field on dismiss so a closed dialog is not kept.
		infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(infoDialog != null) infoDialog = null;
			}
		});
		
	}
	
	protected View getInfoView(Context context, 
			int[] itemId, String[] keys,
			View.OnClickListener listener) {
		
		// Inflated without a parent, so layout params are set explicitly.
		RelativeLayout layWindow = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listitem_myorder, null); 
		layWindow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		TextView tvItem;
		for(int i = 0; i < keys.length; i++) {
			// Every id must exist in the layout or setText fails on null; the listener is attached
			// to every item, so it has to tell views apart by id.
			tvItem = (TextView) layWindow.findViewById(itemId[i]);
			tvItem.setText(keys[i]);
			tvItem.setOnClickListener(listener);
			if(itemId[i] == R.id.tv_listitem_myorder_docall) {
				tvItem.setBackgroundResource(R.drawable.selector_btn_cnt_customer);
			} else if(itemId[i] == R.id.tv_listitem_myorder_chdrive) {
				tvItem.setBackgroundResource(R.drawable.selector_btn_cnt_service);
			}
		}
		return layWindow;
	}
	
	/**
	 * 
	 * @param tsHour
	 * @param tsMin
	 * @param tsSec
	 * @param timeText 3小时45分钟26秒
	 */
	public void setUseTextSwitch(TextSwitcher tsHour, TextSwitcher tsMin, TextSwitcher tsSec, String timeText) {
		// "3小时45分钟26秒" becomes "3:45:26:", and split drops the trailing empty part, giving
		// ["3","45","26"]; a string missing a unit leaves fewer than three parts and the indexing
		// below throws.
		String[] strs = timeText.replace("小时", ":").replace("分钟", ":").replace("秒", ":").split(":");
		
		tsHour.setText(formatStr(strs[0]));
		tsMin.setText(formatStr(strs[1]));
		tsSec.setText(formatStr(strs[2]));
		
		// Text is set before these animations are assigned, so they take effect on the next
		// update; getHeight is 0 before layout, which gives no movement.
		Animation anim1 = new TranslateAnimation(0, 0, -tsSec.getHeight(), 0);
		anim1.setDuration(500);
		Animation anim2 = new TranslateAnimation(0, 0, 0, tsSec.getHeight());
		anim2.setDuration(500);
		
		tsSec.setInAnimation(anim1);
		tsSec.setOutAnimation(anim2);
		// At 0:12:59 the minute switcher gets animations, so the next call showing 0:13:00 slides
		// the minute in; hours need both minutes and seconds at 59.
		if("59".equals(strs[2])) {
			tsMin.setInAnimation(anim1);
			tsMin.setOutAnimation(anim2);
		} else {
			tsMin.setInAnimation(null);
			tsMin.setOutAnimation(null);
		}
		if("59".equals(strs[1]) && "59".equals(strs[2])) {
			tsHour.setInAnimation(anim1);
			tsHour.setOutAnimation(anim2);
		} else {
			tsHour.setInAnimation(null);
			tsHour.setOutAnimation(null);
		}
		
	}
	
	private String formatStr(String value) {
		// Pads one character only: "7" becomes "07", "" becomes "0".
		return value.length() < 2 ? "0" + value : value;
	}
	
	/**
	 * 求两个经纬坐标点之间的距离 
	 * lon1 ,lat1 第一点经纬度
	 * lon2, lat2第二点经纬度
	 *
	 *@return 距离 (单位米)
	 */
	public static double GetShortDistance(double lon1, double lat1, double lon2, double lat2)
	{
	    // Flat approximation for short spans: east-west and north-south lengths from the radian
	    // differences, then Pythagoras. At latitude 0, longitudes 0 and 0.001 give about 111.19 m.
	    // Longitude gaps past 180 degrees wrap, so -179 and 179 count as 2 degrees; only the first
	    // point's latitude scales the east-west length.
	    double ew1, ns1, ew2, ns2;
	    double dx, dy, dew;
	    double distance;
	    // 角度转换为弧度
	    ew1 = lon1 * DEF_PI180;
	    ns1 = lat1 * DEF_PI180;
	    ew2 = lon2 * DEF_PI180;
	    ns2 = lat2 * DEF_PI180;
	    // 经度差
	    dew = ew1 - ew2;
	    // 若跨东经和西经180 度，进行调整
	    if (dew > DEF_PI)
	        dew = DEF_2PI - dew;
	    else if (dew < -DEF_PI)
	        dew = DEF_2PI + dew;
	    dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度(在纬度圈上的投影长度)
	    dy = DEF_R * (ns1 - ns2); // 南北方向长度(在经度圈上的投影长度)
	    // 勾股定理求斜边长
	    distance = Math.sqrt(dx * dx + dy * dy);
	    return distance;
	}
	
	/**
	 * Opens a fresh helper and database per call and closes them after reading; true when at least
	 * one row matches, so duplicates still give true.
	 */
	public boolean isDataExist(Context context, String orderID) {
		
		boolean result = false;
		
		String sql_can_isnull = "select count(order_id) from mileage_resume where order_id = ?;";// 数据是否为空值
		
		Cursor cursor = null;
		MySQLiteOpenHelper openHelper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		
		cursor = db.rawQuery(sql_can_isnull, new String[] { orderID });
		if (cursor != null) {
			try {
				// An empty result or a count of 0 keeps false; a read error is printed and also
				// returns false.
				if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
					result = true;// mileage_resume有数据
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					cursor.close();
					db.close();
					openHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
}
