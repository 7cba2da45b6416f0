/*
 * Timestamp text in the default time zone; a fresh SimpleDateFormat per call avoids sharing that
 * non-thread-safe class.
 */
package com.vellalia.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** 当前时间, 如 20261217093000 */
	public static String getCurrTimes() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}
}
