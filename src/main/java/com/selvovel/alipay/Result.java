/*
 * Extracts only the memo field from an Alipay result string by plain text search.
 */
package com.selvovel.alipay;

/**
 * An Alipay answer of the form resultStatus={..};memo={..};result={..}.
 */
public class Result {
	private final String memo;

	public Result(String rawResult) {
		memo = field(rawResult, "memo");
	}

	/**
	 * The memo text of the answer ("" when it has none).
	 */
	public String getResult() {
		return memo;
	}

	private static String field(String raw, String name) {
		if (raw == null) {
			return "";
		}
		String start = name + "={";
		int i = raw.indexOf(start);
		if (i < 0) {
			return "";
		}
		int from = i + start.length();
		// Takes the text up to the first closing brace, so "memo={ok};result={}" gives "ok";
		// without a closing brace the rest of the string is taken.
		int end = raw.indexOf("}", from);
		return end < 0 ? raw.substring(from) : raw.substring(from, end);
	}
}
