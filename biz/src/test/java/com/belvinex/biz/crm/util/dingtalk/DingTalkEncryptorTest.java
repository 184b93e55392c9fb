/*
 * Round-trips a message through DingTalkEncryptor and decrypts it again independently to pin the
 * byte layout. It also checks the error codes for a bad signature, a wrong suite key and a bad key
 * length, and recomputes the JS-API signature by hand.
 */
package com.belvinex.biz.crm.util.dingtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DingTalkEncryptorTest {

	/**
	 * The key has 43 characters, the length the constructor requires.
	 */
	private static final String AES_KEY = "EvbcGEr3c6lxXy18oN0p7ss18DBkT20BRxHroWEKRgW";

	@Test
	public void encryptsInTheProtocolsLayoutAndDecryptsBack() throws Exception {
		DingTalkEncryptor encryptor = new DingTalkEncryptor("tok", AES_KEY, "suite-a");
		Map<String, String> map = encryptor.getEncryptedMap("{\"EventType\":\"测试\"}", 1445000000L, "n1");
		assertEquals("1445000000", map.get("timeStamp"));
		// The signature from the map must verify against the same token, timestamp and nonce for
		// the text to come back.
		assertEquals("{\"EventType\":\"测试\"}", encryptor.getDecryptMsg(map.get("msg_signature"), "1445000000", "n1", map.get("encrypt")));

		// Decrypts again outside the class, so the byte layout is checked and not just the round
		// trip.
		byte[] key = Base64.getDecoder().decode(AES_KEY + "=");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(map.get("encrypt")));
		int length = "{\"EventType\":\"测试\"}".getBytes(StandardCharsets.UTF_8).length;
		// This message is 22 bytes of UTF-8 text, so 16+4+22+7 = 49, 49 % 32 = 17, the pad is 15,
		// and the total is 64 bytes.
		int pad = 32 - (16 + 4 + length + "suite-a".length()) % 32;
		assertEquals(0, plain.length % 32);
		assertEquals(pad, plain[plain.length - 1]);
		assertEquals(length, ByteBuffer.wrap(plain, 16, 4).getInt());
		// The suite key sits right after the 20-byte header and the message.
		assertEquals("suite-a", new String(plain, 20 + length, 7, StandardCharsets.UTF_8));
	}

	@Test
	public void refusesForgedSignatureOtherSuiteKeyAndBadAesKey() throws Exception {
		Map<String, String> map = new DingTalkEncryptor("tok", AES_KEY, "suite-a").getEncryptedMap("hi", 1L, "n1");
		assertCode(900005, new DingTalkEncryptor("tok", AES_KEY, "suite-a"), "forged" + map.get("msg_signature"), map);
		// The token is the same, so the signature passes and the mismatch surfaces only after
		// decryption.
		assertCode(900010, new DingTalkEncryptor("tok", AES_KEY, "suite-b"), map.get("msg_signature"), map);
		try {
			// Dropping one character leaves 42, which fails the length check.
			new DingTalkEncryptor("tok", AES_KEY.substring(1), "suite-a");
			fail();
		} catch (DingTalkEncryptException e) {
			assertEquals(Integer.valueOf(900004), e.code);
		}
	}

	@Test
	public void jsApiSignatureIsSha1OfTheQuery() throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1")
				.digest("jsapi_ticket=t1&noncestr=abc&timestamp=1445000000000&url=http://h/p?corpId=c".getBytes(StandardCharsets.UTF_8))) {
			// Formatter treats a negative byte as unsigned, so this matches the & 0xff masking in
			// Utils.sha1Hex.
			hex.append(String.format("%02x", b));
		}
		assertEquals(hex.toString(), DingTalkJsApiSingnature.getJsApiSingnature("http://h/p?corpId=c", "abc", 1445000000000L, "t1"));
	}

	/**
	 * Fails the test unless decryption throws with exactly the given code.
	 */
	private static void assertCode(int code, DingTalkEncryptor encryptor, String signature, Map<String, String> map) {
		try {
			encryptor.getDecryptMsg(signature, map.get("timeStamp"), map.get("nonce"), map.get("encrypt"));
			fail();
		} catch (DingTalkEncryptException e) {
			assertEquals(Integer.valueOf(code), e.code);
		}
	}
}
