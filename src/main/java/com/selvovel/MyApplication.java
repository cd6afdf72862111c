/*
 * Holds process-wide state. On creation it records itself as the singleton, starts the Baidu map
 * engine with strKey and initialises JPush. It keeps lists of registered activities and services
 * so exit() can finish them all, stop the services and kill the process. It also holds shared
 * location data (current and last fix, location mode) and static fields for the device ID and GPS
 * upload tracking.
 */
package com.selvovel;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";

	/**
	 * Set in onCreate and returned by getInstance.
	 */
	private static MyApplication instance;

	public static final String strKey = "YOUR_BAIDU_MAP_KEY";// 百度地图key

	/**
	 * Filled by addActivity and addService. The finish methods set these lists to null once they
	 * have run.
	 */
	private List<Activity> listActivity = new LinkedList<Activity>();

	private List<Service> listService = new LinkedList<Service>();

	private BDLocation baidudata = null;

	private BDLocation lastBaidudata = null;
	
	/**
	 * Written by LoginActivity.initImei during login.
	 */
	public static String imei="";

	private String locmode = "gps";// 定位模式 gps网络切换
	
	public static String lastGpsDataTimeStamp="";//上一次上传GPS的时间
	
	public static int sendSameGpsDataTimes=0;//上一次上传GPS的次数
	
	public static MediaPlayer mediaPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initEngineManager(this);
		JPushInterface.init(this);
	}

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onTerminate();
	}

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	/**
	 * Becomes false when the map SDK reports permission error 300 to MyGeneralListener.
	 */
	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;

	/**
	 * Reuses an existing manager. A failed init shows a toast but keeps mBMapManager set.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init(strKey, new MyGeneralListener())) {
			Toast.makeText(this, "初始化错误!",
					Toast.LENGTH_LONG).show();
		}
	}

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// 3: 网络数据错误
			if (iError == 3) {
				Toast.makeText(MyApplication.getInstance(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(MyApplication.getInstance(), "请输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
				MyApplication.getInstance().m_bKeyRight = false;
			}
		}
	}

	public void addActivity(Activity act) {
		// Recreates the list if finishActivity nulled it, so registrations after a finish still
		// work.
		if (listActivity == null) {
			listActivity = new LinkedList<Activity>();
		}
		listActivity.add(act);
	}

	public void addService(Service ser) {
		if (listService == null) {
			listService = new LinkedList<Service>();
		}
		listService.add(ser);
	}

	/**
	 * Finishes activities, then stops services, and only then kills the current process.
	 */
	public void exit() {
		this.finishActivity();
		this.finishService();
		int nPid = android.os.Process.myPid();
		android.os.Process.killProcess(nPid);
		System.exit(0);
	}

	public void finishActivity() {
		for (Activity act : listActivity) {
			if (!act.isFinishing()) {
				act.finish();
			}
		}
		// Set to null after the loop so a later addActivity starts a fresh list.
		listActivity = null;
	}

	public void finishService() {
		for (Service ser : listService) {
			ser.stopSelf();
		}
		listService = null;
	}

	public BDLocation getBaidudata() {
		return baidudata;
	}

	public void setBaidudata(BDLocation baidudata) {
		this.baidudata = baidudata;
	}

	public String getLocmode() {
		return locmode;
	}

	public void setLocmode(String locmode) {
		this.locmode = locmode;
	}

	public BDLocation getLastBaidudata() {
		return lastBaidudata;
	}

	public void setLastBaidudata(BDLocation lastBaidudata) {
		this.lastBaidudata = lastBaidudata;
	}

}
