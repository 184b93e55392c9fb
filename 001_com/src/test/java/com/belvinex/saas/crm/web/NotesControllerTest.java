/*
 * Drives the work-log (notes) and report endpoints through MockMvc as four users who differ by
 * company and admin flag. setUp seeds those users only if they are not already in the database and
 * builds a session for each, holding the WeChat user and the SaaS user under two fixed attributes.
 * Each test sends requests with one of these sessions and checks view names, model attributes or
 * substrings of the response body. Row ids that the requests need are read back from c_notes and
 * c_notes_comment through JdbcTemplate.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.model.ReprotView;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;

import java.util.List;
import java.util.Map;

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
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class NotesControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	@Resource
	private IWeixinUserService weixinUserService;

	private MockMvc mvc;

	/**
	 * admin and plain share company c-nt1 with author, who writes every log; admin is an admin
	 * there and plain is not, while stranger is an admin of a different company, c-nt2.
	 */
	private MockHttpSession admin, author, plain, stranger;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The H2 database outlives each test, so the seed runs only the first time ntAdmin is
		// missing; a second run would insert duplicate users for the same ids.
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE user_id = 'ntAdmin'", Integer.class) == 0) {
			addUser("ntAdmin", "c-nt1", true);
			addUser("ntAuthor", "c-nt1", false);
			addUser("ntPlain", "c-nt1", false);
			addUser("ntStranger", "c-nt2", true);
		}
		// The sessions are rebuilt before every test from the seeded rows, so no session attribute
		// carries over between tests.
		admin = session("ntAdmin");
		author = session("ntAuthor");
		plain = session("ntPlain");
		stranger = session("ntStranger");
	}

	@Test
	public void workLogsOfEachTypeWithComments() throws Exception {
		// The add form shown to the author includes the name of the company admin, ntAdmin.
		mvc.perform(get("/notes/toAdd").session(author)).andExpect(view().name("/notes/add")).andExpect(content().string(containsString("ntAdmin")));
		json(post("/notes/add").session(author).param("title", "NT日报").param("type", "DAY").param("summary", "拜访两家").param("startTime", "2026-03-02"),
				"添加工作日志【NT日报】成功");
		json(post("/notes/add").session(author).param("title", "NT周报").param("type", "WEEK").param("summary", "本周").param("startTime", "2026-03-02")
				.param("endTime", "2026-03-06"), "添加工作日志【NT周报】成功");
		json(post("/notes/add").session(author).param("title", "NT月报").param("type", "MONTH").param("summary", "本月").param("startTime", "2026-03-01")
				.param("endTime", "2026-03-31"), "添加工作日志【NT月报】成功");
		// A WEEK log must span at most a week: 2026-03-02 to 03-06 was accepted above, while 03-01
		// to 03-09 covers nine days and is refused.
		json(post("/notes/add").session(author).param("title", "NT长周").param("type", "WEEK").param("summary", "x").param("startTime", "2026-03-01")
				.param("endTime", "2026-03-09"), "请选择时间区间为一周内");
		// The author can list their own DAY log, and the same-company admin can list the author's
		// WEEK and MONTH logs.
		json(post("/notes/findByType").session(author).param("type", "DAY"), "NT日报");
		json(post("/notes/findByType").session(admin).param("type", "WEEK"), "NT周报");
		json(post("/notes/findByType").session(admin).param("type", "MONTH"), "NT月报");
		// The non-admin colleague gets an empty list for MONTH even though the author has a MONTH
		// log, so only admins see other members' logs here.
		json(post("/notes/findByType").session(plain).param("type", "MONTH"), "\"list\":[]");
		mvc.perform(get("/notes/toList").session(author)).andExpect(view().name("notes/list"));

		// queryForObject needs exactly one matching row, so the title NT日报 must be unique when
		// this runs; the log is renamed further down.
		String id = jdbcTemplate.queryForObject("SELECT id FROM c_notes WHERE title = 'NT日报'", String.class);
		json(post("/notes/addComment").session(admin).param("noteId", id).param("content", "NT写得好"), "添加评论成功");
		mvc.perform(get("/notes/toInfo").session(author).param("noteId", id)).andExpect(view().name("notes/info"))
				.andExpect(model().attribute("haveComment", true)).andExpect(content().string(containsString("ntAdmin：NT写得好")));
		String commentId = jdbcTemplate.queryForObject("SELECT id FROM c_notes_comment WHERE note_id = ?", String.class, id);
		// An admin of another company is refused deletion, while the admin of the log's own
		// company succeeds, after which the info page reports no comments.
		json(post("/notes/deleteComment").session(stranger).param("commentId", commentId), "删除评论失败");
		json(post("/notes/deleteComment").session(admin).param("commentId", commentId), "删除评论成功");
		mvc.perform(get("/notes/toInfo").session(admin).param("noteId", id)).andExpect(model().attribute("haveComment", false));

		mvc.perform(get("/notes/toEdit").session(author).param("noteId", id)).andExpect(view().name("notes/edit"));
		json(post("/notes/update").session(author).param("id", id).param("title", "NT日报改").param("type", "DAY").param("summary", "拜访三家")
				.param("startTime", "2026-03-03"), "修改工作日志【NT日报改】成功");
		assertEquals("拜访三家", jdbcTemplate.queryForObject("SELECT summary FROM c_notes WHERE id = ?", String.class, id));
		// The admin, although allowed to read and comment, cannot update the author's log and
		// receives the generic error text instead.
		json(post("/notes/update").session(admin).param("id", id).param("title", "NT管理员改").param("type", "DAY").param("summary", "x")
				.param("startTime", "2026-03-03"), "系统错误");

		// A draft needs only a title and type; it is stored with is_draft TRUE, which the next
		// query uses to find its id.
		json(post("/notes/addToDraft").session(author).param("title", "NT草稿").param("type", "DAY"), "保存日志【NT草稿】草稿成功");
		String draftId = jdbcTemplate.queryForObject("SELECT id FROM c_notes WHERE title = 'NT草稿' AND is_draft = TRUE", String.class);
		mvc.perform(get("/notes/toInfo").session(author).param("noteId", draftId)).andExpect(view().name("notes/info"));
		// A draft is visible to its author only; even the company admin gets the error view.
		mvc.perform(get("/notes/toInfo").session(admin).param("noteId", draftId)).andExpect(view().name("/commmon/error"));
	}

	@Test
	public void othersCannotReadAWorkLog() throws Exception {
		// Only the substring "成功" is checked here, which any of the add replies above would
		// contain.
		json(post("/notes/add").session(author).param("title", "NT私密").param("type", "DAY").param("summary", "s").param("startTime", "2026-03-02"), "成功");
		String id = jdbcTemplate.queryForObject("SELECT id FROM c_notes WHERE title = 'NT私密'", String.class);
		// Both the other-company admin and the same-company non-admin are refused reading; the
		// edit page has its own refusal view, notes/noRight.
		mvc.perform(get("/notes/toInfo").session(stranger).param("noteId", id)).andExpect(view().name("/commmon/error"))
				.andExpect(content().string(containsString("你没有查看该日志的权限")));
		mvc.perform(get("/notes/toInfo").session(plain).param("noteId", id)).andExpect(view().name("/commmon/error"));
		mvc.perform(get("/notes/toEdit").session(stranger).param("noteId", id)).andExpect(view().name("notes/noRight"));
		// toInfo with no noteId at all also leads to the error view.
		mvc.perform(get("/notes/toInfo").session(author)).andExpect(view().name("/commmon/error"));
		// The reply carries the success text even for a user with no access, so the count of
		// stored comments is what shows the comment was not saved.
		json(post("/notes/addComment").session(stranger).param("noteId", id).param("content", "NT陌生"), "添加评论成功");
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_notes_comment WHERE note_id = ?", Integer.class, id));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void adminSeesReportsAndMemberIsRefused() throws Exception {
		// The customer is charged to ntAuthor and stamped with CURRENT_TIMESTAMP, so it falls
		// inside the current week, the current month and the overall total.
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, create_time) VALUES"
				+ " ('nt-cus1', 'c-nt1', 'NT客户', 'ntAuthor', CURRENT_TIMESTAMP)");
		Map<String, Object> model = mvc.perform(get("/report/info").session(admin).param("type", "customer")).andExpect(view().name("report/info"))
				.andExpect(content().string(containsString("客户"))).andReturn().getModelAndView().getModel();
		// In each of weekList, monthList and sumList, ntAuthor's row must count 1 customer and
		// every other row 0; the list name and user id make up the assertion message so a failure
		// shows which row broke.
		for (String list : new String[] { "weekList", "monthList", "sumList" }) {
			for (ReprotView row : (List<ReprotView>) model.get(list)) {
				assertEquals(list + " " + row.getUserId(), "ntAuthor".equals(row.getUserId()) ? 1 : 0, row.getNum());
			}
		}
		mvc.perform(get("/report/list").session(admin)).andExpect(view().name("report/list"))
				.andExpect(content().string(containsString("拜访报告"))).andExpect(content().string(containsString("ntAuthor")));
		// The author is not an admin, so both report pages give common/error with the not-admin
		// message in the model.
		mvc.perform(get("/report/info").session(author).param("type", "customer")).andExpect(view().name("common/error"))
				.andExpect(model().attribute("msg", "你不是管理员，无法查看。"));
		mvc.perform(get("/report/list").session(author)).andExpect(view().name("common/error"));
	}

	/**
	 * Checks only that the body contains the expected text; the status code and content type are
	 * not checked.
	 */
	private void json(RequestBuilder request, String expected) throws Exception {
		mvc.perform(request).andExpect(content().string(containsString(expected)));
	}

	/**
	 * Each user gets a b_user row with status 2 and the admin flag, plus a subscribed w_user row
	 * whose ids are "w-" and "o-" followed by the user id; the two rows are linked only by this
	 * naming, which session() relies on.
	 */
	private void addUser(String userId, String companyId, boolean admin) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name, is_admin, status, create_time) VALUES (?, ?, ?, ?, 2, CURRENT_TIMESTAMP)",
				userId, companyId, userId, admin);
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + userId, "o-" + userId);
	}

	/**
	 * Loads the WeChat user by open id "o-" plus the user id and the SaaS user by id, and stores
	 * them under xinhuoCurrentWUser and xinhuoCurrentSAASUser, the same keys UserControllerTest
	 * finds filled after a login.
	 */
	private MockHttpSession session(String userId) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId("o-" + userId));
		session.setAttribute("xinhuoCurrentSAASUser", userService.getById(userId));
		return session;
	}
}
