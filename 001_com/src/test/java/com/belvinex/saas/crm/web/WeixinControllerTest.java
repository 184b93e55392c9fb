/*
 * Drives the WeChat entry points of the Spring MVC application end to end, on the in-memory H2
 * database. One local HTTP server is started before the class and stopped after it; it serves
 * three contexts whose URLs are placed in system properties. setUp rebuilds MockMvc and seeds the
 * cached access token before each test. Most tests seed users and bindings with addUser and bind,
 * post XML messages through send, and then check the reply text and the rows written. send signs
 * every request the way sign computes it. Image handling is awaited by polling the database, and
 * the reminder task is called directly.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSONObject;
import com.appleframework.cache.core.CacheManager;
import com.appleframework.rest.AbstractRestRequest;
import com.belvinex.saas.crm.task.CommNextPlanRemaidTask;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Timestamp;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

import standin.CamCardHandler;
import standin.ImageHandler;
import standin.WeixinApiHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class WeixinControllerTest {

	private static HttpServer server;

	private static String base;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private CacheManager cacheManager;

	@Resource
	private WeixinController weixinController;

	private MockMvc mvc;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Port 0 lets the system pick a free port; base follows the port actually bound, and the
		// three properties point the weixin API, image upload and card recognition URLs at this
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weixin-api", new WeixinApiHandler());
		server.createContext("/image", new ImageHandler());
		server.createContext("/camcard", new CamCardHandler());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("weixin_api_url", base + "/weixin-api");
		System.setProperty("image_upload_url", base + "/image/upload");
		System.setProperty("CardCamAPIURL", base + "/camcard/BCRService/BCR_VCF2");
	}

	@AfterClass
	public static void stopStandIns() {
		System.clearProperty("weixin_api_url");
		System.clearProperty("image_upload_url");
		System.clearProperty("CardCamAPIURL");
		server.stop(0);
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// Every test starts with the same value under WEIXIN_ACCESS_TOKEN in the shared cache.
		cacheManager.set("WEIXIN_ACCESS_TOKEN", "token-for-test");
	}

	@Test
	public void signatureIsCheckedForUrlAndRestEntry() throws Exception {
		// URL check: a GET signed for timestamp 1 and nonce n echoes echostr, while signature 0
		// gets "error".
		mvc.perform(get("/weixin/request").param("signature", sign("1", "n")).param("timestamp", "1").param("nonce", "n").param("echostr", "e1"))
				.andExpect(content().string("e1"));
		mvc.perform(get("/weixin/request").param("signature", "0").param("timestamp", "1").param("nonce", "n").param("echostr", "e1"))
				.andExpect(content().string("error"));
		final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/weixin");
		request.setParameter("signature", sign("2", "m"));
		request.setParameter("timestamp", "2");
		request.setParameter("nonce", "m");
		request.setParameter("echostr", "e2");
		// Wraps the mock request so that getRestRequestContext().getRawRequestObject() hands it to
		// excute2, which exercises the same check outside MockMvc.
		AbstractRestRequest restRequest = new AbstractRestRequest() {
			@Override
			public RestRequestContext getRestRequestContext() {
				return new RestRequestContext() {
					@Override
					public Object getRawRequestObject() {
						return request;
					}
				};
			}
		};
		assertEquals("e2", weixinController.excute2(restRequest).toString());
		// The wrapper returns the same request object, so the changed parameter is seen by the
		// next call.
		request.setParameter("signature", "0");
		assertEquals("error", weixinController.excute2(restRequest).toString());
		// A POST without signature parameters is answered "error", and the subscribe event inside
		// it must not create a w_user row.
		mvc.perform(post("/weixin/request").content("<xml><FromUserName>oForged</FromUserName><MsgType>event</MsgType><Event>subscribe</Event></xml>"))
				.andExpect(content().string("error"));
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_user WHERE open_id = 'oForged'", Integer.class));
	}

	@Test
	public void subscribeStoresFollowerAndWelcomes() throws Exception {
		// The reply must be addressed back to the sender, the follower row must get the nick name
		// 用户 plus the open id, and exactly one w_qr_code_log row must be written.
		send("oSub", "<MsgType>event</MsgType><Event>subscribe</Event>").andExpect(content().string(containsString("欢迎关注")))
				.andExpect(content().string(containsString("<ToUserName><![CDATA[oSub]]>")));
		assertEquals("用户oSub", jdbcTemplate.queryForObject("SELECT nick_name FROM w_user WHERE open_id = 'oSub'", String.class));
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_qr_code_log WHERE open_id = 'oSub'", Integer.class));
	}

	@Test
	public void keywordIsAnsweredFromTemplate() throws Exception {
		send("oKey", "<MsgType>text</MsgType><Content>帮助</Content>").andExpect(content().string(containsString("拍名片发送即可保存联系人")));
	}

	@Test
	public void scanOfUserQrBindsWithSmsCaptcha() throws Exception {
		// Scene 501 belongs to u-bind, so scanning it must start a binding that waits for the
		// 4-digit code stored in w_bind_captcha.
		addUser("u-bind", "13900000101", true);
		jdbcTemplate.update("INSERT INTO w_qr_code (id, user_id, scene_id) VALUES ('q-bind', 'u-bind', 501)");
		send("oBind", "<MsgType>event</MsgType><Event>SCAN</Event><EventKey>501</EventKey>")
				.andExpect(content().string(containsString("请回复4位验证码")));
		String captcha = jdbcTemplate.queryForObject("SELECT captch FROM w_bind_captcha WHERE open_id = 'oBind'", String.class);
		// Picks 1111 when the real code is 0000 and 0000 otherwise, so the guess is always wrong.
		send("oBind", "<MsgType>text</MsgType><Content>" + (captcha.equals("0000") ? "1111" : "0000") + "</Content>")
				.andExpect(content().string(containsString("验证码不正确")));
		send("oBind", "<MsgType>text</MsgType><Content>" + captcha + "</Content>").andExpect(content().string(containsString("绑定成功")));
		assertEquals("u-bind", jdbcTemplate.queryForObject("SELECT bind_user_id FROM w_user WHERE open_id = 'oBind'", String.class));

		// 五次答错或超过10分钟后验证码作废
		send("oGuess", "<MsgType>event</MsgType><Event>SCAN</Event><EventKey>501</EventKey>");
		captcha = jdbcTemplate.queryForObject("SELECT captch FROM w_bind_captcha WHERE open_id = 'oGuess'", String.class);
		// Five wrong answers use up the code, so the correct code sent afterwards must be refused.
		for (int i = 0; i < 5; i++) {
			send("oGuess", "<MsgType>text</MsgType><Content>" + (captcha.equals("0000") ? "1111" : "0000") + "</Content>");
		}
		send("oGuess", "<MsgType>text</MsgType><Content>" + captcha + "</Content>").andExpect(content().string(containsString("验证码不正确")));
		send("oLate", "<MsgType>event</MsgType><Event>SCAN</Event><EventKey>501</EventKey>");
		// Backdates the code by 11 minutes, one minute past the 10-minute limit, so the correct
		// code must be refused.
		jdbcTemplate.update("UPDATE w_bind_captcha SET create_time = DATEADD('MINUTE', -11, CURRENT_TIMESTAMP) WHERE open_id = 'oLate'");
		captcha = jdbcTemplate.queryForObject("SELECT captch FROM w_bind_captcha WHERE open_id = 'oLate'", String.class);
		send("oLate", "<MsgType>text</MsgType><Content>" + captcha + "</Content>").andExpect(content().string(containsString("验证码不正确")));
	}

	@Test
	public void customerMenuListsBoundUsersCustomers() throws Exception {
		addUser("u-kh", "13900000102", false);
		bind("oKh", "u-kh");
		// Company c-u-kh matches the company that addUser gives u-kh; only cu1 is charged to u-kh,
		// while cu2 belongs to another user.
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, create_time) VALUES"
				+ " ('cu1', 'c-u-kh', '蓝海贸易', 'u-kh', CURRENT_TIMESTAMP), ('cu2', 'c-u-kh', '蓝海物流', 'someone', CURRENT_TIMESTAMP)");
		// The kh menu click must answer with the customer menu text, and the text 蓝海 that follows
		// must be answered with 蓝海贸易 and a note that it has no contacts.
		send("oKh", "<MsgType>event</MsgType><Event>CLICK</Event><EventKey>kh</EventKey>").andExpect(content().string(containsString("负责和参与")));
		send("oKh", "<MsgType>text</MsgType><Content>蓝海</Content>").andExpect(content().string(containsString("蓝海贸易")))
				.andExpect(content().string(containsString("无联系人信息")));
	}

	@Test
	public void cardPhotoBecomesContactAndPlainPhotoIsOnlyHandled() throws Exception {
		addUser("u-card", "13900000103", false);
		bind("oCard", "u-card");
		// The first picture carries name, company and mobile in its JPEG comment, and the second
		// has no comment. Both are posted to the local upload URL, and each returned link goes
		// into PicUrl.
		send("oCard", "<MsgType>image</MsgType><PicUrl>" + upload(cardImage("name=李四\ncompany=远山科技\nmobile=13700000000")) + "</PicUrl>")
				.andExpect(content().string("success"));
		send("oCard", "<MsgType>image</MsgType><PicUrl>" + upload(cardImage(null)) + "</PicUrl>").andExpect(content().string("success"));
		// Image handling is awaited by polling up to 100 × 100 ms = 10 s, until both w_image rows
		// reach state handl.
		for (int i = 0; i < 100 && jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_image WHERE open_id = 'oCard' AND state = 'handl'",
				Integer.class) < 2; i++) {
			Thread.sleep(100);
		}
		// The card's company must become the contact's customer_name and a customer of create_type
		// SCAN; the plain picture only reaches state handl, which makes the count 2.
		assertEquals("远山科技", jdbcTemplate.queryForObject("SELECT customer_name FROM c_contacts WHERE charge_user_id = 'u-card'", String.class));
		assertEquals("SCAN", jdbcTemplate.queryForObject("SELECT create_type FROM c_customer WHERE customer_name = '远山科技'", String.class));
		assertEquals(Integer.valueOf(2), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_image WHERE open_id = 'oCard' AND state = 'handl'", Integer.class));
	}

	@Test
	public void jsSdkSignatureIsMadeFromTheTicket() throws Exception {
		// The expected signature is rebuilt as the SHA-1 hex of jsapi_ticket, noncestr, timestamp
		// and url, joined as key=value pairs with & in that order, using the nonce and timestamp
		// that the answer returns.
		cacheManager.set("JS_API_TICKET", "ticket-1");
		String answer = mvc.perform(get("/JsAPI/getWXShare").param("url", "http://h5.example/page")).andReturn().getResponse().getContentAsString();
		JSONObject json = JSONObject.parseObject(answer);
		String plain = "jsapi_ticket=ticket-1&noncestr=" + json.getString("nonceStr") + "&timestamp=" + json.getString("timestamp")
				+ "&url=http://h5.example/page";
		assertEquals(org.apache.commons.codec.digest.DigestUtils.sha1Hex(plain), json.getString("signature"));
		assertEquals("wx-local-mp", json.getString("appId"));
	}

	@Test
	public void dueNextStepIsPushedOnceAndMarked() throws Exception {
		addUser("u-plan", "13900000104", false);
		bind("oPlan", "u-plan");
		// cm-due is a minute overdue and cm-later an hour ahead, so one run of the task must mark
		// only the first and push its detail link.
		jdbcTemplate.update("INSERT INTO c_communication (id, company_id, user_id, theme, next_plan, next_plan_time, create_time) VALUES"
				+ " ('cm-due', 'c-u-plan', 'u-plan', '报价', '再去一次', ?, CURRENT_TIMESTAMP),"
				+ " ('cm-later', 'c-u-plan', 'u-plan', '回访', '下月', ?, CURRENT_TIMESTAMP)",
				new Timestamp(System.currentTimeMillis() - 60000), new Timestamp(System.currentTimeMillis() + 3600000));
		// Runs the reminder method once, synchronously, on the task bean.
		context.getBean(CommNextPlanRemaidTask.class).nextPlanRemaid();
		assertEquals(Boolean.TRUE, jdbcTemplate.queryForObject("SELECT plan_remaid FROM c_communication WHERE id = 'cm-due'", Boolean.class));
		assertEquals(Boolean.FALSE, jdbcTemplate.queryForObject("SELECT plan_remaid FROM c_communication WHERE id = 'cm-later'", Boolean.class));
		String pushed = jdbcTemplate.queryForObject("SELECT content FROM w_push_history WHERE open_id = 'oPlan' AND push_result = 1", String.class);
		assertTrue(pushed.contains("/h5/communication/detail?communicationId=cm-due"));
	}

	/**
	 * Signs every message with timestamp 9 and nonce x, and wraps the body in an envelope with
	 * ToUserName gh_test, FromUserName set to the open id, and CreateTime 9.
	 */
	private ResultActions send(String openId, String body) throws Exception {
		return mvc.perform(post("/weixin/request").param("signature", sign("9", "x")).param("timestamp", "9").param("nonce", "x")
				.content("<xml><ToUserName>gh_test</ToUserName><FromUserName>" + openId + "</FromUserName><CreateTime>9</CreateTime>" + body + "</xml>"));
	}

	/**
	 * Sorts localtoken, the timestamp and the nonce as strings, joins them and takes the SHA-1
	 * hex; sign("1", "n") sorts to 1, localtoken, n and hashes 1localtokenn. The signature checks
	 * pass only while the application verifies with the same token.
	 */
	private static String sign(String timestamp, String nonce) {
		String[] parts = { "localtoken", timestamp, nonce };
		java.util.Arrays.sort(parts);
		return org.apache.commons.codec.digest.DigestUtils.sha1Hex(parts[0] + parts[1] + parts[2]);
	}

	/**
	 * Each user gets its own account a-<id>, company c-<id> and company name 团队<id>, with code 86
	 * and status 2; the admin flag fills is_admin.
	 */
	private void addUser(String userId, String mobile, boolean admin) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, ?, 2, CURRENT_TIMESTAMP)", userId, "a-" + userId, "c-" + userId, "团队" + userId, userId, mobile, admin);
	}

	/**
	 * Makes openId a subscribed follower that is already bound to userId, with wuser_id
	 * w-<openId>.
	 */
	private void bind(String openId, String userId) {
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe, bind_user_id, last_query_time) VALUES (?, ?, TRUE, ?, CURRENT_TIMESTAMP)",
				"w-" + openId, openId, userId);
	}

	/**
	 * 一张小的JPEG名片，comment 不为空时写入JPEG的注释段
	 */
	private static byte[] cardImage(String comment) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An all-black 20 × 12 image is enough, since only a valid JPEG is needed.
		ImageIO.write(new java.awt.image.BufferedImage(20, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] bytes = jpeg.toByteArray();
		if (comment == null) {
			return bytes;
		}
		byte[] text = comment.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The comment segment goes right after the 2-byte start-of-image marker: the marker FF FE,
		// then a big-endian length that counts its own two bytes plus the text. The card text is
		// 51 UTF-8 bytes, so the length is 53 = 0x0035, written as 00 35. Text longer than 65533
		// bytes would not fit the 16-bit field.
		out.write(bytes, 0, 2);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2) });
		out.write(text);
		out.write(bytes, 2, bytes.length - 2);
		return out.toByteArray();
	}

	/**
	 * POSTs the raw bytes to the local /image/upload context and returns the trimmed response
	 * body, which the test uses as the picture URL.
	 */
	private static String upload(byte[] image) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/image/upload?name=card.jpg").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(image);
		}
		return StreamUtils.copyToString(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8).trim();
	}
}
