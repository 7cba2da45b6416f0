/*
 * Order request envelope with setters and no getters. When Gson serializes it, the field names
 * become the JSON keys and fields left null are left out.
 */
package com.vellalia.sdk.bean;

/** 下单请求 */
public class RequestParam {
	private String version;
	private String merchant;
	private String traceId;
	private String data;
	private String signData;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}
}
