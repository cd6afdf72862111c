/*
 * Serializable result of a driver login, carrying the outcome, the command and the driver's name
 * and photo link. driverLevel defaults to "5", and noticeCount and isNewOrder default to "0", so a
 * result whose reply leaves them unset reports those values instead of null. The fields are
 * package-private, so classes in the same package can also reach them without the accessors.
 */
package com.selvovel.model;

import java.io.Serializable;

public class LoginResult implements Serializable {
	

	private static final long serialVersionUID = 1L;
	String result;
	String cmd;
	String drivername;
	String driverphotourl;
	String driverLevel="5";
	String noticeCount="0";
	String isNewOrder="0";
	public String getDriverLevel() {
		return driverLevel;
	}
	public void setDriverLevel(String driverLevel) {
		this.driverLevel = driverLevel;
	}
	public String getNoticeCount() {
		return noticeCount;
	}
	public void setNoticeCount(String noticeCount) {
		this.noticeCount = noticeCount;
	}
	public String getIsNewOrder() {
		return isNewOrder;
	}
	public void setIsNewOrder(String isNewOrder) {
		this.isNewOrder = isNewOrder;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public String getDrivername() {
		return drivername;
	}
	public void setDrivername(String drivername) {
		this.drivername = drivername;
	}
	public String getDriverphotourl() {
		return driverphotourl;
	}
	public void setDriverphotourl(String driverphotourl) {
		this.driverphotourl = driverphotourl;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}

	

}
