/*
 * Background task that refreshes the local fare tables from the server. It posts CHARGERULE for
 * the agent id, and only on result "0" deletes both tables and inserts the received rows inside
 * one transaction, so fare lookups never see a half-written set. onPostExecute then calls
 * onSuccess or onError on the UI thread.
 */
package com.selvovel.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvovel.db.MySQLiteOpenHelper;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the agent's charge rules (CHARGERULE) and replaces charge_rule and charge_rule_value with
 * them in one transaction. Execute with the server address and the agent id; a failed reply keeps
 * the rules stored before.
 */
public class ChargeRuleLoader extends AsyncTask<String, Integer, Boolean> {
	private final Context context;
	private final OnInitChargeruleListener listener;

	public ChargeRuleLoader(Context context, OnInitChargeruleListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// params[0] is the server address and params[1] the agent id; with fewer arguments it
			// throws and ends as onError.
			String cmd = CreateJsonCmd.createCmd("CHARGERULE", null, new String[] { params[1] });
			JSONObject reply = new JSONObject(CustomerHttpClient.post(params[0], cmd));
			if (!"0".equals(reply.getString("result"))) {
				return false;
			}
			JSONArray rules = reply.getJSONArray("charge_rule");
			JSONArray values = reply.getJSONArray("charge_rule_value");
			// Opened only after the reply has parsed, so a network or JSON error never touches the
			// database.
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(MySQLiteOpenHelper.TAB_CHARGE_RULE, null, null);
				db.delete(MySQLiteOpenHelper.TAB_CHARGE_RULE_VALUE, null, null);
				for (int i = 0; i < rules.length(); i++) {
					JSONObject r = rules.getJSONObject(i);
					// A missing required field throws here and skips setTransactionSuccessful, so
					// endTransaction rolls back the deletes and the old rules remain.
					db.execSQL("insert into charge_rule(id, charge_type, rule_type, timestamp) values (?, ?, ?, ?)",
							new Object[] { r.getString("id"), r.getInt("charge_type"), r.getInt("rule_type"),
									r.optString("timestamp") });
				}
				for (int i = 0; i < values.length(); i++) {
					JSONObject v = values.getJSONObject(i);
					// Each JSON value is bound to its named column; scope_max comes before
					// scope_min in this list.
					db.execSQL("insert into charge_rule_value(rule_id, start_time, end_time, scope_max, scope_min,"
							+ " scope_value, create_time) values (?, ?, ?, ?, ?, ?, ?)",
							new Object[] { v.getString("rule_id"), v.getInt("start_time"), v.getInt("end_time"),
									v.getInt("scope_max"), v.getInt("scope_min"), v.getInt("scope_value"),
									v.optString("create_time") });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
				helper.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		if (loaded) {
			listener.onSuccess();
		} else {
			listener.onError();
		}
	}
}
