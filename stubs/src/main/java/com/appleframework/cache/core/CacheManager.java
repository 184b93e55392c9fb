package com.appleframework.cache.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the appleframework cache (redis in production): keeps the values in this JVM's memory.
 */
public class CacheManager {

	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public <T> T get(String key, Class<T> clazz) {
		return clazz.cast(cache.get(key));
	}

	/**
	 * Setting null removes the key, as a missing value reads back as null.
	 */
	public void set(String key, Object value) {
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}
}
