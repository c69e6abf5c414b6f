/*
 * Pulls the resultStatus value out of a raw payment result shaped like key={value};key={value}; a
 * null input, a missing key or an unclosed brace leaves it null.
 */
package com.king.naturally.spell.ali;

/**
 * 支付宝返回结果：resultStatus={..};memo={..};result={..}
 */
public class PayResult {

	private String resultStatus;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		String key = "resultStatus={";
		int start = rawResult.indexOf(key);
		if (start >= 0) {
			start += key.length();
			// The first closing brace after the key ends the value, so resultStatus={ab};memo={}
			// gives ab.
			int end = rawResult.indexOf("}", start);
			if (end >= 0) {
				resultStatus = rawResult.substring(start, end);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
