/*
 * Parses a JSON object and returns its top-level members as strings. Nested objects and arrays are
 * kept as their JSON text, and null values stay null.
 */
package com.belvinex.saas.crm.common.weixin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信接口返回的JSON
 */
public class Auth {

	/**
	 * JSON的第一层成员转为文本
	 */
	public static Map<String, String> parserToMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : JSONObject.parseObject(json).entrySet()) {
			map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
		}
		return map;
	}
}
