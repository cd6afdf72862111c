/*
 * Cancels the order for the phone number passed in the "number" extra: the user picks one of four
 * reasons from the cancle_reason string array and submits. Submitting sends a CALLORDER command on
 * ThreadPool with the number, the fixed "6" and the reason text, and its reply is never read.
 * Meanwhile a progress dialog the user cannot cancel stays up for three seconds, after which a
 * Timer calls onResult, which finishes the activity. The back key is swallowed, so the screen
 * closes only through submission or the top-bar back button.
 */
package com.selvovel.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.dao.CancleOrderCallback;
import com.selvovel.util.CreateJsonCmd;
import com.selvovel.util.CustomerHttpClient;
import com.selvovel.util.ThreadPool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 取消订单
 */
public class CancleOrderActivity extends BaseActivity implements View.OnClickListener, CancleOrderCallback {
	private Button btnSubmit;
	private RadioGroup rGroup;
	private RadioButton rbtn1;
	private RadioButton rbtn2;
	private RadioButton rbtn3;
	private RadioButton rbtn4;
	
	private String telNum;
	private String[] arrays;
	private final int msg_1 = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancleorder);
		getValueFromIntent();
		init();
		addListener();
	}
	
	private void init(){
		// The array must hold at least four entries, since indices 0 to 3 are read both for the
		// button labels and for the reason.
		arrays = getResources().getStringArray(R.array.cancle_reason);// 从xml中获取取消原因
		initTopBar("取消订单", null, null, this);
		rGroup = (RadioGroup) findViewById(R.id.rgroup_activity_cancleorder);
		rbtn1 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_1);
		rbtn2 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_2);
		rbtn3 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_3);
		rbtn4 = (RadioButton) findViewById(R.id.rbtn_activity_cancleorder_4);
		btnSubmit = (Button) findViewById(R.id.btn_activity_cancleorder_submit);
		
		rbtn1.setText(arrays[0]);
		rbtn2.setText(arrays[1]);
		rbtn3.setText(arrays[2]);
		rbtn4.setText(arrays[3]);
		// Checking the first button makes arrays[0] the reason when the user changes nothing.
		rbtn1.setChecked(true);
		
	}
	
	private void addListener(){
		btnSubmit.setOnClickListener(this);
	}
	
	private void getValueFromIntent(){
		telNum = getIntent().getStringExtra("number");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_include_topbar_back:// 返回
			finish();
			break;
		case R.id.btn_activity_cancleorder_submit:// 提交取消
			// Starts as the first reason, so a checked id that matches no branch still sends a
			// valid reason.
			String temp = arrays[0];// 取消原因
			int id = rGroup.getCheckedRadioButtonId();
			if (id == R.id.rbtn_activity_cancleorder_1) {
				temp = arrays[0];
			} else if (id == R.id.rbtn_activity_cancleorder_2) {
				temp = arrays[1];
			} else if (id == R.id.rbtn_activity_cancleorder_3) {
				temp = arrays[2];
			} else if (id == R.id.rbtn_activity_cancleorder_4) {
				temp = arrays[3];
			}
			
			final String cancelReason = temp;
			
			Runnable run = new Runnable(){
				@Override
				public void run() {
					// 网络不可用时不发送取消请求
					if(!isNetWorkAvailable(getApplicationContext())){
						return ;
					} 
					String cmdstr = CreateJsonCmd
							.createCmd("CALLORDER", getDriverBh(),
									new String[] { telNum, "6",
											cancelReason });
					String urlHttp = getHttpUrl();
					CustomerHttpClient.post(urlHttp, cmdstr);
					printUrl(urlHttp,cmdstr);
				}
			};
			ThreadPool.execTread(run);
			
			
			final ProgressDialog proDialog = new ProgressDialog(this);
			proDialog.setMessage("处理中...");
			proDialog.setCancelable(false);
			proDialog.show();
			
			final Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					timer.cancel();
					proDialog.dismiss();
					onResult(0);
				}
			};
			// The delay does not depend on the request, so the activity closes after 3000 ms
			// whether or not the cancel reached the server.
			timer.schedule(task, 3000);
			
			break;
		default:
			break;
		}
	}
	
	// =================================================
	
	// 监听屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result ;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showToast("请先取消订单");
			result =  true;
		}else{
			result =  super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onResult(int result) {
		finish();
	}
}
