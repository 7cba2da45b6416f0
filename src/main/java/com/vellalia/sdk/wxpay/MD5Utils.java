/*
 * Gives the same MD5 hex digest as Md5Util under another name.
 */
package com.vellalia.sdk.wxpay;

import com.vellalia.sdk.utils.Md5Util;

public class MD5Utils {

	public static String MD5(String text) {
		return Md5Util.md5(text);
	}
}
