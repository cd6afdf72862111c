/*
 * Shows the user's position on a Baidu map together with nearby drivers fetched from a server,
 * both as map markers and as a list. The work happens in refreshLocationOverlay, which is called
 * from onResume, the locate button, pull-to-refresh and, while the activity is not paused, a
 * LOCATION_SUCCESS broadcast. It clears the overlays, starts a numbered RefreshTask, draws the
 * own-location overlay and, when a guest location is stored, asks MKSearch for a driving route.
 * The task posts the address text and the server JSON to UIHandler, which fills list, adds one
 * marker overlay per driver and rebinds the list. The route arrives later in MyMKSearchListener as
 * one more overlay.
 */
package com.selvovel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.selvovel.BaseActivity;
import com.selvovel.MyApplication;
import com.selvovel.R;
import com.selvovel.adapter.MyLocationAdapter;
import com.selvovel.model.OveritemInfo;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.MyLog;
import com.selvovel.view.MyLocationMapView;
import com.selvovel.view.PullToRefreshView;
import com.selvovel.view.PullToRefreshView.OnHeaderRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the three buttons, the pull-to-refresh header and list row
 * taps.
 */
public class MyLocationActivity extends BaseActivity implements OnClickListener, OnHeaderRefreshListener, OnItemClickListener{
	private static final String TAG = "MyLocationActivity -->>";
	private PopupOverlay pop = null;

	private MyLocationMapView mMapView = null;
	/**
	 * Replaced by a new list at the start of every refresh and filled by UIHandler; when no driver
	 * arrives it holds one placeholder entry named "there_is_no_driver".
	 */
	private List<OveritemInfo> list = null;
	private MapController mMapController = null;
	private LocationData locData = null;
	private MKSearch mSearch = null;

	locationOverlay myLocationOverlay = null;
	private MyApplication app = null;

	/**
	 * Starts true and is cleared in onResume; the location broadcast only triggers a refresh while
	 * it is false.
	 */
	private boolean isPause = true;
	private Button btnLocation, btnMap, btnList;
	private TextView tvLocation = null;
	private ListView listView = null;

	private PullToRefreshView pullView = null;
	private RelativeLayout rlayMap = null;

	/**
	 * Reassigned for every driver marker, so after a refresh it holds only the last driver's
	 * overlay.
	 */
	private MyItemizedOverlay overlay = null;
	/** Counts the refreshes, so the handler knows the latest one. */
	private int refreshCount = 0;

	/**
	 * what-codes for UIHandler: msg_1 carries the address text, msg_2 the server JSON with the
	 * refresh number in arg1.
	 */
	private final int msg_1 = 1;
	private final int msg_2 = 2;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication)this.getApplication();
		// The map manager lives on the application and is created once, before setContentView
		// inflates the layout's map view; MKSearch later reuses it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(MyApplication.strKey,
					new MyApplication.MyGeneralListener());
		}
		setContentView(R.layout.activity_mylocation);

		this.init();
	}

	/* 
	 * 初始化控件
	 */
	private void init(){
		mMapView = (MyLocationMapView)this.findViewById(R.id.mapview_activity_mylocation);
		// Rotation is turned off so the map always stays north-up.
		mMapView.getController().setRotationGesturesEnabled(false);
		mMapView.getController().setRotateWithTouchEventCenterEnabled(false);
		btnLocation = (Button)this.findViewById(R.id.btn_activity_map_location);
		btnMap = (Button)this.findViewById(R.id.btn_activity_mylocation_mode_map);
		// Map mode is shown first, so its button starts disabled; onClick keeps the current mode's
		// button disabled and the other enabled.
		btnMap.setEnabled(false);
		btnList = (Button)this.findViewById(R.id.btn_activity_mylocation_mode_list);
		tvLocation = (TextView)this.findViewById(R.id.tv_activity_map_location);
		listView = (ListView)this.findViewById(R.id.list_activity_mylocation);

		pullView = (PullToRefreshView)this.findViewById(R.id.pullview_activity_mylocation);
		rlayMap = (RelativeLayout)findViewById(R.id.rlay_activity_mylocation);

		btnLocation.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		btnList.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		pullView.setOnHeaderRefreshListener(this);

		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(16);
		// Besides returning the centre, getGeoPoint also sets locData when live location data is
		// available.
		mMapController.setCenter(getGeoPoint());

		mSearch = new MKSearch();
		mSearch.init(app.mBMapManager, new MyMKSearchListener());
		// Placeholder text until the first msg_1 replaces it.
		tvLocation.setText("当前位置:获取中...");
	}

	private LocationReceiver receiver = null;
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.LOCATION_SUCCESS");

		// The null check stops a repeated onStart from registering a second receiver.
		if(receiver == null){
			receiver = new LocationReceiver();
			this.registerReceiver(receiver, filter);
		}
	}

	private void destoryReceiver(){
		if(receiver != null){
			this.unregisterReceiver(receiver);
		}
	}

	/* 
	 * 获取当前经纬度
	 */
	private GeoPoint getGeoPoint(){
		// When reading the live location throws NullPointerException, the last stored position is
		// used instead, defaulting to 120.0 longitude and 30.0 latitude; on that path locData is
		// left unchanged.
		GeoPoint point = null;
		try {
			double cLon = app.getBaidudata().getLongitude();
			double cLat = app.getBaidudata().getLatitude();
			// GeoPoint takes latitude first, both scaled to micro-degrees, so 30.25 becomes
			// 30250000.
			point  = new GeoPoint((int)(cLat * 1E6), (int)(cLon * 1E6));
			locData  = new LocationData();
			locData.longitude = cLon;
			locData.latitude = cLat;
		} catch (NullPointerException e) {
			e.printStackTrace();
			// The stored position is in micro-degrees, as DogService writes it.
			int cLon = this.getIntFromShared("sp_locdata_longtitude", 120000000);
			int cLat = this.getIntFromShared("sp_locdata_latitude", 30000000);
			// The stored values are already scaled, so no multiplication is needed here.
			point = new GeoPoint(cLat, cLon);
		}
		return point;
	}


	/**
	 * Runs the lookup and the HTTP post off the main thread; the single parameter is the refresh
	 * number, which is handed back in msg_2 so stale replies can be recognised.
	 */
	class RefreshTask extends AsyncTask<Integer, String, String>{
		@Override
		protected String doInBackground(Integer... params) {
			//获取当前位置
			String loc = MyLocationActivity.getLocation(app.getBaidudata());
			// The address is sent before the network call, so the label updates without waiting
			// for the server.
			Message msg1 = UIHandler.obtainMessage();
			msg1.obj = loc;
			msg1.what = msg_1;
			UIHandler.sendMessage(msg1);

			//调用接口
			double cLon, cLat;
			try {
				cLon = app.getBaidudata().getLongitude();
				cLat = app.getBaidudata().getLatitude();
			} catch (NullPointerException e) {
				// No fix yet: the stored position, as getGeoPoint and refreshLocationOverlay use it.
				cLon = getIntFromShared("sp_locdata_longtitude", 120000000) / 1E6;
				cLat = getIntFromShared("sp_locdata_latitude", 30000000) / 1E6;
			}
			// The request carries longitude then latitude as decimal strings, for example "120.0"
			// and "30.0".
			String cmd = CreateJsonCmd.createCmd("DRIVERLIST", getDriverBh(), new String[]{""+cLon, ""+cLat});
			String urlHttp = getHttpUrl();
			// The reply may be null or empty; UIHandler checks both before parsing.
			String strJson = CustomerHttpClient.post(urlHttp, cmd);

			Message msg2 = UIHandler.obtainMessage();
			msg2.obj = strJson;
			msg2.what = msg_2;
			msg2.arg1 = params[0];
			UIHandler.sendMessage(msg2);


			printUrl(urlHttp,cmd);	
			return null;
		}
	}


	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	final Handler UIHandler = new Handler(){
		// Runs on the main thread, so list and the overlays are only changed on that thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_1:
				tvLocation.setText("当前位置:"+msg.obj);
				break;
			case msg_2:
				// Only the latest refresh lists its drivers; an earlier task's late reply is dropped.
				if (msg.arg1 != refreshCount) {
					break;
				}
				//获取到json数据，然后解析
				String json = (String)msg.obj;

				// A null, empty or "[]" reply counts as no drivers and only writes a log line; the
				// placeholder row is added below.
				if(json != null && !json.equals("") && !json.equals("[]")){
					try {
						JSONArray jArray = new JSONArray(json);
						OveritemInfo item;
						// If one entry is malformed, the JSONException ends the loop but the
						// drivers parsed before it stay in list.
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObject = jArray.getJSONObject(i);
							double cLat = jObject.getDouble("driverLat");
							double cLon = jObject.getDouble("driverLon");
							String num = jObject.getString("driverTel");
							String dis = jObject.getString("distance");
							String statu = jObject.getString("driverStatus");
							String name = jObject.getString("driverName");
							String driverBh = jObject.getString("driverBh");
							Double level = jObject.getDouble("driverLevel");
							// The level is halved for the rating, so a level of 9 gives a rating
							// of 4.5.
							float rating_f = (float) (level/2);

							item = new OveritemInfo();
							item.setLat(cLat);
							item.setLon(cLon);
							item.setName(name);
							item.setDriverStatus(statu);
							item.setDistance(dis);
							item.setNum(num);
							item.setRating(rating_f);
							item.setDriverBH(driverBh);

							list.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}
				}else{
					MyLog.d("获取班车司机信息失败");
				}

				// Each driver gets its own overlay holding a single item, so a marker's tap index
				// is always 0 within its overlay; the overlay keeps its driver.
				for (int i = 0; i < list.size(); i++) {
					OveritemInfo info = list.get(i);
					// Skips the placeholder row so it never gets a marker.
					if(!"there_is_no_driver".equals(info.getName())){

						overlay = new MyItemizedOverlay(getResources().
								getDrawable(R.drawable.driver_busy), mMapView);
						overlay.info = info;
						GeoPoint point = new GeoPoint((int)(info.getLat() * 1E6), (int)(info.getLon() * 1E6));
						OverlayItem item = new OverlayItem(point, "", "");

						// The drawn label replaces the default driver_busy marker passed to the
						// overlay's constructor.
						item.setMarker(getDrawableFromView(info.getName(), info.isGuest(), 
								info.isRegular(),info.getNum(), info.isBackToCity()));
						overlay.addItem(item);
						mMapView.getOverlays().add(overlay);
		        	}
				}
				// An empty list gets one placeholder row; onItemClick recognises it by name and
				// ignores taps on it.
				if(list.size() == 0){
					OveritemInfo info = new OveritemInfo();
					info.setName("there_is_no_driver");
					list.add(info);
				}
				// A new adapter is built on every reply, because list itself is a new object after
				// each refresh.
				MyLocationAdapter adapter = new MyLocationAdapter(MyLocationActivity.this, list);
				listView.setAdapter(adapter);
				// Redraws the map so the newly added marker overlays appear.
				mMapView.refresh();
				break;
			default:
				break;
			}
		};
	};

	/* 
	 * 刷新地图：司机标记、当前位置以及到乘客位置的驾车路线
	 */
	private void refreshLocationOverlay(){
		// Removes the previous round's markers, location overlay and route before any of them are
		// added again.
		mMapView.getOverlays().clear();
		// The new list is set before the task starts so the handler fills this one; the
		// pre-incremented count is the number that task will report back.
		list = new ArrayList<OveritemInfo>();
		//创建线程获取位置和司机数据并且刷新
		new RefreshTask().execute(++refreshCount);
		
		//手机定位模式
		try {
			double cLon = app.getBaidudata().getLongitude();
			double cLat = app.getBaidudata().getLatitude();
			locData  = new LocationData();
			locData.longitude = cLon;
			locData.latitude = cLat;
		} catch (NullPointerException e) {
			// Stored values are in micro-degrees and are divided below, so 120000000 becomes
			// 120.0.
			int cLon = this.getIntFromShared("sp_locdata_longtitude", 120000000);
			int cLat = this.getIntFromShared("sp_locdata_latitude", 30000000);
			// Keeps an existing locData object and only overwrites its coordinates.
			if(locData == null){
				locData = new LocationData();
			}
			locData.longitude = cLon / 1E6;
			locData.latitude = cLat / 1E6;
		}
		// A new overlay is needed because the clear above removed the old one.
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();

		try {
			// The stored guest location is a "lon,lat" string such as "120.1,30.2", with the text
			// "null" meaning none; a malformed value is caught by the surrounding catch.
			String guest_loc = getStringFromShared("sp_guest_loc", "null");
			if(!guest_loc.equals("null")){
				String[] loc = guest_loc.trim().split(",");
				double lon = Double.parseDouble(loc[0]);
				double lat = Double.parseDouble(loc[1]);

				GeoPoint pt1 = new GeoPoint((int)(lat*1e6), (int)(lon*1e6));
				MKPlanNode stNode = new MKPlanNode();
				stNode.pt = getGeoPoint();
				MKPlanNode enNode = new MKPlanNode();
				enNode.pt = pt1;
				// The search is asynchronous; its result arrives in onGetDrivingRouteResult, which
				// adds the route overlay.
				mSearch.drivingSearch(null, stNode, null, enNode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	/* 
	 * 当前位置图层，拦截点击事件
	 */
	class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}
		@Override
		protected boolean dispatchTap() {
			return true;
		}
	}

	/* 
	 * 用于地图中点标记
	 */
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		/** The driver of this overlay's single marker. */
		OveritemInfo info;

		public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}
		@Override
		protected boolean onTap(int index) {
			// Only regular drivers are called on a tap; info must be set before the overlay is
			// shown, as UIHandler does.
			if(info.isRegular()){
				takePhone(info.getNum());
			}
			return super.onTap(index);
		}	
	}

	/* 
	 * 设置地图中心点
	 * @param cLat 纬度
	 * @param cLon 经度
	 */
	public  void setCenter(double cLat, double cLon){
		// Intent extras x and y, when both are present, are used as already-scaled micro-degree
		// values with y as latitude and override the parameters.
		GeoPoint p;
		Intent intent = getIntent();
		if(intent.hasExtra("x") && intent.hasExtra("y")){
			Bundle b = intent.getExtras() ; //得到传入的Bundle对象
			p = new GeoPoint(b.getInt("y"), b.getInt("x"));
		}else{
			p = new GeoPoint((int)(cLat * 1E6),(int)(cLon * 1E6));
		}
		mMapController.setCenter(p);
	}

	/* 
	* 获取视图转化的bitmap
	* @param text 显示的班车名字
	* @param isGuest 是否是宾客专车
	* @param isRegular 是否是精品班车
	* @param num 电话号码
	* @param isBackToCity 是否是回城专车
	* @return 返回视图转化的BitmapDrawable
	 */
	public BitmapDrawable getDrawableFromView(final String text, boolean isGuest, boolean isRegular, 
			final String num, boolean isBackToCity){
		// Renders the pop_mark layout into a bitmap for use as a map marker, with a background
		// chosen by driver type.
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.pop_mark, null);
		
		TextView tvPop = (TextView)view.findViewById(R.id.tv_pop_mark);
		tvPop.setText(text);

		//判断类型，显示不同的颜色和开启不同事件
		//宾客专车
		if(isGuest){
			tvPop.setBackgroundResource(R.drawable.driver_busy);
		}else if(isRegular){ //精品班车
			tvPop.setBackgroundResource(R.drawable.green_mark_hg);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					takePhone(num);
				}
			});
		}
		// Checked after the other types, so a back-to-city driver always gets this background even
		// if guest or regular is also set.
		if(isBackToCity){//回城专车
			tvPop.setBackgroundResource(R.drawable.driver_task);
		}

		//生成bitmap
		view.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED lets the view take its natural size, which layout then
		// applies so the drawing cache has non-zero bounds.
		view.measure( MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),   
				MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));   
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap newbmp = view.getDrawingCache();
		return new BitmapDrawable(newbmp);
	} 

	/* 
	 * 获取视图转化的bitmap 
	 * @return 返回传入的视图转化成的bitmap
	 */
	public  Bitmap getBitmapFromView(View view){
		// Destroying the old cache first makes the call return a bitmap of the view's current
		// content.
		view.destroyDrawingCache();     
		view.measure( MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),   
				MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));   
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());  
		view.setDrawingCacheEnabled(true);   
		Bitmap bitmap = view.getDrawingCache(true);  
		return bitmap;  
	} 

	@Override
	protected void onPause() {
		mMapView.onPause();
		// The map is hidden while paused and shown again in onResume.
		mMapView.setVisibility(View.GONE);
		// Stops location broadcasts from starting refreshes until onResume.
		this.isPause = true;
		super.onPause();
	}

	@Override
	protected void onStart() {
		// Registered at the first onStart and unregistered in onDestroy.
		this.registerReceiver();
		super.onStart();
	}

	@Override
	protected void onResume() {
		mMapView.setVisibility(View.VISIBLE);
		mMapView.onResume();
		this.isPause = false;
		// Every return to the activity reloads drivers, location and route.
		refreshLocationOverlay();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		// The receiver registered in onStart is removed here.
		this.destoryReceiver();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view stores its own state in the activity's bundle and reads it back in
		// onRestoreInstanceState.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activity_mylocation_mode_list:
			// List and map modes are mutually exclusive: one container is shown and the other
			// hidden.
			btnList.setEnabled(false);
			btnMap.setEnabled(true);
			rlayMap.setVisibility(View.GONE);
			pullView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_activity_mylocation_mode_map:
			btnList.setEnabled(true);
			btnMap.setEnabled(false);
			rlayMap.setVisibility(View.VISIBLE);
			pullView.setVisibility(View.GONE);
			break;
		case R.id.btn_activity_map_location:
			refreshLocationOverlay();
			// Recentres on the current position after starting the refresh.
			mMapController.setCenter(getGeoPoint());
			break;
		}
	}

	/* 
	 * 下拉刷新监听事件
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Waits 1000 ms, ends the pull header with an update time, then starts the refresh.
		pullView.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullView.onHeaderRefreshComplete("更新于:"+new Date().toLocaleString());
				pullView.onHeaderRefreshComplete();
				refreshLocationOverlay();
			}
		}, 1000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on the placeholder row or on the user's own driver entry place no call.
		if(!list.get(position).getName().equals("there_is_no_driver") && !list.get(position).getDriverBH().equals(getDriverBh())){
			takePhone(list.get(position).getNum());
		}
	}

	class LocationReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("android.intent.action.LOCATION_SUCCESS")){
				// While paused, location broadcasts are ignored; onResume refreshes anyway.
				if(!isPause){
					refreshLocationOverlay();
				}
			}
		}
	}
	

	//路线查询
	class MyMKSearchListener implements MKSearchListener{

		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int arg1) {}
		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {}
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult route, int code) {
			// Code 0 with a non-null route is success; any other result leaves the map unchanged.
			if (code == 0 && route != null) {
				RouteOverlay routeOverlay = new RouteOverlay(MyLocationActivity.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(route.getPlan(0).getRoute(0));
				mMapView.getOverlays().add(routeOverlay);
				// Zooms so that the whole route fits on screen.
				mMapView.getController().zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
				mMapView.refresh();
			}
		}
		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {}
		@Override
		public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {}
		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {}
		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {}
		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {}
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {}

	}
}
