/*
 * Integration tests for the DingTalk suite callback endpoint /isvreceive and the H5 micro-app
 * login, run against the Spring MVC context on an in-memory H2 database in MySQL mode, shared by
 * every test class using the same URL and kept alive by DB_CLOSE_DELAY=-1. A local HttpServer
 * answering under /dingtalk through DingTalkHandler is started once per class, and its URL is
 * published in the dingtalk_api_url system property. push encrypts an event with DingTalkEncryptor
 * the way a callback arrives, posts it and decrypts the reply. authorise chains a suite_ticket
 * push and a tmp_auth_code push to create a corp, and signIn fetches a one-time login code from
 * the local server.
 */
package com.belvinex.saas.crm.dingtalk;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.util.dingtalk.DingTalkEncryptor;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import standin.DingTalkHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class IsvReceiveControllerTest {

	private static HttpServer dingtalk;

	private static String base;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	@BeforeClass
	public static void startDingTalk() throws Exception {
		// Port 0 lets the operating system pick a free port; the actual port is read back from
		// getAddress when base is built.
		dingtalk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dingtalk.createContext("/dingtalk", new DingTalkHandler());
		dingtalk.start();
		base = "http://127.0.0.1:" + dingtalk.getAddress().getPort() + "/dingtalk";
		// Set in @BeforeClass so the address exists before any test method issues a request.
		System.setProperty("dingtalk_api_url", base);
	}

	@AfterClass
	public static void stopDingTalk() {
		// Cleared before stopping so other test classes in the same JVM no longer see this
		// server's address.
		System.clearProperty("dingtalk_api_url");
		dingtalk.stop(0);
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void createSuiteCheckIsAnsweredWithTheRandomUnderTheCreateSuiteKey() throws Exception {
		// 钉钉用创建套件时的suiteKey加密，控制器在900010后改用它解密并加密应答
		assertEquals("r4nd0m", push(Env.CREATE_SUITE_KEY, "{\"EventType\":\"check_create_suite_url\",\"Random\":\"r4nd0m\"}", false));
		// The follow-up push under the regular suite key checks that the switch to the
		// create-suite key did not stick: the reply still decrypts to success and the ticket is
		// stored in ding_suite.
		assertEquals("success", push(Env.getSuiteKey(), "{\"EventType\":\"suite_ticket\",\"SuiteTicket\":\"isv-ticket\"}", false));
		assertEquals("isv-ticket", jdbcTemplate.queryForObject("SELECT suite_ticket FROM ding_suite WHERE suite_key = ?", String.class, Env.getSuiteKey()));
	}

	@Test
	public void forgedSignatureIsRefused() throws Exception {
		// A wrong signature yields an empty body, which push hands back without decrypting, and
		// the forged ticket must never reach ding_suite.
		assertEquals("", push(Env.getSuiteKey(), "{\"EventType\":\"suite_ticket\",\"SuiteTicket\":\"isv-forged\"}", true));
		assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ding_suite WHERE suite_ticket = 'isv-forged'", Integer.class));
	}

	@Test
	public void authorisedCorpBecomesTeamWithItsUsers() throws Exception {
		String corpId = authorise("isv-tmp-team");
		String companyId = jdbcTemplate.queryForObject("SELECT company_id FROM ding_corp WHERE corp_id = ?", String.class, corpId);
		// Ordering by ding_user_id keeps the expected list stable: the first synced user is the
		// admin with source DINGTALK_REG and no role, and the other two are regular members with
		// source DINGTALK.
		assertEquals("[{NAME=张管理, IS_ADMIN=true, ROLE_NAME=null, SOURCE=DINGTALK_REG}, {NAME=李成员, IS_ADMIN=false, ROLE_NAME=普通成员, SOURCE=DINGTALK},"
				+ " {NAME=王销售, IS_ADMIN=false, ROLE_NAME=普通成员, SOURCE=DINGTALK}]", jdbcTemplate.queryForList("SELECT name, is_admin, role_name, source"
				+ " FROM b_user u JOIN ding_user d ON d.user_id = u.user_id WHERE u.company_id = ? ORDER BY d.ding_user_id", companyId).toString());
		// Joining on both account_id and mobile checks that all three synced users got an account
		// carrying the same mobile.
		assertEquals(3, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_account a JOIN b_user u ON u.account_id = a.account_id"
				+ " AND u.mobile = a.mobile WHERE u.company_id = ?", Integer.class, companyId));
		// Re-sending change_auth for the same corp must leave the user count at 3, so a second
		// sync adds no duplicate users.
		assertEquals("success", push(Env.getSuiteKey(), "{\"EventType\":\"change_auth\",\"AuthCorpId\":\"" + corpId + "\"}", false));
		assertEquals(3, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE company_id = ?", Integer.class, companyId));
	}

	@Test
	public void microAppSignsJsApiAndLogsDingTalkUserIn() throws Exception {
		String corpId = authorise("isv-tmp-login");
		// A corpId with no ding_corp row is redirected to the H5 login page instead of being
		// signed.
		mvc.perform(get("/h5/ding/index").param("corpId", "ding-unknown")).andExpect(redirectedUrl("/h5/login"));
		// The model's url must equal the full request URL including the corpId query, because the
		// JS-API signature is computed over that exact page address.
		Map<String, Object> page = mvc.perform(get("/h5/ding/index").param("corpId", corpId)).andExpect(view().name("h5/ding/index"))
				.andExpect(model().attribute("url", "http://localhost/h5/ding/index?corpId=" + corpId)).andReturn().getModelAndView().getModel();
		assertEquals(jdbcTemplate.queryForObject("SELECT agent_id FROM ding_corp WHERE corp_id = ?", String.class, corpId), page.get("agentId"));
		// 40 characters is the length of a hex-encoded SHA-1 digest.
		assertEquals(40, page.get("signature").toString().length());

		String code = signIn(corpId, "user2");
		MockHttpSession session = new MockHttpSession();
		// The session passed in is the one checked next for the logged-in BUser and the isDing
		// flag.
		mvc.perform(get("/h5/ding/user").session(session).param("corpId", corpId).param("code", code)).andExpect(redirectedUrl("/h5/home/index"));
		assertEquals("李成员", ((BUser) session.getAttribute("PC_CURRENT_USER")).getName());
		assertEquals(Boolean.TRUE, session.getAttribute("isDing"));
		// The same code replayed on a new request without that session is refused with a redirect
		// to login.
		mvc.perform(get("/h5/ding/user").param("corpId", corpId).param("code", code)).andExpect(redirectedUrl("/h5/login"));

		// 授权后加入企业的用户第一次登录时成为团队成员
		session = new MockHttpSession();
		// user9 was not part of the users synced at authorisation, so this first login must create
		// the member inside the corp's company.
		mvc.perform(get("/h5/ding/user").session(session).param("corpId", corpId).param("code", signIn(corpId, "user9")))
				.andExpect(redirectedUrl("/h5/home/index"));
		BUser user = (BUser) session.getAttribute("PC_CURRENT_USER");
		assertEquals("新成员user9", user.getName());
		assertEquals(jdbcTemplate.queryForObject("SELECT company_id FROM ding_corp WHERE corp_id = ?", String.class, corpId), user.getCompanyId());
	}

	/**
	 * 推送套件票据和临时授权码，返回新授权企业的corpId
	 */
	private String authorise(String tmpAuthCode) throws Exception {
		// The ticket push comes first so the suite holds a ticket when the auth code is exchanged;
		// its reply is not checked.
		push(Env.getSuiteKey(), "{\"EventType\":\"suite_ticket\",\"SuiteTicket\":\"isv-ticket\"}", false);
		assertEquals("success", push(Env.getSuiteKey(), "{\"EventType\":\"tmp_auth_code\",\"AuthCode\":\"" + tmpAuthCode + "\"}", false));
		// Picks the newest ding_corp row by create_time, which is the corp just authorised as long
		// as nothing created one later.
		return jdbcTemplate.queryForObject("SELECT corp_id FROM ding_corp ORDER BY create_time DESC LIMIT 1", String.class);
	}

	/**
	 * 像钉钉一样加密推送事件，返回解密后的应答（没有应答时为空串）
	 */
	private String push(String suiteKey, String event, boolean forge) throws Exception {
		// Token and AES key always come from Env; only the suite key varies, which is how the
		// create-suite tests encrypt under a different key.
		DingTalkEncryptor encryptor = new DingTalkEncryptor(Env.getToken(), Env.getAesKey(), suiteKey);
		// One timestamp string plays three roles: encryption input, request parameter and the
		// timeStamp expected back in the reply.
		String timestamp = String.valueOf(System.currentTimeMillis());
		Map<String, String> request = encryptor.getEncryptedMap(event, Long.valueOf(timestamp), "isvn0nce");
		// forge replaces only the signature while the ciphertext stays valid, so a refusal can
		// only come from the signature check.
		String answer = mvc.perform(post("/isvreceive").param("signature", forge ? "forged" : request.get("msg_signature")).param("timestamp", timestamp)
				.param("nonce", "isvn0nce").contentType(MediaType.APPLICATION_JSON).content("{\"encrypt\":\"" + request.get("encrypt") + "\"}"))
				.andReturn().getResponse().getContentAsString();
		if (answer.isEmpty()) {
			return answer;
		}
		JSONObject json = JSON.parseObject(answer);
		// The encrypted reply must echo the request's timestamp.
		assertEquals(timestamp, json.getString("timeStamp"));
		// Decrypting with the reply's own signature and nonce also checks that the reply's
		// signature matches them.
		return encryptor.getDecryptMsg(json.getString("msg_signature"), timestamp, json.getString("nonce"), json.getString("encrypt"));
	}

	/**
	 * 在钉钉替身的免登页以userid登录，取重定向中的免登授权码
	 */
	private String signIn(String corpId, String userId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/login?corpid=" + corpId + "&userid=" + userId + "&redirect_uri="
				+ URLEncoder.encode("http://localhost/h5/ding/user?corpId=" + corpId, "UTF-8")).openConnection();
		// Redirects must not be followed, because the code exists only in the Location header of
		// the redirect response.
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		// Keeps only the hex digits after code=, e.g. a Location ending in corpId=x&code=3fa9
		// yields 3fa9; with no match the whole Location comes back unchanged, and a missing header
		// throws NullPointerException.
		return location.replaceAll(".*[?&]code=([0-9a-f]+).*", "$1");
	}
}
