/*
 * Sends GET requests or JSON POST requests with Apache HttpClient and returns the response body as
 * UTF-8 text. Each call builds its own client in createClient, with TLS and timeouts. execute runs
 * the request and closes both the response and the client before returning.
 */
package com.belvinex.biz.crm.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTPS请求工具类（微信接口调用），http地址同样可用，响应按UTF-8读取
 */
public class HttpsUtils {

	private static final int CONNECT_TIMEOUT = 5000;

	private static final int READ_TIMEOUT = 10000;

	/**
	 * GET请求，返回响应文本
	 */
	public static String getMethod(String url) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return execute(new HttpGet(url));
	}

	/**
	 * POST提交JSON（application/json;charset=UTF-8），返回响应文本
	 */
	public static String postMethod(String url, String json) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		HttpPost post = new HttpPost(url);
		// The entity's bytes are UTF-8, to match the charset named in the content type.
		StringEntity entity = new StringEntity(json, StandardCharsets.UTF_8);
		entity.setContentType("application/json;charset=UTF-8");
		post.setEntity(entity);
		return execute(post);
	}

	private static String execute(HttpUriRequest request) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		CloseableHttpClient client = createClient();
		try {
			// The status code is not checked, so the body of an error response is returned as
			// well.
			CloseableHttpResponse response = client.execute(request);
			try {
				HttpEntity entity = response.getEntity();
				// A response without a body, such as a 204, gives null.
				if (entity == null) {
					return null;
				}
				return new String(EntityUtils.toByteArray(entity), StandardCharsets.UTF_8);
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	private static CloseableHttpClient createClient() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null arguments make the context use the JVM's default key and trust managers.
		sslContext.init(null, null, null);
		// Connecting and waiting for a pooled connection are each limited to 5 s; silence on the
		// socket is limited to 10 s.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(READ_TIMEOUT)
				.build();
		return HttpClients.custom()
				.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext))
				.setDefaultRequestConfig(config)
				.build();
	}
}
