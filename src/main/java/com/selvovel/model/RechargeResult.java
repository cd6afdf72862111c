/*
 * Read-only answer with package-private fields and getters only. The signing key arrives together
 * with the order fields it signs.
 */
package com.selvovel.model;

import java.io.Serializable;

/**
 * The recharge qualification answer: result 1 may recharge (with the order to sign and the key to
 * sign it with), 0 may not.
 */
public class RechargeResult implements Serializable {

	private static final long serialVersionUID = 1L;
	int result;
	String partner;
	String outTradeNo;
	String subject;
	String body;
	String totalFee;
	String notifyUrl;
	String sellerID;
	String privateKey;

	public int getResult() {
		return result;
	}

	public String getPartner() {
		return partner;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public String getSellerID() {
		return sellerID;
	}

	public String getPrivateKey() {
		return privateKey;
	}
}
