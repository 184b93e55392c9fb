package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the Geetest picture check: {@code /geetest/register.php} issues a challenge;
 * {@code /geetest/validate.php} (challenge, validate, seccode) accepts a challenge it issued, once, with a
 * non-empty answer, and then answers the MD5 of seccode, otherwise "false".
 */
public class GeetestHandler implements HttpHandler {

	private final Set<String> challenges = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/register.php")) {
			answer = UUID.randomUUID().toString().replace("-", "");
			challenges.add(answer);
		} else if (path.endsWith("/validate.php")) {
			Map<String, String> params = params(exchange);
			String seccode = params.get("seccode");
			// The validate value is only checked for being non-empty, never against the challenge,
			// unlike the Geetest service, which rejects a validate that does not match the
			// challenge it issued. Because of the short-circuit, a challenge is used up only when
			// both validate and seccode are present.
			boolean valid = !isEmpty(params.get("validate")) && !isEmpty(seccode)
					&& challenges.remove(String.valueOf(params.get("challenge")));
			answer = valid ? md5(seccode) : "false";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[1024];
			for (int len; (len = in.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
		}
		String all = (query == null ? "" : query) + "&" + body.toString("UTF-8");
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	static String md5(String value) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
