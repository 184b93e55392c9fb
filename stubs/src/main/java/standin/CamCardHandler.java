package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the CamCard business-card recognition API (bcr2.intsig.net) under {@code /camcard}:
 * {@code POST /camcard/BCRService/BCR_VCF2} takes the card picture's bytes as the body (user, pass, lang, json
 * and size in the query are not checked) and "recognises" the text the picture carries itself: in a JPEG a
 * comment segment (COM), in a PNG a tEXt, zTXt or iTXt chunk, read as UTF-8 (Latin-1 if that fails). The first
 * such comment of {@code key=value} lines (a real line break or the two characters {@code \n} between them)
 * with a name or a company is the card; the keys are name, company, department, title, mobile, phone, email,
 * address, website, qq, wechat and note, others are ignored. The answer is the JSON of the real API (arrays of
 * {@code {"item":...}}, non-ASCII characters escaped); a picture without such a comment gets 404
 * "not recognized". Other paths: 404.
 */
public class CamCardHandler implements HttpHandler {

	private static final List<String> KEYS = Arrays.asList("name", "company", "department", "title", "mobile", "phone",
			"email", "address", "website", "qq", "wechat", "note");
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] image = ImageHandler.body(exchange);
		if (!path.endsWith("/BCRService/BCR_VCF2")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> card = null;
		for (String comment : comments(image)) {
			Map<String, String> fields = fields(comment);
			if (fields.containsKey("name") || fields.containsKey("company")) {
				card = fields;
				break;
			}
		}
		String answer;
		int status;
		if (card == null) {
			status = 404;
			answer = "not recognized";
			System.out.println("camcard card of " + image.length + " bytes: not recognized");
		} else {
			status = 200;
			answer = json(card);
			System.out.println("camcard card of " + image.length + " bytes: " + (card.containsKey("name") ? card.get("name") : "-")
					+ " / " + (card.containsKey("company") ? card.get("company") : "-"));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The recognition result in the form of the real API. */
	private static String json(Map<String, String> card) {
		StringBuilder sb = new StringBuilder("{");
		if (card.containsKey("name")) {
			member(sb, "formatted_name", item(card.get("name")));
		}
		if (card.containsKey("company") || card.containsKey("department")) {
			StringBuilder org = new StringBuilder("{");
			if (card.containsKey("company")) {
				org.append("\"name\":").append(string(card.get("company")));
			}
			if (card.containsKey("department")) {
				org.append(org.length() > 1 ? "," : "").append("\"unit\":").append(string(card.get("department")));
			}
			member(sb, "organization", "{\"item\":" + org.append('}') + "}");
		}
		if (card.containsKey("title")) {
			member(sb, "title", item(card.get("title")));
		}
		if (card.containsKey("mobile") || card.containsKey("phone")) {
			List<String> phones = new ArrayList<String>();
			if (card.containsKey("mobile")) {
				phones.add("{\"item\":{\"number\":" + string(card.get("mobile")) + ",\"type\":[\"cellular\"]}}");
			}
			if (card.containsKey("phone")) {
				phones.add("{\"item\":{\"number\":" + string(card.get("phone")) + ",\"type\":[\"work\"]}}");
			}
			member(sb, "telephone", String.join(",", phones));
		}
		if (card.containsKey("email")) {
			member(sb, "email", item(card.get("email")));
		}
		if (card.containsKey("address")) {
			member(sb, "address", "{\"item\":{\"street\":" + string(card.get("address")) + "}}");
		}
		if (card.containsKey("website")) {
			member(sb, "url", item(card.get("website")));
		}
		if (card.containsKey("qq")) {
			member(sb, "im", item("QQ:" + card.get("qq")));
		}
		if (card.containsKey("wechat")) {
			member(sb, "sns", item("微信号:" + card.get("wechat")));
		}
		if (card.containsKey("note")) {
			member(sb, "comment", item(card.get("note")));
		}
		return sb.append('}').toString();
	}

	private static void member(StringBuilder sb, String name, String elements) {
		sb.append(sb.length() > 1 ? "," : "").append('"').append(name).append("\":[").append(elements).append(']');
	}

	private static String item(String value) {
		return "{\"item\":" + string(value) + "}";
	}

	/** A JSON string literal in plain ASCII, so the caller reads it right whatever its default charset. */
	private static String string(String value) {
		String quoted = WeixinApiHandler.quote(value);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < quoted.length(); i++) {
			char c = quoted.charAt(i);
			if (c < 0x80) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/** The key=value lines of a comment; keys in lower case, only the known ones with a non-empty value. */
	private static Map<String, String> fields(String comment) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String line : comment.replace("\\n", "\n").split("\r?\n|\r")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				String key = line.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
				String value = line.substring(eq + 1).trim();
				if (KEYS.contains(key) && !value.isEmpty() && !fields.containsKey(key)) {
					fields.put(key, value);
				}
			}
		}
		return fields;
	}

	/** The text comments a JPEG or PNG picture carries, in file order; none for anything else. */
	private static List<String> comments(byte[] image) {
		List<String> comments = new ArrayList<String>();
		if (image.length > 4 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
			int pos = 2;
			while (pos + 4 <= image.length) {
				if ((image[pos] & 0xff) != 0xff) {
					break;
				}
				int marker = image[pos + 1] & 0xff;
				if (marker == 0xff) {
					pos++;
					continue;
				}
				if (marker == 0xd9 || marker == 0xda) {
					break;
				}
				if (marker == 0x01 || marker >= 0xd0 && marker <= 0xd7) {
					pos += 2;
					continue;
				}
				int length = (image[pos + 2] & 0xff) << 8 | image[pos + 3] & 0xff;
				if (length < 2 || pos + 2 + length > image.length) {
					break;
				}
				if (marker == 0xfe) {
					comments.add(text(image, pos + 4, length - 2));
				}
				pos += 2 + length;
			}
		} else if (image.length > PNG_SIGNATURE.length && Arrays.equals(Arrays.copyOf(image, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
			int pos = PNG_SIGNATURE.length;
			while (pos + 8 <= image.length) {
				int length = (image[pos] & 0xff) << 24 | (image[pos + 1] & 0xff) << 16 | (image[pos + 2] & 0xff) << 8 | image[pos + 3] & 0xff;
				String type = new String(image, pos + 4, 4, StandardCharsets.ISO_8859_1);
				int data = pos + 8;
				if (length < 0 || data + length > image.length || "IEND".equals(type)) {
					break;
				}
				String comment = pngText(type, Arrays.copyOfRange(image, data, data + length));
				if (comment != null) {
					comments.add(comment);
				}
				pos = data + length + 4;
			}
		}
		return comments;
	}

	/** The text of a tEXt, zTXt or iTXt chunk, null for other chunks or a broken one. */
	private static String pngText(String type, byte[] data) {
		int nul = indexOf(data, 0);
		if (nul < 0 || !("tEXt".equals(type) || "zTXt".equals(type) || "iTXt".equals(type))) {
			return null;
		}
		if ("tEXt".equals(type)) {
			return text(data, nul + 1, data.length - nul - 1);
		} else if ("zTXt".equals(type)) {
			byte[] text = inflate(Arrays.copyOfRange(data, Math.min(nul + 2, data.length), data.length));
			return text == null ? null : text(text, 0, text.length);
		}
		// iTXt: keyword, NUL, compression flag, compression method, language tag, NUL, translated keyword, NUL, text
		if (nul + 3 > data.length) {
			return null;
		}
		boolean compressed = data[nul + 1] != 0;
		int language = indexOf(data, nul + 3);
		int translated = language < 0 ? -1 : indexOf(data, language + 1);
		if (translated < 0) {
			return null;
		}
		byte[] text = Arrays.copyOfRange(data, translated + 1, data.length);
		if (compressed) {
			text = inflate(text);
		}
		return text == null ? null : new String(text, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] data, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] inflate(byte[] data) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (!inflater.finished()) {
				int len = inflater.inflate(buf);
				if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
	}

	/** Bytes as UTF-8 text, or as Latin-1 if they are no UTF-8; trailing NULs dropped. */
	private static String text(byte[] data, int offset, int length) {
		while (length > 0 && data[offset + length - 1] == 0) {
			length--;
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, offset, length)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, offset, length, StandardCharsets.ISO_8859_1);
		}
	}
}
