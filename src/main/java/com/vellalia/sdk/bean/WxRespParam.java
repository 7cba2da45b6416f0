/*
 * Decoded reply data. payInfo is text, not a PayInfo, so a reply must carry it as a JSON string,
 * as the test servers do.
 */
package com.vellalia.sdk.bean;

/** 下单返回的业务数据 */
public class WxRespParam {
	private String resultCode;
	private String resultMsg;
	private String payInfo;

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public String getPayInfo() {
		return payInfo;
	}
}
