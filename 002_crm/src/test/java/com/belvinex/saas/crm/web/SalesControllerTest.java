/*
 * Exercises the opportunity and after-sale service endpoints through MockMvc on the shared
 * in-memory database. The helpers seed data directly with JdbcTemplate: login inserts a b_user row
 * and returns a session holding that user, and customer inserts a customer in charge of a given
 * user. data performs a request, asserts an expected message and returns the JSON data object. The
 * ids it returns feed the later calls of the same test. Users are combined by company id and admin
 * flag to reach each permission case: owner, teammate, participant, and admin of another company.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;

import javax.annotation.Resource;
import javax.servlet.ServletException;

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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Uses the same context and database URL as the other controller tests, whose rows persist, so
 * every id here carries a sal- prefix.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class SalesControllerTest {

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
	public void opportunityIsAddedWithTaskAndParticipant() throws Exception {
		// Both users belong to company c-sal-opp and neither is an admin; only the owner is in
		// charge of the customer.
		MockHttpSession owner = login("sal-owner", "c-sal-opp", false);
		MockHttpSession mate = login("sal-mate", "c-sal-opp", false);
		customer("sal-cus1", "c-sal-opp", "销售测试客户", "sal-owner");
		// The contact is inserted with the owner in charge, so the contact search below can find
		// it.
		jdbcTemplate.update("INSERT INTO c_contacts (contacts_id, company_id, customer_id, name, charge_user_id, is_delete, create_time)"
				+ " VALUES ('sal-con1', 'c-sal-opp', 'sal-cus1', '王经理', 'sal-owner', FALSE, CURRENT_TIMESTAMP)");
		// The contact is given by name, and the stored opportunity must carry that contact's id.
		String id = data(addOpportunity(owner, "年度采购", "销售测试客户").param("contactsSearchKey", "王经理"), "添加商机【年度采购】成功")
				.getString("opportunityId");
		assertEquals("sal-con1", jdbcTemplate.queryForObject("SELECT contacts_id FROM c_opportunity WHERE opportunity_id = ?", String.class, id));

		// The task date is far in the future; the task id returned in data is used later to finish
		// the task.
		String taskId = data(post("/opportunity/createTask").session(owner).param("opportunityId", id).param("task", "寄样品")
				.param("taskTime", "2099-01-01"), "创建任务【寄样品】成功").getString("taskId");
		// The whole tab entry is matched as one string, so the field order in the JSON matters.
		mvc.perform(get("/opportunity/infoTab").session(owner).param("id", id))
				.andExpect(content().string(containsString("{\"number\":1,\"displayName\":\"任务日程\",\"dataType\":\"task\"}")));
		mvc.perform(post("/opportunity/finishTask").session(owner).param("id", taskId)).andExpect(content().string(containsString("已修改任务为已完成")));
		String tasks = mvc.perform(get("/opportunity/findTask").session(owner).param("dataId", id)).andReturn().getResponse().getContentAsString();
		// After finishing, the one task is listed under finishedTask.
		assertEquals(1, JSON.parseObject(tasks).getJSONObject("data").getJSONArray("finishedTask").size());

		// The teammate cannot read the opportunity until added as a participant; afterwards the
		// same request returns it.
		mvc.perform(get("/opportunity/get").session(mate).param("dataId", id)).andExpect(content().string(containsString("您无权查看该商机")));
		mvc.perform(post("/opportunity/addShareEmployee").session(owner).param("dataId", id).param("toUserId", "sal-mate"))
				.andExpect(content().string(containsString("添加参与成员成功")));
		mvc.perform(get("/opportunity/findShareEmployee").session(owner).param("id", id)).andExpect(content().string(containsString("\"userName\":\"sal-mate\"")));
		mvc.perform(get("/opportunity/get").session(mate).param("dataId", id)).andExpect(content().string(containsString("年度采购")));

		// Deleting is soft: the row stays, with is_delete set.
		mvc.perform(post("/opportunity/delete").session(owner).param("ids", id)).andExpect(content().string(containsString("删除商机【年度采购】成功")));
		assertEquals(Boolean.TRUE, jdbcTemplate.queryForObject("SELECT is_delete FROM c_opportunity WHERE opportunity_id = ?", Boolean.class, id));
		// Exactly one operate-log entry is recorded for the add.
		assertEquals(1, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_operate_log WHERE module_type = 'opportunity' AND data_id = ?"
				+ " AND content = '添加了商机【年度采购】'", Integer.class, id));
	}

	@Test
	public void serviceIsAddedWithTask() throws Exception {
		MockHttpSession admin = login("sal-sadmin", "c-sal-svc", true);
		customer("sal-cus2", "c-sal-svc", "售后测试客户", "sal-sadmin");
		// The customer is found by name through customerSearchKey.
		String id = data(post("/service/add").session(admin).param("title", "安装调试").param("customerSearchKey", "售后测试客户").param("status", "处理中"),
				"添加售后【安装调试】成功").getString("serviceId");
		mvc.perform(post("/service/createTask").session(admin).param("serviceId", id).param("task", "上门检查").param("taskTime", "2099-01-01"))
				.andExpect(content().string(containsString("创建任务【上门检查】成功")));
		// findTask lists the new task in recentTask together with the service title.
		mvc.perform(get("/service/findTask").session(admin).param("serviceId", id))
				.andExpect(content().string(containsString("\"recentTask\":[{")))
				.andExpect(content().string(containsString("\"serviceName\":\"安装调试\"")));
		mvc.perform(get("/service/findTabNum").session(admin).param("serviceId", id)).andExpect(content().string(containsString("\"task\":1")));
		String taskId = jdbcTemplate.queryForObject("SELECT task_id FROM c_service_task WHERE service_id = ?", String.class, id);
		// An admin of a different company tries to finish the task. Its response is not checked;
		// only the row staying unfinished is.
		mvc.perform(post("/service/finishTask").session(login("sal-other", "c-sal-other", true)).param("id", taskId));
		assertEquals(Boolean.FALSE, jdbcTemplate.queryForObject("SELECT is_finish FROM c_service_task WHERE task_id = ?", Boolean.class, taskId));
		// The customer's service tab lists the new service.
		mvc.perform(get("/service/findTab").session(admin).param("type", "customer").param("dataId", "sal-cus2"))
				.andExpect(content().string(containsString("安装调试")));
	}

	@Test
	public void refusals() throws Exception {
		// owner and member share c-sal-r, while stranger is an admin of another company, so admin
		// rights alone must not reach across companies.
		MockHttpSession owner = login("sal-r-owner", "c-sal-r", false);
		MockHttpSession member = login("sal-r-member", "c-sal-r", false);
		MockHttpSession stranger = login("sal-r-stranger", "c-sal-r-other", true);
		customer("sal-cus3", "c-sal-r", "权限测试客户", "sal-r-owner");
		// An unknown customer name is refused with a message that the company is missing.
		mvc.perform(addOpportunity(owner, "无客户商机", "不存在的客户")).andExpect(content().string(containsString("公司不能为空")));
		// A colleague who neither owns nor shares the customer may not add an opportunity to it.
		mvc.perform(addOpportunity(member, "别人的客户", "权限测试客户"))
				.andExpect(content().string(containsString("请联系负责人添加你为参与成员后方可添加商机")));
		// Only the common success substring is checked here.
		String id = data(addOpportunity(owner, "续约", "权限测试客户"), "成功").getString("opportunityId");

		// A user who is not in charge cannot transfer the opportunity, even to itself.
		mvc.perform(post("/opportunity/changeCharge").session(member).param("dataId", id).param("toUserId", "sal-r-member"))
				.andExpect(content().string(containsString("您无权转移该商机")));
		mvc.perform(get("/opportunity/get").session(stranger).param("dataId", id)).andExpect(content().string(containsString("您无权查看该商机")));
		mvc.perform(post("/opportunity/delete").session(stranger).param("ids", id)).andExpect(content().string(containsString("您无权删除该商机")));
		// An update by the stranger is expected to throw, with MockMvc wrapping the controller's
		// IllegalStateException in a ServletException; fail raises an AssertionError, which this
		// catch does not swallow.
		try {
			mvc.perform(post("/opportunity/update").session(stranger).param("opportunityId", id).param("project", "改名"));
			fail("stranger changed the opportunity");
		} catch (ServletException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		// The project and owner are read back to show that the refused calls changed nothing.
		assertEquals("续约", jdbcTemplate.queryForObject("SELECT project FROM c_opportunity WHERE opportunity_id = ?", String.class, id));
		assertEquals("sal-r-owner", jdbcTemplate.queryForObject("SELECT charge_user_id FROM c_opportunity WHERE opportunity_id = ?", String.class, id));

		// Here the customer is passed by id instead of by name.
		String serviceId = data(post("/service/add").session(owner).param("title", "维修").param("customerId", "sal-cus3").param("status", "新建"), "成功")
				.getString("serviceId");
		mvc.perform(get("/service/get").session(stranger).param("serviceId", serviceId)).andExpect(content().string(containsString("用户权限不足")));
		mvc.perform(post("/service/delete").session(member).param("ids", serviceId)).andExpect(content().string(containsString("你无权删除【维修】")));
		// Even the owner may transfer only to members of the same team, and stranger belongs to
		// another company.
		mvc.perform(post("/service/changeCharge").session(owner).param("dataId", serviceId).param("toUserId", "sal-r-stranger"))
				.andExpect(content().string(containsString("只能转移给本团队的成员")));
	}

	private MockHttpServletRequestBuilder addOpportunity(MockHttpSession session, String project, String customer) {
		// Returns the builder unperformed, so callers can add parameters (as the contact search
		// does) before data or perform runs it; progress, currency, a 10 to 20 amount range and
		// the close date are fixed.
		return post("/opportunity/add").session(session).param("project", project).param("customerSearchKey", customer).param("progress", "初步接洽")
				.param("amtType", "人民币").param("amtRangeBegin", "10").param("amtRangeEnd", "20").param("expectedClosingDate", "2026-06-30");
	}

	/**
	 * 请求应答成功且含 expected，返回其 data
	 */
	private JSONObject data(MockHttpServletRequestBuilder request, String expected) throws Exception {
		// The message check runs before parsing, so a refusal fails on the expected text rather
		// than on missing JSON.
		String answer = mvc.perform(request).andExpect(content().string(containsString(expected))).andReturn().getResponse().getContentAsString();
		// Returns null when the answer has no data object.
		return JSON.parseObject(answer).getJSONObject("data");
	}

	private void customer(String customerId, String companyId, String name, String ownerId) {
		// charge_user_name simply repeats the owner id, and the customer is not marked deleted.
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, charge_user_name, is_delete, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, FALSE, CURRENT_TIMESTAMP)", customerId, companyId, name, ownerId, ownerId);
	}

	private MockHttpSession login(String userId, String companyId, boolean admin) {
		// name and mobile both take the user id, so each user gets a distinct mobile; the company
		// name repeats the company id.
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, ?, 2, CURRENT_TIMESTAMP)", userId, "a-" + userId, companyId, companyId, userId, userId, admin);
		BUser user = userService.getById(userId);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("PC_CURRENT_USER", user);
		return session;
	}
}
