/*
 * Encrypts strings with DES in ECB mode with PKCS5 padding under the des_key setting and carries
 * the result as lowercase hex text; decryptDES reverses encryptDES.
 */
package com.belvinex.biz.crm.util;

import com.appleframework.config.core.PropertyConfigurer;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密（cookie中的值加密存放），密钥取自配置 des_key，密文为十六进制
 */
public class DES {

	public static String encryptDES(String value) throws Exception {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two hex digits per byte, so the text is twice as long as the cipher bytes.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static String decryptDES(String value) throws Exception {
		byte[] bytes = new byte[value.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Reads the text two digits at a time; an odd trailing digit is dropped.
			bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		// A fresh Cipher is built on each call. DESKeySpec uses the first 8 bytes of the key and
		// fails when there are fewer.
		DESKeySpec keySpec = new DESKeySpec(PropertyConfigurer.getString("des_key").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		return cipher;
	}
}
