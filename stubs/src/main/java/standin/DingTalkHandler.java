package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the DingTalk open platform (oapi.dingtalk.com) under {@code /dingtalk}, as an ISV suite sees it.
 * Service calls (POST JSON, {@code ?suite_access_token=}): {@code /service/get_suite_token} hands out a suite
 * token for any non-empty suite_key, suite_secret and suite_ticket; {@code /service/get_permanent_code} takes any
 * non-empty tmp_auth_code not used before and makes up a new corp for it (corpid {@code ding...}, agent id, three
 * members: user1 the corp's admin and user2 in department 1, user3 in department 2, each with a fresh mobile),
 * printing one line with the corpid; {@code /service/activate_suite}, {@code /service/get_corp_token} (a corp
 * access token) and {@code /service/get_auth_info} (corp name, authorising admin, the agent with its agentid) take
 * that corp's auth_corpid and permanent_code. Corp calls (GET, {@code ?access_token=} a corp token):
 * {@code /get_jsapi_ticket}, {@code /department/list}, {@code /user/list} (department_id, offset, size),
 * {@code /user/get} (userid), {@code /user/getuserinfo} (code). Tokens, codes and tickets are fresh random values,
 * remembered in memory. Every answer is JSON with errcode 0, or errcode 40014 (unknown token), 40078 (unknown or used
 * code), 60121 (unknown user), 40035 (other bad parameters).
 * <p>
 * Sign-in: {@code /dingtalk/login} takes corpid, userid, redirect_uri and state (query or form); without corpid or
 * userid it answers a page asking for them. With both it issues a fresh code for that member (a userid the corp does
 * not have yet joins department 1 first, printed) and redirects (302) to redirect_uri with {@code code} and
 * {@code state} added; {@code /user/getuserinfo} answers that userid for the code, once. Other paths: 404.
 */
public class DingTalkHandler implements HttpHandler {

	/** A member of a made-up corp. */
	private static final class Member {

		final String userid;
		final String name;
		final String mobile;
		final boolean admin;
		final int dept;

		Member(String userid, String name, String mobile, boolean admin, int dept) {
			this.userid = userid;
			this.name = name;
			this.mobile = mobile;
			this.admin = admin;
			this.dept = dept;
		}
	}

	/** A corp that authorised the suite. */
	private static final class Corp {

		final String corpid;
		final String name;
		final String permanentCode;
		final int agentid;
		final Map<String, Member> members = Collections.synchronizedMap(new LinkedHashMap<String, Member>());

		Corp(String corpid, String name, String permanentCode, int agentid) {
			this.corpid = corpid;
			this.name = name;
			this.permanentCode = permanentCode;
			this.agentid = agentid;
		}
	}

	private static final String[] NAMES = { "张管理", "李成员", "王销售" };

	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger corpCount = new AtomicInteger();
	private final Set<String> suiteTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> usedTmpCodes = ConcurrentHashMap.newKeySet();
	private final Map<String, Corp> corps = new ConcurrentHashMap<String, Corp>();
	/** corp access token → corpid */
	private final Map<String, String> corpTokens = new ConcurrentHashMap<String, String>();
	/** sign-in code → corpid and userid */
	private final Map<String, String[]> loginCodes = new ConcurrentHashMap<String, String[]>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/dingtalk".length());
		String body = body(exchange);
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String answer;
		if (path.equals("/login")) {
			login(exchange, query, body);
			return;
		} else if (path.equals("/service/get_suite_token")) {
			answer = suiteToken(body);
		} else if (path.startsWith("/service/")) {
			answer = !suiteTokens.contains(String.valueOf(query.get("suite_access_token"))) ? error(40014, "不合法的suite_access_token")
					: service(path, body);
		} else if (path.equals("/get_jsapi_ticket") || path.equals("/department/list") || path.startsWith("/user/")) {
			Corp corp = corps.get(String.valueOf(corpTokens.get(String.valueOf(query.get("access_token")))));
			answer = corp == null ? error(40014, "不合法的access_token") : corpCall(corp, path, query);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, 200, "application/json; charset=UTF-8", answer);
	}

	private String suiteToken(String body) {
		if (isEmpty(field(body, "suite_key")) || isEmpty(field(body, "suite_secret")) || isEmpty(field(body, "suite_ticket"))) {
			return error(40035, "缺少参数");
		}
		String token = hex(16);
		suiteTokens.add(token);
		return ok("\"suite_access_token\":\"" + token + "\",\"expires_in\":7200");
	}

	/** The service calls that take a suite access token. */
	private String service(String path, String body) {
		if (path.equals("/service/get_permanent_code")) {
			String tmpCode = field(body, "tmp_auth_code");
			if (isEmpty(tmpCode) || !usedTmpCodes.add(tmpCode)) {
				return error(40078, "不存在的临时授权码");
			}
			Corp corp = newCorp();
			return ok("\"permanent_code\":\"" + corp.permanentCode + "\",\"auth_corp_info\":{\"corpid\":\"" + corp.corpid
					+ "\",\"corp_name\":" + quote(corp.name) + "}");
		}
		Corp corp = corps.get(String.valueOf(field(body, "auth_corpid")));
		if (corp == null || !corp.permanentCode.equals(field(body, "permanent_code"))) {
			return error(40035, "不合法的auth_corpid或permanent_code");
		}
		if (path.equals("/service/activate_suite")) {
			System.out.println("dingtalk suite activated for corp " + corp.corpid);
			return ok(null);
		}
		if (path.equals("/service/get_corp_token")) {
			String token = hex(16);
			corpTokens.put(token, corp.corpid);
			return ok("\"access_token\":\"" + token + "\",\"expires_in\":7200");
		}
		if (path.equals("/service/get_auth_info")) {
			return ok("\"auth_corp_info\":{\"corpid\":\"" + corp.corpid + "\",\"corp_name\":" + quote(corp.name) + "},"
					+ "\"auth_user_info\":{\"userId\":\"user1\"},"
					+ "\"auth_info\":{\"agent\":[{\"agent_name\":\"CRM\",\"agentid\":" + corp.agentid + ",\"appid\":1,\"logo_url\":\"\"}]}");
		}
		return error(40035, "不支持的接口");
	}

	/** Makes up a corp that has just authorised the suite, and prints it. */
	private Corp newCorp() {
		int n = corpCount.incrementAndGet();
		Corp corp = new Corp("ding" + hex(8), "钉钉测试企业" + n, hex(16), 1000 + n);
		for (int i = 0; i < NAMES.length; i++) {
			addMember(corp, "user" + (i + 1), NAMES[i], i == 0, i == 2 ? 2 : 1);
		}
		corps.put(corp.corpid, corp);
		System.out.println("dingtalk corp " + corp.corpid + " (" + corp.name + ", agentid " + corp.agentid
				+ ") authorised the suite; members user1 (admin), user2, user3");
		return corp;
	}

	private Member addMember(Corp corp, String userid, String name, boolean admin, int dept) {
		StringBuilder mobile = new StringBuilder("139");
		for (int i = 0; i < 8; i++) {
			mobile.append(random.nextInt(10));
		}
		Member member = new Member(userid, name, mobile.toString(), admin, dept);
		corp.members.put(userid, member);
		return member;
	}

	/** The calls that take a corp access token. */
	private String corpCall(Corp corp, String path, Map<String, String> query) {
		if (path.equals("/get_jsapi_ticket")) {
			return ok("\"ticket\":\"" + hex(32) + "\",\"expires_in\":7200");
		}
		if (path.equals("/department/list")) {
			return ok("\"department\":[{\"id\":1,\"name\":" + quote(corp.name) + ",\"parentid\":0},{\"id\":2,\"name\":\"销售部\",\"parentid\":1}]");
		}
		if (path.equals("/user/getuserinfo")) {
			String[] grant = query.get("code") == null ? null : loginCodes.remove(query.get("code"));
			if (grant == null || !grant[0].equals(corp.corpid)) {
				return error(40078, "不存在的免登授权码");
			}
			Member member = corp.members.get(grant[1]);
			return ok("\"userid\":\"" + grant[1] + "\",\"deviceId\":\"" + hex(8) + "\",\"is_sys\":" + member.admin + ",\"sys_level\":"
					+ (member.admin ? 1 : 0));
		}
		if (path.equals("/user/get")) {
			Member member = corp.members.get(String.valueOf(query.get("userid")));
			return member == null ? error(60121, "找不到该用户") : ok(memberFields(member));
		}
		if (path.equals("/user/list")) {
			List<Member> list = new ArrayList<Member>();
			synchronized (corp.members) {
				for (Member member : corp.members.values()) {
					if (String.valueOf(member.dept).equals(query.get("department_id"))) {
						list.add(member);
					}
				}
			}
			int offset = toInt(query.get("offset"), 0);
			int size = toInt(query.get("size"), 100);
			StringBuilder users = new StringBuilder();
			for (int i = offset; i < list.size() && i < offset + size; i++) {
				users.append(users.length() == 0 ? "" : ",").append(memberJson(list.get(i)));
			}
			return ok("\"hasMore\":" + (offset + size < list.size()) + ",\"userlist\":[" + users + "]");
		}
		return error(40035, "不支持的接口");
	}

	private static String memberJson(Member member) {
		return "{" + memberFields(member) + "}";
	}

	private static String memberFields(Member member) {
		return "\"userid\":" + quote(member.userid) + ",\"name\":" + quote(member.name) + ",\"mobile\":\"" + member.mobile
				+ "\",\"email\":\"\",\"isAdmin\":" + member.admin + ",\"isBoss\":false,\"active\":true,\"department\":[" + member.dept + "]";
	}

	/** The sign-in stand-in: a page asking for corpid and userid, or a redirect with a fresh code. */
	private void login(HttpExchange exchange, Map<String, String> query, String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>(query);
		params.putAll(params(body));
		String redirectUri = params.get("redirect_uri");
		if (isEmpty(redirectUri)) {
			send(exchange, 400, "text/plain; charset=UTF-8", "redirect_uri missing");
			return;
		}
		String corpid = params.get("corpid");
		String userid = params.get("userid");
		if (isEmpty(corpid) || isEmpty(userid)) {
			send(exchange, 200, "text/html; charset=UTF-8", page(params));
			return;
		}
		Corp corp = corps.get(corpid);
		if (corp == null) {
			send(exchange, 400, "text/plain; charset=UTF-8", "unknown corpid " + corpid);
			return;
		}
		if (!corp.members.containsKey(userid)) {
			Member member = addMember(corp, userid, "新成员" + userid, false, 1);
			System.out.println("dingtalk corp " + corpid + ": " + userid + " joined department 1, mobile " + member.mobile);
		}
		String code = hex(16);
		loginCodes.put(code, new String[] { corpid, userid });
		String state = params.get("state") == null ? "" : params.get("state");
		String location = redirectUri + (redirectUri.indexOf('?') >= 0 ? "&" : "?") + "code=" + code + "&state=" + URLEncoder.encode(state, "UTF-8");
		System.out.println("dingtalk sign-in as " + userid + " of " + corpid + " -> " + redirectUri);
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static String page(Map<String, String> params) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>钉钉免登（替身）</title></head>\n<body>\n")
				.append("<h1>钉钉免登（替身）</h1>\n<form method=\"get\" action=\"/dingtalk/login\">\n");
		for (String name : new String[] { "redirect_uri", "state" }) {
			if (params.get(name) != null) {
				html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(params.get(name))).append("\">\n");
			}
		}
		html.append("<label>企业 corpid：<input name=\"corpid\" value=\"").append(escape(String.valueOf(params.getOrDefault("corpid", ""))))
				.append("\"></label>\n<label>以此 userid 登录：<input name=\"userid\" value=\"user1\"></label>\n")
				.append("<button type=\"submit\">确认登录</button>\n</form>\n</body></html>\n");
		return html.toString();
	}

	private static String ok(String fields) {
		return "{\"errcode\":0,\"errmsg\":\"ok\"" + (fields == null ? "" : "," + fields) + "}";
	}

	private static String error(int code, String message) {
		return "{\"errcode\":" + code + ",\"errmsg\":" + quote(message) + "}";
	}

	/** A string field of a flat JSON body, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[1024];
			for (int len; (len = in.read(buf)) != -1;) {
				out.write(buf, 0, len);
			}
		}
		return out.toString("UTF-8");
	}

	/** Query or form parameters: split on {@code &} first, then each name and value decoded. */
	private static Map<String, String> params(String text) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (text == null) {
			return params;
		}
		for (String pair : text.split("&")) {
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

	private String hex(int bytes) {
		byte[] buf = new byte[bytes];
		random.nextBytes(buf);
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
