/*
 * Serializable parameter bundle for a recharge request, with the client phone, account number,
 * driver number and a double amount. type is a final constant of 1 with no setter, so every
 * instance reports 1.
 */
package com.selvovel.model;

import java.io.Serializable;

public class RechargeParams implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String clientTel;
	String accountNum;
	String driverBh;
	/**
	 * Kept as a double, so the amount is not limited to whole units.
	 */
	double amount;
	final int type=1;

	

	public String getClientTel() {
		return clientTel;
	}

	public void setClientTel(String clientTel) {
		this.clientTel = clientTel;
	}

	public String getAccountNum() {
		return accountNum;
	}

	public void setAccountNum(String accountNum) {
		this.accountNum = accountNum;
	}

	public String getDriverBh() {
		return driverBh;
	}

	public void setDriverBh(String driverBh) {
		this.driverBh = driverBh;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getType() {
		return type;
	}
	
	
	public RechargeParams(){
		
	}

}
