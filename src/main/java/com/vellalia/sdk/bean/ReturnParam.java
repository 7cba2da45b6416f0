/*
 * Order reply envelope with getters only, so Gson fills it and any field missing from the reply
 * stays null.
 */
package com.vellalia.sdk.bean;

/** 下单返回 */
public class ReturnParam {
	private String code;
	private String data;
	private String signData;

	public String getCode() {
		return code;
	}

	public String getData() {
		return data;
	}

	public String getSignData() {
		return signData;
	}
}
