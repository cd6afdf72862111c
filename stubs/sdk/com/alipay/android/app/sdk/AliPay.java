/*
 * Stand-in for the Alipay SDK (a billing service that no registry serves). pay() answers unpaid: a
 * result string in the resultStatus={..};memo={..};result={..} form saying the payment was not made.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static final String UNPAID = "resultStatus={unpaid};memo={支付未完成};result={}";

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocking, like the SDK's; the app calls it off the main thread. */
	public String pay(String orderInfo) {
		return UNPAID;
	}
}
