/*
 * MockMvc tests for the crawl and push pages, using the Spring MVC context and an in-memory H2
 * database in MySQL mode. A local HTTP server answering /crawl is started once per class and its
 * address is put in the crawle.url system property. The crawl tests check that results for a
 * customer are stored, recommended in order to the customer's charge user and listed as similar
 * companies. The push tests check that manual and selected pushes are created, listed and
 * exported.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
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
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.sun.net.httpserver.HttpServer;

import standin.CrawlHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm003;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class CustomerPushControllerTest {

	private static HttpServer server;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	private MockHttpSession admin;

	@BeforeClass
	public static void startCrawlTarget() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/crawl", new CrawlHandler());
		server.start();
		// The crawl URL is taken from this system property, pointing at the /crawl context just
		// created.
		System.setProperty("crawle.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/crawl");
	}

	@AfterClass
	public static void stopCrawlTarget() {
		// Clearing the property and stopping the server leaves no crawl target behind for later
		// test classes.
		System.clearProperty("crawle.url");
		server.stop(0);
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		AdminUser user = new AdminUser();
		user.setUserId("cp3admin");
		user.setUserName("cp3admin");
		user.setName("运营小王");
		admin = new MockHttpSession();
		admin.setAttribute("ADMIN_USER", user);
		// The user and WeChat binding are inserted only when missing, because the in-memory
		// database survives between tests and test classes.
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE user_id = 'cp3user'", Integer.class) == 0) {
			jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, company_name, name) VALUES (?, ?, ?, ?)",
					"cp3user", "cp3team", "推送测试团队", "推送负责人");
			jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, bind_user_id) VALUES (?, ?, ?)", "cp3wuser", "cp3-openid", "cp3user");
		}
	}

	private void customer(String id, String name, String chargeUserId) {
		// Each customer is in team cp3team in 上海 with create type PC, and its charge user name is
		// null when there is no charge user.
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, city, create_type, charge_user_id, charge_user_name,"
				+ " is_delete, create_time) VALUES (?, 'cp3team', ?, '上海', 'PC', ?, ?, FALSE, ?)", id, name, chargeUserId,
				chargeUserId == null ? null : "推送负责人", new Timestamp(System.currentTimeMillis()));
	}

	private JSONObject json(RequestBuilder request) throws Exception {
		return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	@Test
	public void crawlStoresResultsAndRecommendPushesToTheOwner() throws Exception {
		customer("cp3c1", "东方物流有限公司", "cp3user");
		// Without a customerId the crawl start answers with "error" as its content.
		assertEquals("error", json(get("/crawle/start").session(admin)).getString("content"));
		assertEquals("success", json(get("/crawle/start").session(admin).param("customerId", "cp3c1")).getString("type"));
		List<Map<String, Object>> results = jdbcTemplate.queryForList(
				"SELECT * FROM c_crawle_result WHERE for_customer_id = 'cp3c1' ORDER BY sort_no");
		// 两页共8家（“东方”“上海”各4家），与客户同名的一家不保存
		assertEquals(7, results.size());
		assertEquals("东方制造有限公司", results.get(0).get("CUSTOMER_NAME"));
		assertEquals("上海制造有限公司", results.get(1).get("CUSTOMER_NAME"));
		assertEquals("上海科技有限公司", results.get(6).get("CUSTOMER_NAME"));
		for (Map<String, Object> r : results) {
			assertFalse("东方物流有限公司".equals(r.get("CUSTOMER_NAME")));
			// Every saved result has a phone such as 021-12345678 and an address like 上海路12号.
			assertTrue(r.get("PHONE").toString().matches("0\\d+-\\d{8}"));
			assertTrue(r.get("ADDRESS").toString().matches("(东方|上海)路\\d+号"));
		}
		// 再抓一次不重复保存
		json(get("/crawle/start").session(admin).param("customerId", "cp3c1"));
		assertEquals(7, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_crawle_result WHERE for_customer_id = 'cp3c1'", Integer.class).intValue());

		// A recommendation creates a SYSTEM push of the first result by sort_no to the customer's
		// charge user, not yet collected (IS_GET false).
		assertEquals("success", json(get("/crawle/recommend").session(admin).param("customerId", "cp3c1")).getString("type"));
		Map<String, Object> push = jdbcTemplate.queryForMap("SELECT * FROM c_customer_push WHERE for_customer_id = 'cp3c1'");
		assertEquals("cp3user", push.get("FOR_USER_ID"));
		assertEquals(results.get(0).get("RESULT_ID"), push.get("RESULT_ID"));
		assertEquals("SYSTEM", push.get("PUSH_TYPE"));
		assertEquals(false, push.get("IS_GET"));

		// Fetching the push returns the recommended company's details.
		JSONObject got = json(get("/push/getPush").session(admin).param("id", push.get("PUSH_ID").toString())).getJSONObject("data");
		assertEquals(results.get(0).get("CUSTOMER_NAME"), got.getString("customerName"));
		// 同类公司：第一家已推送
		List<JSONObject> like = json(get("/push/findLikeResult").session(admin).param("id", push.get("PUSH_ID").toString()))
				.getJSONArray("data").toJavaList(JSONObject.class);
		// All seven stored results are listed, in the same order, with only the pushed one
		// flagged.
		assertEquals(7, like.size());
		assertTrue(like.get(0).getBooleanValue("isPush"));
		assertFalse(like.get(1).getBooleanValue("isPush"));
		// 下一次推荐取下一家
		json(get("/crawle/recommend").session(admin).param("customerId", "cp3c1"));
		assertEquals(results.get(1).get("RESULT_ID"), jdbcTemplate.queryForObject(
				"SELECT result_id FROM c_customer_push WHERE for_customer_id = 'cp3c1' ORDER BY push_time DESC LIMIT 1", String.class));
	}

	@Test
	public void pushCustomerAndExportRows() throws Exception {
		mvc.perform(get("/push").session(admin)).andExpect(view().name("push/push"))
				.andExpect(content().string(containsString("name=\"pushStatus\"")));
		customer("cp3c2", "北辰物流有限公司", "cp3user");
		customer("cp3c2x", "无负责人有限公司", null);
		// forUserId "someone-else" is ignored; the push goes to the customer's charge user, as the
		// next assertions show.
		JSONObject answer = json(post("/push/pushCustomer").session(admin).param("forCustomerId", "cp3c2")
				.param("customerName", "南湖电子有限公司").param("phone", "021-12345678").param("forUserId", "someone-else"));
		assertEquals("推送成功", answer.getString("content"));
		String pushId = answer.getJSONObject("data").getString("pushId");
		Map<String, Object> push = jdbcTemplate.queryForMap("SELECT * FROM c_customer_push WHERE push_id = ?", pushId);
		assertEquals("cp3user", push.get("FOR_USER_ID"));
		assertEquals("南湖电子有限公司", push.get("CUSTOMER_NAME"));
		// The push user name comes from the admin in the session.
		assertEquals("运营小王", push.get("PUSH_USER_NAME"));
		// 没有负责人的客户不推送
		assertNull(json(post("/push/pushCustomer").session(admin).param("forCustomerId", "cp3c2x").param("customerName", "某公司"))
				.get("data"));

		// The filters combine team name, pushStatus 1, create type PC and a start date long past,
		// so the new push appears and the customer with no charge user does not.
		JSONObject page = json(get("/push/find").session(admin).param("companyName", "推送测试团队").param("pushStatus", "1")
				.param("createType", "PC").param("startTime", "2000-01-01")).getJSONObject("data");
		List<JSONObject> rows = page.getJSONArray("list").toJavaList(JSONObject.class);
		assertTrue(rows.stream().anyMatch(r -> pushId.equals(r.getString("pushId")) && "cp3c2".equals(r.getString("customerId"))));
		assertTrue(rows.stream().noneMatch(r -> "cp3c2x".equals(r.getString("customerId"))));

		byte[] xls = mvc.perform(get("/push/exportExcel").session(admin).param("companyName", "推送测试团队").param("pushStatus", "1"))
				.andReturn().getResponse().getContentAsByteArray();
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			Sheet sheet = book.getSheet("客户信息");
			// The export sheet is named 客户信息 and has eleven columns.
			assertEquals(11, sheet.getRow(0).getLastCellNum());
			assertEquals("客户名称", sheet.getRow(0).getCell(0).getStringCellValue());
			Row row = null;
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				// Other tests may add rows for the same team, so the row is found by customer
				// name, and the last match is kept.
				if ("北辰物流有限公司".equals(sheet.getRow(i).getCell(0).getStringCellValue())) {
					row = sheet.getRow(i);
				}
			}
			assertEquals("推送负责人", row.getCell(3).getStringCellValue());
			assertEquals("推送测试团队", row.getCell(4).getStringCellValue());
			assertEquals(pushId, row.getCell(6).getStringCellValue());
			// Column 8 shows the collected flag as text, false for a new push; column 9 the charge
			// user's WeChat openid and column 10 the create type.
			assertEquals("false", row.getCell(8).getStringCellValue());
			assertEquals("cp3-openid", row.getCell(9).getStringCellValue());
			assertEquals("PC", row.getCell(10).getStringCellValue());
		}
	}

	@Test
	public void selectedResultIsPreviewedThenPushed() throws Exception {
		customer("cp3c3", "西山实业有限公司", "cp3user");
		// The crawl result is inserted directly, so this test does not depend on the crawl server.
		jdbcTemplate.update("INSERT INTO c_crawle_result (result_id, company_id, for_customer_id, customer_name, contacts_name, phone, sort_no,"
				+ " is_delete) VALUES ('cp3r1', 'cp3team', 'cp3c3', '西山制造有限公司', '李经理', '010-87654321', 1, FALSE)");
		JSONObject preview = json(get("/push/getSelectedPush").session(admin).param("selectedId", "cp3r1")).getJSONObject("data");
		assertEquals("西山制造有限公司", preview.getString("customerName"));
		assertEquals("cp3user", preview.getString("forUserId"));
		// Previewing a selected result builds the push details without storing a push.
		assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_customer_push WHERE for_customer_id = 'cp3c3'", Integer.class).intValue());

		JSONObject answer = json(get("/push/pushSelected").session(admin).param("resultId", "cp3r1"));
		assertEquals("推送成功", answer.getString("content"));
		Map<String, Object> push = jdbcTemplate.queryForMap("SELECT * FROM c_customer_push WHERE for_customer_id = 'cp3c3'");
		assertEquals("cp3r1", push.get("RESULT_ID"));
		assertEquals("李经理", push.get("CONTACTS_NAME"));
		// A push from a chosen result is marked PERSON, unlike the SYSTEM pushes from recommend.
		assertEquals("PERSON", push.get("PUSH_TYPE"));
		// An unknown resultId yields no data and no push.
		assertNull(json(get("/push/pushSelected").session(admin).param("resultId", "cp3-none")).get("data"));
	}
}
