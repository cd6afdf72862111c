/*
 * Drives a logged-in driver's recharge screen through its checks: the account field starts out
 * holding the driver number, an amount is picked from a list dialog, and each submit is expected
 * to end in a different toast depending on the number entered.
 */
package com.selvovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.selvovel.alipay.AlipayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlipayTest extends ServerTest {

	@Test
	public void rechargeQualifiesSignsAndShowsThePaymentsUnpaidMemo() {
		loggedInAs("D1001");
		AlipayActivity recharge = start(AlipayActivity.class);
		EditText account = recharge.findViewById(R.id.et_activity_alipay_account);
		assertEquals("D1001", account.getText().toString());
		recharge.findViewById(R.id.tv_activity_alipay_amount).performClick();
		// The third entry of the amount dialog, index 2, is expected to set the amount label to 3
		// yuan.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("3元", text(recharge, R.id.tv_activity_alipay_amount));

		account.setText("D1001 ");
		recharge.findViewById(R.id.btn_activity_alipay_submit).performClick();
		assertEquals("司机编号不允许添加空格", ShadowToast.getTextOfLatestToast());

		account.setText("D2001");
		recharge.findViewById(R.id.btn_activity_alipay_submit).performClick();
		waitForToast("系统繁忙,请稍后再试.");

		account.setText("D1001");
		recharge.findViewById(R.id.btn_activity_alipay_submit).performClick();
		// the memo only shows after the qualification and the signing went through
		waitForToast("支付未完成");
	}
}
