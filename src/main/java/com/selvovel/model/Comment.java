/*
 * A read-only value: its fields are package-private with getters only, so they are filled from
 * outside this class, for example by field-based JSON parsing.
 */
package com.selvovel.model;

import java.io.Serializable;

/**
 * One customer comment of the COMMENTLIST answer; the score runs from 0 to 10.
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;
	String content;
	String createTime;
	String clientTel;
	int score;

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getClientTel() {
		return clientTel;
	}

	public int getScore() {
		return score;
	}
}
