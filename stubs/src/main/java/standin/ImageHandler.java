package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the project's image/resource server and for WeChat's picture host, under {@code /image}:
 * {@code POST /image/upload} takes the picture's bytes as the body (or the first part of a multipart/form-data
 * body), keeps them in memory as {@code <uuid>.<extension>} (from the query {@code name}, else the part's file
 * name, else jpg) and answers, as plain text, the absolute URL {@code http://<host>/image/<stored name>};
 * {@code GET /image/<stored name>} gives the bytes back. Nothing is written to disk and nothing survives a
 * restart. Other paths: 404.
 */
public class ImageHandler implements HttpHandler {

	private static final Pattern EXTENSION = Pattern.compile("\\.([A-Za-z0-9]{1,10})$");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = body(exchange);
		if (path.equals("/image/upload") && "POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			upload(exchange, body);
			return;
		}
		String name = path.startsWith("/image/") ? path.substring("/image/".length()) : "";
		byte[] image = images.get(name);
		if (image == null || !"GET".equalsIgnoreCase(exchange.getRequestMethod()) && !"HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, image.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(image);
		}
	}

	/** Stores the uploaded picture and answers its URL. */
	private void upload(HttpExchange exchange, byte[] body) throws IOException {
		String fileName = query(exchange, "name");
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/form-data")) {
			Matcher boundary = BOUNDARY.matcher(contentType);
			int[] part = boundary.find() ? firstPart(body, boundary.group(1)) : null;
			if (part == null) {
				send(exchange, 400, "no file part");
				return;
			}
			if (fileName == null) {
				Matcher filename = FILENAME.matcher(new String(body, part[0], part[1] - part[0], StandardCharsets.UTF_8));
				fileName = filename.find() ? filename.group(1) : null;
			}
			byte[] bytes = new byte[part[2] - part[1]];
			System.arraycopy(body, part[1], bytes, 0, bytes.length);
			body = bytes;
		}
		if (body.length == 0) {
			send(exchange, 400, "empty image");
			return;
		}
		Matcher extension = EXTENSION.matcher(fileName == null ? "" : fileName);
		String name = UUID.randomUUID().toString().replace("-", "") + "." + (extension.find() ? extension.group(1).toLowerCase(Locale.ENGLISH) : "jpg");
		images.put(name, body);
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = "localhost:" + exchange.getLocalAddress().getPort();
		}
		String url = "http://" + host + "/image/" + name;
		System.out.println("image stored " + name + " (" + body.length + " bytes" + (fileName == null ? "" : ", from " + fileName) + "): " + url);
		send(exchange, 200, url);
	}

	/**
	 * Finds the first part of a multipart body: the offsets where its headers start, where its content starts and
	 * where its content ends; null if there is none.
	 */
	private static int[] firstPart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		if (start < 0) {
			return null;
		}
		int headers = start + delimiter.length;
		if (headers + 1 < body.length && body[headers] == '\r' && body[headers + 1] == '\n') {
			headers += 2;
		} else if (headers < body.length && body[headers] == '\n') {
			headers += 1;
		}
		int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
		int content = blank + 4;
		if (blank < 0) {
			blank = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			content = blank + 2;
		}
		if (blank < 0) {
			return null;
		}
		int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), content);
		if (end < 0) {
			end = indexOf(body, ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), content);
		}
		return new int[] { headers, content, end < 0 ? body.length : end };
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The content type of an image (or mp3) file by its name's suffix; also used by {@link ResourceHandler}. */
	static String contentType(String name) {
		String lower = name.toLowerCase(Locale.ENGLISH);
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".gif")) {
			return "image/gif";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String query(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
				String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[8192];
			for (int len; (len = in.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
		}
		return body.toByteArray();
	}
}
