/*
 * Read-only value with getters only; result and price come straight from the parsed answer.
 */
package com.selvovel.model;

import java.io.Serializable;

/**
 * The QUREYCOUPON answer: result 0 for a valid voucher, 1 for an invalid one, and its price.
 */
public class CouponInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	int result;
	double price;

	public int getResult() {
		return result;
	}

	public double getPrice() {
		return price;
	}
}
