/*
 * Tests the nearby-drivers tab. The tab centres a map on the driver's own fix, asks the server for
 * drivers near that fix, marks them as map overlays and lists them. It can also switch to a
 * pull-to-refresh list. The fix comes from the location stored in MyApplication, set before the
 * tab starts, a refresh or a LOCATION_SUCCESS broadcast; without one, coordinates stored in
 * preferences are used. Map state is read back by counting overlays by class and by reading the
 * map controller's private center field.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.selvovel.activity.MainActivity;
import com.selvovel.activity.MyLocationActivity;
import com.selvovel.model.OveritemInfo;
import com.selvovel.view.PullToRefreshView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MyLocationTest extends ServerTest {

	/**
	 * Stores the fix in the application before the tab starts. It then waits for the first driver
	 * answer to set the list adapter, so callers begin with drivers loaded.
	 */
	private MyLocationActivity openTab(double lat, double lon) {
		loggedInAs("D1001");
		MyApplication.getInstance().setBaidudata(new BDLocation(lat, lon, BDLocation.TypeGpsLocation, 0, 0,
				"2026-12-16 20:00:00", "西湖区", "文三路", "100号"));
		MainActivity main = start(MainActivity.class);
		MyLocationActivity tab = startInTab(main, MyLocationActivity.class, null);
		ListView list = tab.findViewById(R.id.list_activity_mylocation);
		waitUntil(() -> list.getAdapter() != null);
		return tab;
	}

	/**
	 * Counts overlays that are instances of the given class, so subclasses count as well.
	 */
	private static long count(MyLocationActivity tab, Class<?> overlay) {
		MapView map = tab.findViewById(R.id.mapview_activity_mylocation);
		return map.getOverlays().stream().filter(overlay::isInstance).count();
	}

	private static ListView list(MyLocationActivity tab) {
		return tab.findViewById(R.id.list_activity_mylocation);
	}

	@Test
	public void myPositionIsShownMarkedAndCentredAgain() {
		MyLocationActivity tab = openTab(30.2741, 120.1551);
		// The address parts of the fix are joined after the label, and the driver's own position
		// gets exactly one MyLocationOverlay.
		assertEquals("当前位置:西湖区文三路100号", text(tab, R.id.tv_activity_map_location));
		assertEquals(1, count(tab, MyLocationOverlay.class));

		MapView map = tab.findViewById(R.id.mapview_activity_mylocation);
		// A new fix followed by the locate button recentres at once: 30.2800 degrees is 30280000
		// micro-degrees. The address label updates asynchronously and is awaited.
		MyApplication.getInstance().setBaidudata(new BDLocation(30.2800, 120.1600, BDLocation.TypeGpsLocation, 0, 0,
				"2026-12-16 20:01:00", "西湖区", "文二路", "8号"));
		tab.findViewById(R.id.btn_activity_map_location).performClick();
		GeoPoint centre = ReflectionHelpers.getField(map.getController(), "center");
		assertEquals(30280000, centre.getLatitudeE6());
		waitUntil(() -> "当前位置:西湖区文二路8号".equals(text(tab, R.id.tv_activity_map_location)));
	}

	@Test
	public void withoutAFixTheStoredPlaceIsUsed() {
		loggedInAs("D1001");
		// With no fix, the map centres on latitude 30 and longitude 120, read back as 30000000 and
		// 120000000 micro-degrees.
		MyApplication.getInstance().setBaidudata(null);
		MyLocationActivity tab = startInTab(start(MainActivity.class), MyLocationActivity.class, null);
		MapView map = tab.findViewById(R.id.mapview_activity_mylocation);
		GeoPoint centre = ReflectionHelpers.getField(map.getController(), "center");
		assertEquals(30000000, centre.getLatitudeE6());
		assertEquals(120000000, centre.getLongitudeE6());
		waitUntil(() -> list(tab).getAdapter() != null);

		// a fix stored by DogService (micro-degrees) is where the nearby drivers are asked for
		prefs().edit().putInt("sp_locdata_latitude", 30274100).putInt("sp_locdata_longtitude", 120155100).commit();
		tab.findViewById(R.id.btn_activity_map_location).performClick();
		// Both the list and the markers must hold two drivers, and the centre moves to the stored
		// latitude 30274100.
		waitUntil(() -> list(tab).getAdapter().getCount() == 2 && count(tab, ItemizedOverlay.class) == 2);
		centre = ReflectionHelpers.getField(map.getController(), "center");
		assertEquals(30274100, centre.getLatitudeE6());
	}

	@Test
	public void nearbyDriversAreMarkedAndListedAndFollowTheFixes() throws Exception {
		MyLocationActivity tab = openTab(30.2741, 120.1551);
		ListView list = list(tab);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, count(tab, ItemizedOverlay.class));

		// two refreshes at once: only the latest one's drivers are listed and marked
		tab.findViewById(R.id.btn_activity_map_location).performClick();
		tab.findViewById(R.id.btn_activity_map_location).performClick();
		// Ticking lets both answers arrive before the counts are checked, so an earlier answer
		// that had been appended would show as four.
		tickFor(1000);
		waitUntil(() -> list(tab).getAdapter().getCount() == 2 && count(tab, ItemizedOverlay.class) == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("李师傅", ((TextView) row.findViewById(R.id.tv_listitem_mylocation_name)).getText());
		assertEquals("空闲", ((TextView) row.findViewById(R.id.tv_listitem_mylocation_content)).getText());
		assertEquals("13800000002", ((TextView) row.findViewById(R.id.tv_listitem_mylocation_tel)).getText());
		// The first row shows name, status, phone, distance in kilometres with one decimal, and a
		// 3.0 rating.
		assertEquals("距离:0.3公里", ((TextView) row.findViewById(R.id.tv_listitem_mylocation_distance)).getText());
		assertEquals(3.0f, ((RatingBar) row.findViewById(R.id.rating_listitem_mylocation)).getRating(), 0);

		// a fix far from everyone: the next LOCATION_SUCCESS shows the "no driver" row
		MyApplication.getInstance().setBaidudata(new BDLocation(39.9, 116.4, BDLocation.TypeGpsLocation, 0, 0,
				"2026-12-16 20:05:00", "", "", ""));
		tab.sendBroadcast(new Intent("android.intent.action.LOCATION_SUCCESS"));
		waitUntil(() -> list.getAdapter().getCount() == 1
				&& "there_is_no_driver".equals(((OveritemInfo) list.getAdapter().getItem(0)).getName()));
		// The no-driver entry exists only in the list; no marker overlay is left on the map.
		assertEquals(0, count(tab, ItemizedOverlay.class));
		View none = list.getAdapter().getView(0, null, list);
		assertEquals("附近暂无司机", ((TextView) ((android.view.ViewGroup) none).getChildAt(0)).getText());

		// back among the drivers: the "no driver" row is not reused for a driver
		MyApplication.getInstance().setBaidudata(new BDLocation(30.2741, 120.1551, BDLocation.TypeGpsLocation, 0, 0,
				"2026-12-16 20:06:00", "", "", ""));
		tab.sendBroadcast(new Intent("android.intent.action.LOCATION_SUCCESS"));
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("李师傅", ((TextView) list.getAdapter().getView(0, none, list)
				.findViewById(R.id.tv_listitem_mylocation_name)).getText());
	}

	@Test
	public void tappingADriverCallsIt() {
		MyLocationActivity tab = openTab(30.2741, 120.1551);
		// Item 1 is the second driver, whose number is dialled directly with ACTION_CALL.
		shadowOf(list(tab)).performItemClick(1);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000003", call.getDataString());
	}

	@Test
	public void theRouteToThePickupIsDrawn() {
		// The pickup is stored as longitude then latitude. From the driver's latitude 30.2741 to
		// 30.2800 the route spans 0.0059 degrees, which is 5900 micro-degrees.
		prefs().edit().putString("sp_guest_loc", "120.1300,30.2800").commit();
		MyLocationActivity tab = openTab(30.2741, 120.1551);
		waitUntil(() -> count(tab, RouteOverlay.class) == 1);
		RouteOverlay route = (RouteOverlay) ((MapView) tab.findViewById(R.id.mapview_activity_mylocation))
				.getOverlays().stream().filter(RouteOverlay.class::isInstance).findFirst().get();
		assertEquals(5900, route.getLatSpanE6());
	}

	/**
	 * Sends a down at fromY, two moves to toY and an up, 10 ms apart and all at x 10, as one
	 * vertical drag on the view.
	 */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	@Test
	public void mapAndListSwitchAndTheListPullsToRefresh() {
		MyLocationActivity tab = openTab(30.2741, 120.1551);
		// List mode hides the map layout, shows the pull view and enables the map button.
		tab.findViewById(R.id.btn_activity_mylocation_mode_list).performClick();
		assertEquals(View.GONE, tab.findViewById(R.id.rlay_activity_mylocation).getVisibility());
		PullToRefreshView pull = tab.findViewById(R.id.pullview_activity_mylocation);
		assertEquals(View.VISIBLE, pull.getVisibility());
		assertTrue(tab.findViewById(R.id.btn_activity_mylocation_mode_map).isEnabled());

		// Moving D1003 to latitude 31.5 takes it out of the nearby set, so the refreshed list
		// holds one driver.
		server.data.driver("D1003").lat = 31.5;
		drag(pull, 10, 600);
		TextView label = pull.findViewById(R.id.pull_to_refresh_text);
		assertEquals("正在刷新...", label.getText().toString());
		// The refreshing label stays until the refresh ends; one second of looper time brings back
		// the pull label and an update time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("下拉刷新", label.getText().toString());
		assertTrue(((TextView) pull.findViewById(R.id.pull_to_refresh_updated_at)).getText().toString().startsWith("更新于:"));
		waitUntil(() -> list(tab).getAdapter().getCount() == 1);

		tab.findViewById(R.id.btn_activity_mylocation_mode_map).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.rlay_activity_mylocation).getVisibility());
		assertEquals(View.GONE, pull.getVisibility());
	}
}
