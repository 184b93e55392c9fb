/*
 * Drives the login controllers end to end with MockMvc: password login, SMS-code login, password
 * reset, company sign-up, invite links, visit logging, the login guard with its mobile redirect,
 * and the geetest-gated code request. Users are set up by writing b_account and b_user rows
 * directly, and SMS codes are read back from b_captcha rather than received, so each step can use
 * the code the server stored. A MockHttpSession carries state between requests: later calls such
 * as hasManyCompanys or reg only succeed on the session that passed a code or password check, and
 * a successful login leaves the user under PC_CURRENT_USER. Every test uses its own mobile numbers
 * because the database outlives each test.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.pojo.BUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Timestamp;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

import com.sun.net.httpserver.HttpServer;

import standin.GeetestHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class LoginControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void passwordLoginOfSingleTeamUserLogsIn() throws Exception {
		addUser("u-pw", "a-pw", "13800000001", "甲团队", new Timestamp(System.currentTimeMillis()));
		// The password is stored as the lowercase hex MD5 of its UTF-8 bytes, the form the right
		// and wrong attempts below are checked against.
		jdbcTemplate.update("UPDATE b_account SET password = ? WHERE account_id = 'a-pw'", DigestUtils.md5DigestAsHex("pw123".getBytes("UTF-8")));
		MockHttpSession session = new MockHttpSession();

		// Without a Referer header the request is refused as illegal, so every later call sends
		// one from the login page.
		mvc.perform(post("/login/mobileSubmit").param("code", "86").param("phone", "13800000001"))
				.andExpect(content().string(containsString("非法请求")));
		// mobileSubmit reports whether the account behind this phone has a password set.
		mvc.perform(post("/login/mobileSubmit").header("Referer", "http://localhost:8082/login").param("code", "86").param("phone", "13800000001"))
				.andExpect(content().string(containsString("\"hasPassword\":true")));
		mvc.perform(post("/login/verifyPassword").session(session).header("Referer", "http://localhost:8082/login")
				.param("code", "86").param("phone", "13800000001").param("password", "wrong"))
				.andExpect(content().string(containsString("\"isRight\":false")));
		// The wrong and right attempts share one session, so a failed attempt does not block the
		// next correct one.
		mvc.perform(post("/login/verifyPassword").session(session).header("Referer", "http://localhost:8082/login")
				.param("code", "86").param("phone", "13800000001").param("password", "pw123").param("autoLogin", "true"))
				.andExpect(content().string(containsString("\"isRight\":true")));
		// 只列出本会话验证过的账号的团队
		mvc.perform(get("/login/getCompanySelect").param("accountId", "a-pw")).andExpect(model().attributeDoesNotExist("userList"));
		// The h5 variant answers with an empty JSON object when the request carries no session
		// that verified this account.
		mvc.perform(get("/h5/login/getCompanySelect").param("accountId", "a-pw")).andExpect(content().string("{}"));
		mvc.perform(get("/login/getCompanySelect").session(session).param("accountId", "a-pw")).andExpect(model().attributeExists("userList"));
		// With only one team, hasManyCompanys returns false, logs the user in by storing them in
		// the session, and hands back the COOKIE_USERID cookie that the auto-login request below
		// sends.
		Cookie userCookie = mvc.perform(post("/login/hasManyCompanys").session(session))
				.andExpect(content().string(containsString("\"hasManyCompanys\":false"))).andReturn().getResponse().getCookie("COOKIE_USERID");
		assertEquals("u-pw", ((BUser) session.getAttribute("PC_CURRENT_USER")).getUserId());

		// 自动登录：新会话带着cookie从首页进入登录页
		mvc.perform(get("/login").cookie(userCookie).header("Referer", "http://localhost:8082/")).andExpect(redirectedUrl("/home"));
	}

	@Test
	public void smsCodeLoginAcceptsStoredCodeOnceAndRefusesWrongCode() throws Exception {
		addUser("u-sms", "a-sms", "13800000002", "乙团队", new Timestamp(System.currentTimeMillis()));
		MockHttpSession session = new MockHttpSession();
		// Two sends to the same phone back to back: the first succeeds and the second hits the
		// one-per-minute limit. An empty phone is rejected with the empty-code-or-phone message.
		sendCode("/h5/login", "13800000002").andExpect(content().string(containsString("验证码发送成功")));
		sendCode("/h5/login", "13800000002").andExpect(content().string(containsString("一分钟内只能发送一次")));
		sendCode("/h5/login", "").andExpect(content().string(containsString("区号或手机号为空")));

		verifyCode("/h5/login", session, "13800000002", "wrong").andExpect(content().string(containsString("\"isRight\":false")));
		// The code is taken from the newest b_captcha row, since the test cannot receive the SMS.
		String code = storedCode("13800000002");
		verifyCode("/h5/login", session, "13800000002", code).andExpect(content().string(containsString("\"isRight\":true")));
		// Reusing the accepted code from a fresh session fails, so a code logs in only once.
		verifyCode("/h5/login", new MockHttpSession(), "13800000002", code).andExpect(content().string(containsString("\"isRight\":false")));
		// The h5 hasManyCompanys logs in through the session that passed the code check.
		mvc.perform(post("/h5/login/hasManyCompanys").session(session)).andExpect(content().string(containsString("\"hasManyCompanys\":false")));
		assertEquals("u-sms", ((BUser) session.getAttribute("PC_CURRENT_USER")).getUserId());
	}

	@Test
	public void forgottenPasswordIsResetAfterSmsCode() throws Exception {
		addUser("u-fg", "a-fg", "13800000003", "丙团队", new Timestamp(System.currentTimeMillis()));
		MockHttpSession session = new MockHttpSession();
		// The Referer page /login/forget tells the code request which page it came from. Once
		// findBackPasswordSubmit accepts the code, this session may change the password.
		sendCode("/login/forget", "13800000003").andExpect(content().string(containsString("验证码发送成功")));
		mvc.perform(post("/login/findBackPasswordSubmit").session(session).param("code", "86").param("phone", "13800000003")
				.param("authenticode", storedCode("13800000003"))).andExpect(content().string(containsString("\"isRight\":true")));
		// Mismatched new and confirm passwords are refused.
		mvc.perform(post("/login/passwordChangeSubmit").session(session).param("code", "86").param("phone", "13800000003")
				.param("newPassword", "new1").param("checkPassword", "new2")).andExpect(content().string(containsString("两次输入的密码不一致")));
		// A different area code, 852 against the verified 86, counts as a different phone and is
		// refused.
		mvc.perform(post("/login/passwordChangeSubmit").session(session).param("code", "852").param("phone", "13800000003")
				.param("newPassword", "new1").param("checkPassword", "new1")).andExpect(content().string(containsString("两次输入手机号不一致")));
		// The matching request succeeds and sets a COOKIE_MOBILE cookie.
		mvc.perform(post("/login/passwordChangeSubmit").session(session).param("code", "86").param("phone", "13800000003")
				.param("newPassword", "new1").param("checkPassword", "new1")).andExpect(content().string(containsString("success")))
				.andExpect(cookie().exists("COOKIE_MOBILE"));
		// A second change on the same session is refused with the phone-mismatch message, so one
		// verified reset allows one change.
		mvc.perform(post("/login/passwordChangeSubmit").session(session).param("code", "86").param("phone", "13800000003")
				.param("newPassword", "new3").param("checkPassword", "new3")).andExpect(content().string(containsString("两次输入手机号不一致")));
		addUser("u-fg2", "a-fg2", "13800000013", "丙团队二", new Timestamp(System.currentTimeMillis()));
		MockHttpSession h5 = new MockHttpSession();
		// The h5 reset flow applies the same area-code check, here on its own account.
		sendCode("/h5/login/forget", "13800000013");
		mvc.perform(post("/h5/login/findBackPasswordSubmit").session(h5).param("code", "86").param("phone", "13800000013")
				.param("authenticode", storedCode("13800000013"))).andExpect(content().string(containsString("\"isRight\":true")));
		mvc.perform(post("/h5/login/passwordChangeSubmit").session(h5).param("code", "852").param("phone", "13800000013")
				.param("newPassword", "new3").param("checkPassword", "new3")).andExpect(content().string(containsString("两次输入手机号不一致")));
		// The stored password ends as the MD5 hex of new1, not new3, showing that neither later
		// change attempt went through.
		assertEquals(DigestUtils.md5DigestAsHex("new1".getBytes("UTF-8")),
				jdbcTemplate.queryForObject("SELECT password FROM b_account WHERE account_id = 'a-fg'", String.class));
	}

	@Test
	public void registeredCompanyLogsInAndSameNameIsRefused() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// Sends and verifies a code for a phone with no account, so reg can create a company with
		// this user as its admin.
		sendCode("/login/toReg", "13800000004");
		verifyCode("/login", session, "13800000004", storedCode("13800000004"));
		mvc.perform(post("/login/reg").session(session).param("companyName", "丁团队").param("userName", "张三").param("email", "z@example.com"))
				.andExpect(content().string(containsString("success")));
		BUser admin = (BUser) session.getAttribute("PC_CURRENT_USER");
		assertEquals("丁团队", admin.getCompanyName());
		assertEquals(Boolean.TRUE, admin.getIsAdmin());

		MockHttpSession other = new MockHttpSession();
		sendCode("/h5/login/toReg", "13800000005");
		verifyCode("/h5/login", other, "13800000005", storedCode("13800000005"));
		// A second verified phone cannot register a company name that is already taken.
		mvc.perform(post("/h5/login/reg").session(other).param("companyName", "丁团队").param("userName", "李四"))
				.andExpect(content().string(containsString("团队已经被注册")));
		// The session that already created the company is refused as already in a team.
		mvc.perform(post("/h5/login/reg").session(session).param("companyName", "丁团队").param("userName", "张三"))
				.andExpect(content().string(containsString("已经加入团队")));
		// A session that never verified a phone is refused.
		mvc.perform(post("/h5/login/reg").session(new MockHttpSession()).param("companyName", "戊团队").param("userName", "王五"))
				.andExpect(content().string(containsString("手机号未验证通过")));
		// The refused registration left no user in the other session.
		assertNull(other.getAttribute("PC_CURRENT_USER"));
	}

	@Test
	public void inviteLoginWorksForFiveMinutes() throws Exception {
		addUser("u-new", "a-new", "13800000006", "己团队", new Timestamp(System.currentTimeMillis()));
		// u-old was created six minutes ago, which puts it outside the invite window that u-new,
		// created just now, is still inside.
		addUser("u-old", "a-old", "13800000007", "庚团队", new Timestamp(System.currentTimeMillis() - 6 * 60 * 1000));
		MockHttpSession session = new MockHttpSession();
		// A valid invite logs in straight away and redirects to the PC home, or to the h5 home for
		// the h5 path.
		mvc.perform(get("/login/byWeiXinInvite").session(session).param("userId", "u-new")).andExpect(redirectedUrl("/home"));
		assertNotNull(session.getAttribute("PC_CURRENT_USER"));
		mvc.perform(get("/h5/login/byWeiXinInvite").param("userId", "u-new")).andExpect(redirectedUrl("/h5/home/index"));
		// An expired invite falls back to the login page and clears COOKIE_USERID by setting its
		// max age to zero.
		mvc.perform(get("/login/byWeiXinInvite").param("userId", "u-old")).andExpect(view().name("login/login_main"))
				.andExpect(cookie().maxAge("COOKIE_USERID", 0));
		mvc.perform(get("/h5/login/byWeiXinInvite").param("userId", "u-old")).andExpect(view().name("h5/login/index"));
	}

	@Test
	public void visitLogIsStoredWithServerData() throws Exception {
		// The keyword is sent percent-encoded and must be stored decoded, and the client's timeIn
		// is far in the past. The empty body shows the endpoint returns nothing.
		mvc.perform(post("/log/save").header("User-Agent", "TestBrowser").param("refferKeywords", "%E5%AE%A2%E6%88%B7")
				.param("timeIn", "2000-01-01 00:00:00")).andExpect(content().string(""));
		assertEquals("客户", jdbcTemplate.queryForObject("SELECT decode_keywords FROM log_visit WHERE user_agent = 'TestBrowser'", String.class));
		// No row with this user agent has an old time_in, so the timeIn sent by the client is not
		// the value that gets stored.
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject(
				"SELECT COUNT(*) FROM log_visit WHERE user_agent = 'TestBrowser' AND time_in < '2020-01-01'", Integer.class));
	}

	@Test
	public void guardedPathNeedsLoginAndMobileIsSentToH5() throws Exception {
		// An unauthenticated POST to a guarded path is redirected to /login, while an
		// XMLHttpRequest call gets the plain text LOGIN_TIMEOUT instead of a redirect.
		mvc.perform(post("/setPassword").content("x")).andExpect(redirectedUrl("/login"));
		mvc.perform(post("/setPassword").header("X-Requested-With", "XMLHttpRequest").content("x"))
				.andExpect(content().string("LOGIN_TIMEOUT"));
		// An iPhone user agent on a PC login page is redirected to the matching h5 page, with the
		// query string kept.
		mvc.perform(get("/login/forget?code=86&phone=138").header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0)"))
				.andExpect(redirectedUrl("/h5/login/forget?code=86&phone=138"));
	}

	@Test
	public void geetestCheckGuardsSmsCodeWhenSwitchedOn() throws Exception {
		// Port 0 lets the OS pick a free port, and the real port is read back to build the base
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/geetest", new GeetestHandler());
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/geetest";
		// Points the code request at the local server and switches the check on through system
		// properties. These are global to the JVM, so the finally block clears them and stops the
		// server, letting later tests run with the check off.
		System.setProperty("geetest_api_url", base);
		System.setProperty("is.geetest.verify", "1");
		try {
			// With the check on, a code request without the challenge fields fails the image
			// check.
			sendCode("/login", "13800000008").andExpect(content().string(containsString("图片验证失败")));
			// Fetches a challenge from the local server's register.php. The request sends it back
			// with validate and seccode values that the handler accepts.
			String challenge = new BufferedReader(new InputStreamReader(new URL(base + "/register.php").openStream())).readLine();
			mvc.perform(post("/login/getAuthenticode").header("Referer", "http://localhost:8082/login").param("code", "86")
					.param("phone", "13800000008").param("geetest_challenge", challenge).param("geetest_validate", "ok")
					.param("geetest_seccode", "ok|jordan")).andExpect(content().string(containsString("验证码发送成功")));
		} finally {
			System.clearProperty("is.geetest.verify");
			System.clearProperty("geetest_api_url");
			server.stop(0);
		}
	}

	/**
	 * Inserts one account and one admin user with status 2, both with area code 86, in a company
	 * whose id is c- plus the userId. createTime lets a test age the user, as the invite test
	 * does.
	 */
	private void addUser(String userId, String accountId, String mobile, String companyName, Timestamp createTime) {
		jdbcTemplate.update("INSERT INTO b_account (account_id, code, mobile) VALUES (?, '86', ?)", accountId, mobile);
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, '86', ?, TRUE, 2, ?)", userId, accountId, "c-" + userId, companyName, mobile, createTime);
	}

	private ResultActions sendCode(String page, String mobile) throws Exception {
		return mvc.perform(post(page.startsWith("/h5") ? "/h5/login/getAuthenticode" : "/login/getAuthenticode")
				.header("Referer", "http://localhost:8082" + page).param("code", "86").param("phone", mobile));
	}

	/**
	 * Always asks for auto-login; the prefix picks the PC or the h5 controller.
	 */
	private ResultActions verifyCode(String prefix, MockHttpSession session, String mobile, String code) throws Exception {
		return mvc.perform(post(prefix + "/verifyAuthenticode").session(session).param("code", "86").param("phone", mobile)
				.param("authenticode", code).param("autoLogin", "true"));
	}

	/**
	 * Returns the newest stored code for the phone. queryForObject throws if no code exists, so
	 * call this only after a successful send.
	 */
	private String storedCode(String mobile) {
		return jdbcTemplate.queryForObject("SELECT captcha FROM b_captcha WHERE mobile = ? ORDER BY id DESC LIMIT 1", String.class, mobile);
	}
}
