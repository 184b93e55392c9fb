/*
 * MockMvc tests for the admin pages: admin accounts and login, the visit and company reports, the
 * team user list, weekly action counts and user operations, plus their xls exports. They run
 * against the full Spring MVC context over an in-memory H2 database in MySQL mode. setUp seeds
 * three users in two teams, visit logs, a WeChat binding, a customer and logins once. Each test
 * then checks JSON pages, rendered views and the first sheet of each exported workbook against
 * those fixed rows.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.AdminUser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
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
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm003;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class AdminReportsControllerTest {

	/**
	 * Static, so the seed rows are inserted only once across all tests in this JVM; the database
	 * keeps them because DB_CLOSE_DELAY=-1 leaves the in-memory database open between connections.
	 */
	private static boolean stored;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	private MockHttpSession session;

	@Before
	public void setUp() {
		// A new MockMvc for each test, built on the shared web application context.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		AdminUser admin = new AdminUser();
		admin.setUserId("ar-admin");
		admin.setUserName("ar-admin");
		admin.setName("运营小王");
		// The session carries an AdminUser under ADMIN_USER, the attribute
		// BaseController.getCurrentUser reads, so actions done with it record "运营小王" as the
		// operator.
		session = new MockHttpSession();
		session.setAttribute("ADMIN_USER", admin);
		if (stored) {
			return;
		}
		stored = true;
		// 团队AR甲（创建人ar-u1，成员ar-u2）和AR乙（ar-u3）
		addUser("ar-u1", "ar-c1", "AR甲团队", "甲管理员", "PC_REG", "2001-02-03 09:00:00");
		addUser("ar-u2", "ar-c1", "AR甲团队", "甲成员", "ADMIN_ADD", "2001-02-05 09:00:00");
		addUser("ar-u3", "ar-c2", "AR乙团队", "乙管理员", "DINGTALK_REG", "2001-03-01 09:00:00");
		jdbcTemplate.update("INSERT INTO log_visit (id, ip, sessionid, time_in) VALUES ('ar-v1', '10.0.0.1', 'ar-s1', TIMESTAMP '2001-02-03 10:00:00'),"
				+ " ('ar-v2', '10.0.0.1', 'ar-s1', TIMESTAMP '2001-02-03 10:05:00'), ('ar-v3', '10.0.0.2', 'ar-s2', TIMESTAMP '2001-02-03 11:00:00')");
		// Only ar-u1 is bound to a subscribed WeChat user, which the hasWeixin filter and the team
		// list's openid rely on.
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe, bind_user_id) VALUES ('ar-w1', 'ar-open-1', TRUE, 'ar-u1')");
		// The customer is charged to and created by ar-u2, so only ar-u2 counts as having a
		// customer and gets a "new customer" activity this week.
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, create_user_id, create_time)"
				+ " VALUES ('ar-k1', 'ar-c1', 'AR客户', 'ar-u2', 'ar-u2', CURRENT_TIMESTAMP)");
		// Two logins for ar-u1 stamped now give a login count of 2, zero inactive days and two
		// actions in the current week.
		jdbcTemplate.update("INSERT INTO b_user_login_log (user_id, ip, login_time) VALUES ('ar-u1', '10.0.0.9', CURRENT_TIMESTAMP),"
				+ " ('ar-u1', '10.0.0.9', CURRENT_TIMESTAMP)");
	}

	private void addUser(String userId, String companyId, String companyName, String name, String source, String createTime) {
		// The mobile is built from the id after its first four characters, e.g. "ar-u1" gives
		// "13910000000"; ADMIN_ADD users are stored as non-admin members and all others as admins,
		// every user with status 2.
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, company_name, name, mobile, is_admin, status, source, role_name, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, ?, 2, ?, ?, ?)", userId, companyId, companyName, name, "139" + userId.substring(4) + "0000000",
				"ADMIN_ADD".equals(source) ? false : true, source, "ADMIN_ADD".equals(source) ? "成员" : "管理员", java.sql.Timestamp.valueOf(createTime));
	}

	private JSONObject json(RequestBuilder request) throws Exception {
		// Decodes the body as UTF-8 so the Chinese messages compare correctly.
		return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	private JSONObject page(RequestBuilder request) throws Exception {
		// List endpoints wrap their page (list, totalCount) in the "data" field.
		return json(request).getJSONObject("data");
	}

	private Sheet excel(RequestBuilder request) throws Exception {
		byte[] xls = mvc.perform(request).andReturn().getResponse().getContentAsByteArray();
		// Reads the exported bytes as an old-format HSSF workbook and returns its first sheet.
		return new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
	}

	private Row rowOf(Sheet sheet, int column, String value) {
		// Starts at 1 because row 0 holds the column titles; getLastRowNum is the last row index,
		// so it is included.
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			if (value.equals(sheet.getRow(i).getCell(column).getStringCellValue())) {
				return sheet.getRow(i);
			}
		}
		// Fails the test when no data row has the value in that column.
		throw new AssertionError(value + " not exported");
	}

	@Test
	public void adminIsAddedOnceAndLogsIn() throws Exception {
		mvc.perform(get("/manage")).andExpect(view().name("/manage/manage")).andExpect(content().string(containsString("/manage/addAdmin")));
		// The first add succeeds and a second add with the same user name is refused with
		// "该账号已存在".
		assertEquals("success", json(post("/manage/addAdmin").param("userName", "ar-boss").param("password", "pw123").param("name", "老板")).getString("type"));
		assertEquals("该账号已存在", json(post("/manage/addAdmin").param("userName", "ar-boss").param("password", "x").param("name", "别人")).getString("content"));
		// The password is stored as the MD5 hex digest of its UTF-8 bytes.
		assertEquals(DigestUtils.md5DigestAsHex("pw123".getBytes(StandardCharsets.UTF_8)),
				jdbcTemplate.queryForObject("SELECT password FROM admin_user WHERE user_name = 'ar-boss'", String.class));
		String admins = mvc.perform(get("/manage/findAdminUser").param("pageSize", "100")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// The admin list JSON must not expose a password field at all.
		assertFalse(admins.contains("password"));
		assertTrue(admins.contains("ar-boss"));

		mvc.perform(get("/login")).andExpect(view().name("login/login_main"));
		MockHttpSession login = new MockHttpSession();
		assertEquals("用户名或密码错误", json(post("/login/doLogin").session(login).param("userName", "ar-boss").param("password", "wrong")).getString("content"));
		// A failed login leaves no ADMIN_USER in the session.
		assertEquals(null, login.getAttribute("ADMIN_USER"));
		assertEquals("success", json(post("/login/doLogin").session(login).param("userName", "ar-boss").param("password", "pw123")).getString("type"));
		assertEquals("老板", ((AdminUser) login.getAttribute("ADMIN_USER")).getName());
		mvc.perform(get("/login/exit").session(login)).andExpect(view().name("login/login_main"));
		// Logging out invalidates the whole session, not only the attribute.
		assertTrue(login.isInvalid());
	}

	@Test
	public void visitLogAndCompaniesAreReportedAndExported() throws Exception {
		mvc.perform(get("/admin")).andExpect(view().name("log/log"));
		JSONArray days = page(get("/admin/logReport").param("startDate", "2001-02-03").param("endDate", "2001-02-03")).getJSONArray("list");
		assertEquals(1, days.size());
		JSONObject day = days.getJSONObject(0);
		assertEquals(3, day.getIntValue("pvNum"));
		assertEquals(2, day.getIntValue("uvNum"));
		assertEquals(2, day.getIntValue("ipNum"));
		// regNum is 1 because only ar-u1 was created on 2001-02-03.
		assertEquals(1, day.getIntValue("regNum"));
		JSONObject companies = page(get("/admin/findCompany").param("startDate", "2001-02-01").param("endDate", "2001-02-28"));
		// Counted per team: ar-u1 and ar-u2 are both in AR甲团队, and AR乙团队 was created in March,
		// outside the window.
		assertEquals(1, companies.getIntValue("totalCount"));
		assertEquals("AR甲团队", companies.getJSONArray("list").getJSONObject(0).getString("companyName"));

		mvc.perform(get("/corporation")).andExpect(view().name("corporation/corporation_index"));
		// startNum 2 keeps only teams with at least two members, so AR乙团队 with one member drops
		// out.
		JSONObject big = page(get("/corporation/find").param("companyName", "AR").param("startNum", "2"));
		assertEquals(1, big.getIntValue("totalCount"));
		JSONObject team = big.getJSONArray("list").getJSONObject(0);
		assertEquals("甲管理员", team.getString("createByName"));
		assertEquals(2, team.getIntValue("totalUser"));
		// With only an end date in late 2001, both AR teams qualify.
		assertEquals(2, page(get("/corporation/find").param("companyName", "AR").param("endTime", "2001-12-31")).getIntValue("totalCount"));
		Sheet sheet = excel(get("/corporation/exportExcel").param("companyName", "AR"));
		// Last row index 2 means the title row plus one row per AR team.
		assertEquals(2, sheet.getLastRowNum());
		assertEquals("团队人数", sheet.getRow(0).getCell(3).getStringCellValue());
		Row row = rowOf(sheet, 0, "AR乙团队");
		// Columns used here: 0 team name, 2 registration source, 3 member count written as text, 4
		// the creator's name.
		assertEquals("DINGTALK_REG", row.getCell(2).getStringCellValue());
		assertEquals("1", row.getCell(3).getStringCellValue());
		assertEquals("乙管理员", row.getCell(4).getStringCellValue());
	}

	@Test
	public void usersAreListedWithRemarkAndExported() throws Exception {
		mvc.perform(get("/team")).andExpect(view().name("team/team_index"));
		// hasWeixin=true keeps only users bound to a WeChat account, which is ar-u1 alone.
		JSONObject bound = page(get("/team/find").param("companyName", "AR").param("hasWeixin", "true"));
		assertEquals(1, bound.getIntValue("totalCount"));
		assertEquals("ar-open-1", bound.getJSONArray("list").getJSONObject(0).getString("wopenid"));
		// hasCustomer=false leaves ar-u1 and ar-u3, as ar-u2 is in charge of ar-k1.
		assertEquals(2, page(get("/team/find").param("companyName", "AR").param("hasCustomer", "false")).getIntValue("totalCount"));
		// The remark is set twice; the follow-up assertions check that the second value replaces
		// the first instead of adding another admin_ext_user row.
		json(post("/team/updateExtUser").param("userId", "ar-u2").param("remark", "重点跟进"));
		assertEquals("更新成功", json(post("/team/updateExtUser").param("userId", "ar-u2").param("remark", "已联系")).getString("content"));
		assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM admin_ext_user WHERE user_id = 'ar-u2'", Integer.class).intValue());
		Sheet sheet = excel(get("/team/exportExcel").param("companyName", "AR").param("hasCustomer", "true"));
		assertEquals(1, sheet.getLastRowNum());
		assertEquals("甲成员", sheet.getRow(1).getCell(2).getStringCellValue());
		// Column 7 shows the has-customer flag as text and column 9 the latest remark.
		assertEquals("true", sheet.getRow(1).getCell(7).getStringCellValue());
		assertEquals("已联系", sheet.getRow(1).getCell(9).getStringCellValue());
	}

	@Test
	public void weeklyActionsAreCountedAndExported() throws Exception {
		Calendar now = Calendar.getInstance();
		// Week numbers follow the default Calendar locale, the same Calendar the page is expected
		// to use for WEEK_OF_YEAR.
		int week = now.get(Calendar.WEEK_OF_YEAR);
		mvc.perform(get("/userAction")).andExpect(view().name("action/action_index")).andExpect(model().attribute("WEEK_OF_YEAR", week))
				.andExpect(content().string(containsString("本周为第" + week + "周")));
		// Late December can already be week 1 of the next year; the steps below are skipped then.
		if (now.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
			return; // 年底的这几天算作第53周，不在52周的导出中
		}
		JSONObject actions = page(get("/userAction/find").param("companyName", "AR甲"));
		assertEquals(2, actions.getIntValue("totalCount"));
		for (Object o : actions.getJSONArray("list")) {
			JSONObject action = (JSONObject) o;
			// In the current week ar-u1 has two logins and ar-u2 one new customer, so the weekNN
			// entry is 2 and 1.
			assertEquals("ar-u1".equals(action.getString("userId")) ? 2 : 1, action.getJSONObject("weekMap").getIntValue("week" + week));
		}
		Sheet sheet = excel(get("/userAction/exportExcel").param("companyName", "AR").param("name", "甲管理员"));
		assertEquals(1, sheet.getLastRowNum());
		// Week columns start after four fixed columns, so week n sits at index 4 + n, e.g. 第52周 at
		// 56.
		assertEquals("第52周", sheet.getRow(0).getCell(4 + 52).getStringCellValue());
		// Row 1 is 甲管理员, whose two logins this week show as "2".
		assertEquals("2", sheet.getRow(1).getCell(4 + week).getStringCellValue());
	}

	@Test
	public void operationsCountRecallDropAndReactivate() throws Exception {
		mvc.perform(get("/userOperation")).andExpect(view().name("operation/operation_index"));
		assertNotNull(json(get("/userOperation/count")).getString("data"));
		JSONObject users = page(get("/userOperation/find").param("companyName", "AR"));
		assertEquals(3, users.getIntValue("totalCount"));
		JSONObject u1 = page(get("/userOperation/find").param("name", "甲管理员")).getJSONArray("list").getJSONObject(0);
		assertEquals(2, u1.getIntValue("loginCount"));
		// The latest activity is a login from setUp, so the message ends with 登录 and no days are
		// counted as inactive.
		assertEquals(true, u1.getString("lastActiveMsg").endsWith("登录"));
		assertEquals(0, u1.getIntValue("unActiveDay"));
		JSONArray active = json(get("/userOperation/findUserActive").param("userId", "ar-u2")).getJSONArray("data");
		assertEquals("新建客户【AR客户】", active.getJSONObject(0).getString("activeMsg"));

		// Recall records are created by the session's admin, which becomes the createByName
		// checked next.
		mvc.perform(post("/userOperation/addRecallRecord").session(session).param("userId", "ar-u3").param("recallType", "电话").param("content", "回访"));
		JSONArray recalls = json(get("/userOperation/findRecallRecord").param("userId", "ar-u3").param("recallCreateType", "person")).getJSONArray("data");
		assertEquals(1, recalls.size());
		assertEquals("运营小王", recalls.getJSONObject(0).getString("createByName"));

		// Dropping a user records the session admin as dropByName and marks the user dead for the
		// isDeadUser filter.
		mvc.perform(post("/userOperation/drop").session(session).param("userId", "ar-u3"));
		JSONObject dropped = page(get("/userOperation/find").param("companyName", "AR").param("isDeadUser", "true"));
		assertEquals(1, dropped.getIntValue("totalCount"));
		assertEquals("运营小王", dropped.getJSONArray("list").getJSONObject(0).getString("dropByName"));
		// The dropped user's last recall message ends with the operator, recall type and content.
		assertEquals(true, dropped.getJSONArray("list").getJSONObject(0).getString("lastRecallMsg").endsWith("运营小王：电话 回访"));
		mvc.perform(post("/userOperation/reactivated").param("userId", "ar-u3"));
		// Reactivation clears the dead flag, so the isDeadUser filter finds nobody.
		assertEquals(0, page(get("/userOperation/find").param("companyName", "AR").param("isDeadUser", "true")).getIntValue("totalCount"));
		// Only ar-u3 was created on 2001-03-01, so a one-day range on that date matches one user.
		assertEquals(1, page(get("/userOperation/find").param("companyName", "AR").param("startTime", "2001-03-01").param("endTime", "2001-03-01"))
				.getIntValue("totalCount"));

		Sheet sheet = excel(get("/userOperation/exportExcel").param("companyName", "AR"));
		assertEquals(3, sheet.getLastRowNum());
		// Column 14 is the dropped flag; ar-u3 reads "false" after reactivation.
		assertEquals("是否放弃", sheet.getRow(0).getCell(14).getStringCellValue());
		assertEquals("false", rowOf(sheet, 2, "乙管理员").getCell(14).getStringCellValue());
		// An export with no matching rows answers with a 没有数据 message instead of a workbook.
		mvc.perform(get("/userOperation/exportExcel").param("companyName", "没有这个团队")).andExpect(content().string(containsString("没有数据")));
	}
}
