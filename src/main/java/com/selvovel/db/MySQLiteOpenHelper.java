/*
 * Creates and upgrades a local SQLite database holding charge rules, their rule values, and a
 * per-order mileage snapshot table. onCreate builds all three tables on a fresh install. onUpgrade
 * adds only mileage_resume, and only when coming from version 1, using the same statement as
 * onCreate so both paths end with the same table.
 */
package com.selvovel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvovel.util.MyLog;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	
	private final static String TAG = "MySQLiteOpenHelper -->> ";
	
	public final static String TAB_CHARGE_RULE = "charge_rule";
	public final static String TAB_CHARGE_RULE_VALUE = "charge_rule_value";
	public final static String TAB_MILEAGE_RESUME = "mileage_resume";
	
	public final static String dbName = "database_1";
	/**
	 * Raising this number makes existing installs run onUpgrade, which has a branch for oldVersion
	 * 1 only.
	 */
	public final static int dbVersion = 2;
	
	/**
	 * Opens the default file name at the current version with the default cursor factory.
	 */
	public MySQLiteOpenHelper(Context context) {
		this(context, dbName, null, dbVersion);
	}

	/**
	 * Lets a caller open a differently named file with the same schema and version.
	 */
	public MySQLiteOpenHelper(Context context, String name) {
		this(context, name, null, dbVersion);
	}

	public MySQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		MyLog.d("数据库...database_1...被创建...");
		
		// No primary key or unique constraint is declared, so rows with duplicate ids are
		// accepted.
		String sql_1 = "create table if not exists " + TAB_CHARGE_RULE + " (" +
				"id varchar(32) not null," +
				"charge_type int not null, " +
				"rule_type int not null, " +
				"timestamp varchar(32));";
		// sql_2 and sql_3 spell their table names literally, so TAB_CHARGE_RULE_VALUE and
		// TAB_MILEAGE_RESUME must be kept equal to them by hand.
		String sql_2 = "create table if not exists charge_rule_value(" +
				"rule_id varchar(32) not null," +
				"start_time	int, " +
				"end_time int, " +
				"scope_max int, " +
				"scope_min int, " +
				"scope_value int, " +
				"create_time varchar(20));";
		// order_id is not unique here, so readers count matching rows instead of expecting one;
		// wait_time declares no type, so SQLite stores values as written without converting them.
		String sql_3 = "create table if not exists mileage_resume(" +
				"order_id varchar not null, " +
				"mileage double default 0, " +
				"baseFee int default 0, " +
				"driver_time int default 0, " +
				"wait_time default 0, " +
				"last_lat double not null, " +
				"last_lon double not null,  " +
				"start_time varchar, " +
				"end_time varchar, " +
				"text_start varchar, " +
				"text_wait varchar,  " +
				"fee_dj varchar , " +
				"order_state int not null default 0" +
				")";
		
		// "if not exists" makes each statement harmless when its table is already present.
		db.execSQL(sql_1);
		db.execSQL(sql_2);
		db.execSQL(sql_3);

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		MyLog.d(TAG, "onUpgrade -- exec -- " + "oldVersion == " + oldVersion);
		
		// Any other oldVersion falls through and leaves the schema unchanged; this statement must
		// stay identical to sql_3 in onCreate.
		if(oldVersion == 1) {
			String sql_3 = "create table if not exists mileage_resume(" +
					"order_id varchar not null, " +
					"mileage double default 0, " +
					"baseFee int default 0, " +
					"driver_time int default 0, " +
					"wait_time default 0, " +
					"last_lat double not null, " +
					"last_lon double not null,  " +
					"start_time varchar, " +
					"end_time varchar, " +
					"text_start varchar, " +
					"text_wait varchar,  " +
					"fee_dj varchar , " +
					"order_state int not null default 0" +
					")";
			db.execSQL(sql_3);
		}
		
	}

}
