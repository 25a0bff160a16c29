/*
 * Converts a JSON string into an instance of the given class using a new Gson for each call. When
 * Gson throws JsonParseException, it prints the stack trace and returns null.
 */
package com.renrovex.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * json字符串转换为对象实体
 */
public final class JsonUtil {

	/**
	 * json字符串转换为对象实体,异常则返回 null
	 */
	public static <T> T fromJson(String json, Class<T> classOfT){
		try
		{
			Gson gson = new Gson();
			return gson.fromJson(json,classOfT);
		}
		catch(JsonParseException e)
		{
			e.printStackTrace();
			return null;
		}
	}

}
