/*
 * Tests the visit report, work note and summary controllers with MockMvc, using sessions whose
 * user is put in place directly rather than through the login flow. The login helper inserts a
 * b_user row and stores the loaded BUser under PC_CURRENT_USER. addReport creates a visit report
 * through the controller and returns its id from the JSON answer, which the tests then read,
 * comment on, review or delete. Users of another company, and members without admin rights, check
 * that each of these actions is refused for them. Each test uses its own user and company ids
 * because the in-memory database is shared and keeps rows across tests.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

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
public class RecordsControllerTest {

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
	public void reportShowsInTotalsAndActivity() throws Exception {
		MockHttpSession session = login("rec-home", "c-rec-home", true);
		addReport(session, "首页统计报告");
		// The home totals for this week list the visit report module with a total of 1, and -1 for
		// percent and target.
		mvc.perform(get("/home/findTotalCount").param("interval", "thisWeek").session(session))
				.andExpect(content().string(containsString("{\"moduleName\":\"拜访报告\",\"percent\":-1,\"target\":-1,\"total\":1}")));
		// The activity feed labels the current user's own actions as 你 and quotes the report
		// title.
		mvc.perform(get("/home/findDynamic").session(session)).andExpect(content().string(containsString("\"userName\":\"你\"")))
				.andExpect(content().string(containsString("添加了拜访报告【首页统计报告】")));
	}

	@Test
	public void reportIsAddedReadAndDeletedOnPcAndShownOnH5() throws Exception {
		MockHttpSession session = login("rec-pc", "c-rec-pc", true);
		// An empty theme is refused with the title-required message.
		mvc.perform(post("/communication/add").session(session).param("theme", "").param("customerSearchKey", "甲").param("commTime", "2026-03-02")
				.param("startTime", "09:00").param("endTime", "10:00")).andExpect(content().string(containsString("标题不能为空")));
		String id = addReport(session, "PC报告");
		mvc.perform(get("/communication/get").session(session).param("communicationId", id)).andExpect(content().string(containsString("PC报告")));
		mvc.perform(get("/h5/communication/detail").session(session).param("communicationId", id)).andExpect(view().name("h5/communication/comm_detail"));
		MockHttpSession stranger = login("rec-stranger", "c-rec-stranger", true);
		// A user of another company gets an error from get and the error view from the h5 edit
		// page.
		mvc.perform(get("/communication/get").session(stranger).param("communicationId", id))
				.andExpect(content().string(containsString("\"type\":\"error\"")));
		mvc.perform(get("/h5/communication/toEdit").session(stranger).param("communicationId", id)).andExpect(view().name("h5/commmon/error"));
		// Deleting sets is_delete on the row rather than removing it, as the query after it shows.
		mvc.perform(post("/communication/delete").session(session).param("ids", id)).andExpect(content().string(containsString("删除拜访报告【PC报告】成功")));
		assertEquals(Boolean.TRUE, jdbcTemplate.queryForObject("SELECT is_delete FROM c_communication WHERE id = ?", Boolean.class, id));
	}

	@Test
	public void adminCommentsAndReviewsMembersReport() throws Exception {
		MockHttpSession admin = login("rec-admin", "c-rec-team", true);
		MockHttpSession member = login("rec-member", "c-rec-team", false);
		// The member writes the report, and the admin of the same company comments on it and
		// reviews it.
		String id = addReport(member, "成员的报告");
		mvc.perform(post("/communication/addComment").session(admin).param("commId", id).param("content", "不错"))
				.andExpect(content().string(containsString("添加评论成功")));
		mvc.perform(get("/communication/findComment").session(member).param("commId", id)).andExpect(content().string(containsString("不错")));
		String commentId = jdbcTemplate.queryForObject("SELECT id FROM c_communication_comment WHERE comm_id = ?", String.class, id);
		// Both the PC and h5 delete paths refuse to let a member delete the admin's comment.
		for (String url : new String[] { "/communication/deleteComment", "/h5/communication/deleteComment" }) {
			mvc.perform(post(url).session(member).param("commentId", commentId)).andExpect(content().string(containsString("用户权限不足")));
		}
		// Reviewing fails for a member and succeeds for the admin.
		mvc.perform(post("/communication/review").session(member).param("ids", id)).andExpect(content().string(containsString("\"isSuccess\":false")));
		mvc.perform(post("/communication/review").session(admin).param("ids", id)).andExpect(content().string(containsString("审阅成功")));
	}

	@Test
	public void noteIsWrittenAndCommented() throws Exception {
		MockHttpSession admin = login("rec-nadmin", "c-rec-notes", true);
		MockHttpSession member = login("rec-nmember", "c-rec-notes", false);
		mvc.perform(post("/notes/add").session(member).param("title", "周报").param("type", "WEEK").param("summary", "本周拜访三家")
				.param("startTime", "2026-03-02").param("endTime", "2026-03-06")).andExpect(content().string(containsString("添加工作日志【周报】成功")));
		// Reads the note id from the admin's list under data.list. It takes the first entry and
		// relies on that being the member's note in this test's own company.
		String id = JSON.parseObject(mvc.perform(post("/notes/find").session(admin).contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andReturn().getResponse().getContentAsString()).getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("id");
		mvc.perform(post("/notes/addComment").session(admin).param("noteId", id).param("content", "继续")).andExpect(content().string(containsString("成功")));
		mvc.perform(get("/notes/findComment").session(member).param("noteId", id)).andExpect(content().string(containsString("继续")));
		String commentId = jdbcTemplate.queryForObject("SELECT id FROM c_notes_comment WHERE note_id = ?", String.class, id);
		// The member may not delete the admin's comment, but the admin may.
		mvc.perform(post("/notes/deleteComment").session(member).param("commentId", commentId)).andExpect(content().string(containsString("删除评论失败")));
		mvc.perform(post("/notes/deleteComment").session(admin).param("commentId", commentId)).andExpect(content().string(containsString("删除评论成功")));
	}

	@Test
	public void summaryIsMailedToCopyAddress() throws Exception {
		MockHttpSession session = login("rec-sum", "c-rec-sum", true);
		GreenMail greenMail = new GreenMail(new ServerSetup(3926, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		System.setProperty("mail.smtp.port", "3926");
		try {
			mvc.perform(post("/summary/add").session(session).param("title", "月度总结").param("cycle", "月").param("beginTime", "2026-03-01")
					.param("endTime", "2026-03-31").param("summary", "完成目标").param("copyemail", "boss@example.com"))
					.andExpect(content().string(containsString("添加成功")));
			// Exactly one mail arrives; its body carries the add_summ template marker and its
			// subject carries the summary title.
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(1, mails.length);
			assertTrue(((String) mails[0].getContent()).contains("template: add_summ"));
			assertTrue(mails[0].getSubject().contains("总结报告_月度总结"));
			String id = jdbcTemplate.queryForObject("SELECT id FROM c_summary_report WHERE user_id = 'rec-sum'", String.class);
			// A user from another company cannot see, change or delete the summary, while its
			// owner can still read it afterwards.
			MockHttpSession other = login("rec-sum2", "c-rec-sum2", true);
			mvc.perform(get("/summary/get").session(other).param("summaryId", id)).andExpect(content().string(containsString("总结报告不存在")));
			mvc.perform(post("/summary/change").session(other).param("id", id).param("title", "改").param("cycle", "月").param("beginTime", "2026-03-01")
					.param("endTime", "2026-03-31").param("summary", "改")).andExpect(content().string(containsString("你没有修改该总结报告的权限")));
			mvc.perform(post("/summary/delete").session(other).param("summaryId", id)).andExpect(content().string(containsString("你没有删除该总结报告的权限")));
			mvc.perform(get("/summary/get").session(session).param("summaryId", id)).andExpect(content().string(containsString("月度总结")));
		} finally {
			System.clearProperty("mail.smtp.port");
			greenMail.stop();
		}
	}

	@Test
	public void dateRangeIsAtMostAWeekAndDraftIsKept() throws Exception {
		MockHttpSession session = login("rec-date", "c-rec-date", true);
		// A range eight days apart is refused as longer than a week, while one six days apart is
		// accepted.
		mvc.perform(get("/communication/findByDate").session(session).param("startDate", "2026-03-01").param("endDate", "2026-03-09"))
				.andExpect(content().string(containsString("请选择时间区间为一周内")));
		mvc.perform(get("/communication/findByDate").session(session).param("startDate", "2026-03-01").param("endDate", "2026-03-07"))
				.andExpect(content().string(containsString("\"type\":\"success\"")));
		// Saving a draft returns an empty body, and getDraft returns it in a map keyed by the type
		// it was saved under.
		mvc.perform(post("/summary/saveDraft").session(session).param("type", "add").param("draft", "写了一半")).andExpect(content().string(""));
		mvc.perform(get("/summary/getDraft").session(session)).andExpect(content().string(containsString("\"add\":\"写了一半\"")));
	}

	/**
	 * Posts a report for a customer search key with a fixed visit type, day and time span, and
	 * returns data.id from the JSON answer. The theme must be valid, since the answer is expected
	 * to contain a data object.
	 */
	private String addReport(MockHttpSession session, String theme) throws Exception {
		String answer = mvc.perform(post("/communication/add").session(session).param("theme", theme).param("customerSearchKey", "测试客户")
				.param("commType", "拜访").param("commTime", "2026-03-02").param("startTime", "09:00").param("endTime", "10:00"))
				.andReturn().getResponse().getContentAsString();
		return JSON.parseObject(answer).getJSONObject("data").getString("id");
	}

	/**
	 * Inserts the user with status 2, sets the mobile to the userId and the company name to the
	 * company id, then loads the row back through userService. The resulting BUser goes into the
	 * session under PC_CURRENT_USER. Users that share a companyId form one team, and admin sets
	 * is_admin.
	 */
	private MockHttpSession login(String userId, String companyId, boolean admin) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, ?, 2, CURRENT_TIMESTAMP)", userId, "a-" + userId, companyId, companyId, userId, userId, admin);
		BUser user = userService.getById(userId);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("PC_CURRENT_USER", user);
		return session;
	}
}
