/*
 * Tests the report module, bulk SMS and global search with MockMvc, as a logged-in admin.
 * Customers, contacts and opportunities are inserted straight into their tables under a
 * test-specific company. The login helper puts the user into the session as PC_CURRENT_USER
 * without going through the login flow. The report test checks counting and Excel export scoped to
 * the user's company, the SMS test tracks the count returned by getSmsUseCount, and the search
 * test checks per-module hit counts.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;

import java.io.ByteArrayInputStream;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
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

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class ReportSearchControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void moduleReportIsPagedAndExported() throws Exception {
		MockHttpSession session = login("rs-report", "c-rs-report");
		addCustomer("rs-c1", "c-rs-report", "rs-report", "报表客户甲");
		addCustomer("rs-c2", "c-rs-report", "rs-report", "报表客户乙");
		// The third customer belongs to another company and must not appear in counts or exports.
		addCustomer("rs-c3", "c-rs-other", "rs-other", "别的团队客户");
		mvc.perform(get("/report").session(session).param("moduleType", "customer")).andExpect(view().name("report/report_index"));
		// findReport takes a JSON body and counts two customers, the two belonging to this
		// company.
		mvc.perform(post("/report/findReport").session(session).contentType(MediaType.APPLICATION_JSON)
				.content("{\"reportFilter\":{\"moduleType\":\"customer\"}}")).andExpect(content().string(containsString("\"totalCount\":2")));
		// An unknown moduleType gets the module-not-found message.
		mvc.perform(get("/report/getFilter").session(session).param("moduleType", "nothing")).andExpect(content().string(containsString("模块不存在")));
		// exportExcel reads the filter from request parameters in reportFilter.moduleType form,
		// unlike the JSON body findReport takes, and answers with an XLS workbook.
		byte[] xls = mvc.perform(get("/report/exportExcel").session(session).param("reportFilter.moduleType", "customer")).andReturn().getResponse()
				.getContentAsByteArray();
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		// getLastRowNum is zero-based, so 2 means three rows: the header and this company's two
		// customers.
		assertEquals(2, sheet.getLastRowNum());
		assertEquals("客户名称", sheet.getRow(0).getCell(0).getStringCellValue());
		// Adds a contact to the first customer so the export with related contacts has a row to
		// show.
		jdbcTemplate.update("INSERT INTO c_contacts (contacts_id, company_id, customer_id, customer_name, name, charge_user_id, create_time)"
				+ " VALUES ('rs-k1', 'c-rs-report', 'rs-c1', '报表客户甲', '报表联系人', 'rs-report', CURRENT_TIMESTAMP)");
		xls = mvc.perform(get("/report/exportExcel").session(session).param("reportFilter.moduleType", "customer")
				.param("reportFilter.relatedModuleType", "contacts")).andReturn().getResponse().getContentAsByteArray();
		sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		// With contacts as the related module, row 1 starts with the contact's name.
		assertEquals("报表联系人", sheet.getRow(1).getCell(0).getStringCellValue());
	}

	@Test
	public void smsIsSentToGoodNumbersAndCounted() throws Exception {
		MockHttpSession session = login("rs-sms", "c-rs-sms");
		// The count starts at 30. After sending to three numbers, of which the five-digit one
		// fails, it drops by the two successful sends: 30 - 2 = 28.
		mvc.perform(get("/report/getSmsUseCount").session(session)).andExpect(content().string(containsString("\"data\":30")));
		// Numbers with and without the 86 prefix both succeed, while 12345 fails.
		mvc.perform(post("/report/sendSms").session(session).param("mobiles", "13900000001", "8613900000002", "12345").param("content", "年底促销"))
				.andExpect(content().string(containsString("共3个号码，2条发送成功，1条发送失败")));
		mvc.perform(get("/report/getSmsUseCount").session(session)).andExpect(content().string(containsString("\"data\":28")));
		// Empty content is refused.
		mvc.perform(post("/report/sendSms").session(session).param("mobiles", "13900000001").param("content", ""))
				.andExpect(content().string(containsString("发送内容为空")));
	}

	@Test
	public void searchCountsEachModule() throws Exception {
		MockHttpSession session = login("rs-search", "c-rs-search");
		addCustomer("rs-c9", "c-rs-search", "rs-search", "星河重工");
		jdbcTemplate.update("INSERT INTO c_opportunity (opportunity_id, company_id, customer_id, project, charge_user_id, create_time)"
				+ " VALUES ('rs-o1', 'c-rs-search', 'rs-c9', '星河重工二期', 'rs-search', CURRENT_TIMESTAMP)");
		// Counts come back as strings per module: the customer and the opportunity both match the
		// key, and no contacts do.
		mvc.perform(get("/search/findModuleNum").session(session).param("key", "星河")).andExpect(content().string(containsString("\"customer\":\"1\"")))
				.andExpect(content().string(containsString("\"opportunity\":\"1\""))).andExpect(content().string(containsString("\"contacts\":\"0\"")));
		mvc.perform(get("/search/searchOpportunity").session(session).param("key", "星河")).andExpect(content().string(containsString("星河重工二期")));
		// The search page passes the key on to searchService in percent-encoded form.
		mvc.perform(get("/search").session(session).param("key", "星河")).andExpect(content().string(containsString("searchService?key=%E6%98%9F%E6%B2%B3")));
		// An empty key gives hasResult no.
		mvc.perform(get("/search/findModuleNum").session(session).param("key", "")).andExpect(content().string(containsString("\"hasResult\":\"no\"")));
	}

	/**
	 * Inserts a customer in companyId, owned by owner, with no other fields set.
	 */
	private void addCustomer(String id, String companyId, String owner, String name) {
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, create_time) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)",
				id, companyId, name, owner);
	}

	/**
	 * Always creates an admin with status 2 and the mobile set to the userId, then puts the loaded
	 * BUser under PC_CURRENT_USER.
	 */
	private MockHttpSession login(String userId, String companyId) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, TRUE, 2, CURRENT_TIMESTAMP)", userId, "a-" + userId, companyId, companyId, userId, userId);
		BUser user = userService.getById(userId);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("PC_CURRENT_USER", user);
		return session;
	}
}
