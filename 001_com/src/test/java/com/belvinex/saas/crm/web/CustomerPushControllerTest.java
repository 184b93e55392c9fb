/*
 * Exercises the recommendation push pages: opening a pushed result, keeping a recommended company
 * as a customer, and marking a push as not of interest with a reason. setUp seeds two users in
 * different companies, a source customer, two crawl results for that customer and one push to the
 * member. It then builds the sessions from the stored rows through the user services. Results are
 * checked in the rendered view or the answer text, and by reading the push row back through
 * JdbcTemplate.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;

import javax.annotation.Resource;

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
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class CustomerPushControllerTest {

	@Resource
	private WebApplicationContext context;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private IUserService userService;
	@Resource
	private IWeixinUserService weixinUserService;

	private MockMvc mvc;
	private MockHttpSession member, other;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// @Before runs for every test but the in-memory database survives between tests, so the
		// seed rows are written only while cpMember is missing. Later tests therefore see any
		// changes earlier tests made to the push row.
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE user_id = 'cpMember'", Integer.class) == 0) {
			addUser("cpMember", "c-cp1");
			addUser("cpOther", "c-cp2");
			jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, create_time)"
					+ " VALUES ('cp-cus1', 'c-cp1', 'CP源客户', 'cpMember', CURRENT_TIMESTAMP)");
			// cp-r1 carries a contact name and a phone and cp-r2 has neither; only cp-r1 is linked
			// to the push.
			jdbcTemplate.update("INSERT INTO c_crawle_result (result_id, company_id, for_customer_id, customer_name, contacts_name, phone, sort_no)"
					+ " VALUES ('cp-r1', 'c-cp1', 'cp-cus1', 'CP推荐公司', 'CP联系人', '021-6666', 1), ('cp-r2', 'c-cp1', 'cp-cus1', 'CP同类公司', NULL, NULL, 2)");
			jdbcTemplate.update("INSERT INTO c_customer_push (push_id, company_id, for_user_id, for_customer_id, for_customer_name, result_id, customer_name, push_time)"
					+ " VALUES ('cp-p1', 'c-cp1', 'cpMember', 'cp-cus1', 'CP源客户', 'cp-r1', 'CP推荐公司', CURRENT_TIMESTAMP)");
		}
		member = session("cpMember");
		other = session("cpOther");
	}

	@Test
	public void pushOpenedIsMarkedReadAndRefusedToAnother() throws Exception {
		// A user of another company gets the no-right view. The member gets the detail page, which
		// also shows cp-r2's company name.
		mvc.perform(get("/customerPush/detail").session(other).param("id", "cp-p1")).andExpect(view().name("/common/noRight"));
		mvc.perform(get("/customerPush/detail").session(member).param("id", "cp-p1")).andExpect(view().name("/recommend/push_detail"))
				.andExpect(model().attribute("size", 2)).andExpect(content().string(containsString("CP同类公司")));
		// Opening the push as the member sets is_get. H2 returns unquoted column labels in upper
		// case, which is why the expected key is upper case.
		assertEquals("{IS_GET=true}", row("is_get"));
	}

	@Test
	public void usefulResultBecomesTheUsersCustomer() throws Exception {
		// The user of the other company is refused.
		usefull(other, "你无权操作该数据");
		usefull(member, "\"canShare\":true");
		// Keeping cp-r1 creates a customer in the member's company with the member in charge, plus
		// a contact named after the result's contact.
		assertEquals("{CHARGE_USER_ID=cpMember, NAME=CP联系人}", jdbcTemplate.queryForMap("SELECT c.charge_user_id, t.name FROM c_customer c"
				+ " JOIN c_contacts t ON t.customer_id = c.customer_id WHERE c.company_id = 'c-cp1' AND c.customer_name = 'CP推荐公司'").toString());
		assertEquals("{IS_USEFULL=true}", row("is_usefull"));
		// Repeating the same result is refused, because a customer with that name now exists.
		usefull(member, "该客户已存在，不需要重复保存");
		// A result with an empty name is inserted and submitted against the same push to reach the
		// blank-name check.
		jdbcTemplate.update("INSERT INTO c_crawle_result (result_id, company_id, for_customer_id, customer_name, sort_no) VALUES ('cp-r3', 'c-cp1', 'cp-cus1', '', 3)");
		mvc.perform(post("/customerPush/usefull").session(member).param("resultId", "cp-r3").param("pushId", "cp-p1"))
				.andExpect(content().string(containsString("客户名称不能为空")));
	}

	@Test
	public void carelessAndReasonStored() throws Exception {
		// careless and reason both act on the same push row and are checked together afterwards.
		mvc.perform(post("/customerPush/careless").session(member).param("id", "cp-p1")).andExpect(content().string(containsString("success")));
		mvc.perform(post("/customerPush/reason").session(member).param("id", "cp-p1").param("reason", "CP不是同行"));
		assertEquals("{IS_CARELESS=true, REASON=CP不是同行}", row("is_careless, reason"));
	}

	/**
	 * Always submits cp-r1 through push cp-p1; only the session and the expected text change.
	 */
	private void usefull(MockHttpSession session, String expected) throws Exception {
		mvc.perform(post("/customerPush/usefull").session(session).param("resultId", "cp-r1").param("pushId", "cp-p1"))
				.andExpect(content().string(containsString(expected)));
	}

	private String row(String columns) {
		// The column list goes straight into the SQL, and the map's toString lists the upper-case
		// keys in column order.
		return jdbcTemplate.queryForMap("SELECT " + columns + " FROM c_customer_push WHERE push_id = 'cp-p1'").toString();
	}

	private void addUser(String userId, String companyId) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name, is_admin, status, create_time) VALUES (?, ?, ?, FALSE, 2, CURRENT_TIMESTAMP)",
				userId, companyId, userId);
		// The WeChat row uses o- plus the user id as its open id, which session looks up.
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + userId, "o-" + userId);
	}

	private MockHttpSession session(String userId) {
		MockHttpSession session = new MockHttpSession();
		// Both attributes are loaded from the tables, so addUser must already have run for this
		// id.
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId("o-" + userId));
		session.setAttribute("xinhuoCurrentSAASUser", userService.getById(userId));
		return session;
	}
}
