/*
 * Integration tests for the /email endpoints (bind, list, read, attachments, send, reply, forward,
 * draft, move, flag) and for /mailrecord, run against the Spring MVC context on the shared
 * in-memory H2 database. A GreenMail server with SMTP and IMAP on free local ports starts once per
 * class, gets two users and is seeded with two messages from the peer to the owner, one plain and
 * one with an attachment, so the bound mailbox has a known INBOX. login inserts a b_user row and
 * stores the loaded BUser in a fresh session. find, count and idOf read the data object of
 * /email/find to locate messages by folder and subject. Each test inserts users under distinct ids
 * because the database outlives a single test.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class EmailControllerTest {

	private static final String OWNER = "em-owner@crm.test";

	private static final String PEER = "em-peer@crm.test";

	private static GreenMail greenMail;

	private static int smtpPort;

	private static int imapPort;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	private MockMvc mvc;

	@BeforeClass
	public static void startMailServer() throws IOException {
		// Ports are chosen here rather than fixed because bind must pass the exact IMAP and SMTP
		// ports to the app.
		smtpPort = freePort();
		imapPort = freePort();
		ServerSetup smtp = new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		greenMail = new GreenMail(new ServerSetup[] { smtp, new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		greenMail.start();
		// The login name equals the address, and secret is the password bind sends on its
		// successful attempt.
		greenMail.setUser(OWNER, OWNER, "secret");
		greenMail.setUser(PEER, PEER, "peer");
		// GreenMailUtil takes the recipient first, so both messages go from the peer to the owner;
		// together they make the INBOX count of 2 checked after refresh.
		GreenMailUtil.sendTextEmail(OWNER, PEER, "第一封", "你好", smtp);
		GreenMailUtil.sendAttachmentEmail(OWNER, PEER, "带附件", "见附件", "附件内容".getBytes(StandardCharsets.UTF_8), "text/plain", "a.txt", "附件", smtp);
	}

	@AfterClass
	public static void stopMailServer() {
		greenMail.stop();
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void mailboxIsBoundReadAndUsedForSending() throws Exception {
		MockHttpSession session = login("em-user", "c-em");
		// The same session is used for both attempts: the wrong password is refused, and only the
		// second attempt binds the mailbox.
		mvc.perform(bind(session, "wrong")).andExpect(content().string(containsString("邮箱账号或密码错误")));
		mvc.perform(bind(session, "secret")).andExpect(content().string(containsString("\"type\":\"success\"")));
		// The listing must never echo mailPassword and reports needShowSet as false once a mailbox
		// is bound; the first entry is the bound owner mailbox.
		JSONObject mail = data(mvc.perform(get("/email/getMail").session(session)).andExpect(content().string(not(containsString("mailPassword"))))
				.andExpect(content().string(containsString("\"needShowSet\":false")))
				.andReturn().getResponse().getContentAsString()).getJSONArray("mail").getJSONObject(0);
		assertEquals(OWNER, mail.getString("mailAddress"));
		String mailId = mail.getString("mailId");
		// Refresh pulls the seeded messages over IMAP into the database, after which INBOX holds
		// exactly 2.
		mvc.perform(post("/email/refresh").session(session).param("mailId", mailId)).andExpect(content().string(containsString("\"type\":\"success\"")));
		assertEquals(2, count(session, mailId, "INBOX"));

		// 读一封带附件的邮件并下载附件
		String firstId = idOf(session, mailId, "INBOX", "第一封");
		String withFileId = idOf(session, mailId, "INBOX", "带附件");
		JSONObject file = data(mvc.perform(get("/email/get").session(session).param("emailId", withFileId)).andReturn().getResponse().getContentAsString())
				.getJSONArray("attachments").getJSONObject(0);
		assertEquals("a.txt", file.getString("fileName"));
		// The download URL is the returned fileUrl with the file name appended, and the bytes must
		// match the attachment exactly.
		assertArrayEquals("附件内容".getBytes(StandardCharsets.UTF_8), mvc.perform(get(file.getString("fileUrl") + "/a.txt").session(session)).andReturn()
				.getResponse().getContentAsByteArray());

		// 别人不能读、转发、移动或标记这封邮件
		MockHttpSession other = login("em-other2", "c-em2");
		mvc.perform(get("/email/get").session(other).param("emailId", withFileId)).andExpect(content().string(not(containsString("带附件"))));
		mvc.perform(post("/email/transpond").session(other).param("emailId", withFileId).param("toAddress", "x@example.com"))
				.andExpect(content().string(containsString("\"type\":\"error\"")));
		mvc.perform(post("/email/deal").session(other).param("ids", withFileId).param("emailFolder", "REMOVE"));
		mvc.perform(post("/email/handle").session(other).param("emailIds", withFileId).param("emailFlag", "STAR"));
		mvc.perform(post("/email/draft").session(other).param("mailId", mailId).param("subject", "别人的草稿")).andExpect(content().string(containsString("\"type\":\"error\"")));
		// Both flags staying false proves the other user's move to REMOVE and STAR flag left the
		// message untouched.
		assertEquals("{IS_DELETE=false, IS_STAR=false}",
				jdbcTemplate.queryForMap("SELECT is_delete, is_star FROM c_email_message WHERE email_id = ?", withFileId).toString());

		// 上传附件后发送
		String uploaded = JSON.parseObject(mvc.perform(multipart("/email/file/upload").file(new MockMultipartFile("uploadFiles", "报价.txt", "text/plain",
				"报价单".getBytes(StandardCharsets.UTF_8))).param("mailAddress", OWNER).session(session)).andReturn().getResponse().getContentAsString())
				.getString("data");
		assertTrue(uploaded.contains("\"isSuccess\":true"));
		// An empty recipient is rejected with a message before any mail is sent.
		mvc.perform(post("/email/send").session(session).param("fromAddress", OWNER).param("toAddress", "").param("subject", "报价").param("content", "请查收"))
				.andExpect(content().string(containsString("收件人不能为空！")));
		mvc.perform(post("/email/send").session(session).param("fromAddress", OWNER).param("toAddress", PEER).param("subject", "报价").param("content", "请查收")
				.param("attachment", uploaded)).andExpect(content().string(containsString("\"type\":\"success\"")));
		mvc.perform(post("/email/replay").session(session).param("emailId", firstId).param("mailId", mailId).param("content", "收到"))
				.andExpect(content().string(containsString("\"type\":\"success\"")));
		mvc.perform(post("/email/transpond").session(session).param("emailId", withFileId).param("mailId", mailId).param("toAddress", PEER))
				.andExpect(content().string(containsString("\"type\":\"success\"")));
		List<String> peerMails = new ArrayList<String>();
		// Collects only messages whose first recipient is the peer, in arrival order: the two
		// seeded mails went to the owner and are skipped.
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			if (message.getAllRecipients()[0].toString().equals(PEER)) {
				// The cast requires every mail the app sends to be multipart, even the reply
				// without an attachment.
				MimeMultipart parts = (MimeMultipart) message.getContent();
				// A second body part adds +filename, decoded with MimeUtility because non-ASCII
				// file names arrive MIME-encoded; e.g. the send with the upload gives 报价+报价.txt.
				peerMails.add(message.getSubject() + (parts.getCount() > 1 ? "+" + MimeUtility.decodeText(parts.getBodyPart(1).getFileName()) : ""));
			}
		}
		assertEquals("[报价+报价.txt, 回复：第一封, 转发：带附件+a.txt]", peerMails.toString());
		// Send, reply and forward each leave one copy in SENT, giving 3.
		assertEquals(3, count(session, mailId, "SENT"));
		mvc.perform(get("/mailrecord/find").session(session)).andExpect(content().string(containsString("回复：第一封")));

		// 草稿，移到已删除
		mvc.perform(post("/email/draft").session(session).param("mailId", mailId).param("subject", "草稿一封").param("toAddress", PEER))
				.andExpect(content().string(containsString("\"type\":\"success\"")));
		// Called only for its check: idOf throws if the draft did not land in DRAFT.
		idOf(session, mailId, "DRAFT", "草稿一封");
		mvc.perform(post("/email/deal").session(session).param("ids", firstId).param("emailFolder", "DELETED"))
				.andExpect(content().string(containsString("\"type\":\"success\"")));
		// Moving the first message to DELETED drops INBOX from 2 to 1.
		assertEquals(1, count(session, mailId, "INBOX"));
		idOf(session, mailId, "DELETED", "第一封");
	}

	@Test
	public void mailRecordIsUpdatedAndDeletedByItsOwnerOnly() throws Exception {
		MockHttpSession owner = login("em-rec", "c-em-rec");
		mvc.perform(get("/mailrecord").session(owner)).andExpect(content().string(containsString("邮件记录")));
		// The record is inserted directly, owned by the em-rec user, so the test does not depend
		// on a sent mail.
		jdbcTemplate.update("INSERT INTO c_user_mail_record (id, user_id, subject, send_time) VALUES ('em-rec-1', 'em-rec', '旧主题', CURRENT_TIMESTAMP)");
		mvc.perform(post("/mailrecord/update").session(login("em-other", "c-em-rec")).param("id", "em-rec-1").param("subject", "改"))
				.andExpect(content().string(containsString("邮件记录不存在")));
		mvc.perform(post("/mailrecord/update").session(owner).param("id", "em-rec-1").param("subject", "新主题"))
				.andExpect(content().string(containsString("修改邮件记录【新主题】成功")));
		mvc.perform(get("/mailrecord/get").session(owner).param("mailrecordId", "em-rec-1")).andExpect(content().string(containsString("新主题")));
		mvc.perform(get("/mailrecord/get").session(login("em-other3", "c-em-rec")).param("mailrecordId", "em-rec-1"))
				.andExpect(content().string(containsString("邮件记录不存在")));
		mvc.perform(post("/mailrecord/delete").session(owner).param("ids", "em-rec-1")).andExpect(content().string(containsString("删除邮件记录【新主题】成功")));
		mvc.perform(get("/mailrecord/get").session(owner).param("mailrecordId", "em-rec-1")).andExpect(content().string(containsString("邮件记录不存在")));
	}

	private MockHttpServletRequestBuilder bind(MockHttpSession session, String password) {
		// Points the app at the local GreenMail host and ports; only the password varies between
		// calls.
		return post("/email/login").session(session).param("mailAddress", OWNER).param("mailPassword", password).param("imapHost", "127.0.0.1")
				.param("imapPort", String.valueOf(imapPort)).param("smtpHost", "127.0.0.1").param("smtpPort", String.valueOf(smtpPort));
	}

	private JSONObject find(MockHttpSession session, String mailId, String folder) throws Exception {
		// Returns the data object of the folder listing, which holds totalCount and list.
		return data(mvc.perform(get("/email/find").session(session).param("mailId", mailId).param("emailFolder", folder)).andReturn().getResponse()
				.getContentAsString());
	}

	private int count(MockHttpSession session, String mailId, String folder) throws Exception {
		// Reads totalCount from the listing, so it counts what /email/find reports for that
		// folder.
		return find(session, mailId, folder).getIntValue("totalCount");
	}

	private String idOf(MockHttpSession session, String mailId, String folder, String subject) throws Exception {
		// Searches only the list of one /email/find call and returns the first subject match;
		// otherwise it throws AssertionError naming folder and subject, so it also serves as an
		// existence check.
		for (Object row : find(session, mailId, folder).getJSONArray("list")) {
			if (subject.equals(((JSONObject) row).getString("subject"))) {
				return ((JSONObject) row).getString("emailId");
			}
		}
		throw new AssertionError(folder + " 中没有邮件：" + subject);
	}

	private static JSONObject data(String answer) {
		// Returns the data member of the JSON reply, or null when the reply has none.
		return JSON.parseObject(answer).getJSONObject("data");
	}

	private static int freePort() throws IOException {
		// Binding port 0 obtains a free port; try-with-resources closes the socket so GreenMail
		// can bind the port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private MockHttpSession login(String userId, String companyId) {
		// Name and mobile are both set to userId, account_id is a- followed by userId, and the
		// company name equals its id; the user is an admin with status 2.
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, TRUE, 2, CURRENT_TIMESTAMP)", userId, "a-" + userId, companyId, companyId, userId, userId);
		// The BUser is loaded through the service rather than built by hand, so the session holds
		// the same fields the app would load.
		BUser user = userService.getById(userId);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("PC_CURRENT_USER", user);
		return session;
	}
}
