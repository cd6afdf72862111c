/*
 * Keeps Android location updates running on the provider the system rates best and forwards each
 * new fix to a listener. load must be called first. It builds the selection criteria, picks a
 * provider with the network provider as fallback, creates the Handler that serializes start, stop,
 * restart and fix messages, and starts a thread that rechecks the best provider every second. The
 * system callback and the polling thread only post messages, so registering and removing updates
 * and calling the listener all happen on the Handler's thread.
 */
package com.selvovel.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * GPS定位监听
 * 
 */
public class GpsManager {

	private static String TAG = "GpsManager";

	private LocationManager lm;
	private Criteria ctr;
	/**
	 * Written by the polling thread and read by the Handler's thread, hence volatile.
	 */
	private volatile String provider;

	/**
	 * Keeps the polling thread looping; only a handled stop message clears it, which ends that
	 * thread.
	 */
	private volatile boolean isCheck = true;
	/**
	 * True means no updates are registered; start and stop check it so repeated requests do
	 * nothing.
	 */
	private boolean isCanceled;
	private Context mContext;

	// 最新的location
	private Location currentLocation;

	/**
	 * 单例
	 */
	private static GpsManager instance;

	/**
	 * Creates the instance lazily on the first call; it does nothing until load is called.
	 */
	public static GpsManager getInstance() {
		if (instance == null)
			instance = new GpsManager();
		return instance;
	}

	/** 接口 */
	public interface GPSLocationChangedListener {
		void onLocationChanged(Location loc);
	}

	final int MSG_START = 0x0, MSG_STOP = 0x1, MSG_RESTART = 0x2,
			MSG_LOCATIONCHANGED = 0x3;
	private HandlerMessage handMessage;

	/** 每隔1秒看下GPS的状态 */
	private long ThreadSleepFirstTime = 500;
	private long ThreadSleepSecondTime = 1000;

	/**
	 * 构造
	 */
	public GpsManager() {
	}

	/**
	 * 加载获取实例
	 * 
	 * @param mContext
	 *            上下文对象
	 * @param listener
	 *            改变监听
	 */
	public void load(Context mContext, GPSLocationChangedListener listener) {
		Log.e(TAG, "*** load***初始化！");
		if (mContext == null)
			return;

		this.mContext = mContext;
		lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		ctr = new Criteria();
		/** 查询精度：高 */
		ctr.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
		/** 是否查询海拨：否 */
		ctr.setAltitudeRequired(false);
		/** 是否查询方位角 : 是 */
		ctr.setBearingRequired(true);
		/** 是否允许付费 ：是 */
		ctr.setCostAllowed(true);

		/** 电量要求：高 */
		ctr.setPowerRequirement(Criteria.POWER_HIGH);// 高

		/** 是否查询速度：否 */
		ctr.setSpeedRequired(false);

		// 获得最优的定位方式
		provider = isNull(lm.getBestProvider(ctr, true),LocationManager.NETWORK_PROVIDER);

		// 创建内部Handler
		handMessage = new HandlerMessage(listener);

		// 进行一次默认的开启
		start();

		// 拿到GPS的状态
		new MyGpsStatusListener().start();

		// Set after start() has posted its message. The Handler belongs to the calling thread's
		// looper, so MSG_START is handled only after load returns, and it registers updates only
		// while this flag is true; the field's default of false would make that first start a
		// no-op.
		isCanceled = true;

	}


	/**
	 * 检测GPS状态
	 * 
	 */
	private class MyGpsStatusListener extends Thread {
		@Override
		public void run() {
			while (isCheck) {
				try {
					if (!lm
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 判断LocationProviders是否可用
						Log.e(TAG, "******GPS没有硬件打開!");
					} else {
						String p = isNull(
								lm.getBestProvider(ctr, true),LocationManager.NETWORK_PROVIDER);// 获得最新的定位方式
						Log.e(TAG, String.format("*** MyGpsStatusListener run***:状态：%s", p));

						// A change of best provider, for example from network to gps, re-registers
						// updates on the new provider.
						if (!provider.equals(p)) {
							// 重启GPS信息,重新定位
							MyLog.d(TAG, "GPS重启 ...");
							provider = p;
							restart();
						}
					}

					// 隔X秒检测一次
					Thread.sleep(ThreadSleepSecondTime);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/** 消息处理的内部类 */
	class HandlerMessage extends Handler {
		GPSLocationChangedListener listener;

		HandlerMessage(GPSLocationChangedListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String text = " null ";
			switch (msg.what) {
			case MSG_START:
				text = "开启定位";
				if (isCanceled) {

					// Zero minimum time with a 50-metre minimum distance, so fixes arrive whenever
					// the position moves at least 50 m.
					lm.requestLocationUpdates(provider, 0L, 50.0F, locationListener);
					isCanceled = false;
					Log.e(TAG, "开始定位");
				} else {
					// Returning early here and in the stop case skips the log lines below for
					// requests that change nothing.
					return;
				}
				break;
			case MSG_STOP:
				text = "停止定位";
				if (!isCanceled) {
					lm.removeUpdates(locationListener);
					isCanceled = true;
					isCheck = false;
					Log.e(TAG, "停止定位");
				} else {
					return;
				}
				break;
			case MSG_RESTART:
				text = "重启定位";
				if (!isCanceled) {
					lm.removeUpdates(locationListener);
				}
				// Registers even when already canceled, so a restart also works as a start with
				// the current provider.
				lm.requestLocationUpdates(provider, 0L, 50.0F, locationListener);

				isCanceled = false;
				Log.e(TAG, "重启定位");
				break;
			case MSG_LOCATIONCHANGED:
				text = "定位监听成功";
				Location loc = (Location) msg.obj;
				listener.onLocationChanged(loc);
				break;
			}
			WriteTxtToSDCard.getInstance().writer("操作类型:" + text,WriteTxtToSDCard.Type.Log);

			Log.e(TAG, String.format("***GpsManager HandlerMessage***%s%s, text == %s！",
							"msg.what", msg.what, text));
		}
	}

	/*** 定位监听 */
	private final LocationListener locationListener = new LocationListener() {

		/**
		 * provider 被用户关闭后调用
		 */
		@Override
		public void onProviderDisabled(String provider) {
			Log.e(TAG, "***GpsManager MyLocationListener onProviderDisabled***终止时调用！");

		}

		/**
		 * provider 被用户开启后触发
		 */
		@Override
		public void onProviderEnabled(String provider) {
			Log.e(TAG, "***GpsManager MyLocationListener onProviderEnabled***启动时调用！");

		}

		/**
		 * provider 状态变化时触发
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e(TAG, "***GpsManager MyLocationListener onStatusChanged***状态改变时调用！");

		}

		/**
		 * 当坐标改变时触发此函数
		 */
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			if (location != null) {
				WriteTxtToSDCard.getInstance().writer("定位成功,lon == " + location.getLongitude() + "lat == "+ location.getLatitude(), WriteTxtToSDCard.Type.Log);
			} else {
				WriteTxtToSDCard.getInstance().writer("定位失败 ... ",WriteTxtToSDCard.Type.Log);
			}

			/** 发送更新的消息 */
			Message msg = handMessage.obtainMessage();
			msg.obj = location;
			msg.what = MSG_LOCATIONCHANGED;
			handMessage.sendMessage(msg);
		}
	};

	/** 开始查询 */
	public void start() {
		handMessage.sendEmptyMessage(MSG_START);
	}

	/** 停止查询 */
	public void stop() {
		handMessage.sendEmptyMessage(MSG_STOP);
	}

	/** 重新去查询 */
	public void restart() {
		handMessage.sendEmptyMessage(MSG_RESTART);
	}

	/** 获得最新的数据 */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * 检测是否为空
	 * 
	 * @param str
	 *            监听的String
	 * @param value
	 *            传回来为空时的值
	 * @return str为空时返回value，否则返回str
	 */
	private String isNull(String str, String value) {
		// Treats an empty name like null, so an empty or null result from getBestProvider yields
		// the fallback.
		if ((str == null) || (str.length() == 0))
			return value;
		return str;
	}

}
