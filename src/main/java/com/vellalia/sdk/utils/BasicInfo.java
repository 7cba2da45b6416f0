/*
 * Gives the SDK version as a fixed string constant.
 */
package com.vellalia.sdk.utils;

public class BasicInfo {
	private static final String VERSION_NAME = "1.0";

	/** SDK版本号 */
	public static String getVersionName() {
		return VERSION_NAME;
	}
}
