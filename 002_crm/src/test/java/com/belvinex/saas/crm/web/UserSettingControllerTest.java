/*
 * Covers the account and company settings endpoints: invitations by mail and SMS code, passwords,
 * guides, the colleague picker, staff import and deletion, departments and yearly targets. Each
 * test creates its own account and user rows through addUser, signs in by putting the loaded user
 * in a session, and calls both the PC and /h5 variants of endpoints. Two outside services run
 * locally for one test each: a GreenMail SMTP server for the invitation mails and an HttpServer
 * for the weixin API. Each is started with its system property and undone in a finally block.
 * storedCode reads back the SMS codes the application saved in b_captcha.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSON;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.sql.Timestamp;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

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
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

import standin.WeixinApiHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class UserSettingControllerTest {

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
	public void invitedColleagueGetsMailAndJoinsWithSmsCode() throws Exception {
		// The admin's invite URL is read from data.inviteUrl.
		MockHttpSession admin = login(addUser("inv-admin", "c-inv", "13600000001", true));
		String inviteUrl = JSON.parseObject(mvc.perform(get("/user/getInviteUrl").session(admin)).andReturn().getResponse()
				.getContentAsString()).getJSONObject("data").getString("inviteUrl");
		mvc.perform(post("/user/sendInviteEmail").session(admin).param("inviteUrl", "http://mail.example/x?y=1").param("emails", "a@example.com"))
				.andExpect(content().string(containsString("邀请链接不正确")));
		// GreenMail listens on the fixed port 3925 and mail.smtp.port is set to match; the finally
		// block clears the property and stops the server even when an assertion fails.
		GreenMail greenMail = new GreenMail(new ServerSetup(3925, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		System.setProperty("mail.smtp.port", "3925");
		try {
			// Addresses separated by a newline become two mails. The second carries the invite URL
			// with that recipient's address appended as the email parameter, so the order in which
			// mails are received matters.
			mvc.perform(post("/user/sendInviteEmail").session(admin).param("inviteUrl", inviteUrl).param("emails", "a@example.com\nb@example.com"))
					.andExpect(content().string(containsString("邮件发送成功")));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(2, mails.length);
			assertTrue(((String) mails[1].getContent()).contains(inviteUrl + "&email=b@example.com"));
		} finally {
			System.clearProperty("mail.smtp.port");
			greenMail.stop();
		}

		// The path from /user/invite onward, requested relative to the MockMvc context.
		String path = inviteUrl.substring(inviteUrl.indexOf("/user/invite"));
		MockHttpSession joined = new MockHttpSession();
		// Before the invite page has been opened in this session, the join is refused as an
		// expired link; opening the page next lets the join reach the code check.
		mvc.perform(post("/user/addInvite").session(joined).param("inviter", "inv-admin").param("code", "86").param("mobile", "13600000002")
				.param("name", "新同事").param("email", "b@example.com").param("authenticode", "000000"))
				.andExpect(content().string(containsString("邀请链接已经失效")));
		// The invite page puts the inviter's id into a form field named inviter.
		mvc.perform(get(path).session(joined)).andExpect(content().string(containsString("name=\"inviter\" value=\"inv-admin\"")));
		mvc.perform(get("/user/invite").param("inviteId", "none")).andExpect(content().string(containsString("邀请链接不存在")));
		// The SMS code is requested with the invite page as the Referer.
		mvc.perform(post("/login/getAuthenticode").header("Referer", "http://localhost" + path).param("code", "86").param("phone", "13600000002"))
				.andExpect(content().string(containsString("验证码发送成功")));
		// A guessed code is refused; the next call uses the newest code stored for that mobile.
		mvc.perform(post("/user/addInvite").session(joined).param("inviter", "inv-admin").param("code", "86").param("mobile", "13600000002")
				.param("name", "新同事").param("email", "b@example.com").param("authenticode", "000000"))
				.andExpect(content().string(containsString("验证码不正确")));
		mvc.perform(post("/user/addInvite").session(joined).param("inviter", "inv-admin").param("code", "86").param("mobile", "13600000002")
				.param("name", "新同事").param("email", "b@example.com").param("authenticode", storedCode("13600000002")))
				.andExpect(content().string(containsString("success")));
		// Joining signs the new user in, in the inviter's company and with the ordinary-member
		// role.
		BUser user = (BUser) joined.getAttribute("PC_CURRENT_USER");
		assertEquals("c-inv", user.getCompanyId());
		assertEquals("普通成员", user.getRoleName());
	}

	@Test
	public void passwordIsChangedOnlyWithTheOldOne() throws Exception {
		MockHttpSession session = login(addUser("pw-user", "c-pw", "13600000011", false));
		// The first password is set through the PC path; the /h5 path then refuses a second one,
		// so both paths allow the password to be set only once.
		mvc.perform(post("/setting/setPassword").session(session).param("password", "a1").param("checkPassword", "a1"))
				.andExpect(content().string(containsString("设置密码成功")));
		mvc.perform(post("/h5/user/setPassword").session(session).param("password", "a2").param("checkPassword", "a2"))
				.andExpect(content().string(containsString("你已经设置过密码")));
		// A wrong old password is refused, and with the right one the /h5 change succeeds.
		mvc.perform(post("/setting/changePassword").session(session).param("oldPassword", "bad").param("newPassword", "b1")
				.param("checkPassword", "b1")).andExpect(content().string(containsString("密码不正确")));
		mvc.perform(post("/h5/user/changePassword").session(session).param("oldPassword", "a1").param("newPassword", "b1")
				.param("checkPassword", "b1")).andExpect(content().string(containsString("修改密码成功")));
		// The stored value is the unsalted lowercase MD5 hex of the new password, in the account
		// row a-pw-user.
		assertEquals(DigestUtils.md5DigestAsHex("b1".getBytes("UTF-8")),
				jdbcTemplate.queryForObject("SELECT password FROM b_account WHERE account_id = 'a-pw-user'", String.class));
	}

	@Test
	public void guidesAreMergedAndFollowQrIsDrawn() throws Exception {
		MockHttpSession session = login(addUser("guide-user", "c-guide", "13600000021", false));
		// A local HttpServer on a free port serves the weixin API path for this test only; its URL
		// goes into weixin_api_url, and both are undone in finally.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weixin-api", new WeixinApiHandler());
		server.start();
		System.setProperty("weixin_api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weixin-api");
		try {
			String guide = mvc.perform(get("/user/findGuide").session(session)).andReturn().getResponse().getContentAsString();
			// The guide's QR image URL must point to a served JPEG.
			String image = JSON.parseObject(guide).getJSONObject("data").getJSONObject("qrCodeGuide").getString("qrImageUrl");
			assertEquals("image/jpeg", mvc.perform(get(image)).andReturn().getResponse().getContentType());
		} finally {
			System.clearProperty("weixin_api_url");
			server.stop(0);
		}
		// The responses are not checked; the findGuide call after them shows the combined effect
		// of no guide needed and feature step 2.
		mvc.perform(post("/user/mergeGuide").session(session).param("type", "QRCODE").param("step", "0"));
		mvc.perform(post("/h5/user/mergeGuide").session(session).param("type", "FEATURE").param("step", "2"));
		mvc.perform(get("/user/findGuide").session(session)).andExpect(content().string(containsString("\"needGuide\":false")))
				.andExpect(content().string(containsString("\"featureGuide\":2")));
	}

	@Test
	public void pickerFindsColleaguesByNameAndLeavesOutMembers() throws Exception {
		MockHttpSession session = login(addUser("pick-a", "c-pick", "13600000031", true));
		addUser("pick-b", "c-pick", "13600000032", false);
		addUser("pick-other", "c-other", "13600000033", false);
		// Shares customer cust1 with pick-a only.
		jdbcTemplate.update("INSERT INTO c_customer_share (id, customer_id, user_id) VALUES ('s1', 'cust1', 'pick-a')");
		// The keyword pick matches pick-a and pick-b of c-pick; pick-other belongs to another
		// company and is left out.
		mvc.perform(get("/user/findByName").session(session).param("keyword", "pick")).andExpect(content().string(containsString("\"totalCount\":2")))
				.andExpect(content().string(not(containsString("pick-other"))));
		// With an empty keyword and cust1 as dataId[], colleagues who already share the customer
		// are left out: pick-b is offered and pick-a is not, matched with its quotes so only the
		// exact id counts.
		mvc.perform(get("/h5/user/findByNameAndCustomer").session(session).param("keyword", "").param("dataId[]", "cust1"))
				.andExpect(content().string(containsString("pick-b"))).andExpect(content().string(not(containsString("\"pick-a\""))));
	}

	@Test
	public void adminAddsImportsAndDeletesStaff() throws Exception {
		MockHttpSession session = login(addUser("staff-admin", "c-staff", "13600000041", true));
		// A second member with the same mobile is refused.
		mvc.perform(post("/setting/addStaffInfo").session(session).param("name", "甲").param("code", "86").param("mobile", "13600000042"))
				.andExpect(content().string(containsString("添加成员成功")));
		mvc.perform(post("/setting/addStaffInfo").session(session).param("name", "乙").param("code", "86").param("mobile", "13600000042"))
				.andExpect(content().string(containsString("手机号已存在")));

		// Builds an .xls in memory with a header row, a valid row whose department path holds one
		// backslash between two levels, and a row with no mobile.
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		String[][] rows = { { "姓名（必填）", "区号（不填则默认为+86）", "手机号（必填）", "部门（格式：行政部\\员工福利部）", "角色", "邮箱" },
				{ "丙", "", "13600000043", "市场部\\北区", "部门主管", "" }, { "丁", "", "", "", "", "" } };
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		workbook.write(xls);
		// The upload part must be named importFile.
		mvc.perform(multipart("/setting/importExcel").file(new MockMultipartFile("importFile", "staff.xls", "application/vnd.ms-excel", xls.toByteArray()))
				.session(session)).andExpect(content().string(containsString("success")));
		// Progress shows one success and an error for row 3 (第3行), which is the row without a
		// mobile when the header counts as row 1.
		mvc.perform(get("/setting/importProgress").session(session)).andExpect(content().string(containsString("\"success\":1")))
				.andExpect(content().string(containsString("第3行")));
		// Only the last segment of the department path, 北区, is stored on the user.
		assertEquals("北区", jdbcTemplate.queryForObject("SELECT department FROM b_user WHERE mobile = '13600000043'", String.class));

		String id = jdbcTemplate.queryForObject("SELECT user_id FROM b_user WHERE mobile = '13600000042'", String.class);
		mvc.perform(get("/setting/getStaffEditInfo").session(session).param("userId", id)).andExpect(content().string(containsString("13600000042")));
		// A user id outside c-staff is refused.
		mvc.perform(get("/setting/getStaffEditInfo").session(session).param("userId", "inv-admin")).andExpect(content().string(containsString("用户权限不足")));
		// The admin cannot delete itself.
		mvc.perform(post("/setting/deleteBatchUser").session(session).contentType(MediaType.APPLICATION_JSON).content("[\"staff-admin\"]"))
				.andExpect(content().string(containsString("删除失败")));
		mvc.perform(post("/setting/deleteBatchUser").session(session).contentType(MediaType.APPLICATION_JSON).content("[\"" + id + "\"]"))
				.andExpect(content().string(containsString("删除成员成功")));
		// totalCount is 2, the admin and the imported member, because the first added member was
		// deleted.
		mvc.perform(post("/setting/findStaffInfo").session(session).contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(content().string(containsString("\"totalCount\":2")));
	}

	@Test
	public void departmentsAreBuiltRenamedAndDeletedByAdminOnly() throws Exception {
		MockHttpSession admin = login(addUser("dept-admin", "c-dept", "13600000051", true));
		MockHttpSession member = login(addUser("dept-member", "c-dept", "13600000052", false));
		// addDept returns the new id in data.deptId, and the second call nests a child under it.
		String parent = JSON.parseObject(mvc.perform(post("/department/addDept").session(admin).param("name", "研发部")).andReturn()
				.getResponse().getContentAsString()).getJSONObject("data").getString("deptId");
		String child = JSON.parseObject(mvc.perform(post("/department/addDept").session(admin).param("parentId", parent).param("name", "前端组"))
				.andReturn().getResponse().getContentAsString()).getJSONObject("data").getString("deptId");
		// A non-admin is refused, and so is an unknown parent id.
		mvc.perform(post("/department/addDept").session(member).param("name", "x")).andExpect(content().string(containsString("只有管理员")));
		mvc.perform(post("/department/addDept").session(admin).param("parentId", "none").param("name", "x")).andExpect(content().string(containsString("部门不存在")));
		mvc.perform(post("/department/editDept").session(admin).param("id", child).param("name", "移动组"))
				.andExpect(content().string(containsString("编辑部门成功")));
		// The tree shows the renamed child with its parent id, with the fields matched in this
		// order.
		mvc.perform(get("/department/getDeptTree").session(admin))
				.andExpect(content().string(containsString("\"name\":\"移动组\",\"parentId\":\"" + parent + "\"")));
		// The parent cannot be deleted while its child exists; once the child is deleted, deleting
		// it again reports it missing.
		mvc.perform(post("/department/delDept").session(admin).param("id", parent)).andExpect(content().string(containsString("不能删除")));
		mvc.perform(post("/department/delDept").session(admin).param("id", child)).andExpect(content().string(containsString("删除部门成功")));
		mvc.perform(post("/department/delDept").session(admin).param("id", child)).andExpect(content().string(containsString("部门不存在")));
	}

	@Test
	public void targetIsSetThenRead() throws Exception {
		MockHttpSession admin = login(addUser("target-admin", "c-target", "13600000061", true));
		MockHttpSession member = login(addUser("target-member", "c-target", "13600000062", false));
		// JSON template for year 2026 and member target-member with one monthly customer target of
		// 8; %s lets a call append more target entries.
		String body = "{\"year\":2026,\"user\":{\"userId\":\"target-member\"},\"targetList\":[{\"moduleType\":\"customer\",\"cycle\":\"month\",\"target\":8}%s]}";
		// A second monthly customer entry duplicates the first, and the request is refused as a
		// bad format.
		mvc.perform(post("/setting/addUserTarget").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content(String.format(body, ",{\"moduleType\":\"customer\",\"cycle\":\"month\",\"target\":9}")))
				.andExpect(content().string(containsString("目标格式不正确")));
		// A non-admin can neither set targets nor export; the export answers with the bare refusal
		// text instead of a file.
		mvc.perform(post("/setting/addUserTarget").session(member).contentType(MediaType.APPLICATION_JSON).content(String.format(body, "")))
				.andExpect(content().string(containsString("用户权限不足")));
		assertEquals("用户权限不足", mvc.perform(get("/setting/exportExcel").session(member)).andReturn().getResponse().getContentAsString().trim());
		mvc.perform(post("/setting/addUserTarget").session(admin).contentType(MediaType.APPLICATION_JSON).content(String.format(body, "")))
				.andExpect(content().string(containsString("设置目标成功")));
		// The admin reads the member's target back, and the member sees the same target through
		// its own findTarget.
		mvc.perform(get("/setting/getUserTarget").session(admin).param("year", "2026").param("userId", "target-member"))
				.andExpect(content().string(containsString("\"target\":8")));
		mvc.perform(get("/setting/findTarget").session(member).param("year", "2026")).andExpect(content().string(containsString("\"target\":8")));
	}

	private BUser addUser(String userId, String companyId, String mobile, boolean admin) {
		// The b_account row with id a-userId gives the password endpoints an account; b_user links
		// to it through account_id.
		jdbcTemplate.update("INSERT INTO b_account (account_id, code, mobile) VALUES (?, '86', ?)", "a-" + userId, mobile);
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, ?, 2, ?)", userId, "a-" + userId, companyId, companyId, userId, mobile, admin,
				new Timestamp(System.currentTimeMillis()));
		return userService.getEntityById(userId);
	}

	private MockHttpSession login(BUser user) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("PC_CURRENT_USER", user);
		return session;
	}

	private String storedCode(String mobile) {
		// Takes the newest code for the mobile by descending id; queryForObject throws when no row
		// exists.
		return jdbcTemplate.queryForObject("SELECT captcha FROM b_captcha WHERE mobile = ? ORDER BY id DESC LIMIT 1", String.class, mobile);
	}
}
