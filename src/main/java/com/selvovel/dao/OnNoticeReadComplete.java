package com.selvovel.dao;

/**
 * Single callback that hands over the text once reading completes.
 */
public interface OnNoticeReadComplete {
	
	/**
	 * 
	 * @param content 内容
	 */
	public void onReadComplete(String content);
	
}
