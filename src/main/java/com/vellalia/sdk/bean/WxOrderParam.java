/*
 * Business data of one order, filled through setters and read only through its fields. When
 * serialized with Gson, as JsonUtil does, each field is written under its own name and null
 * strings are skipped. expireTime is a primitive int, so it is always written and goes out as 0
 * when setExpireTime is never called. orderAmount is text, so its format is whatever the caller
 * passes, such as "6.00".
 */
package com.vellalia.sdk.bean;

/** 下单的业务数据 */
public class WxOrderParam {
	private String device;
	private String orderSn;
	private String prdName;
	private String prdDesc;
	private String orderTime;
	private String orderAmount;
	private int expireTime;
	private String callbackUrl;
	private String retUrl;
	private String userId;
	private String appId;
	private String subAppId;
	private String attach;

	public void setDevice(String device) {
		this.device = device;
	}

	public void setOrderSn(String orderSn) {
		this.orderSn = orderSn;
	}

	public void setPrdName(String prdName) {
		this.prdName = prdName;
	}

	public void setPrdDesc(String prdDesc) {
		this.prdDesc = prdDesc;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public void setOrderAmount(String orderAmount) {
		this.orderAmount = orderAmount;
	}

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public void setRetUrl(String retUrl) {
		this.retUrl = retUrl;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setSubAppId(String subAppId) {
		this.subAppId = subAppId;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}
}
