/*
 * Encrypts replies to DingTalk, and verifies and decrypts callbacks from it, using one token, AES
 * key and suite key fixed at construction. getEncryptedMap packs a random prefix, a length field,
 * the message and the suite key into padded AES blocks, then signs the Base64 ciphertext.
 * getDecryptMsg checks that signature first, and only then decrypts and checks the suite key.
 * Signing and hex output go through Utils, and every failure surfaces as DingTalkEncryptException
 * with one of its codes.
 */
package com.belvinex.biz.crm.util.dingtalk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 钉钉回调消息的加解密：AES-256-CBC，密钥为 aesKey + "=" 的Base64解码，IV为密钥的前16字节，
 * PKCS#7补位到32字节的整数倍；明文为 16字节随机串 + 4字节消息长度（大端）+ 消息 + suiteKey；
 * 签名为 token、时间戳、随机串、密文 排序后拼接的SHA-1
 */
public class DingTalkEncryptor {

	/**
	 * The 43 Base64 characters plus the appended "=" make 44, which decode to the 32-byte key used
	 * for AES-256.
	 */
	private static final int AES_KEY_LENGTH = 43;

	/**
	 * The padding unit is twice the AES block, so a padded buffer is always a whole number of
	 * cipher blocks, as the NoPadding cipher requires.
	 */
	private static final int BLOCK_SIZE = 32;

	/**
	 * This is the byte length of the random prefix. decrypt relies on it, and it holds because
	 * getRandomStr yields single-byte ASCII.
	 */
	private static final int RANDOM_LENGTH = 16;

	private final String token;

	private final byte[] aesKey;

	private final String suiteKey;

	/**
	 * @param token 回调的token
	 * @param encodingAesKey 43位的数据加密密钥
	 * @param suiteKey 套件的suiteKey（企业自用时为corpId）
	 */
	public DingTalkEncryptor(String token, String encodingAesKey, String suiteKey) throws DingTalkEncryptException {
		// A null key or a key of any other length is rejected before decoding.
		if (encodingAesKey == null || encodingAesKey.length() != AES_KEY_LENGTH) {
			throw new DingTalkEncryptException(DingTalkEncryptException.AES_KEY_ILLEGAL);
		}
		try {
			this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
		} catch (IllegalArgumentException e) {
			throw new DingTalkEncryptException(DingTalkEncryptException.AES_KEY_ILLEGAL, e);
		}
		this.token = token;
		this.suiteKey = suiteKey;
	}

	/**
	 * 加密要返回给钉钉的消息
	 * @return msg_signature, encrypt, timeStamp, nonce
	 */
	public Map<String, String> getEncryptedMap(String plaintext, Long timeStamp, String nonce) throws DingTalkEncryptException {
		if (plaintext == null) {
			throw new DingTalkEncryptException(DingTalkEncryptException.ENCRYPTION_PLAINTEXT_ILLEGAL);
		}
		if (timeStamp == null) {
			throw new DingTalkEncryptException(DingTalkEncryptException.ENCRYPTION_TIMESTAMP_ILLEGAL);
		}
		if (nonce == null) {
			throw new DingTalkEncryptException(DingTalkEncryptException.ENCRYPTION_NONCE_ILLEGAL);
		}
		// A fresh random prefix is used on each call, so the same plaintext encrypts differently
		// every time.
		String encrypt = encrypt(Utils.getRandomStr(RANDOM_LENGTH), plaintext);
		String timeStampStr = String.valueOf(timeStamp);
		Map<String, String> map = new HashMap<String, String>();
		// The signature covers the Base64 ciphertext exactly as it is placed in the map, with the
		// timestamp in its decimal text form.
		map.put("msg_signature", getSignature(token, timeStampStr, nonce, encrypt));
		map.put("encrypt", encrypt);
		map.put("timeStamp", timeStampStr);
		map.put("nonce", nonce);
		return map;
	}

	/**
	 * 校验签名并解密钉钉推送的消息
	 * @return 消息明文
	 */
	public String getDecryptMsg(String msgSignature, String timeStamp, String nonce, String encryptMsg) throws DingTalkEncryptException {
		// A null or mismatched signature stops here, so such a message is never decrypted.
		String signature = getSignature(token, timeStamp, nonce, encryptMsg);
		if (msgSignature == null || !msgSignature.equals(signature)) {
			throw new DingTalkEncryptException(DingTalkEncryptException.SIGNATURE_NOT_MATCH);
		}
		return decrypt(encryptMsg);
	}

	/**
	 * 加密：随机串 + 消息长度 + 消息 + suiteKey，补位后AES加密并Base64编码
	 */
	private String encrypt(String random, String plaintext) throws DingTalkEncryptException {
		try {
			byte[] randomBytes = random.getBytes(StandardCharsets.UTF_8);
			byte[] textBytes = plaintext.getBytes(StandardCharsets.UTF_8);
			byte[] keyBytes = suiteKey.getBytes(StandardCharsets.UTF_8);
			int length = randomBytes.length + 4 + textBytes.length + keyBytes.length;
			// The pad is always 1 to 32. For example, 16+4+2+7 = 29 bytes gives pad 3 and 32 bytes
			// in total, while exactly 32 bytes adds a whole extra block of 32s.
			int pad = BLOCK_SIZE - length % BLOCK_SIZE;
			ByteBuffer buffer = ByteBuffer.allocate(length + pad);
			// putInt writes the message's byte length big-endian, and decrypt reads it back at
			// offset 16.
			buffer.put(randomBytes).putInt(textBytes.length).put(textBytes).put(keyBytes);
			for (int i = 0; i < pad; i++) {
				buffer.put((byte) pad);
			}
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(buffer.array()));
		} catch (Exception e) {
			throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_ENCRYPT_TEXT_ERROR, e);
		}
	}

	/**
	 * 解密：去掉补位和随机串，取出消息，并校验末尾的suiteKey
	 */
	private String decrypt(String text) throws DingTalkEncryptException {
		byte[] plain;
		try {
			plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
		} catch (Exception e) {
			throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_DECRYPT_TEXT_ERROR, e);
		}
		// Java bytes are signed, so a last byte above 127 reads as negative and fails the range
		// check below.
		int pad = plain.length == 0 ? 0 : plain[plain.length - 1];
		// The buffer must at least hold the random prefix, the length field and the padding.
		if (pad < 1 || pad > BLOCK_SIZE || plain.length < RANDOM_LENGTH + 4 + pad) {
			throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_DECRYPT_TEXT_ERROR);
		}
		int end = plain.length - pad;
		int length = ByteBuffer.wrap(plain, RANDOM_LENGTH, 4).getInt();
		// A negative length, or one that runs into the padding, means the layout is broken.
		if (length < 0 || RANDOM_LENGTH + 4 + length > end) {
			throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_DECRYPT_TEXT_LENGTH_ERROR);
		}
		int textEnd = RANDOM_LENGTH + 4 + length;
		// Whatever lies between the message and the padding must equal this instance's suite key.
		String key = new String(Arrays.copyOfRange(plain, textEnd, end), StandardCharsets.UTF_8);
		if (!key.equals(suiteKey)) {
			throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_DECRYPT_TEXT_CORPID_ERROR);
		}
		return new String(plain, RANDOM_LENGTH + 4, length, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// A new cipher is built on each call, keyed with the whole key and using its first 16
		// bytes as the IV.
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
		return cipher;
	}

	/**
	 * 签名：token、时间戳、随机串、密文按字典序排序后拼接，取SHA-1的小写十六进制
	 */
	public static String getSignature(String token, String timestamp, String nonce, String encrypt) throws DingTalkEncryptException {
		String[] parts = { token, timestamp, nonce, encrypt };
		for (String part : parts) {
			if (part == null) {
				throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_SIGNATURE_ERROR);
			}
		}
		// Natural String order is used, so the same four values sign alike whichever argument held
		// which.
		Arrays.sort(parts);
		return Utils.sha1Hex(parts[0] + parts[1] + parts[2] + parts[3]);
	}
}
