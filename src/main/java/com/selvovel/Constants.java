/*
 * Fixed app-wide values: the storage folder that the updater downloads into, and three flags read
 * by the fee form.
 */
package com.selvovel;

public class Constants {
	/** The app's folder on the storage card (avatars, logs, downloaded updates); ends with "/". */
	public static final String RootPath = "/sdcard/bangni/";

	/** Whether the fee form lets the driver edit the amount, the distance and the wait price. */
	public static final boolean isFill_A_Edit = true;
	public static final boolean isFill_D_Edit = true;
	public static final boolean isFill_W_Edit = true;
}
