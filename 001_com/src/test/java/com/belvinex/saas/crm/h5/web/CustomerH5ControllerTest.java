/*
 * Drives the mobile customer pages end to end through MockMvc, using the full Spring MVC context
 * and an in-memory H2 database in MySQL mode. Each test first seeds users through bound, which
 * writes the user rows and returns a session holding the WeChat user and the SaaS user that the
 * controllers read. The test then sends requests and checks the result in the response text, in
 * the rendered view, or directly in the tables through JdbcTemplate. The database lives as long as
 * the JVM, so rows from one test remain visible to later ones; for that reason every test uses its
 * own user ids, team ids and customer names.
 */
package com.belvinex.saas.crm.h5.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IWeixinUserService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
 * The context file and JDBC URL are the same as in the other controller tests, so Spring reuses
 * one cached context for all of them. DB_CLOSE_DELAY=-1 keeps the named in-memory database alive
 * after its last connection closes.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class CustomerH5ControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IWeixinUserService weixinUserService;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// The MockMvc is rebuilt before every test, so no request state carries over between
		// tests, although database rows do.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void customerIsAddedListedEditedTransferredAndDeleted() throws Exception {
		// Owner and colleague share a team. The stranger belongs to another team and is created
		// only so that a transfer outside the team can be tried.
		MockHttpSession owner = bound("cuOwner", "cuTeam");
		MockHttpSession colleague = bound("cuMate", "cuTeam");
		bound("cuStranger", "cuOther");
		mvc.perform(post("/h5/customer/add").session(owner).param("customerName", "")).andExpect(content().string(containsString("客户名称不能为空")));
		mvc.perform(post("/h5/customer/add").session(owner).param("customerName", "客测甲公司").param("customerType", "代理商"))
				.andExpect(content().string(containsString("添加客户【客测甲公司】成功")));
		// Duplicate names are checked across the whole team, so the colleague is refused as well
		// as the owner.
		mvc.perform(post("/h5/customer/add").session(colleague).param("customerName", "客测甲公司"))
				.andExpect(content().string(containsString("客户【客测甲公司】已存在")));
		// find reads a JSON body; the mine tab with a partial keyword must return the new customer
		// with the owner as its charge user.
		mvc.perform(post("/h5/customer/find").session(owner).contentType(MediaType.APPLICATION_JSON).content("{\"tab\":\"mine\",\"keyword\":\"客测甲\"}"))
				.andExpect(content().string(containsString("\"chargeUserId\":\"cuOwner\"")));
		mvc.perform(get("/h5/customer/list").session(owner)).andExpect(view().name("h5/customer/customer_list"))
				.andExpect(content().string(containsString("客测甲公司"))).andExpect(content().string(containsString("代理商")));
		String id = customerId("客测甲公司");
		// bound stores each user with the id as the name, so the detail page shows the id after
		// the charge-user label.
		mvc.perform(get("/h5/customer/detail").session(owner).param("customerId", id)).andExpect(content().string(containsString("负责人：cuOwner")));
		mvc.perform(post("/h5/customer/update").session(owner).param("customerId", id).param("customerName", "客测乙公司").param("phone", "010-1"))
				.andExpect(content().string(containsString("编辑客户【客测乙公司】成功")));
		// Transfers stay inside the owner's team: cuStranger belongs to cuOther and is refused,
		// cuMate is accepted, and the new charge user is then checked in the table.
		mvc.perform(post("/h5/customer/changeCharge").session(owner).param("dataId", id).param("toUserId", "cuStranger"))
				.andExpect(content().string(containsString("只能转移给本团队的成员")));
		mvc.perform(post("/h5/customer/changeCharge").session(owner).param("dataId", id).param("toUserId", "cuMate"))
				.andExpect(content().string(containsString("转移客户【客测乙公司】成功")));
		assertEquals("cuMate", jdbcTemplate.queryForObject("SELECT charge_user_id FROM c_customer WHERE customer_id = ?", String.class, id));
		// After the transfer only the new charge user may delete: the former owner is refused and
		// the colleague succeeds.
		mvc.perform(post("/h5/customer/delete").session(owner).param("ids", id)).andExpect(content().string(containsString("您无权删除该客户")));
		mvc.perform(post("/h5/customer/delete").session(colleague).param("ids", id)).andExpect(content().string(containsString("删除客户【客测乙公司】成功")));
		// Deletion is soft: the row stays and only is_delete is set, which also hides the row from
		// customerId.
		assertTrue(jdbcTemplate.queryForObject("SELECT is_delete FROM c_customer WHERE customer_id = ?", Boolean.class, id));
	}

	@Test
	public void userOfAnotherTeamCanNeitherReadNorChange() throws Exception {
		// Every call below comes from a user of another team, and each one must be refused.
		MockHttpSession owner = bound("cuOwner2", "cuTeam2");
		MockHttpSession stranger = bound("cuStranger2", "cuOther2");
		mvc.perform(post("/h5/customer/add").session(owner).param("customerName", "客测丙公司"));
		String id = customerId("客测丙公司");
		mvc.perform(post("/h5/customer/get").session(stranger).param("dataId", id)).andExpect(content().string(containsString("您无权查看该客户")));
		mvc.perform(get("/h5/customer/detail").session(stranger).param("customerId", id)).andExpect(view().name("h5/common/no_right"));
		mvc.perform(post("/h5/customer/update").session(stranger).param("customerId", id).param("customerName", "改名"))
				.andExpect(content().string(containsString("您无权修改该客户")));
		// A service row of the owner's team is inserted directly so the service tab can be
		// requested by that row's own id.
		jdbcTemplate.update("INSERT INTO c_service (service_id, company_id, customer_id, charge_user_id) VALUES ('cu-sv2', 'cuTeam2', ?, 'cuOwner2')", id);
		mvc.perform(post("/h5/customer/findTab").session(stranger).param("type", "service").param("dataId", "cu-sv2"))
				.andExpect(content().string(containsString("用户权限不足")));
		mvc.perform(post("/h5/customer/changeCharge").session(stranger).param("dataId", id).param("toUserId", "cuStranger2"))
				.andExpect(content().string(containsString("您无权转移该客户")));
		mvc.perform(post("/h5/customer/delete").session(stranger).param("ids", id)).andExpect(content().string(containsString("您无权删除该客户")));
		mvc.perform(post("/h5/customer/addCustomerTag").session(stranger).param("dataId", id).param("tag", "x"))
				.andExpect(content().string(containsString("用户权限不足")));
		// One matching row proves that the name, charge user and delete flag all survived the
		// refused calls.
		assertEquals(1, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_customer WHERE customer_id = ? AND customer_name = '客测丙公司'"
				+ " AND charge_user_id = 'cuOwner2' AND is_delete = FALSE", Integer.class, id));
	}

	@Test
	public void finishedTaskIsListedAsFinished() throws Exception {
		MockHttpSession owner = bound("cuTasker", "cuTeam3");
		mvc.perform(post("/h5/customer/add").session(owner).param("customerName", "客测丁公司"));
		String id = customerId("客测丁公司");
		// The task time is far in the future, so only the finish call can move the task out of the
		// recent list.
		mvc.perform(post("/h5/customer/createTask").session(owner).param("customerId", id).param("task", "回访").param("taskTime", "2099-01-01"))
				.andExpect(content().string(containsString("创建任务【回访】成功")));
		String taskId = jdbcTemplate.queryForObject("SELECT task_id FROM c_customer_task WHERE customer_id = ?", String.class, id);
		mvc.perform(post("/h5/customer/finishTask").session(owner).param("id", taskId)).andExpect(content().string(containsString("已修改任务为已完成")));
		// findTask returns data with two lists; after finishing, the task must appear only under
		// finishedTask.
		JSONObject tasks = json(mvc.perform(post("/h5/customer/findTask").session(owner).param("customerId", id)).andReturn().getResponse()
				.getContentAsString()).getJSONObject("data");
		assertEquals(0, tasks.getJSONArray("recentTask").size());
		assertEquals("回访", tasks.getJSONArray("finishedTask").getJSONObject(0).getString("task"));
	}

	@Test
	public void tagIsAddedOnceAndKeptInTheUsersList() throws Exception {
		MockHttpSession owner = bound("cuTagger", "cuTeam4");
		mvc.perform(post("/h5/customer/add").session(owner).param("customerName", "客测戊公司"));
		String id = customerId("客测戊公司");
		mvc.perform(post("/h5/customer/addCustomerTag").session(owner).param("dataId", id).param("tag", "重点"))
				.andExpect(content().string(containsString("添加标签【重点】成功")));
		mvc.perform(post("/h5/customer/addCustomerTag").session(owner).param("dataId", id).param("tag", "重点"))
				.andExpect(content().string(containsString("该客户已有标签【重点】")));
		// The user's tag list holds exactly one entry, because the second add was refused.
		mvc.perform(post("/h5/customer/findUserTag").session(owner)).andExpect(content().string(containsString("[\"重点\"]")));
		mvc.perform(post("/h5/customer/find").session(owner).contentType(MediaType.APPLICATION_JSON).content("{\"tag\":\"重点\"}"))
				.andExpect(content().string(containsString("客测戊公司")));
	}

	@Test
	public void importedRowsAreExported() throws Exception {
		MockHttpSession owner = bound("cuImporter", "cuTeam5");
		// A header row is followed by four data rows: a valid one, one with a blank name, a repeat
		// of the first name, and a second valid one. Two rows import and two fail.
		String[][] rows = { { "公司名称（必填）", "客户类型", "电话", "国家", "省份", "城市", "详细地址", "客户简介", "网址", "备注" },
				{ "客测导入一", "经销商", "021-1" }, { "", "", "021-2" }, { "客测导入一" }, { "客测导入二" } };
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		workbook.write(xls);
		// The file is sent as the part importFile with no content type. The answer only reports
		// that the upload was accepted; the counts come from importProgress.
		mvc.perform(multipart("/h5/customer/importExcel").file(new MockMultipartFile("importFile", "customers.xls", null, xls.toByteArray()))
				.session(owner)).andExpect(content().string(containsString("\"type\":\"success\"")));
		JSONObject progress = json(mvc.perform(post("/h5/customer/importProgress").session(owner)).andReturn().getResponse().getContentAsString())
				.getJSONObject("data");
		// Error rows are numbered as spreadsheet rows with the header as row 1, so rows[2] is
		// reported as row 3 and rows[3] as row 4.
		assertEquals(2, progress.getIntValue("success"));
		assertEquals("[\"第3行：公司名称不能为空\",\"第4行：客户【客测导入一】已存在\"]", progress.getString("errors"));
		assertTrue(progress.getBooleanValue("finished"));
		byte[] exported = mvc.perform(get("/h5/customer/exportExcel").session(owner).param("keyword", "客测导入")).andReturn().getResponse()
				.getContentAsByteArray();
		Sheet out = new HSSFWorkbook(new ByteArrayInputStream(exported)).getSheetAt(0);
		List<String> lines = new ArrayList<String>();
		for (int r = 0; r <= out.getLastRowNum(); r++) {
			Row row = out.getRow(r);
			// Columns 0, 1 and 12 are read; the second import had no type, so its type cell is
			// empty.
			lines.add(row.getCell(0).getStringCellValue() + "|" + row.getCell(1).getStringCellValue() + "|" + row.getCell(12).getStringCellValue());
		}
		// Sorting makes the check independent of export order. The header sorts first because 户
		// comes before 测 in code-point order.
		Collections.sort(lines);
		assertEquals("[客户名称|客户类型|负责人, 客测导入一|经销商|cuImporter, 客测导入二||cuImporter]", lines.toString());
		byte[] template = mvc.perform(get("/h5/customer/downloadTemplate").session(owner)).andReturn().getResponse().getContentAsByteArray();
		assertEquals("公司名称（必填）", new HSSFWorkbook(new ByteArrayInputStream(template)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
	}

	/**
	 * Only rows not marked deleted count. queryForObject fails unless exactly one row matches, so
	 * names must be unique among live rows.
	 */
	private String customerId(String name) {
		return jdbcTemplate.queryForObject("SELECT customer_id FROM c_customer WHERE customer_name = ? AND is_delete = FALSE", String.class, name);
	}

	private static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	/**
	 * 团队成员（名字与编号相同），及其已关注、已绑定的微信会话
	 */
	private MockHttpSession bound(String userId, String companyId) {
		// The user row repeats the id as the name. The w_user row is marked subscribed, and its
		// open id is the user id prefixed with o-.
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name, is_admin, status, create_time) VALUES (?, ?, ?, FALSE, 2, CURRENT_TIMESTAMP)",
				userId, companyId, userId);
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + userId, "o-" + userId);
		// The SaaS user is built in memory with the same fields as the row, not read back from the
		// table.
		BUser user = new BUser();
		user.setUserId(userId);
		user.setCompanyId(companyId);
		user.setName(userId);
		user.setIsAdmin(false);
		MockHttpSession session = new MockHttpSession();
		// The WeChat user is loaded through the service by that open id, which fills both session
		// attributes the controllers read.
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId("o-" + userId));
		session.setAttribute("xinhuoCurrentSAASUser", user);
		return session;
	}
}
