/*
 * Wraps one shared Gson, which is thread-safe, to turn objects into JSON text and back.
 */
package com.vellalia.sdk.wxpay;

import com.google.gson.Gson;

public class JsonUtil {
	private static final Gson GSON = new Gson();

	public static String serialize(Object object) {
		return GSON.toJson(object);
	}

	/** 空文本或无法解析时返回null */
	public static <T> T deserialize(String json, Class<T> clazz) {
		try {
			return GSON.fromJson(json, clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
