/*
 * Mutable order record that is set field by field and passed between screens as a Serializable
 * extra.
 */
package com.selvovel.model;

import java.io.Serializable;

/**
 * One order as the order list hands it to the meters (the Serializable extra "orderInfo").
 */
public class OrderInfo implements Serializable {

	/**
	 * Fixed, so that a serialized extra still deserializes after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String orderid;
	private String tel;
	private String startAddress;
	private String endAddress;
	private String daijiaTime;
	private String contact;
	/**
	 * The int fields are 0 and the boolean is false until a setter runs.
	 */
	private int yjamount;
	/**
	 * Defaults to "" where every other String field defaults to null, so it needs no null check
	 * unless a setter passes null.
	 */
	private String companyClientName = "";
	private String remark;
	private int billingmode;
	private int userType;
	private String plate;
	private String plate_num;
	private String mmb_card;
	private int settleMode;
	private boolean belongGoOn;

	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getStartAddress() {
		return startAddress;
	}
	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}
	public String getEndAddress() {
		return endAddress;
	}
	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}
	public String getDaijiaTime() {
		return daijiaTime;
	}
	public void setDaijiaTime(String daijiaTime) {
		this.daijiaTime = daijiaTime;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public int getYjamount() {
		return yjamount;
	}
	public void setYjamount(int yjamount) {
		this.yjamount = yjamount;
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
	public int getBillingmode() {
		return billingmode;
	}
	public void setBillingmode(int billingmode) {
		this.billingmode = billingmode;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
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
	public String getMmb_card() {
		return mmb_card;
	}
	public void setMmb_card(String mmb_card) {
		this.mmb_card = mmb_card;
	}
	public int getSettleMode() {
		return settleMode;
	}
	public void setSettleMode(int settleMode) {
		this.settleMode = settleMode;
	}
	/** True when the meter resumes a trip that the app was closed in the middle of. */
	public boolean isBelongGoOn() {
		return belongGoOn;
	}
	public void setBelongGoOn(boolean belongGoOn) {
		this.belongGoOn = belongGoOn;
	}
}
