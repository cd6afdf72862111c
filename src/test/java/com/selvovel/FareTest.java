/*
 * Checks the fare lookups BaseActivity runs against the charge_rule and charge_rule_value tables.
 * These are distance fares by hour band and kilometre scope, wait fees by minutes, and the base
 * fee for the current hour or the last stored hour.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.selvovel.activity.ConfigActivity;
import com.selvovel.db.MySQLiteOpenHelper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fares the meters and fee forms read from the charge rule tables. */
@RunWith(RobolectricTestRunner.class)
public class FareTest {

	@Test
	public void faresFollowTheBandAndScopeOfTheStoredRules() {
		BaseActivity screen = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		assertEquals("no rule gives 0", 0, screen.calDJAmount(8, "3"));

		SQLiteDatabase db = new MySQLiteOpenHelper(screen).getWritableDatabase();
		// Rule d holds the distance fares, with a day band from 7 to 22 and a night band from 22
		// to 7. Rule w holds the wait fees by minute scope.
		db.execSQL("insert into charge_rule(id, charge_type, rule_type) values ('d', 1, 1), ('w', 1, 2)");
		db.execSQL("insert into charge_rule_value(rule_id, start_time, end_time, scope_min, scope_max, scope_value)"
				+ " values ('d', 7, 22, 0, 5, 38), ('d', 7, 22, 5, 10, 58), ('d', 22, 7, 0, 5, 58),"
				+ " ('w', 7, 22, 0, 30, 0), ('w', 7, 22, 30, 60, 20)");
		db.close();

		assertEquals(38, screen.calDJAmount(8, "4.9"));
		// Scopes are half-open, so 5 km falls in the 5–10 row at 58, not in the 0–5 row.
		assertEquals("scope_min belongs to its row", 58, screen.calDJAmount(8, "5"));
		assertEquals("a band over midnight", 58, screen.calDJAmount(23, "1"));
		assertEquals(58, screen.calDJAmount(2, "1"));
		assertEquals("the end hour is the next band's", 58, screen.calDJAmount(22, "1"));
		assertEquals("unparsable text counts as 0 km", 38, screen.calDJAmount(8, "abc"));
		assertEquals("beyond every scope", 0, screen.calDJAmount(8, "12"));
		assertEquals("no time rule", 0, screen.calDJAmount2(8, 10));

		assertEquals("29 minutes", 0, screen.calWaitAmount(8, 29 * 60));
		// Wait seconds count as started minutes: 1741 s is the 30th minute, inside the 30–60
		// scope, so the fee is 20.
		assertEquals("a started 30th minute", 20, screen.calWaitAmount(8, 29 * 60 + 1));

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertEquals(hour >= 7 && hour < 22 ? 38 : 58, screen.getBaseFee(true));
		assertEquals(hour, (int) screen.getIntFromShared("sp_int_lasthour", -1));
		// Storing an hour from the other band shows that getBaseFee(false) reads the stored hour
		// rather than the clock.
		screen.writeObjectToShared("sp_int_lasthour", hour >= 7 && hour < 22 ? 23 : 8);
		assertEquals(hour >= 7 && hour < 22 ? 58 : 38, screen.getBaseFee(false));
	}
}
