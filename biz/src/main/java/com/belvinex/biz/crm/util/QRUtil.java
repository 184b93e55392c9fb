/*
 * Writes a QR code image for the given content to a file by passing every argument straight to
 * BarcodeFactory.encode.
 */
package com.belvinex.biz.crm.util;

import com.appleframework.exception.ServiceException;

/**
 * 二维码图片（ZXing，见 BarcodeFactory）
 */
public class QRUtil {

	/**
	 * 生成width×height的二维码，保存为JPEG到path（内容多时图片会大于指定大小）
	 */
	public static void encode(String content, int width, int height, String path) throws ServiceException {
		BarcodeFactory.encode(content, width, height, path);
	}
}
