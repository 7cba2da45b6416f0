/*
 * Shared mutable settings. Both URLs are public statics that the tests point at local servers, and
 * the user id stays null until setUserId runs.
 */
package com.vellalia.sdk.utils;

public class Contants {
	/** SDK服务器地址, 游戏可修改 */
	public static String SERVER_URL = "http://203.0.113.11:81";
	/** 支付下单接口地址, 游戏可修改 */
	public static String PAY_API_URL = "https://payapi.pay.example/order/add";

	private static String sUserId;

	/** 游戏登录后设置玩家id */
	public static void setUserId(String userId) {
		sUserId = userId;
	}

	public static String getUserId() {
		return sUserId;
	}
}
