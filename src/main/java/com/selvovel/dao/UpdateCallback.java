package com.selvovel.dao;

/**
 * Result code and its description always arrive together in one call.
 */
public interface UpdateCallback {
	
	/**
	 * 搜寻更新数据
	 * @param rstCode 结果码
	 * @param rstMsg 更新描述
	 */
	public void onResult(int rstCode, String rstMsg);
	
}
