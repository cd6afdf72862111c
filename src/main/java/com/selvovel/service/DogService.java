/*
 * Keeps a Baidu location client feeding fixes into MyApplication and, once the first fix arrives,
 * runs a 30-second Timer heartbeat while holding a partial wake lock. Each tick posts the newest
 * or last known GPS data, asks for new orders unless the driver is marked regular, and restarts
 * JPush if it was stopped. Fixes and heartbeats share state only through MyApplication's current
 * and last Baidu data. closeService cancels the timer and releases the wake lock, while onDestroy
 * stops location.
 */
package com.selvovel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.selvovel.MyApplication;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.FormatBdGpsData;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.util.Timer;
import java.util.TimerTask;

public class DogService extends Service {
	private MyApplication application;
	boolean isEnabled;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private BDLocation bdlocation;
	/**
	 * Static, so one client is shared by the class; onDestroy stops it and sets it to null, and
	 * startLocation replaces it on each onCreate.
	 */
	private static LocationClient locationClient = null;
	
	private PowerManager.WakeLock wakeLock = null;
	private UtilTools tools;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.getInstance().addService(this);
		tools = new UtilTools(DogService.this);
		acquireWakeLock();
		application = (MyApplication) getApplicationContext();
		// 启动获取定位数据
        startLocation();
	}
	
	/**
	 * Body of each heartbeat tick, called directly on the Timer thread. The catch keeps exceptions
	 * out of the Timer, whose thread would end every later run after an uncaught exception.
	 */
	final Runnable run = new Runnable() {
		public void run() {
			Log.d("debug -->>","心跳包发送中...");
			try {
				// 发送Gps心跳包 
				if(UtilTools.isNetWorkAvailable(DogService.this)){
					sendHeartData();
					// 非固定车辆获取新订单概要
					if(!tools.getBooleanFromShared("sp_is_regular", false)){
						// 获取新订单概要
						getNewOrderSumary();
						
					} 
				} 
	        } catch (Exception e) {
	            e.printStackTrace();
	        }	
		}
	};
	
	/**
	 * createGpsData returns an empty string when there is neither a current nor a last fix, and
	 * then nothing is posted; the server reply is only printed.
	 */
	private void sendHeartData() throws Exception{
		String gpsdata = createGpsData();
		if(!"".equals(gpsdata)){
			MyLog.d("GPS 数据上传 ... ");
			String urlHttp = tools.getHttpUrl();
			String str = CustomerHttpClient.post(urlHttp, gpsdata);
			System.out.println("心跳包返回值  str == "+str);
		} 
	}
	
	
	
	/**
     * 关闭定时发送心跳包存储定位信息服务
     */
	public void closeService() {
		// Cancels the timer and the task before stopping, so no further heartbeat runs;
		// stopForeground(true) also removes any foreground notification.
		releaseWakeLock();
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		stopForeground(true);
		Intent intent = new Intent();
		intent.setAction("com.selvovel.service.DogService");
		intent.setClass(this, DogService.class);
		stopService(intent);

	}

	/**
     * 创建GPS数据
     */
    public String createGpsData(){
    	String gpsdata = "";
    	// Prefers the newest fix and saves it as the last one, so a tick with no current fix still
    	// reports the previous position.
    	bdlocation = application.getBaidudata();
    	if(bdlocation == null){
    		bdlocation = application.getLastBaidudata();
    	}else{
    		application.setLastBaidudata(bdlocation);
    	}
    	if(bdlocation != null){
    		FormatBdGpsData formatdata = new FormatBdGpsData(getApplicationContext());
    		gpsdata = formatdata.createGpsDataStr(bdlocation);
    	}
    	return gpsdata;
    }

    
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		return super.onStartCommand(intent, flags, startId);
 	}

 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 		// Guarded because the static client may already be null or stopped.
 		if(locationClient != null && locationClient.isStarted()){
    		locationClient.stop();
    		locationClient = null;
    	}
 	}
 	
    /**
     * 获取新订单概要
     */
    private void getNewOrderSumary() {
		try{
			// 根据司机编号 - 查寻新订单列表
			String findjob = CreateJsonCmd.createCmd("FINDJOB", tools.getDriverBh(), null);
			// 发送无线指令
			String urlHttp = tools.getHttpUrl();	// 得到Http访问地址 
			String result = CustomerHttpClient.post(urlHttp, findjob);
			// The null check comes second but still excludes null, since equals with a null
			// argument returns false.
			if(!"".equals(result)&&result!=null){
				MyLog.d("FindJob ... 查询到我的订单 ... result == "+result);
				Intent intent = new Intent();
				// Repackages the reply under JPush's message-received action and message and extra
				// keys, so it is broadcast in the same shape as a pushed custom message.
				intent.setAction(JPushInterface.ACTION_MESSAGE_RECEIVED); 
				Bundle bundle = new Bundle();
				bundle.putString(JPushInterface.EXTRA_MESSAGE, result);
				bundle.putString(JPushInterface.EXTRA_EXTRA, "extra");
				intent.putExtras(bundle);
				this.sendBroadcast(intent);
			}	
		}catch(Exception e){
			e.printStackTrace(); 
		}  
    }
    
    
    /** 启动位置定位*/
	private void startLocation() {
		locationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");// 设置返回百度自定义格式的经纬度
		option.setOpenGps(true);// 打开GPS
		option.setPriority(1);// 设置GPS优先
		option.setScanSpan(20000);// 设置定位时间间隔 20秒
		option.setAddrType("all");// 返回的定位结果包含地址信息
	 
		locationClient.setLocOption(option);
		locationClient.start(); // 开始定位
		locationClient.requestLocation();
		locationClient.registerLocationListener(new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {
						if(location != null){
								
								application.setBaidudata(location);
								// Other location types leave locmode unchanged.
								if(location.getLatitude() == Double.MIN_VALUE){
									application.setLocmode("nolocation");
								}else if (location.getLocType() == BDLocation.TypeGpsLocation){
									application.setLocmode("gps");
								} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
									application.setLocmode("gsm");
								}
								// 存储定位数据
								tools.writeObjectToShared("sp_locdata_latitude", 
										(int)(location.getLatitude()*1e6));
								// Both coordinates are stored as integer microdegrees: a latitude
								// of 39.915 becomes 39915000, and the cast truncates any further
								// digits.
								tools.writeObjectToShared("sp_locdata_longtitude", 
										(int)(location.getLongitude()*1e6));
								// 发送定位成功广播
								// A fix without an address sends none, so the fallback text shows.
								sendLocSucAction(location.getDistrict() == null ? null
										: location.getDistrict()+location.getStreet()+location.getStreetNumber());
							 
							// Only the first fix creates the timer; later fixes find mTimer set
							// and only refresh the data, so heartbeats never start before a
							// location is received.
							if (mTimer == null) {
								mTimer = new Timer();
								// Runs the heartbeat, then, whatever its outcome, checks whether
								// JPush is stopped and, if so, resumes it, registers it and sets
								// the alias to the driver number.
								mTimerTask = new TimerTask() {
									@Override
									public void run() {
										run.run(); 
										// 查询 极光推送 是否有关闭
										if(JPushInterface.isPushStopped(getApplicationContext())){
											// 极光启动  
											JPushInterface.resumePush(getApplicationContext());
											// 极光注册  
											JPushInterface.register(getApplicationContext());
											// 别名
											JPushInterface.setAlias(DogService.this, tools.getDriverBh(), null);
										}
									}
							    };
								//开始执行：1s以后执行第一次，之后每隔30秒执行一次Runnable.
								mTimer.schedule(mTimerTask, 1000, 30000);
							} 
						}
					}

					@Override
					public void onReceivePoi(BDLocation arg0) {
						
					}

				});
	}
	
	private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps only the CPU on, and acquire() has no timeout, so the lock
            // lasts until releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }
	

    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }
    
    private void sendLocSucAction(String strAddr){
    	Intent intent = new Intent();
    	intent.setAction("android.intent.action.LOCATION_SUCCESS");
    	intent.putExtra("strAddr", strAddr==null?"暂不能获取您的位置":strAddr);
    	sendBroadcast(intent);
    }
    
    
}
