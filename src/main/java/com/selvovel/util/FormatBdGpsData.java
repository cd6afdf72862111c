/*
 * Turns a Baidu location fix into the JSON text of a GPS command, stamped with the device's
 * current time and the driver number read through UtilTools. Fixes of GPS type also carry speed
 * and heading, and they update the application-wide counter of consecutive fixes with the same
 * timestamp. Other fix types are reported as GSM with zero speed and heading.
 */
package com.selvovel.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.selvovel.MyApplication;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FormatBdGpsData {
	private Context context;

	
	public FormatBdGpsData(Context context) {
		this.context = context;
	}

	public String createGpsDataStr(BDLocation bdLocation){
		// Returns null for a null location, an empty string if building the object throws, and the
		// JSON text otherwise.
		String cmdStr = "";
		try {
			if(bdLocation==null)
				return null;
			
			if(bdLocation!=null){
				String valid = "GSM";//GPS;GSM
				String latitude;
				String longitude;
				String latitudeSign = "N";
				String longitudeSign = "E";
				String speed = "0";
				String direction = "0";
				String datetime;
				
				// The pattern has no required integer digits, so 31.234567 becomes 31.2346 while
				// 0.5 becomes .5000 with no leading zero.
				DecimalFormat weiduformat = new DecimalFormat("##.0000");//纬度
				DecimalFormat jingduformat = new DecimalFormat("###.0000");//经度
				DecimalFormat directionFormat = new DecimalFormat("###");//方向
				DecimalFormat speedFormat = new DecimalFormat("###");//速度
				SimpleDateFormat datetimeformat = new SimpleDateFormat("yyMMddHHmmss");

				// Uses the phone's clock at call time, not the fix's own time.
				datetime = datetimeformat.format(new Date().getTime());
				latitude = weiduformat.format(bdLocation.getLatitude());

				longitude = jingduformat.format(bdLocation.getLongitude());
				
				if(BDLocation.TypeGpsLocation==bdLocation.getLocType()){
					speed = speedFormat.format(bdLocation.getSpeed());
					direction = directionFormat.format(bdLocation.getDerect());
					valid = "GPS";
				}
				
				//统计连续收到相同GPS时间戳的次数
				if("GPS".equals(valid)){
					// A repeat of the last GPS timestamp increments the count; a new timestamp
					// resets the count to zero and becomes the value compared next time.
					if(MyApplication.lastGpsDataTimeStamp.equals(bdLocation.getTime())){
						MyApplication.sendSameGpsDataTimes++;
					}else{
						MyApplication.sendSameGpsDataTimes = 0;
						MyApplication.lastGpsDataTimeStamp = bdLocation.getTime();
					}
				}

				
				UtilTools utilTools = new UtilTools(context);
				JSONObject locJsonObj = new JSONObject();
				
				locJsonObj.put("cmd", "GPS");
				locJsonObj.put("driverbh", utilTools.getDriverBh());
				locJsonObj.put("valid", valid);
				locJsonObj.put("latitude", latitude);
				locJsonObj.put("latitudesign", latitudeSign);
				locJsonObj.put("longitude", longitude);
				locJsonObj.put("longitudesign", longitudeSign);
				locJsonObj.put("speed", speed);
				locJsonObj.put("direction", direction);
				locJsonObj.put("datetime", datetime);
				
				cmdStr = locJsonObj.toString();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cmdStr;
	}
}
