/*
 * Restarts JPush after a connectivity change, and only while the user is logged in and a network
 * is available. If push has stopped, it runs stop, resume and register, then sets the push alias
 * to the driver number, with this receiver as the callback. gotResult retries the same sequence
 * after 30 seconds on each failure, so it keeps retrying until the alias is set. The context is
 * kept in a field because that retry runs after onReceive has returned.
 */
package com.selvovel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NetChangeReceiver extends BroadcastReceiver implements TagAliasCallback{
	private UtilTools tools;
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		String myAction=intent.getAction();
		tools=new UtilTools(context);
		// Saved for the delayed retry in gotResult, which has no context of its own.
		this.context=context;
		if(tools.getBooleanFromShared("sp_is_login", false)){	
			if (myAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if(UtilTools.isNetWorkAvailable(context)){				 
					 // The whole restart is skipped when push is still running, so a network
					 // change alone does not reset a working connection.
					 if(JPushInterface.isPushStopped(context)){
						 MyLog.d("检测到网络状态变化,重启极光推送...");
						 JPushInterface.stopPush(context);
						 JPushInterface.resumePush(context);
						 JPushInterface.register(context);
						 JPushInterface.setAlias(context, tools.getDriverBh(), this);	 
					 }
				} 
			} 
		}

		
	}

	@Override
	public void gotResult(int result, String arg1, Set<String> arg2) {
		// JPush reports success with result 0; any other code schedules a retry.
		if(result==0){
			MyLog.d("JGPush 别名重置成功!");
		}else{
			MyLog.d("JGPush 别名设置失败, 30秒后重新设定别名!");
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {  
			   @Override  
			   public void run() {  
					 // Cancelling first ends the single-use timer's thread once this one run has
					 // fired.
					 timer.cancel();
					 JPushInterface.stopPush(context);
					 JPushInterface.resumePush(context);
					 JPushInterface.register(context);
					 JPushInterface.setAlias(context, tools.getDriverBh(), NetChangeReceiver.this);
			   }  
			};  
			// Delay in milliseconds, so 30 * 1000 gives the 30 seconds named in the log line.
			timer.schedule(task, 30*1000);
		}
		
	}

}
