/*
 * The tests expect code 0 for a paid order and 1 for an unpaid or failed one.
 */
package com.vellalia.sdk.interfaces;

/** 支付结果回调, 由游戏实现 */
public interface PCallback {
	void payResult(int code, String orderId);
}
