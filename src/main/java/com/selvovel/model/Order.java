/*
 * Minimal record of an assigned order: its id, start address and a millisecond time stamp, which
 * MyReceiver fills from System.currentTimeMillis() when it queues the order.
 */
package com.selvovel.model;

public class Order {
	
	String orderId;
	String startAddr;
	long currentTime;
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getStartAddr() {
		return startAddr;
	}
	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}
	public long getCurrentTime() {
		return currentTime;
	}
	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	
}
