/*
 * Converts between JSON text, maps and json-lib objects, using fastjson for parsing and writing.
 */
package com.belvinex.biz.crm.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONNull;

/**
 * JSON工具类：取值、Map转JSON、JSONObject转Map
 */
public class JsonHelper {

	/**
	 * 取JSON顶层成员的文本值，不存在或JSON为空、格式错误时返回null
	 */
	public static String getValue(String key, String json) {
		if (key == null || json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			// Text that is not a JSON object, such as an array or broken JSON, throws here and
			// gives null. Values that are not strings come back as their text form.
			JSONObject obj = JSON.parseObject(json);
			return obj == null ? null : obj.getString(key);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Map转JSON字符串，map为null时返回null
	 */
	public static String toJSON(Map<String, ?> map) {
		if (map == null) {
			return null;
		}
		return JSON.toJSONString(map);
	}

	/**
	 * json-lib的JSONObject转普通Map（顶层成员）：整数为Integer，JSON null为null，嵌套对象、数组原样
	 */
	public static Map<String, Object> toMap(net.sf.json.JSONObject json) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (json == null || json.isNullObject()) {
			return map;
		}
		for (Object key : json.keySet()) {
			Object value = json.get(key);
			if (value instanceof JSONNull) {
				value = null;
			} else if (value instanceof Long && ((Long) value).longValue() == ((Long) value).intValue()) {
				value = Integer.valueOf(((Long) value).intValue());
			}
			map.put(String.valueOf(key), value);
		}
		return map;
	}
}
