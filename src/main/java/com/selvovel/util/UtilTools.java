/*
 * Wraps a Context to give the driver app small helpers: typed reads and writes of the private
 * preferences file "dj_driver", server URLs built from a base address stored there with
 * string-resource fallbacks, one reusable toast, and choice of screen class from the local
 * charge_rule and mileage_resume tables. Static helpers need no instance and cover time
 * formatting, network and storage checks, manifest meta-data, phone validation and code-to-label
 * mapping. Each database method opens its own helper and readable database and closes cursor,
 * database and helper in finally, so calls share no open connection.
 */
package com.selvovel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.activity.Driving2Activity;
import com.selvovel.activity.DrivingActivity;
import com.selvovel.activity.FillFee2Activity;
import com.selvovel.activity.FillFeeActivity;
import com.selvovel.db.MySQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilTools {
	
	private static final String TAG = "UtilTools -->>";
	/**
	 * Used by every instance method for preferences, resources, the database helper and the toast.
	 */
	private Context context;
	/**
	 * Kept across calls so showToast can reuse one toast; null until the first showToast.
	 */
	private Toast mToast;
	
	public UtilTools(Context context){
		this.context = context;
	}
	
	/**
	 * 获取司机帐号
	 */
	public String getDriverBh(){
		// Empty string when the key "sp_driverbh" has never been written.
		return getStringFromShared("sp_driverbh", "");
	}
	
	/**
	 * 获取指令需要的时间格式
	 * @return
	 */
	public static String cmdDateTime() {
		// The pattern gives 12 digits: two each for year, month, day, 24-hour hour, minute and
		// second; a new formatter per call keeps this static method free of shared formatter
		// state.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyMMddHHmmss");
		return dateformat.format(System.currentTimeMillis());
	}

	/**
	 * 打印指令
	 */
	public void  printUrl(String url, String cmd){
			Log.d("debug -->>", "url == "+url+"content="+cmd);
	}
	
	
	/**
	 * 获取当前时间的毫秒  距1970以前的当前毫秒
	 * @return
	 */
	public static long getCurMillisecond(){
		  // Milliseconds since the Unix epoch, the same value as System.currentTimeMillis().
		  Date nowTime = new Date(); 
		  return nowTime.getTime();
	}
	
	/**
     * 将整型转时分秒字符窜
     * @param waitTime
     * @return 
     */
    public static String changeWaitTime2Str(int waitTime) {
    	// Worked example: 3725 seconds gives 1 小时 2 分钟 5 秒; hours are taken modulo 24, so 90000
    	// seconds (25 hours) shows 1 小时 0 分钟 0 秒.
    	int temp = 0;
    	StringBuffer sb = new StringBuffer();  
    	//计算小时
    	temp = waitTime/3600%24;
        sb.append(temp +" 小时 ");
        //计算分钟
        temp = waitTime/60%60;
        sb.append(temp +" 分钟 ");
        //计算秒
        temp = waitTime%60%60;
        sb.append(temp +" 秒");
        return sb.toString();
    }
	
    public void showToast(String text){
    	// Reusing one Toast lets a later call replace the shown text rather than queue a second
    	// toast.
    	if (mToast == null) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
    }
    public void cancelToast(){
    	// Does nothing before the first showToast.
    	if (mToast != null) {
			mToast.cancel();
		}
    }
    
	/**
	 * 判断网络是否可用
	 */
	public static boolean isNetWorkAvailable(Context context) {
		// Stays false when there is no active network, when it is not connected, or when any
		// exception is thrown, such as from a null ConnectivityManager.
		boolean b = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				if (info.isConnected())
					b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	

	/**
	 * 拼接Gps Gsm数据
	 */
	@SuppressWarnings("deprecation")
	public static String getGpsGsmData(MyApplication application, Context context) {
		// Returns an empty string until the application holds a Baidu location; otherwise
		// FormatBdGpsData builds the string from it whatever the location type.
		BDLocation bdlocation = application.getBaidudata();
		if (bdlocation == null) {
			return "";
		}
		if (bdlocation.getLocType() == BDLocation.TypeGpsLocation) {
		}
		FormatBdGpsData formatbdgps = new FormatBdGpsData(context);
		return formatbdgps.createGpsDataStr(bdlocation);
	}
	
	/**
	 * 弹出提示框
	 * @param msg
	 */
	public static void msgDialog(String msg, Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// Not cancelable, so back presses and outside taps do not close it; only the 确定 button
		// dismisses it.
		builder.setMessage(msg)
		.setTitle("消息")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	//===========================shared
	/**
	 * write some shared data
	 * @param key
	 * @param object
	 */
	public void writeObjectToShared(String key, Object object){
		// Only Boolean, String and Integer values are stored; any other type, or null, writes
		// nothing though commit still runs, and commit writes synchronously.
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		}else if (object instanceof String) {
			editor.putString(key, (String) object);
		}else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		}
		editor.commit();
	}
	
	/**
	 * These getters read the same "dj_driver" file as writeObjectToShared; reading a key stored
	 * with another type makes SharedPreferences throw ClassCastException.
	 */
	public String getStringFromShared(String key, String defValue){
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}
	
	public Boolean getBooleanFromShared(String key, boolean defValue){
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}
	
	public Integer getIntFromShared(String key, int defValue){
		SharedPreferences sp = context.getSharedPreferences("dj_driver", Context.MODE_PRIVATE);
		return sp.getInt(key, defValue);
	}
	
	/**
	 * 获取AndroidManifest.xml中Metadata段信息
	 * @param context : activity
	 * @param metaKey: 需要读取的key
	 * @return value or null 
	 */
	public static String getMetaValue(Context context, String metaKey) { 
	    // Returns null for null arguments, a missing meta-data bundle or key, or an unknown
	    // package name.
	    Bundle metaData = null; 
	    String apiKey = null; 
	    if (context == null || metaKey == null) { 
	        return null; 
	    } 
	    try { 
	    	ApplicationInfo ai = context.getPackageManager()
	    		.getApplicationInfo(context.getPackageName(),
	    				PackageManager.GET_META_DATA); 
	        if (null != ai) 
	            metaData = ai.metaData; 
	        if (null != metaData) { 
	            apiKey = metaData.getString(metaKey); 
	        } 
	    } catch (PackageManager.NameNotFoundException e) { 

	    } 
	    return apiKey; 
	}
	
	/**
	 * 格式化字符串
	 * @param str
	 * @return str || 不显示null
	 */
	public static String formatString(String str) {
		// Both null and the literal text "null" become "", so a value that arrived as the word
		// null displays blank.
		if (str == null) {
			str = "";
		}else if (str.equals("null")) {
			str = "";
		}
		return str;
	}
	
	/**
     * 验证手机格式
     */
    public static boolean isPhone(String phone) {
		// "+86" is removed wherever it appears, then the rest must be exactly 11 digits: 1, then
		// 3x, 5x except 54, or 8x, then 8 digits; "+8613812345678" passes, "14712345678" fails.
		phone = phone.replace("+86", "");
		Pattern p = Pattern
				.compile("^1(3[0-9]|5[0-35-9]|8[0-9])\\d{8}$");
		Matcher m = p.matcher(phone);
        return m.matches();
    }
    
    /**
	 * 返回获取今日推荐地址
	 */
	public String getNoticeUrl(){
		// "null" is the default, so a missing base address, or one stored as that text, falls back
		// to the string resource; a stored base gets the notice path with the nid value left for
		// the caller to append.
		String noticeIp = getStringFromShared("temp_config_url_1", "null");
		if(!"null".equals(noticeIp)){
			return noticeIp + "/idriven/driverService/notice.do?nid=";
		}else{
			return context.getResources().getString(R.string.url_notice);
		}
	}
	
	/**
	 * 返回请求地址
	 */
	public String getHttpUrl(){
		// Same fallback rule as getNoticeUrl; the appended path ends in ? so the caller adds the
		// query parameters.
		String httpIp = getStringFromShared("temp_config_url_1", "null");
		if(!"null".equals(httpIp)){
			return httpIp + "/idriven/driverService/driver.do?";
		}else{
			return context.getResources().getString(R.string.url_http);
		}
	}
	
	/**
	 * 返回图片地址
	 */
	public String getImgUrl(){
		// Returns the stored base address unchanged, with no path added.
		String imgIp = getStringFromShared("temp_config_url_1", "null");
		if(!"null".equals(imgIp)){
			return imgIp;
		}else{
			return context.getResources().getString(R.string.url_img);
		}
	}
	
	//检查是否有存储介质
	public static boolean isHavedSDcard(){
	 // True only for the MEDIA_MOUNTED state; read-only media reports MEDIA_MOUNTED_READ_ONLY and
	 // counts as absent.
	 return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	//根据某种规则获取文件名称
	@SuppressWarnings("static-access")
	public static String getNameFromURL(String imgurl){
		// 按照斜杠分割，取最后一段
		String[] strs = imgurl.split("/");
		return strs[strs.length -1];
	}
	
	/*
	 * 计价器  判断使用哪个界面
	 */
	public Intent getDrivingAction(){
		 // DrivingActivity is the result when the table is empty, the query fails or no row
		 // matches.
		 Intent intent = new Intent(context, DrivingActivity.class);
		 MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context);
		 SQLiteDatabase rdb = null;
		 Cursor cursor = null;
		 try {
			 String searchCharge_ruleSql = "select charge_type, rule_type from charge_rule;";
			 rdb = dbHelper.getReadableDatabase();
			 cursor = rdb.rawQuery(searchCharge_ruleSql, null);
			 MyLog.d(TAG, "getDrivingAction *** in *** ");
			 // Rows are scanned in query order and the first row with rule_type 1 and charge_type
			 // 2 or 1 decides: 2,1 picks Driving2Activity, 1,1 picks DrivingActivity.
			 cursor.moveToFirst();
			 while(!cursor.isAfterLast()){
				 int charge_type = cursor.getInt(0);
				 int rule_type = cursor.getInt(1);
				 MyLog.d(TAG, "getDrivingAction *** charge_type == "+charge_type+",rule_type == "+rule_type);
				 if (charge_type==2&&rule_type==1) {
					 intent = new Intent(context, Driving2Activity.class);
					 break;
				}else if (charge_type==1&&rule_type==1) {
					 intent = new Intent(context, DrivingActivity.class);
					 break;
				}
				cursor.moveToNext() ;
			 }
		} catch (SQLiteException e) {
				e.printStackTrace();
		}finally{
				// Closing sits in its own try so an exception here, for example when the database
				// never opened and cursor is null, is printed instead of replacing the returned
				// intent.
				try {
					cursor.close();
					rdb.close();
					dbHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return intent;
	}
	
	/*
	 * 计价器  判断收费时使用哪个界面
	 */
	public Intent getFillFeeAction(){
		 // FillFeeActivity is the default; unlike getDrivingAction the loop does not stop at a
		 // match, so the last matching row picks the class.
		 Intent intent = new Intent(context, FillFeeActivity.class);
		 MySQLiteOpenHelper dbHelper = null;
		 SQLiteDatabase rdb = null;
		 Cursor cursor = null;
		 try {
			 String searchCharge_ruleSql = "select charge_type, rule_type from charge_rule;";
			 dbHelper = new MySQLiteOpenHelper(context);
			 rdb = dbHelper.getReadableDatabase();
			 cursor = rdb.rawQuery(searchCharge_ruleSql, null);
			 cursor.moveToFirst();
			 while(!cursor.isAfterLast()){
				int charge_type = cursor.getInt(0);
				int rule_type = cursor.getInt(1);
				if (charge_type==1&&rule_type==1) {
					 intent.setClass(context, FillFeeActivity.class);
				}else if(charge_type==2&&rule_type==1){
					 intent.setClass(context, FillFee2Activity.class);
				}
				cursor.moveToNext() ;
			 }
		} catch (SQLiteException e) {
				e.printStackTrace();
		}finally{
				try {
					cursor.close();
					rdb.close();
					dbHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return intent;
	}
	
	/*
	 * 确认当前是否在计费
	 */
	public boolean isDriving(String order_id){
		 MySQLiteOpenHelper dbHelper = null;
		 SQLiteDatabase rdb = null;
		 Cursor cursor = null;
		 try {
			 // Counts rows for this order with order_state 1; the result is true only when the
			 // count is exactly 1, so zero or several rows give false.
			 String search_mileage_resumeSql = "select count(order_id) from mileage_resume where order_id = ? and order_state = 1;";
			 dbHelper = new MySQLiteOpenHelper(context);
			 rdb = dbHelper.getReadableDatabase();
			 cursor = rdb.rawQuery(search_mileage_resumeSql, new String[]{String.valueOf(order_id)});
			 boolean res = false;
			 if(cursor!=null&&cursor.moveToFirst()){
				 res = cursor.getInt(0) == 1;
			 }
			 // finally still closes the cursor, database and helper before this value is returned;
			 // a SQLiteException leads to false instead.
			 return res;
		} catch (SQLiteException e) {
				e.printStackTrace();
		}finally{
				try {
					cursor.close();
					rdb.close();
					dbHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		 return false;
	}
	
	
	/*
	 * 
	 * 1--会员 2--非会员 3--企业 4--酒店 5--挂账
	 */
	public static String getType(int type) {
		// Codes outside 1 to 5 map to the empty string.
		String res = "";
		if(type == 1){
			res = "会员";
		}else if (type == 2) {
			res = "非会员";
		}else if (type == 3) {
			res = "企业";
		}else if (type == 4) {
			res = "酒店";
		}else if (type == 5) {
			res = "挂账";
		}
		
		return res;
	}
}
