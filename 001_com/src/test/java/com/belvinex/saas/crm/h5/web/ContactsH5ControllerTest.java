/*
 * Integration tests for the H5 contacts controller. They run MockMvc requests against the shared
 * in-memory H2 database and check reply text, JSON data, spreadsheets and table rows. Each test
 * creates its own users, customers and contacts with distinct ct- ids through JDBC. session()
 * stores a WeChat user loaded by open id together with a hand-built non-admin team user. The tests
 * cover editing, transfer and deletion of a contact under a customer, tasks and tags, template
 * import and export, the resource path setting, and refusal of access to another team or an
 * unpermitted teammate.
 */
package com.belvinex.saas.crm.h5.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IWeixinUserService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Uses the same database URL and configuration as the visit-report tests, so rows from both
 * classes share the tables; ids here carry a ct- prefix.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class ContactsH5ControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IWeixinUserService weixinUserService;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// No shared seed data: each test inserts what it needs, with ids used only once.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void contactUnderCustomerIsListedEditedTransferredAndDeleted() throws Exception {
		MockHttpSession a = session("ct-a1", "ct-teamA", "甲一");
		MockHttpSession a2 = session("ct-a2", "ct-teamA", "甲二");
		// The customer's charge user is ct-a1, the session user a, so a may add contacts under it.
		customer("ct-cust1", "ct-teamA", "联络测试公司", "ct-a1");
		mvc.perform(post("/h5/contacts/add").session(a).param("name", "张联系").param("customerId", "ct-cust1").param("customerName", "联络测试公司")
				.param("mobile", "13900000001")).andExpect(content().string(containsString("添加联系人【张联系】成功")));
		// The lookup requires exactly one contact with this name in the whole database.
		String id = contactsId("张联系");
		mvc.perform(get("/h5/contacts/findByCustomerAndName").session(a).param("customerId", "ct-cust1"))
				.andExpect(content().string(containsString("张联系")));
		mvc.perform(get("/h5/contacts/detail").session(a).param("contactsId", id)).andExpect(content().string(containsString("联络测试公司")));
		mvc.perform(post("/h5/contacts/update").session(a).param("contactsId", id).param("name", "张联系改").param("mobile", "13900000002"))
				.andExpect(content().string(containsString("编辑联系人【张联系改】成功")));
		// A transfer to ct-b1, outside ct-teamA, is refused with the same-team message.
		mvc.perform(post("/h5/contacts/changeCharge").session(a).param("dataId", id).param("toUserId", "ct-b1"))
				.andExpect(content().string(containsString("只能选择本团队的成员")));
		mvc.perform(post("/h5/contacts/changeCharge").session(a).param("dataId", id).param("toUserId", "ct-a2"))
				.andExpect(content().string(containsString("转移联系人【张联系改】成功")));
		// The transfer copies the new charge user's name from that user's b_user row.
		assertEquals("甲二", jdbcTemplate.queryForObject("SELECT charge_user_name FROM c_contacts WHERE contacts_id = ?", String.class, id));
		// After the transfer the new charge user a2 may delete the contact, and the customer tab
		// no longer lists it.
		mvc.perform(post("/h5/contacts/delete").session(a2).param("ids", id)).andExpect(content().string(containsString("删除联系人【张联系改】成功")));
		mvc.perform(get("/h5/contacts/findTab").session(a).param("type", "customer").param("dataId", "ct-cust1"))
				.andExpect(content().string(not(containsString("张联系"))));
	}

	@Test
	public void taskIsFinishedAndTagIsAddedOnce() throws Exception {
		MockHttpSession a = session("ct-a3", "ct-teamA", "甲三");
		contact("ct-c2", "ct-teamA", "李任务", "ct-a3");
		// The task time is already past, so the task would count as overdue if it were not
		// finished.
		mvc.perform(post("/h5/contacts/createTask").session(a).param("contactsId", "ct-c2").param("task", "回访").param("taskTime", "2020-01-01"))
				.andExpect(content().string(containsString("创建任务【回访】成功")));
		String taskId = jdbcTemplate.queryForObject("SELECT task_id FROM c_contacts_task WHERE contacts_id = 'ct-c2'", String.class);
		mvc.perform(post("/h5/contacts/finishTask").session(a).param("id", taskId)).andExpect(content().string(containsString("已修改任务为已完成")));
		// After finishing, the task appears under finishedTask and overdueTask is empty.
		JSONObject tasks = data(mvc.perform(get("/h5/contacts/findTask").session(a).param("dataId", "ct-c2")).andReturn().getResponse()
				.getContentAsString());
		assertEquals("回访", tasks.getJSONArray("finishedTask").getJSONObject(0).getString("task"));
		assertEquals(0, tasks.getJSONArray("overdueTask").size());
		// Tags are unique per contact: adding the same tag again reports that it already exists.
		mvc.perform(post("/h5/contacts/addContactsTag").session(a).param("dataId", "ct-c2").param("tag", "重要"))
				.andExpect(content().string(containsString("添加标签【重要】成功")));
		mvc.perform(post("/h5/contacts/addContactsTag").session(a).param("dataId", "ct-c2").param("tag", "重要"))
				.andExpect(content().string(containsString("标签【重要】已存在")));
		mvc.perform(get("/h5/contacts/findContactsTag").session(a).param("dataId", "ct-c2")).andExpect(content().string(containsString("重要")));
	}

	@Test
	public void filledTemplateIsImportedAndExported() throws Exception {
		MockHttpSession s = session("ct-i1", "ct-teamI", "丙导");
		// The downloaded template is an .xls workbook; the rows are filled into its first sheet.
		byte[] template = mvc.perform(get("/h5/contacts/downloadTemplate").session(s)).andReturn().getResponse().getContentAsByteArray();
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(template));
		Sheet sheet = book.getSheetAt(0);
		// The first row fills nine columns in template order. The second has a blank name and only
		// a company, so the import rejects it.
		String[][] rows = { { "王导入", "导入公司甲", "中国", "浙江", "杭州", "文一路1号", "销售部", "经理", "13900000003" }, { "", "导入公司甲" } };
		for (int r = 0; r < rows.length; r++) {
			// Writing from index 1 keeps the template's header row 0.
			Row row = sheet.createRow(r + 1);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		book.close();
		mvc.perform(multipart("/h5/contacts/importExcel").file(new MockMultipartFile("importFile", "c.xls", "application/vnd.ms-excel", out.toByteArray()))
				.session(s)).andExpect(content().string(containsString("success")));
		// The import is expected to have finished by the time progress is read, with one success
		// and one error.
		JSONObject progress = data(mvc.perform(get("/h5/contacts/importProgress").session(s)).andReturn().getResponse().getContentAsString());
		assertEquals(true, progress.getBoolean("finished"));
		assertEquals(1, progress.getIntValue("success"));
		// The error is for the blank-name row at index 2, reported as row 3 because rows count
		// from 1.
		assertTrue(progress.getJSONArray("errors").getString(0).startsWith("第3行"));
		// The imported city is stored on the customer created for the team, which has only this
		// one customer.
		assertEquals("杭州", jdbcTemplate.queryForObject("SELECT city FROM c_customer WHERE company_id = 'ct-teamI'", String.class));

		byte[] export = mvc.perform(get("/h5/contacts/exportExcel").session(s)).andReturn().getResponse().getContentAsByteArray();
		Sheet exported = new HSSFWorkbook(new ByteArrayInputStream(export)).getSheetAt(0);
		// A last row number of 1 means the header plus one contact: the rejected row was not
		// stored.
		assertEquals(1, exported.getLastRowNum());
		Row row = exported.getRow(1);
		// Export columns differ from the template: indexes 4 and 5 hold province and city and 8
		// holds the position.
		assertEquals("王导入|导入公司甲|浙江|杭州|经理", row.getCell(0).getStringCellValue() + "|" + row.getCell(1).getStringCellValue() + "|"
				+ row.getCell(4).getStringCellValue() + "|" + row.getCell(5).getStringCellValue() + "|" + row.getCell(8).getStringCellValue());
	}

	@Test
	public void resPathIsTheSetting() throws Exception {
		// The reply must be exactly the configured resource path with nothing around it.
		mvc.perform(get("/h5/contacts/getResPath").session(session("ct-r1", "ct-teamA", "甲四")))
				.andExpect(content().string("http://localhost:8090/image"));
	}

	@Test
	public void otherTeamCanNeitherReadNorChange() throws Exception {
		MockHttpSession b = session("ct-b1", "ct-teamB", "乙一");
		MockHttpSession a5 = session("ct-a5", "ct-teamA", "甲五");
		// Customer and contact belong to ct-a9, so neither b from ct-teamB nor a5 from ct-teamA
		// has rights to them.
		customer("ct-cust9", "ct-teamA", "隔壁公司", "ct-a9");
		contact("ct-c9", "ct-teamA", "赵保密", "ct-a9");
		// Links the contact to the customer so the customer tab would list it.
		jdbcTemplate.update("UPDATE c_contacts SET customer_id = 'ct-cust9' WHERE contacts_id = 'ct-c9'");
		// A search by the other team finds nothing and reports totalCount 0.
		mvc.perform(post("/h5/contacts/find").session(b).contentType(MediaType.APPLICATION_JSON).content("{\"keyword\":\"赵保密\"}"))
				.andExpect(content().string(containsString("\"totalCount\":0")));
		mvc.perform(get("/h5/contacts/findTab").session(b).param("type", "customer").param("dataId", "ct-cust9"))
				.andExpect(content().string(containsString("用户权限不足")));
		mvc.perform(get("/h5/contacts/findShareEmployee").session(b).param("id", "ct-c9")).andExpect(content().string(containsString("\"data\":[]")));
		mvc.perform(get("/h5/contacts/get").session(b).param("dataId", "ct-c9")).andExpect(content().string(not(containsString("赵保密"))));
		// An opportunity pointing at the contact: its tab must not reveal the contact's name
		// either.
		jdbcTemplate.update("INSERT INTO c_opportunity (opportunity_id, company_id, contacts_id, charge_user_id) VALUES ('ct-o9', 'ct-teamA', 'ct-c9', 'ct-a9')");
		mvc.perform(get("/h5/contacts/findTab").session(b).param("type", "chance").param("dataId", "ct-o9"))
				.andExpect(content().string(not(containsString("赵保密"))));
		jdbcTemplate.update("INSERT INTO c_contacts_task (task_id, contacts_id, task, user_id) VALUES ('ct-t9', 'ct-c9', '回访', 'ct-a9')");
		jdbcTemplate.update("INSERT INTO c_contacts_tag (id, contacts_id, tag) VALUES ('ct-g9', 'ct-c9', '保密')");
		// The replies to these delete requests are not checked. The count of 2 below shows both
		// the task row and the tag row survive.
		mvc.perform(post("/h5/contacts/deleteTask").session(b).param("taskId", "ct-t9"));
		mvc.perform(post("/h5/contacts/deleteContactsTag").session(b).param("dataId", "ct-c9").param("tag", "保密"));
		assertEquals(Integer.valueOf(2), jdbcTemplate.queryForObject("SELECT (SELECT COUNT(*) FROM c_contacts_task WHERE task_id = 'ct-t9')"
				+ " + (SELECT COUNT(*) FROM c_contacts_tag WHERE contacts_id = 'ct-c9')", Integer.class));
		// Delete, share and tag requests from the other team each reply with a no-rights message.
		mvc.perform(post("/h5/contacts/delete").session(b).param("ids", "ct-c9")).andExpect(content().string(containsString("你没有权限删除")));
		mvc.perform(post("/h5/contacts/addShareEmployee").session(b).param("dataId", "ct-c9").param("toUserId", "ct-b1"))
				.andExpect(content().string(containsString("你没有权限")));
		mvc.perform(post("/h5/contacts/addContactsTag").session(b).param("dataId", "ct-c9").param("tag", "x"))
				.andExpect(content().string(containsString("你没有权限")));
		// This refusal is thrown rather than answered. MockMvc rethrows it wrapped, and the
		// original exception with the message is the cause.
		try {
			mvc.perform(post("/h5/contacts/update").session(b).param("contactsId", "ct-c9").param("name", "改名"));
			fail("update without right");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getCause()).contains("你没有权限修改该联系人"));
		}
		// After all refused calls the contact keeps its name and is not deleted.
		assertEquals("赵保密", jdbcTemplate.queryForObject("SELECT name FROM c_contacts WHERE contacts_id = 'ct-c9'", String.class));
		assertEquals(false, jdbcTemplate.queryForObject("SELECT is_delete FROM c_contacts WHERE contacts_id = 'ct-c9'", Boolean.class));
		// 同团队但没有权限的成员不能在该客户下新建联系人
		mvc.perform(post("/h5/contacts/add").session(a5).param("name", "钱新").param("customerSearchKey", "隔壁公司"))
				.andExpect(content().string(containsString("客户【隔壁公司】已存在，负责人为甲九，请联系负责人添加你为参与成员后方可添加联系人")));
	}

	private MockHttpSession session(String userId, String companyId, String name) {
		// The b_user row lets the controllers find this user by id, for example to copy the charge
		// user's name on transfer.
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name, is_admin, create_time) VALUES (?, ?, ?, FALSE, NOW())", userId, companyId, name);
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + userId, "o-" + userId);
		// The session user is built in memory with isAdmin false, so every session here acts as a
		// non-admin, whatever the row holds.
		BUser user = new BUser();
		user.setUserId(userId);
		user.setCompanyId(companyId);
		user.setName(name);
		user.setIsAdmin(false);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId("o-" + userId));
		session.setAttribute("xinhuoCurrentSAASUser", user);
		return session;
	}

	private void customer(String id, String companyId, String name, String chargeUserId) {
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, create_time) VALUES (?, ?, ?, ?, NOW())", id,
				companyId, name, chargeUserId);
		// Charge user ct-a9 also gets a b_user row named 甲九, which the refusal message for a5
		// names. Only one test uses ct-a9, so the insert runs once.
		if ("ct-a9".equals(chargeUserId)) {
			jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name) VALUES ('ct-a9', 'ct-teamA', '甲九')");
		}
	}

	private void contact(String id, String companyId, String name, String chargeUserId) {
		jdbcTemplate.update("INSERT INTO c_contacts (contacts_id, company_id, name, charge_user_id, create_time) VALUES (?, ?, ?, ?, NOW())", id,
				companyId, name, chargeUserId);
	}

	private String contactsId(String name) {
		return jdbcTemplate.queryForObject("SELECT contacts_id FROM c_contacts WHERE name = ?", String.class, name);
	}

	/**
	 * Returns the data member of a JSON reply, or null when the reply has none.
	 */
	private static JSONObject data(String json) {
		return JSON.parseObject(json).getJSONObject("data");
	}
}
