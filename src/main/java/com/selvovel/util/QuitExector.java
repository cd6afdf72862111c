/*
 * Performs logout: it shows a non-cancelable progress dialog, stops the background service held by
 * StateActivity, and sends the QUIT command on the thread pool. One second later it dismisses the
 * dialog and reports status 0 to the callback whatever the server replied.
 */
package com.selvovel.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.selvovel.activity.StateActivity;

import java.util.Timer;
import java.util.TimerTask;

public class QuitExector {
	private Context context;
	private ProgressDialog proDialog;
	
	public QuitExector(Context context){
		this.context = context;
	}
	
	public interface QuitCallback{
		void onResult(int status);
	}
	
	public void execQuit(final String urlHttp,final String driverBH,final QuitCallback callBack){
		//显示“正在退出”提示框
		proDialog = new ProgressDialog(context);
		proDialog.setMessage("正在退出...");
		proDialog.setCancelable(false);
		proDialog.show();
		
		//关闭后台服务
		context.stopService(StateActivity.dogService);
				
		// The QUIT branch reads no params, so null is accepted here.
		final String cmdstr = CreateJsonCmd.createCmd("QUIT", driverBH, null);

		//发送退出命令
		Runnable run = new Runnable() {
			@Override
			public void run() {
				CustomerHttpClient.post(urlHttp, cmdstr);
			}
		};
		
		// The post runs on the pool, off the calling (UI) thread.
		ThreadPool.execTread(run);
		
		//定时处理数据响应
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the task releases the Timer's thread after this single run;
				// the dismissal and the callback run on that timer thread.
				timer.cancel();
				
				//关闭“正在退出”提示框
				proDialog.dismiss();
				
				//提交结果
				callBack.onResult(0);
			}
		};
		timer.schedule(timerTask, 1000);
	}
}
