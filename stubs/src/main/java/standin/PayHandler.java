package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the two payment gateways under {@code /pay}: Alipay's open API gateway
 * (openapi.alipay.com/gateway.do, {@code /pay/alipay/gateway.do}, method {@code alipay.trade.precreate}: a form
 * with biz_content {out_trade_no, total_amount, subject}, answered with
 * {@code {"alipay_trade_precreate_response":{"code":"10000","qr_code":...}}}) and WeChat Pay's unified order
 * (api.mch.weixin.qq.com/pay/unifiedorder, {@code /pay/weixin/pay/unifiedorder}: an XML body with trade_type NATIVE,
 * out_trade_no, total_fee, body, notify_url, answered with return_code and result_code SUCCESS and a {@code code_url}).
 * The QR content handed out is a link to {@code /pay/qr/<token>}, a page naming the order; the same order at the
 * same gateway gets the same link. Signatures are not checked. Nothing is ever paid here: the stand-in never sends a
 * paid notice, so orders stay unpaid (only a test marks one paid, by posting a notice it signs itself). Missing
 * fields are answered with the gateway's error shape; other paths 404. One line is printed per QR code handed out.
 */
public class PayHandler implements HttpHandler {

	/** An order a QR code was handed out for. */
	private static final class Order {

		final String gateway;
		final String outTradeNo;
		final String amount;
		final String subject;

		Order(String gateway, String outTradeNo, String amount, String subject) {
			this.gateway = gateway;
			this.outTradeNo = outTradeNo;
			this.amount = amount;
			this.subject = subject;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readBody(exchange);
		if (path.endsWith("/gateway.do")) {
			alipay(exchange, body);
		} else if (path.endsWith("/pay/unifiedorder")) {
			weixin(exchange, body);
		} else if (path.contains("/qr/")) {
			page(exchange, orders.get(path.substring(path.lastIndexOf('/') + 1)));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	/** alipay.trade.precreate: the QR content for the order in biz_content. */
	private void alipay(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> params = formParams(exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8));
		String bizContent = params.get("biz_content") == null ? "" : params.get("biz_content");
		String outTradeNo = jsonString(bizContent, "out_trade_no");
		String amount = jsonString(bizContent, "total_amount");
		String subject = jsonString(bizContent, "subject");
		String answer;
		if (!"alipay.trade.precreate".equals(params.get("method"))) {
			answer = "{\"error_response\":{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_code\":\"isv.invalid-method\",\"sub_msg\":\"不存在的方法名\"}}";
		} else if (isEmpty(outTradeNo) || isEmpty(amount) || isEmpty(subject)) {
			answer = "{\"alipay_trade_precreate_response\":{\"code\":\"40002\",\"msg\":\"Invalid Arguments\",\"sub_code\":\"isv.missing-parameter\","
					+ "\"sub_msg\":\"缺少 out_trade_no、total_amount 或 subject\"}}";
		} else {
			String qr = qrLink(exchange, new Order("支付宝", outTradeNo, amount + " 元", subject));
			answer = "{\"alipay_trade_precreate_response\":{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\""
					+ outTradeNo.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"qr_code\":\"" + qr + "\"}}";
		}
		send(exchange, 200, "application/json; charset=UTF-8", answer);
	}

	/** pay/unifiedorder with trade_type NATIVE: the code_url for the order. */
	private void weixin(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> params = xmlParams(body);
		String answer;
		if (params == null) {
			answer = reply("FAIL", "XML格式错误", "");
		} else if (!"NATIVE".equals(params.get("trade_type")) || isEmpty(params.get("out_trade_no")) || isEmpty(params.get("total_fee"))
				|| isEmpty(params.get("body")) || isEmpty(params.get("notify_url"))) {
			answer = reply("FAIL", "缺少参数或 trade_type 不是 NATIVE", "");
		} else {
			String qr = qrLink(exchange, new Order("微信支付", params.get("out_trade_no"), params.get("total_fee") + " 分", params.get("body")));
			answer = reply("SUCCESS", "OK", "<appid><![CDATA[" + params.get("appid") + "]]></appid><mch_id><![CDATA[" + params.get("mch_id")
					+ "]]></mch_id><nonce_str><![CDATA[" + token() + "]]></nonce_str><result_code><![CDATA[SUCCESS]]></result_code>"
					+ "<prepay_id><![CDATA[wx" + token() + "]]></prepay_id><trade_type><![CDATA[NATIVE]]></trade_type><code_url><![CDATA[" + qr
					+ "]]></code_url>");
		}
		send(exchange, 200, "text/xml; charset=UTF-8", answer);
	}

	/** The link to the order's page, the same for the same order at the same gateway. */
	private String qrLink(HttpExchange exchange, Order order) {
		String key = order.gateway + " " + order.outTradeNo;
		String token = tokens.get(key);
		if (token == null) {
			token = token();
			orders.put(token, order);
			tokens.put(key, token);
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		String link = "http://" + (host == null ? "localhost" : host) + exchange.getHttpContext().getPath() + "/qr/" + token;
		System.out.println(order.gateway + " payment QR for order " + order.outTradeNo + " (" + order.amount + ", " + order.subject + "): " + link
				+ " - stays unpaid, no paid notice is sent");
		return link;
	}

	/** The page behind a QR link: what would be paid, and that nothing is paid here. */
	private static void page(HttpExchange exchange, Order order) throws IOException {
		if (order == null) {
			send(exchange, 404, "text/plain; charset=UTF-8", "no such QR code");
			return;
		}
		send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(order.gateway)
				+ "付款（替身）</title></head>\n<body>\n<h1>" + escape(order.gateway) + "付款（替身）</h1>\n<p>订单 " + escape(order.outTradeNo) + "："
				+ escape(order.subject) + "，" + escape(order.amount) + "</p>\n<p>这是本机的替身，不能付款，也不会发送支付成功的通知，订单保持未支付。</p>\n</body></html>\n");
	}

	private static String reply(String returnCode, String returnMsg, String more) {
		return "<xml><return_code><![CDATA[" + returnCode + "]]></return_code><return_msg><![CDATA[" + returnMsg + "]]></return_msg>" + more + "</xml>";
	}

	/** A string member of a flat JSON object, with the common escapes undone; null if absent. */
	private static String jsonString(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
	}

	/** The elements under the XML root, or null if the body is not XML. DOCTYPEs are refused. */
	private static Map<String, String> xmlParams(byte[] body) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement().getChildNodes();
			Map<String, String> params = new HashMap<String, String>();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					params.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
				}
			}
			return params;
		} catch (Exception e) {
			return null;
		}
	}

	/** Query and form body parameters, each name and value URL-decoded. */
	private static Map<String, String> formParams(String query, String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (IllegalArgumentException e) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[1024];
			for (int len; (len = in.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
		}
		return body.toByteArray();
	}

	private static String token() {
		byte[] buf = new byte[12];
		RANDOM.nextBytes(buf);
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
