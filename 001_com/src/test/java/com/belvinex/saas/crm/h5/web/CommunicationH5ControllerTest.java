/*
 * Integration tests for the H5 visit-report controller. They send full Spring MVC requests through
 * MockMvc against an in-memory H2 database in MySQL mode and check reply text, model values and
 * table rows. Five users are seeded once: an admin, an author, a teammate the reports are shared
 * with, and a plain member in one company, plus an admin of another company. The tests cover the
 * report lifecycle, drafts, the mail log and date lookup, and refusal of access to other teams and
 * unshared members.
 */
package com.belvinex.saas.crm.h5.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * DB_CLOSE_DELAY=-1 keeps the database for the whole JVM, and the contacts test uses the same URL
 * and configuration. Rows therefore persist across tests and classes, so every theme and user id
 * here must be unique.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class CommunicationH5ControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	@Resource
	private IWeixinUserService weixinUserService;

	private MockMvc mvc;

	private MockHttpSession admin, author, mate, plain, stranger;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The seed rows outlive each test method, so this guard stops later setUp calls from
		// inserting the same users again.
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE user_id = 'vrAdmin'", Integer.class) == 0) {
			addUser("vrAdmin", "c-vr1", true);
			addUser("vrAuthor", "c-vr1", false);
			addUser("vrMate", "c-vr1", false);
			addUser("vrPlain", "c-vr1", false);
			addUser("vrStranger", "c-vr2", true);
		}
		// Sessions are rebuilt before each test from the current rows, so is_admin and company
		// come from the database.
		admin = session("vrAdmin");
		author = session("vrAuthor");
		mate = session("vrMate");
		plain = session("vrPlain");
		stranger = session("vrStranger");
	}

	@Test
	public void reportIsAddedListedEditedCommentedReviewedAndDeleted() throws Exception {
		// The report is shared with vrMate through shareIds. customerSearchKey names the customer
		// for a new report.
		json(post("/h5/communication/add").session(author).param("theme", "VR拜访一").param("commTime", "2026-03-02").param("commType", "面谈")
				.param("startTime", "09:00").param("endTime", "10:00").param("customerSearchKey", "VR客户").param("shareIds", "vrMate")
				.param("content", "谈了合同"), "添加拜访报告【VR拜访一】成功");
		// The lookup fails unless exactly one row has this theme, which is why themes differ
		// across tests.
		String id = idOf("VR拜访一");
		// commTime and startTime are stored together as one timestamp, whose text form ends in
		// ".0".
		assertEquals("2026-03-02 09:00:00.0", jdbcTemplate.queryForObject("SELECT comm_start_time FROM c_communication WHERE id = ?", Object.class, id)
				.toString());

		// The teammate sees the shared report in the list, in the share tab of find, and as a
		// participant on the detail page.
		mvc.perform(get("/h5/communication/list").session(mate)).andExpect(view().name("h5/communication/comm_list"))
				.andExpect(content().string(containsString("VR拜访一")));
		mvc.perform(post("/h5/communication/find").session(mate).contentType(MediaType.APPLICATION_JSON).content("{\"tab\":\"share\",\"keyword\":\"VR拜访\"}"))
				.andExpect(content().string(containsString("VR拜访一")));
		mvc.perform(get("/h5/communication/detail").session(mate).param("communicationId", id)).andExpect(view().name("h5/communication/comm_detail"))
				.andExpect(content().string(containsString("参与人：vrMate")));
		// The edit page exposes current participants as a comma-joined id string; here the only
		// one is vrMate.
		mvc.perform(get("/h5/communication/toEdit").session(author).param("communicationId", id)).andExpect(view().name("h5/communication/comm_edit"))
				.andExpect(model().attribute("shareIds", "vrMate"));

		// The update sends no shareIds, and the share lookup below then returns an empty list, so
		// the update leaves no participants.
		json(post("/h5/communication/update").session(author).param("id", id).param("theme", "VR拜访一改").param("commTime", "2026-03-03")
				.param("commType", "电话").param("startTime", "14:00").param("endTime", "15:00").param("customerName", "VR客户"), "修改拜访报告【VR拜访一改】成功");
		assertEquals("电话", jdbcTemplate.queryForObject("SELECT comm_type FROM c_communication WHERE id = ?", String.class, id));
		json(post("/h5/communication/findShareEmployee").session(author).param("id", id), "\"data\":[]");

		// The admin can comment on another member's report, and the author can read the comment.
		json(post("/h5/communication/addComment").session(admin).param("commId", id).param("content", "VR评论"), "添加评论成功");
		json(post("/h5/communication/findComment").session(author).param("commId", id), "VR评论");
		// Before review, the admin gets reviewFlag true on the detail page and haveReviewRight
		// true from get.
		mvc.perform(get("/h5/communication/detail").session(admin).param("communicationId", id)).andExpect(model().attribute("reviewFlag", true));
		json(post("/h5/communication/get").session(admin).param("communicationId", id), "\"haveReviewRight\":true");
		// Review rights are checked per user: the plain member gets the named refusal and the
		// author gets an error reply. Only the admin succeeds, and a second review by the admin
		// reports it as already done.
		json(post("/h5/communication/review").session(plain).param("ids", id), "你没有审阅拜访报告【VR拜访一改】的权限");
		json(post("/h5/communication/review").session(author).param("ids", id), "\"type\":\"error\"");
		json(post("/h5/communication/review").session(admin).param("ids", id), "审阅成功");
		json(post("/h5/communication/review").session(admin).param("ids", id), "已经审阅过了");
		// After review the author's reviewFlag is false and the page shows who reviewed it.
		mvc.perform(get("/h5/communication/detail").session(author).param("communicationId", id)).andExpect(model().attribute("reviewFlag", false))
				.andExpect(content().string(containsString("已审阅：vrAdmin")));

		// Exactly one comment exists for this report at this point.
		String commentId = jdbcTemplate.queryForObject("SELECT id FROM c_communication_comment WHERE comm_id = ?", String.class, id);
		// The author cannot delete the admin's comment, but the admin can.
		json(post("/h5/communication/deleteComment").session(author).param("commentId", commentId), "用户权限不足");
		json(post("/h5/communication/deleteComment").session(admin).param("commentId", commentId), "删除评论成功");
		json(post("/h5/communication/findComment").session(author).param("commId", id), "\"data\":[]");

		// Deletion sets is_delete rather than removing the row, and the detail page then renders
		// the error view.
		json(post("/h5/communication/delete").session(author).param("ids", id), "删除拜访报告【VR拜访一改】成功");
		assertTrue(jdbcTemplate.queryForObject("SELECT is_delete FROM c_communication WHERE id = ?", Boolean.class, id));
		mvc.perform(get("/h5/communication/detail").session(author).param("communicationId", id)).andExpect(view().name("h5/commmon/error"))
				.andExpect(content().string(containsString("拜访报告不存在")));
	}

	@Test
	public void draftsAreSavedAndRead() throws Exception {
		// A draft needs only a theme and start time.
		json(post("/h5/communication/addToDraft").session(author).param("theme", "VR草稿").param("startTime", "08:00"), "保存拜访报告【VR草稿】草稿成功");
		String id = idOf("VR草稿");
		// The draft tab shows the author's draft, while the admin's unfiltered find does not list
		// it.
		mvc.perform(post("/h5/communication/find").session(author).contentType(MediaType.APPLICATION_JSON).content("{\"tab\":\"draft\"}"))
				.andExpect(content().string(containsString("VR草稿")));
		mvc.perform(post("/h5/communication/find").session(admin).contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(content().string(not(containsString("VR草稿"))));
		// Posting add with the draft's id publishes that same row, so is_draft becomes false and
		// no new row is created.
		json(post("/h5/communication/add").session(author).param("id", id).param("theme", "VR草稿发出").param("commTime", "2026-03-04")
				.param("commType", "电话").param("startTime", "08:00").param("endTime", "09:00").param("customerSearchKey", "VR客户"), "成功");
		assertEquals(Boolean.FALSE, jdbcTemplate.queryForObject("SELECT is_draft FROM c_communication WHERE id = ?", Boolean.class, id));

		// saveDraft answers with an empty body, and getDraft returns the stored JSON text.
		mvc.perform(post("/h5/communication/saveDraft").session(author).param("type", "add").param("draft", "{\"theme\":\"VR未写完\"}"))
				.andExpect(content().string(""));
		json(post("/h5/communication/getDraft").session(author), "VR未写完");
	}

	@Test
	public void mailLogAndWeekLookup() throws Exception {
		// The mail log stores recipients per user; clearing it leaves an empty data list.
		json(post("/h5/communication/saveMailLog").session(author).param("mails", "vr@example.com").param("mailNames", "VR收件人"), "success");
		json(post("/h5/communication/findMailLog").session(author), "vr@example.com");
		json(post("/h5/communication/clearMailLog").session(author), "success");
		json(post("/h5/communication/findMailLog").session(author), "\"data\":[]");

		json(post("/h5/communication/add").session(author).param("theme", "VR周报用").param("commTime", "2026-04-07").param("commType", "电话")
				.param("startTime", "08:00").param("endTime", "09:00").param("customerSearchKey", "VR客户"), "成功");
		// A seven-day range returns the report, while a twelve-day range is rejected with the
		// date-choice message.
		json(post("/h5/communication/findByDate").session(author).param("startDate", "2026-04-06").param("endDate", "2026-04-12"), "VR周报用");
		json(post("/h5/communication/findByDate").session(author).param("startDate", "2026-04-01").param("endDate", "2026-04-12"), "日期选择不正确");
	}

	@Test
	public void anotherTeamCanNeitherReadNorChange() throws Exception {
		// This report belongs to the author and is shared with nobody.
		json(post("/h5/communication/add").session(author).param("theme", "VR机密").param("commTime", "2026-03-05").param("commType", "面谈")
				.param("startTime", "09:00").param("endTime", "10:00").param("customerSearchKey", "VR客户"), "成功");
		String id = idOf("VR机密");
		// The other team's admin gets the error view on detail and edit, and the theme never
		// appears in the reply.
		mvc.perform(get("/h5/communication/detail").session(stranger).param("communicationId", id)).andExpect(view().name("h5/commmon/error"))
				.andExpect(content().string(not(containsString("VR机密"))));
		// get and findEditCommInfo both refuse with the insufficient-rights message.
		json(post("/h5/communication/get").session(stranger).param("communicationId", id), "用户权限不足");
		json(post("/h5/communication/findEditCommInfo").session(stranger).param("communicationId", id), "用户权限不足");
		mvc.perform(get("/h5/communication/toEdit").session(stranger).param("communicationId", id)).andExpect(view().name("h5/commmon/error"))
				.andExpect(content().string(not(containsString("VR机密"))));
		// update and delete are refused with their own messages.
		json(post("/h5/communication/update").session(stranger).param("id", id).param("theme", "VR改了").param("commTime", "2026-03-05")
				.param("commType", "面谈").param("startTime", "09:00").param("endTime", "10:00").param("customerName", "X"), "你没有修改该拜访报告的权限");
		json(post("/h5/communication/delete").session(stranger).param("ids", id), "你没有删除拜访报告【VR机密】的权限");
		// The comment request replies with success, yet the count below shows no comment row was
		// stored for the report.
		json(post("/h5/communication/addComment").session(stranger).param("commId", id).param("content", "VR陌生"), "添加评论成功");
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_communication_comment WHERE comm_id = ?", Integer.class, id));
		// The other team's unfiltered find does not include the report.
		mvc.perform(post("/h5/communication/find").session(stranger).contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(content().string(not(containsString("VR机密"))));
		// Same-team membership alone is not enough: the plain member, neither author nor
		// participant nor admin, is refused too.
		json(post("/h5/communication/get").session(plain).param("communicationId", id), "用户权限不足");
		// After all refused calls the theme is unchanged and the row is not deleted.
		assertEquals("VR机密", jdbcTemplate.queryForObject("SELECT theme FROM c_communication WHERE id = ? AND is_delete = FALSE", String.class, id));
	}

	/**
	 * Checks only that the reply contains the text, so a short fragment like "成功" matches any
	 * success message.
	 */
	private ResultActions json(RequestBuilder request, String expected) throws Exception {
		return mvc.perform(request).andExpect(content().string(containsString(expected)));
	}

	private String idOf(String theme) {
		return jdbcTemplate.queryForObject("SELECT id FROM c_communication WHERE theme = ?", String.class, theme);
	}

	/**
	 * Each user gets a b_user row named after its id, plus a subscribed w_user row with open id
	 * "o-" plus the user id, which session() uses for its lookup.
	 */
	private void addUser(String userId, String companyId, boolean admin) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name, is_admin, status, create_time) VALUES (?, ?, ?, ?, 2, CURRENT_TIMESTAMP)",
				userId, companyId, userId, admin);
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + userId, "o-" + userId);
	}

	/**
	 * Stores both users under the attribute names BaseController reads, loaded through the
	 * services so they match the seeded rows.
	 */
	private MockHttpSession session(String userId) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId("o-" + userId));
		session.setAttribute("xinhuoCurrentSAASUser", userService.getById(userId));
		return session;
	}
}
