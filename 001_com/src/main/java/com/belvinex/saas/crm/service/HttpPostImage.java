/*
 * Uploads a local file as the raw POST body to the image_upload_url setting, passing the file name
 * as a URL-encoded name parameter, and returns the trimmed reply body as the image address.
 */
package com.belvinex.saas.crm.service;

import com.appleframework.config.core.PropertyConfigurer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.util.StreamUtils;

/**
 * 把本地图片上传到图片服务器（配置 image_upload_url），返回图片的地址
 */
public class HttpPostImage {

	public static String uploadImage(String localPath) throws Exception {
		File file = new File(localPath);
		URL url = new URL(PropertyConfigurer.getString("image_upload_url", "") + "?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Only the connect wait is limited to 5 seconds; reading the reply uses the connection's
		// default.
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = conn.getOutputStream()) {
			// Throws if the file does not exist, before any reply is read.
			Files.copy(file.toPath(), out);
		}
		// HttpURLConnection throws on an HTTP error status, so upload failures reach the caller as
		// exceptions.
		try (InputStream in = conn.getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8).trim();
		}
	}
}
