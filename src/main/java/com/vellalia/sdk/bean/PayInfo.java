/*
 * Carries the six values needed to start a payment. Its fields are private and it has only
 * getters, so they can be set only by reflection, such as Gson's; otherwise they stay null.
 */
package com.vellalia.sdk.bean;

/** 拉起微信支付的参数 */
public class PayInfo {
	private String partnerId;
	private String prepayId;
	private String packageName;
	private String nonceStr;
	private String timeStamp;
	private String paySign;

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getPaySign() {
		return paySign;
	}
}
