/*
 * Fetches a URL with a GET request and returns the body as UTF-8 text. When anything fails, it
 * logs the error and returns null.
 */
package com.belvinex.biz.crm.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP请求工具类（GET取JSON文本）
 */
public class HttpUtils {

	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

	private static final int CONNECT_TIMEOUT = 5000;

	private static final int READ_TIMEOUT = 10000;

	/**
	 * GET请求，返回UTF-8文本；出错记日志并返回null
	 */
	public static String getJsonConnect(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			// A non-2xx status makes getInputStream throw, so error responses also end as null.
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				// Reads in 4 KB chunks until the end of the stream, so the whole body is buffered
				// in memory.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("GET " + url + " 失败：" + e.getMessage(), e);
			return null;
		} finally {
			// The connection is released on every path, including failures.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
