/*
 * Superclass that every screen extends. onCreate creates the UtilTools that the delegating getters
 * share, and registers the screen with MyApplication, so subclasses must call super.onCreate
 * before using any helper. The fare methods turn a distance, a time or a waiting period into an
 * amount by scanning the charge rule rows stored in the local database.
 */
package com.selvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.util.UtilTools;

import java.util.Calendar;

/**
 * Superclass of the app's screens: registers each screen with MyApplication, hands the shared
 * helpers on to one UtilTools, fills the top bar, and computes the fares from the charge rules.
 */
public class BaseActivity extends Activity {

	/**
	 * Null until onCreate runs; every delegating method below dereferences it, so calling them
	 * before super.onCreate throws.
	 */
	private UtilTools tools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tools = new UtilTools(this);
		MyApplication.getInstance().addActivity(this);
	}

	public void showToast(String text) {
		tools.showToast(text);
	}

	public String getDriverBh() {
		return tools.getDriverBh();
	}

	public String getHttpUrl() {
		return tools.getHttpUrl();
	}

	public String getImgUrl() {
		return tools.getImgUrl();
	}

	public String getNoticeUrl() {
		return tools.getNoticeUrl();
	}

	public void printUrl(String url, String cmd) {
		tools.printUrl(url, cmd);
	}

	public void printUrl(String url, String[] keys, String[] values) {
		// Joins the pairs as k1=v1&k2=v2 for the log only; values must have at least as many
		// entries as keys, or indexing throws.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			sb.append(i == 0 ? "" : "&").append(keys[i]).append("=").append(values[i]);
		}
		Log.d("debug -->>", "url == " + url + " form: " + sb);
	}

	public void writeObjectToShared(String key, Object object) {
		tools.writeObjectToShared(key, object);
	}

	public String getStringFromShared(String key, String defValue) {
		return tools.getStringFromShared(key, defValue);
	}

	public Boolean getBooleanFromShared(String key, boolean defValue) {
		return tools.getBooleanFromShared(key, defValue);
	}

	public Integer getIntFromShared(String key, int defValue) {
		return tools.getIntFromShared(key, defValue);
	}

	public boolean isNetWorkAvailable(Context context) {
		return UtilTools.isNetWorkAvailable(context);
	}

	/**
	 * The agent (company) id that ConfigActivity saved, else the bundled one.
	 */
	public String getAgentID() {
		String agentID = getStringFromShared("temp_config_url_AGENTID", "null");
		// The "null" default marks an unset key, and a saved empty string counts as unset too, so
		// both fall back to the bundled value.
		if (!"null".equals(agentID) && !"".equals(agentID)) {
			return agentID;
		}
		return getString(R.string.config_agentid);
	}

	/**
	 * The recharge qualification address: same rule as UtilTools' getters.
	 */
	public String getAliPayUrl() {
		String base = getStringFromShared("temp_config_url_1", "null");
		// Only the "null" default selects the bundled address; any saved value, even "", gets the
		// alipay.do path appended.
		if (!"null".equals(base)) {
			return base + "/idriven/driverService/alipay.do";
		}
		return getString(R.string.url_public_alipay);
	}

	public void initTopBar(String title) {
		initTopBar(title, null, null, null);
	}

	/**
	 * Fills include_topbar: the title, the back button's and the right button's icons, and their
	 * listener. The back button shows when a listener handles it (not inside the main tabs); the
	 * right button when it has an icon, else as the screen's layout has it.
	 */
	public void initTopBar(String title, Integer leftIcon, Integer rightIcon, View.OnClickListener l) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_include_topbar_title);
		Button btnBack = (Button) findViewById(R.id.btn_include_topbar_back);
		Button btnRight = (Button) findViewById(R.id.btn_include_topbar_navi_1);
		tvTitle.setText(title);
		if (leftIcon != null) {
			btnBack.setBackgroundResource(leftIcon);
		}
		// getParent() is non-null when this screen runs embedded in a parent activity, so the back
		// button stays hidden there even when a listener is given.
		btnBack.setVisibility(l != null && getParent() == null ? View.VISIBLE : View.GONE);
		btnBack.setOnClickListener(l);
		// Without an icon the right button keeps the visibility its layout declares; one listener
		// serves both buttons, so its onClick must tell them apart by id.
		if (rightIcon != null) {
			btnRight.setBackgroundResource(rightIcon);
			btnRight.setVisibility(View.VISIBLE);
		}
		btnRight.setOnClickListener(l);
	}

	public void takePhone(String tel) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	public boolean isGPSEnable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * The fix's address (district, street and number), "" for no fix.
	 */
	public static String getLocation(BDLocation location) {
		if (location == null) {
			return "";
		}
		return location.getDistrict() + location.getStreet() + location.getStreetNumber();
	}

	public void showException(Exception e) {
		// Example: an exception with message "timeout" shows the prefix, its simple class name and
		// " timeout"; a null message adds nothing after the class name.
		showToast("出错了: " + e.getClass().getSimpleName()
				+ (e.getMessage() == null ? "" : " " + e.getMessage()));
	}

	// =========================== fares

	/**
	 * The driving fee for a distance (the km text the meter shows), charge type 1.
	 */
	public int calDJAmount(int hour, String km) {
		// A null km makes trim throw, which the catch also absorbs, so null and non-numeric text
		// both price at distance 0.
		double q = 0;
		try {
			q = Double.parseDouble(km.trim());
		} catch (Exception e) {
			// not a number (yet): the start price
		}
		// For example, "12.5" matches a driving row of charge type 1 whose scope_min <= 12.5 <
		// scope_max.
		return ruleValue(1, 1, hour, q);
	}

	/**
	 * The driving fee for a time in minutes, charge type 2.
	 */
	public int calDJAmount2(int hour, int minutes) {
		return ruleValue(2, 1, hour, minutes);
	}

	/**
	 * The waiting fee for the started minutes of waitSeconds.
	 */
	public int calWaitAmount(int hour, int waitSeconds) {
		// Rounds up to whole minutes: 61 s gives (61+59)/60 = 2, 60 s gives 1, and 0 s gives 0.
		// Charge type 0 lets a waiting rule of any charge type match.
		return ruleValue(0, 2, hour, (waitSeconds + 59) / 60);
	}

	/**
	 * The start price: the driving rule's amount at 0. With start true, the current hour is stored
	 * under sp_int_lasthour first and used; with false the stored hour is used.
	 */
	public int getBaseFee(boolean start) {
		int hour;
		if (start) {
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			writeObjectToShared("sp_int_lasthour", hour);
		} else {
			// 0 when no trip has stored an hour yet, which prices by the band that holds midnight.
			hour = getIntFromShared("sp_int_lasthour", 0);
		}
		return ruleValue(0, 1, hour, 0);
	}

	/**
	 * scope_value of the row of a rule (chargeType 0: any) whose time band holds hour and whose
	 * scope_min <= q < scope_max; 0 when there is none. A band whose start is after its end runs over
	 * midnight.
	 */
	private int ruleValue(int chargeType, int ruleType, int hour, double q) {
		// Each call opens and closes its own helper and database. Rows come in whatever order
		// SQLite returns them, and the first matching row wins.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("select v.start_time, v.end_time, v.scope_min, v.scope_max, v.scope_value"
					+ " from charge_rule r join charge_rule_value v on v.rule_id = r.id"
					+ " where r.rule_type = ? and (cast(? as integer) = 0 or r.charge_type = ?)",
					new String[] { "" + ruleType, "" + chargeType, "" + chargeType });
			while (cursor.moveToNext()) {
				int start = cursor.getInt(0);
				int end = cursor.getInt(1);
				// Half-open band [start, end): start 8 and end 22 hold hours 8 to 21; start 22 and
				// end 6 wrap midnight and hold 22, 23 and 0 to 5; start equal to end matches no
				// hour.
				boolean inBand = start <= end ? (start <= hour && hour < end) : (hour >= start || hour < end);
				// The integer bounds are compared with the double q, so q 12.5 falls in [10, 15).
				if (inBand && cursor.getInt(2) <= q && q < cursor.getInt(3)) {
					return cursor.getInt(4);
				}
			}
		} catch (Exception e) {
			// A query failure is logged and yields 0, the same as no matching row.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			helper.close();
		}
		return 0;
	}
}
