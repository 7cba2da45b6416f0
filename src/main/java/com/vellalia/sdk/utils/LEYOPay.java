/*
 * Holds one shared loading dialog in a static field, null until something assigns it.
 */
package com.vellalia.sdk.utils;

import android.app.Dialog;

public class LEYOPay {
	/** 游戏下单时显示的loading, 下单返回后关闭 */
	public static Dialog mLoadingDialog;
}
