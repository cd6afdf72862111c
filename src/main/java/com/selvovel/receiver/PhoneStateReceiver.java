/*
 * Watches phone call state to surface answered incoming calls while the user is logged in. A new
 * receiver instance serves each broadcast, so the incoming number, whether the call was answered,
 * and the shared tools live in static fields. RINGING stores the number, OFFHOOK marks the call as
 * answered, and IDLE checks the call, but only when "int_phone_order" is nonzero. The first
 * qualifying number opens MainActivity and is written to "sp_str_incall_stack"; later ones are
 * appended to that stored value, separated by commas.
 */
package com.selvovel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.selvovel.R;
import com.selvovel.activity.MainActivity;
import com.selvovel.util.MyLog;
import com.selvovel.util.UtilTools;

public class PhoneStateReceiver extends BroadcastReceiver {

	private static String number = null;
	private static boolean answering = false;
	private static UtilTools tools = null;
	/**
	 * Public flag, true from RINGING or OFFHOOK until the next IDLE.
	 */
	public static boolean iscalling = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		MyLog.d("action == " + intent.getAction());

		if (tools == null) {
			tools = new UtilTools(context);
		}

		if (tools.getBooleanFromShared("sp_is_login", false)) {

			TelephonyManager tpm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			switch (tpm.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:

				// Only a ringing state supplies the number, so an outgoing call reaches IDLE
				// without one unless an earlier number is still held.
				number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				iscalling = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				iscalling = false;
				MyLog.d("CALL_STATE_IDLE ... answering == " + answering
						+ "number == " + number);

				// The answering and number state is reset only inside this branch, so it carries
				// over while the setting is 0.
				if (tools.getIntFromShared("int_phone_order", 0) != 0) {

					int count = tools.getIntFromShared("sp_count_order",
							0);

					// All checks must pass: the call was answered, "sp_count_order" is 0, and the
					// number is non-empty, not the text "null", passes UtilTools.isPhone and is
					// not in the invalid list.
					if (answering && (count == 0) && (number != null)
							&& (!"".equals(number)) && (!"null".equals(number))
							&& UtilTools.isPhone(number)
							&& isValidPhone(context, number)) {
						String incall_stack = tools.getStringFromShared(
								"sp_str_incall_stack", "null");
						// The text "null" is the default for an empty stack; for example, a stored
						// "A" becomes "A,B" when call B arrives.
						if ("null".equals(incall_stack)) {
							Intent it = new Intent(context, MainActivity.class);
							it.putExtra("flag", -3);
							it.putExtra("number", number);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
							tools.writeObjectToShared("sp_str_incall_stack",
									number);
						} else {
							incall_stack = incall_stack + "," + number;
							tools.writeObjectToShared("sp_str_incall_stack",
									incall_stack);
						}
					}

					answering = false;
					number = null;
				}

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				answering = true;
				iscalling = true;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 判断号码是否有效号码
	 * 
	 * @param context
	 * @param phone
	 * @return false:无效号码 true:有效号码
	 */
	private boolean isValidPhone(Context context, String phone) {

		// The "+86" prefix is removed before the exact match against the invalid_phone array
		// resource, so "+86" followed by a listed number also counts as invalid.
		String s = phone.replace("+86", "");
		String[] array = context.getResources().getStringArray(
				R.array.invalid_phone);

		for (int i = 0; i < array.length; i++) {
			if (s.equals(array[i])) {
				return false;
			}
		}
		return true;
	}

}
