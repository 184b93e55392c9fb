package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the crawler's target site (a company directory searched by keyword) under {@code /crawl}:
 * {@code GET /crawl?q=<words>&page=<n>} answers a plain HTML page listing the companies "found" for the query.
 * They are computed from the query, so the same query always gives the same companies: the words of {@code q}
 * (split on blanks and commas, company suffixes such as 有限公司 and a trailing trade word dropped) each give
 * companies named word + trade + 有限公司, with a contact, a phone number and an address derived from the name,
 * and the trade as the industry; eight companies per query, five a page. Each company is a
 * {@code <tr class="company">} with the cells {@code td.name}, {@code td.contact}, {@code td.phone},
 * {@code td.address} and {@code td.industry}; a page that has a following one links it with {@code <a class="next">}.
 * An empty query lists nothing. Each request prints one line. Other paths: 404.
 */
public class CrawlHandler implements HttpHandler {

	private static final String[] TRADES = { "科技", "贸易", "实业", "电子", "信息技术", "制造", "商务咨询", "物流" };
	private static final String[] SUFFIXES = { "股份有限公司", "有限责任公司", "有限公司", "集团", "公司" };
	private static final String[] SURNAMES = { "王", "李", "张", "刘", "陈", "杨", "赵", "黄", "周", "吴" };
	private static final int COMPANIES = 8;
	private static final int PAGE_SIZE = 5;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.equals("/crawl") && !path.equals("/crawl/")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> params = query(exchange);
		String q = params.containsKey("q") ? params.get("q").trim() : "";
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(params.get("page")));
		} catch (NumberFormatException e) {
			// the first page
		}
		List<String> words = words(q);
		int total = words.isEmpty() ? 0 : COMPANIES;
		int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;

		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>企业搜索：")
				.append(escape(q)).append("</title>\n</head>\n<body>\n<h1>企业搜索：").append(escape(q)).append("</h1>\n")
				.append("<table id=\"companies\">\n<tr><th>公司名称</th><th>联系人</th><th>电话</th><th>地址</th><th>行业</th></tr>\n");
		int shown = 0;
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(total, page * PAGE_SIZE); i++) {
			String word = words.get(i % words.size());
			String trade = TRADES[(hash(word) + i / words.size()) % TRADES.length];
			String name = word + trade + "有限公司";
			int h = hash(name);
			html.append("<tr class=\"company\"><td class=\"name\">").append(escape(name))
					.append("</td><td class=\"contact\">").append(SURNAMES[h % SURNAMES.length]).append("经理")
					.append("</td><td class=\"phone\">").append(String.format("0%d-%08d", 10 + h % 90, h % 100000000))
					.append("</td><td class=\"address\">").append(escape(word)).append("路").append(1 + h % 999).append("号")
					.append("</td><td class=\"industry\">").append(trade).append("</td></tr>\n");
			shown++;
		}
		html.append("</table>\n<p>第 ").append(Math.min(page, Math.max(pages, 1))).append(" / ").append(pages).append(" 页");
		if (page < pages) {
			html.append(" <a class=\"next\" href=\"?q=").append(URLEncoder.encode(q, "UTF-8")).append("&amp;page=").append(page + 1)
					.append("\">下一页</a>");
		}
		html.append("</p>\n</body>\n</html>\n");
		System.out.println("crawl q=" + q + " page " + page + "/" + pages + ": " + shown + " companies");

		byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The distinct words of the query, company suffixes and a trailing trade word dropped. */
	private static List<String> words(String q) {
		List<String> words = new ArrayList<String>();
		for (String word : q.split("[\\s,，]+")) {
			for (String suffix : SUFFIXES) {
				if (word.endsWith(suffix) && word.length() > suffix.length()) {
					word = word.substring(0, word.length() - suffix.length());
					break;
				}
			}
			for (String trade : TRADES) {
				if (word.endsWith(trade) && word.length() > trade.length()) {
					word = word.substring(0, word.length() - trade.length());
					break;
				}
			}
			if (!word.isEmpty() && !words.contains(word)) {
				words.add(word);
			}
		}
		return words;
	}

	private static int hash(String s) {
		return s.hashCode() & 0x7fffffff;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
