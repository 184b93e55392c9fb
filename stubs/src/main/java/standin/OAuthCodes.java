package standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WeChat OAuth codes handed out by {@link WeixinOpenHandler} and taken back, once each, by
 * {@link WeixinApiHandler}'s {@code /sns/oauth2/access_token}. The store is shared by the whole JVM, so a code
 * issued by any WeixinOpenHandler is accepted by any WeixinApiHandler. Codes live in memory until used; they do
 * not expire.
 */
final class OAuthCodes {

	/** What a code was issued for. */
	static final class Grant {

		final String openid;
		final String scope;

		Grant(String openid, String scope) {
			this.openid = openid;
			this.scope = scope;
		}
	}

	private static final Map<String, Grant> CODES = new ConcurrentHashMap<String, Grant>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private OAuthCodes() {
	}

	/** Issues a fresh code for the identity and scope. */
	static String issue(String openid, String scope) {
		String code;
		do {
			byte[] buf = new byte[16];
			RANDOM.nextBytes(buf);
			StringBuilder sb = new StringBuilder();
			for (byte b : buf) {
				sb.append(String.format("%02x", b));
			}
			code = sb.toString();
		} while (CODES.putIfAbsent(code, new Grant(openid, scope)) != null);
		return code;
	}

	/** Uses the code up: what it was issued for, or null if it was never issued or is already used. */
	static Grant use(String code) {
		return code == null ? null : CODES.remove(code);
	}
}
