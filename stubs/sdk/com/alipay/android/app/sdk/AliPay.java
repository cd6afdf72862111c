/*
 * Stand-in for the Alipay SDK (a billing service that no registry serves). pay() answers unpaid: a
 * result string in the resultStatus={..};memo={..};result={..} form saying the payment was not made.
 * Only a test's own call to setAnswer may make it answer otherwise.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	static final String UNPAID = "resultStatus={6001};memo={支付未完成};result={}";

	private static String answer = UNPAID;

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocking, like the SDK's; the app calls it off the main thread. */
	public String pay(String orderInfo) {
		return answer;
	}

	/** For a test only: the answer pay() gives; null brings back the unpaid answer. */
	public static void setAnswer(String result) {
		answer = result == null ? UNPAID : result;
	}
}
