package com.selvovel.dao;

/**
 * Receives the result code once an order cancellation finishes.
 */
public interface CancleOrderCallback {
	
	/**
	 * 销单回调
	 * @param result 结果码
	 */
	public void onResult(int result);
	
}
