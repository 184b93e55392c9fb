/*
 * Resolves attachment files under the configured local store directory and refuses any path that
 * leads out of it.
 */
package com.belvinex.biz.crm.util;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.ServiceException;

import java.io.File;
import java.io.IOException;

/**
 * 邮件附件的存储：文件存放在本地目录 email_file_path 下，由本站在 EMAIL_URL 下提供下载（/email/file/attachment/**）
 */
public class AzureUtil {

	/**
	 * 附件的访问地址前缀，后接存放路径，例：/email/file/attachment/20150801/someone@example.com
	 */
	public static final String EMAIL_URL = PropertyConfigurer.getString("email_url", "/email/file/");

	/**
	 * 附件存放的本地目录（配置 email_file_path）
	 */
	public static String getStorePath() {
		// Read on each call, unlike EMAIL_URL, which is read once when the class loads.
		return PropertyConfigurer.getString("email_file_path", "");
	}

	/**
	 * 存放路径下的文件，必须在附件目录之内
	 * @param path 例：attachment/20150801/someone@example.com
	 * @throws ServiceException 路径超出附件目录
	 */
	public static File getFile(String path, String fileName) throws ServiceException {
		try {
			File root = new File(getStorePath()).getCanonicalFile();
			File file = new File(new File(root, path), fileName).getCanonicalFile();
			// Both paths are canonical, so "..", and links, are resolved first. Path.startsWith
			// compares whole name elements, so /data/att2 is not inside /data/att. The root itself
			// is refused too.
			if (!file.toPath().startsWith(root.toPath()) || file.equals(root)) {
				throw new ServiceException("PATH_ERROR", "文件路径超出附件目录");
			}
			return file;
		} catch (IOException e) {
			throw new ServiceException("PATH_ERROR", "文件路径不正确");
		}
	}
}
