/*
 * Serializable holder for one order's billing data, filled through its setters and read back
 * through its getters, with no checks or conversion of any value. Distances, amounts and times are
 * mixed between String and int fields, so callers must keep to the type each field declares.
 * startTime and endTime default to "0" and companyClientName to an empty string, so reading them
 * before they are set never yields null. All other object fields start as null and all int fields
 * as 0.
 */
package com.selvovel.model;

import java.io.Serializable;

public class BillingInfo implements Serializable{

	/**
	 * Fixed stream version, so a serialized instance reads back into this class only while the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String orderid;
	/**
	 * Kept as text, not a number, so whatever format the caller stores is what comes back
	 * unchanged.
	 */
	private String distance;
	private String amount;
	private int yjamount;
	private int waitTime;
	private int djTime;
	/**
	 * A string "0" rather than null, so code that reads the time before a trip starts still gets a
	 * value.
	 */
	private String startTime="0";
	private String endTime="0";
	private String waitSum;
	private String driverSum;
	private int settleMode;
	private String mmb_card;
	private int userType;
	private String remark;
	private int billingMode;
	private String plate;
	private String plate_num;
	private String endAddr;
	/**
	 * Defaults to empty rather than null, so string use of the name works before it is set.
	 */
	private String companyClientName="";
	public int getDjTime() {
		return djTime;
	}
	public void setDjTime(int djTime) {
		this.djTime = djTime;
	}
	public String getCompanyClientName() {
		return companyClientName;
	}
	public void setCompanyClientName(String companyClientName) {
		this.companyClientName = companyClientName;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getBillingMode() {
		return billingMode;
	}
	public void setBillingMode(int billingMode) {
		this.billingMode = billingMode;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public String getMmb_card() {
		return mmb_card;
	}
	public void setMmb_card(String mmb_card) {
		this.mmb_card = mmb_card;
	}
	public String getPlate() {
		return plate;
	}
	public void setPlate(String plate) {
		this.plate = plate;
	}
	public String getPlate_num() {
		return plate_num;
	}
	public void setPlate_num(String plate_num) {
		this.plate_num = plate_num;
	}

	public String getEndAddr() {
		return endAddr;
	}
	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}
	public int getSettleMode() {
		return settleMode;
	}
	public void setSettleMode(int settleMode) {
		this.settleMode = settleMode;
	}
	public String getWaitSum() {
		return waitSum;
	}
	public void setWaitSum(String waitSum) {
		this.waitSum = waitSum;
	}
	public String getDriverSum() {
		return driverSum;
	}
	public void setDriverSum(String driverSum) {
		this.driverSum = driverSum;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public int getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public int getYjamount() {
		return yjamount;
	}
	public void setYjamount(int yjamount) {
		this.yjamount = yjamount;
	}
	/**
	 * Exposes the static stream version constant, which is always 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * The only constructor; it leaves every field at its default, and the setters fill the object
	 * afterwards.
	 */
	public BillingInfo(){
		
	}

}
