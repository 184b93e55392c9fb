/*
 * Drives the lead-purchase and WeChat sign-in endpoints through MockMvc, using the full Spring MVC
 * context and an in-memory H2 database. Before the class runs, a local HttpServer on a free port
 * serves the pay, weixin-api and weixin-open paths. Each server URL and signing key is then set as
 * a system property named in SETTINGS, and all of them are cleared after the class. Each test
 * seeds its own user and lead with distinct ids and provinces, builds a session that holds the
 * user, then reads, buys or signs in. The join, md5 and xml helpers rebuild the two notice-signing
 * schemes so that notices with a right and a wrong signature can both be posted.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

import standin.PayHandler;
import standin.WeixinApiHandler;
import standin.WeixinOpenHandler;

/**
 * The database crm002 is shared with the other controller tests, and DB_CLOSE_DELAY=-1 keeps it
 * alive for the whole JVM, so rows from earlier tests remain; that is why every id, mobile and
 * province here belongs to one test only.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class ResourceControllerTest {

	/** The test's own signing keys, set as the settings. */
	private static final String ALIPAY_KEY = "res-test-alipay-key";

	private static final String WEIXIN_KEY = "res-test-weixin-key";

	private static final String[] SETTINGS = { "alipay_gateway_url", "weixin_pay_url", "weixin_api_url", "weixin_open_url", "alipay_key", "weixin_pay_key" };

	private static HttpServer server;

	/**
	 * Scheme, loopback host and chosen port with no trailing slash; each server path is appended
	 * to it.
	 */
	private static String base;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	private MockMvc mvc;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is only known after create,
		// so base must be built afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pay", new PayHandler());
		server.createContext("/weixin-api", new WeixinApiHandler());
		server.createContext("/weixin-open", new WeixinOpenHandler());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Ordered exactly as SETTINGS: the four server URLs, then the alipay and weixin keys that
		// the notice tests sign with.
		String[] values = { base + "/pay/alipay/gateway.do", base + "/pay/weixin/pay/unifiedorder", base + "/weixin-api", base + "/weixin-open",
				ALIPAY_KEY, WEIXIN_KEY };
		for (int i = 0; i < SETTINGS.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
	}

	@AfterClass
	public static void stopStandIns() {
		// Clearing the properties keeps these URLs and keys from reaching test classes that run
		// later in the same JVM.
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
		// stop(0) closes at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Before
	public void setUp() {
		// A fresh MockMvc is built for each test over the shared context, but the database is not
		// reset between tests.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void leadsFollowTheSettingWithContactsMasked() throws Exception {
		// The session only carries the user, so every request below is made as res-list.
		MockHttpSession session = login(addUser("res-list", "13700000001"));
		addLead("res-lead-list", "测试省甲");
		// Opening the resource page is what records the RESOURCE guide step, which the next line
		// checks as 1.
		mvc.perform(get("/resource").session(session)).andExpect(view().name("resource/index"));
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("SELECT step FROM b_user_guide WHERE user_id = 'res-list' AND guide_type = 'RESOURCE'", Integer.class));
		// Before any setting is saved, the answer asks the user to make one.
		mvc.perform(get("/resource/setting/get").session(session)).andExpect(content().string(containsString("\"needShowSet\":true")));
		// An update with neither industry nor province is refused; the next call shows that a
		// province alone is accepted.
		mvc.perform(post("/resource/setting/update").session(session)).andExpect(content().string(containsString("请选择行业和地区")));
		mvc.perform(post("/resource/setting/update").session(session).param("province", "测试省甲"))
				.andExpect(content().string(containsString("资源设置保存成功")));
		// Provinces differ per test, so after the setting only this lead matches and totalCount is
		// 1 even with other tests' leads in the table. Contacts come back masked: 13912345678
		// keeps its first three and last four digits as 139****5678, the email keeps one letter
		// before the domain, and the full number must not appear.
		mvc.perform(get("/resource/find").session(session)).andExpect(content().string(containsString("\"totalCount\":1")))
				.andExpect(content().string(containsString("res-lead-list"))).andExpect(content().string(containsString("139****5678")))
				.andExpect(content().string(containsString("z***@res.example.com"))).andExpect(content().string(not(containsString("13912345678"))));
		// The single-lead view masks the same way, and the full email local part must be absent.
		mvc.perform(get("/resource/get").session(session).param("resCustomerId", "res-lead-list"))
				.andExpect(content().string(containsString("139****5678"))).andExpect(content().string(not(containsString("zhang@"))));
		mvc.perform(get("/resource/infoTab").session(session).param("resCustomerId", "res-lead-list"))
				.andExpect(content().string(containsString("\"number\":1")));
	}

	@Test
	public void orderIsPaidOnlyByAlipayNoticeWithRightSignature() throws Exception {
		MockHttpSession session = login(addUser("res-ali", "13700000002"));
		addLead("res-lead-ali", "测试省乙");
		// addOrder asserts that the order was created and returns the new trade order id.
		String orderId = addOrder(session, "res-lead-ali");
		// Until payment, the page is marked unpaid, shows masked contacts and links both QR codes
		// as images under /images/.
		String page = mvc.perform(get("/resource/tradeOrder/pay").session(session).param("tradeOrderId", orderId))
				.andExpect(model().attribute("alipayQrCode", startsWith("/images/"))).andExpect(model().attribute("weixinQrCode", startsWith("/images/")))
				.andExpect(content().string(containsString("未支付"))).andExpect(content().string(containsString("139****5678")))
				.andReturn().getResponse().getContentAsString();
		// Cuts the first image path out of the HTML, from its /images/ start to the end of .jpg
		// (the +4 covers those four characters), then checks that the path is served as JPEG.
		String image = page.substring(page.indexOf("/images/"), page.indexOf(".jpg") + 4);
		assertEquals("image/jpeg", mvc.perform(get(image)).andReturn().getResponse().getContentType());

		// A TreeMap keeps the keys sorted; join also copies into its own TreeMap.
		Map<String, String> notice = new TreeMap<String, String>();
		// app_id comes from the running configuration and defaults to empty, and join leaves empty
		// values out of the signed string.
		notice.put("app_id", PropertyConfigurer.getString("alipay_app_id", ""));
		notice.put("notify_type", "trade_status_sync");
		notice.put("out_trade_no", orderId);
		// Alipay amounts are in yuan and weixin total_fee in fen, so 0.05 here and 5 in the weixin
		// test are the same sum, matching the price 5 that addLead stores.
		notice.put("total_amount", "0.05");
		notice.put("trade_no", "2015060121001004");
		notice.put("trade_status", "TRADE_SUCCESS");
		notice.put("sign_type", "MD5");
		// Alipay MD5 signing takes the sorted k=v pairs without sign and sign_type, followed
		// directly by the key with no separator; a wrong key must give fail and leave the order
		// unpaid.
		notice.put("sign", md5(join(notice, "sign_type") + "wrong-key"));
		assertEquals("fail", alipayNotice(notice));
		orderStatusIs(session, orderId, "UNPAID");
		// The earlier sign entry is still in the map, but join skips sign, so the new signature
		// covers the same string.
		notice.put("sign", md5(join(notice, "sign_type") + ALIPAY_KEY));
		assertEquals("success", alipayNotice(notice));
		orderStatusIs(session, orderId, "PAID");
		// Once the order is paid, the same page shows the full mobile and email.
		mvc.perform(get("/resource/tradeOrder/pay").session(session).param("tradeOrderId", orderId))
				.andExpect(content().string(containsString("13912345678"))).andExpect(content().string(containsString("zhang@res.example.com")));
		// A second order for a lead that was already bought is refused.
		mvc.perform(post("/resource/tradeOrder/addTradeOrder").session(session).param("resCustomerId", "res-lead-ali"))
				.andExpect(content().string(containsString("你已经购买过该资源客户")));
	}

	@Test
	public void weixinNoticeIsCheckedWithTheApiKey() throws Exception {
		MockHttpSession session = login(addUser("res-wxpay", "13700000003"));
		addLead("res-lead-wxpay", "测试省丙");
		String orderId = addOrder(session, "res-lead-wxpay");
		Map<String, String> notice = new TreeMap<String, String>();
		notice.put("appid", PropertyConfigurer.getString("weixin_pay_appid", ""));
		notice.put("mch_id", PropertyConfigurer.getString("weixin_pay_mch_id", ""));
		notice.put("nonce_str", "resnonce");
		notice.put("out_trade_no", orderId);
		notice.put("result_code", "SUCCESS");
		notice.put("return_code", "SUCCESS");
		notice.put("total_fee", "5");
		notice.put("transaction_id", "4200000001");
		// Weixin signing joins the sorted k=v pairs with &, adds &key= and the key, and takes the
		// MD5 in upper-case hex; sign is the excluded name, so only sign itself is dropped.
		String signed = join(notice, "sign") + "&key=";
		// A signature made with a wrong key gets a FAIL answer, and the order stays unpaid.
		mvc.perform(post("/resource/tradeOrder/weixinNotice").contentType("text/xml").content(xml(notice, md5(signed + "wrong").toUpperCase())))
				.andExpect(content().string(containsString("FAIL")));
		orderStatusIs(session, orderId, "UNPAID");
		mvc.perform(post("/resource/tradeOrder/weixinNotice").contentType("text/xml").content(xml(notice, md5(signed + WEIXIN_KEY).toUpperCase())))
				.andExpect(content().string(containsString("SUCCESS")));
		orderStatusIs(session, orderId, "PAID");
	}

	@Test
	public void wechatCallbackChecksStateAndLogsTheBoundUserIn() throws Exception {
		// The w_user row binds open id oResWx to res-wx, and the callback is expected to sign in
		// that bound user.
		addUser("res-wx", "13700000004");
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe, bind_user_id) VALUES ('w-res-wx', 'oResWx', TRUE, 'res-wx')");
		MockHttpSession refused = new MockHttpSession();
		String[] codeAndState = signIn(refused, "oResWx");
		// Appending x breaks the state. The controller's exception is not turned into a response,
		// so MockMvc rethrows it wrapped and getCause holds the controller's message; the session
		// must stay without a user.
		Exception e = assertThrows(Exception.class, () -> mvc.perform(get("/wechat/callback").session(refused).param("code", codeAndState[0])
				.param("state", codeAndState[1] + "x")));
		assertEquals("state参数无效", e.getCause().getMessage());
		assertNull(refused.getAttribute("PC_CURRENT_USER"));

		// A second, fresh session runs its own /wechat/login to get a new state; the matching
		// state redirects to / and stores the bound BUser under PC_CURRENT_USER.
		MockHttpSession session = new MockHttpSession();
		String[] granted = signIn(session, "oResWx");
		mvc.perform(get("/wechat/callback").session(session).param("code", granted[0]).param("state", granted[1])).andExpect(redirectedUrl("/"));
		assertEquals("res-wx", ((BUser) session.getAttribute("PC_CURRENT_USER")).getUserId());
	}

	/** /wechat/login, then the stand-in's QR page: the code and state. */
	private String[] signIn(MockHttpSession session, String openId) throws Exception {
		// The login endpoint answers with a redirect, and its target URL is read rather than
		// followed.
		String qrconnect = mvc.perform(get("/wechat/login").session(session)).andReturn().getResponse().getRedirectedUrl();
		// The expected app id and callback address are fixed here, so changing either setting
		// breaks this check.
		assertTrue(qrconnect, qrconnect.startsWith(base + "/weixin-open/connect/qrconnect?appid=wx-local-web&redirect_uri=http://localhost:8082/wechat/callback"));
		// state must be 32 lowercase hex characters, and the URL must end in the #wechat_redirect
		// fragment.
		assertTrue(qrconnect, qrconnect.matches(".*&state=[0-9a-f]{32}#wechat_redirect"));
		// The fragment is dropped and openid is appended, so the local /weixin-open handler
		// receives the open id to answer for.
		HttpURLConnection conn = (HttpURLConnection) new URL(qrconnect.replace("#wechat_redirect", "") + "&openid=" + openId).openConnection();
		// Redirects are not followed, so the handler's Location header stays readable.
		conn.setInstanceFollowRedirects(false);
		// Reading the header is what sends the request.
		String location = conn.getHeaderField("Location");
		// Location must carry code before &state=. The code is the text after code= (5 characters)
		// up to &state=, and the state is everything after &state= (7 characters), URL-decoded.
		return new String[] { location.substring(location.indexOf("code=") + 5, location.indexOf("&state=")),
				URLDecoder.decode(location.substring(location.indexOf("&state=") + 7), "UTF-8") };
	}

	private String addOrder(MockHttpSession session, String leadId) throws Exception {
		// Fails the test unless the creation message comes back; the id is read from
		// data.tradeOrderId.
		String answer = mvc.perform(post("/resource/tradeOrder/addTradeOrder").session(session).param("resCustomerId", leadId))
				.andExpect(content().string(containsString("订单生成成功"))).andReturn().getResponse().getContentAsString();
		return JSON.parseObject(answer).getJSONObject("data").getString("tradeOrderId");
	}

	private void orderStatusIs(MockHttpSession session, String orderId, String status) throws Exception {
		// Matches the exact JSON fragment whose data equals the status string, for example
		// "data":"PAID".
		mvc.perform(get("/resource/tradeOrder/getOrderStatus").session(session).param("tradeOrderId", orderId))
				.andExpect(content().string(containsString("\"data\":\"" + status + "\"")));
	}

	private void addLead(String id, String province) {
		// Each lead gets a fixed industry, price 5 and the current time, plus one contact whose id
		// is the lead id with -c; that contact's mobile and email are the values the masking
		// assertions look for.
		jdbcTemplate.update("INSERT INTO c_resource_customer (res_customer_id, customer_name, industry_type, province, price, create_time)"
				+ " VALUES (?, ?, 'IT互联网行业', ?, 5, ?)", id, id + "公司", province, new Timestamp(System.currentTimeMillis()));
		jdbcTemplate.update("INSERT INTO c_resource_contacts (res_contacts_id, res_customer_id, name, mobile, email) VALUES (?, ?, '张经理', '13912345678',"
				+ " 'zhang@res.example.com')", id + "-c", id);
	}

	/** Sorted k=v&k=v of the non-empty parameters but sign and the excluded one. */
	private static String join(Map<String, String> params, String excluded) {
		StringBuilder sb = new StringBuilder();
		// Copying into a new TreeMap sorts the keys whatever map is passed. For example, {c=3,
		// a=1, b=, sign=x} with sign_type excluded gives a=1&c=3; a null value would throw.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!"sign".equals(entry.getKey()) && !excluded.equals(entry.getKey()) && !entry.getValue().isEmpty()) {
				// The & separator goes before every pair except the first.
				sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		return sb.toString();
	}

	private static String md5(String text) throws Exception {
		// Returns the lowercase hex MD5 of the UTF-8 bytes; the weixin callers upper-case it.
		return DigestUtils.md5DigestAsHex(text.getBytes("UTF-8"));
	}

	private static String xml(Map<String, String> params, String sign) {
		StringBuilder xml = new StringBuilder("<xml>");
		// Elements follow the map's own iteration order, and each value is wrapped in CDATA; sign
		// is appended last, outside CDATA.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			xml.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue()).append("]]></").append(entry.getKey()).append(">");
		}
		return xml.append("<sign>").append(sign).append("</sign></xml>").toString();
	}

	private String alipayNotice(Map<String, String> notice) throws Exception {
		// Each notice entry becomes a form parameter, and the raw body, success or fail, is
		// returned.
		MockHttpServletRequestBuilder request = post("/resource/tradeOrder/alipayNotice");
		notice.forEach(request::param);
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	private BUser addUser(String userId, String mobile) {
		// The user is not an admin, has status 2 and gets account and company ids derived from its
		// id; no b_account row is created here.
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, FALSE, 2, ?)", userId, "a-" + userId, "c-" + userId, "c-" + userId, userId, mobile,
				new Timestamp(System.currentTimeMillis()));
		// The user is read back through the service, so the session holds the entity as the
		// application builds it.
		return userService.getEntityById(userId);
	}

	private MockHttpSession login(BUser user) {
		MockHttpSession session = new MockHttpSession();
		// PC_CURRENT_USER is the attribute the callback test checks for the signed-in user, so
		// putting a BUser there is the whole login.
		session.setAttribute("PC_CURRENT_USER", user);
		return session;
	}
}
