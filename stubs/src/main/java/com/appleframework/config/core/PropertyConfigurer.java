/*
 * Loads config.properties from the classpath as UTF-8 once, at class load; a system property with
 * the same key overrides it.
 */
package com.appleframework.config.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Stand-in for the appleframework configuration center: reads config.properties from the classpath,
 * system properties overriding.
 */
public class PropertyConfigurer {

	private static final Properties props = new Properties();

	static {
		try (InputStream in = PropertyConfigurer.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				props.load(new InputStreamReader(in, "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException("config.properties can not be read", e);
		}
	}

	public static String getString(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

	public static String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public static Integer getInteger(String key, Integer defaultValue) {
		String value = getString(key);
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.valueOf(value.trim());
	}
}
