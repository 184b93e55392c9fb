/*
 * Exercises the push detail pages, the per-user push settings and the contact-card endpoints,
 * comparing what the record owner and an outsider can see and change. setUp seeds, only if
 * pcMember is missing, a non-admin member of c-pc1 who is in charge of every seeded row, an admin
 * of company c-pc2, three customers with one contact each (one customer flagged deleted), and one
 * communication, opportunity and service record for the first customer. Tests check view names,
 * the model's "msg", substrings of the body, and rows read back through JdbcTemplate. The vCard
 * test also fetches the QR image URL that the card page places in its model and decodes the
 * returned bytes.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.pojo.WPushSetting;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class PushCardControllerTest {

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
	 * member owns every seeded record; other is an admin, but of a different company, so the tests
	 * show that an admin flag alone gives no access to these records.
	 */
	private MockHttpSession member, other;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The shared H2 database keeps these rows across tests, so they are inserted only the
		// first time pcMember is absent.
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE user_id = 'pcMember'", Integer.class) == 0) {
			addUser("pcMember", "c-pc1", false);
			addUser("pcOther", "c-pc2", true);
			customer("pc-cus1", "PC东方", false);
			// The mobile column holds two numbers separated by a comma; the vCard test expects a
			// separate TEL line for each, and the card page shows the second.
			contacts("pc-con1", "pc-cus1", "PC东方", "张名片", "13900000001,13900000002");
			// pc-cus2 is stored with is_delete true, so its contact pc-con2 is the one that must
			// be hidden in deletedCustomersContactIsNotShown.
			customer("pc-cus2", "PC已删", true);
			contacts("pc-con2", "pc-cus2", "PC已删", "王已删", "13900000004");
			customer("pc-cus3", "PC北方", false);
			contacts("pc-con3", "pc-cus3", "PC北方", "李名片", "13900000003");
			jdbcTemplate.update("INSERT INTO c_communication (id, company_id, user_id, user_name, customer_id, customer_name, theme, comm_time, create_time)"
					+ " VALUES ('pc-comm1', 'c-pc1', 'pcMember', 'pcMember', 'pc-cus1', 'PC东方', 'PC拜访', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
			jdbcTemplate.update("INSERT INTO c_opportunity (opportunity_id, company_id, customer_id, customer_name, project, charge_user_id, create_time)"
					+ " VALUES ('pc-opp1', 'c-pc1', 'pc-cus1', 'PC东方', 'PC商机', 'pcMember', CURRENT_TIMESTAMP)");
			jdbcTemplate.update("INSERT INTO c_service (service_id, company_id, customer_id, customer_name, title, charge_user_id, create_time)"
					+ " VALUES ('pc-svc1', 'c-pc1', 'pc-cus1', 'PC东方', 'PC售后', 'pcMember', CURRENT_TIMESTAMP)");
		}
		member = session("pcMember");
		other = session("pcOther");
	}

	@Test
	public void pushPageOfEachTypeWithItsRightCheck() throws Exception {
		// Each row holds a push type, the id of a seeded record of that type and a text its page
		// must show; the expected view name is "push/" + type + "Info", for example "customer"
		// gives "push/customerInfo".
		String[][] pages = { { "contacts", "pc-con1", "张名片" }, { "customer", "pc-cus1", "PC东方" }, { "communication", "pc-comm1", "PC拜访" },
				{ "opportunity", "pc-opp1", "PC商机" }, { "service", "pc-svc1", "PC售后" } };
		for (String[] page : pages) {
			mvc.perform(info(member, page[0], page[1])).andExpect(view().name("push/" + page[0] + "Info"))
					.andExpect(content().string(containsString(page[2])));
			mvc.perform(info(other, page[0], page[1])).andExpect(view().name("common/error")).andExpect(model().attribute("msg", "你无权查看该信息"));
			// An id with no matching record leads to the del_notice view rather than an error.
			mvc.perform(info(member, page[0], "pc-none")).andExpect(view().name("push/del_notice"));
		}
		// The notice type does not look up a record here; the placeholder id "x" still renders
		// push/pushInfo.
		mvc.perform(info(member, "notice", "x")).andExpect(view().name("push/pushInfo"));

		json(post("/push/addComment").session(member).param("commId", "pc-comm1").param("content", "PC好报告"), "success");
		// The outsider's comment also gets "success", yet the count below is 1, so only the
		// member's comment is stored.
		json(post("/push/addComment").session(other).param("commId", "pc-comm1").param("content", "PC外人"), "success");
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_communication_comment WHERE comm_id = 'pc-comm1'", Integer.class));
		// The stored comment appears on the page as the commenter's name, a full-width colon, then
		// the text.
		mvc.perform(info(member, "communication", "pc-comm1")).andExpect(content().string(containsString("pcMember：PC好报告")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pushSettingsUpdated() throws Exception {
		Map<String, Object> model = mvc.perform(get("/push/setting").session(member)).andExpect(view().name("push/pushSetting"))
				.andExpect(content().string(containsString("拜访报告推送"))).andReturn().getModelAndView().getModel();
		// The settings page lists five settings, even though setUp inserts no w_push_setting rows.
		assertEquals(5, ((List<WPushSetting>) model.get("settingList")).size());
		// open=N switches the push off, and the reply includes the typeName sent with the request.
		json(post("/push/updateSetting").session(member).param("pushTypeId", "customer").param("typeName", "客户").param("open", "N"), "客户推送设置，设定成功");
		String sql = "SELECT is_push FROM w_push_setting WHERE user_id = 'pcMember' AND push_type_id = 'customer'";
		// queryForObject fails unless exactly one row matches, so these two checks also show that
		// the second update changes the existing row instead of adding another.
		assertEquals(Boolean.FALSE, jdbcTemplate.queryForObject(sql, Boolean.class));
		json(post("/push/updateSetting").session(member).param("pushTypeId", "customer").param("typeName", "客户").param("open", "Y"), "设定成功");
		assertEquals(Boolean.TRUE, jdbcTemplate.queryForObject(sql, Boolean.class));
	}

	@Test
	public void cardEditedAndOneWithoutPhoneRefused() throws Exception {
		// The edit form for pc-con3 is pre-filled with its stored mobile.
		mvc.perform(get("/card/toEditCard").session(member).param("contactsId", "pc-con3")).andExpect(view().name("card/editCard"))
				.andExpect(content().string(containsString("13900000003")));
		mvc.perform(get("/card/toEditCard").session(other).param("contactsId", "pc-con3")).andExpect(model().attribute("msg", "你没有权限编辑该名片"));
		// A mobile that is a single space with no phone counts as missing.
		json(edit("/card/editCard", member, " ", ""), "电话不能为空");
		// Through /push/editCard a mobile of a single space is refused even when a landline is
		// given, while /card/editCard below accepts an empty mobile together with a landline.
		json(edit("/push/editCard", member, " ", "021-5555"), "电话不能为空");
		json(edit("/card/editCard", other, "", "021-5555"), "你没有权限修改该名片");
		json(edit("/card/editCard", member, "", "021-5555"), "修改名片成功");
		// queryForMap returns the columns in select order, and H2 reports unquoted names in upper
		// case, which fixes this exact string; the mobile is now empty and the landline stored.
		assertEquals("{NAME=李改名, MOBILE=, PHONE=021-5555, CUSTOMER_NAME=PC西方}",
				jdbcTemplate.queryForMap("SELECT name, mobile, phone, customer_name FROM c_contacts WHERE contacts_id = 'pc-con3'").toString());
		// Editing a card also renames its customer in c_customer, not only the name copied onto
		// the contact row.
		assertEquals("PC西方", jdbcTemplate.queryForObject("SELECT customer_name FROM c_customer WHERE customer_id = 'pc-cus3'", String.class));
		json(edit("/push/editCard", member, "13900000009", ""), "修改名片成功");

		mvc.perform(get("/card/remind").session(member).param("contactsId", "pc-con3")).andExpect(view().name("card/remind"));
		// The outsider is refused deletion through /card/delCard, and the owner then deletes
		// through /push/delCard, after which the card page shows del_notice.
		json(post("/card/delCard").session(other).param("customerId", "pc-cus3").param("contactsId", "pc-con3"), "你没有权限删除该名片");
		json(post("/push/delCard").session(member).param("customerId", "pc-cus3").param("contactsId", "pc-con3"), "删除名片成功");
		mvc.perform(get("/card/toCardInfo").session(member).param("contactsId", "pc-con3")).andExpect(view().name("push/del_notice"));
	}

	@Test
	public void deletedCustomersContactIsNotShown() throws Exception {
		// A contact whose customer is flagged deleted is hidden through both /push pages and
		// /card/toCardInfo, even for its owner.
		mvc.perform(get("/push/toCardInfo").session(member).param("customerId", "pc-cus2").param("contactsId", "pc-con2"))
				.andExpect(view().name("push/del_notice"));
		mvc.perform(get("/push/toEditCard").session(member).param("customerId", "pc-cus2").param("contactsId", "pc-con2"))
				.andExpect(view().name("push/del_notice"));
		mvc.perform(get("/card/toCardInfo").session(member).param("contactsId", "pc-con2")).andExpect(view().name("push/del_notice"));
		// The contact of a live customer shows both of its mobiles; the second one is checked
		// here.
		mvc.perform(get("/push/toCardInfo").session(member).param("customerId", "pc-cus1").param("contactsId", "pc-con1"))
				.andExpect(view().name("card/cardInfo")).andExpect(content().string(containsString("13900000002")));
		// Both /push card pages refuse a user from another company with common/error.
		for (String page : new String[] { "/push/toCardInfo", "/push/toEditCard" }) {
			mvc.perform(get(page).session(other).param("customerId", "pc-cus1").param("contactsId", "pc-con1")).andExpect(view().name("common/error"));
		}
	}

	@Test
	public void vcardDownloadAndQrImage() throws Exception {
		// The download answers 201 Created with an attachment filename in Content-Disposition.
		MockHttpServletResponse response = mvc.perform(get("/card/download").session(member).param("id", "pc-con1")).andExpect(status().isCreated())
				.andReturn().getResponse();
		assertTrue(response.getHeader("Content-Disposition").contains("filename="));
		// The body is read as UTF-8 and must hold a vCard 3.0 with CRLF line ends: FN from the
		// contact name, ORG from the customer name, one TEL;TYPE=CELL line per comma-separated
		// mobile, and the seeded email.
		String vcf = new String(response.getContentAsByteArray(), StandardCharsets.UTF_8);
		for (String line : new String[] { "BEGIN:VCARD\r\nVERSION:3.0\r\n", "FN:张名片\r\n", "ORG:PC东方\r\n", "TEL;TYPE=CELL:13900000001\r\n",
				"TEL;TYPE=CELL:13900000002\r\n", "EMAIL;TYPE=INTERNET:pc@example.com\r\n", "END:VCARD\r\n" }) {
			assertTrue(vcf, vcf.contains(line));
		}

		// An outsider's download comes back with an empty body; its status is not checked.
		assertEquals(0, mvc.perform(get("/card/download").session(other).param("id", "pc-con1")).andReturn().getResponse().getContentLength());
		jdbcTemplate.update("INSERT INTO c_contacts_tag (id, contacts_id, tag) VALUES ('pc-tag1', 'pc-con1', 'PC标签')");
		// Any body contains the empty string, so this call only has to complete; the next line
		// shows that the tag was not removed.
		json(post("/card/deleteContactsTag").session(other).param("dataId", "pc-con1").param("tag", "PC标签"), "");
		json(get("/card/findContactsTag").session(member).param("dataId", "pc-con1"), "PC标签");
		mvc.perform(get("/card/toCardInfo").session(other).param("contactsId", "pc-con1")).andExpect(view().name("common/error"))
				.andExpect(model().attribute("msg", "你没有权限查看该名片"));
		// imgUrl is requested without a session and must return a JPEG that ImageIO can decode,
		// since ImageIO.read returns null when no reader recognises the bytes.
		String imgUrl = (String) mvc.perform(get("/card/toCardInfo").session(member).param("contactsId", "pc-con1")).andExpect(view().name("card/cardInfo"))
				.andReturn().getModelAndView().getModel().get("imgUrl");
		MockHttpServletResponse image = mvc.perform(get(imgUrl)).andExpect(status().isOk()).andReturn().getResponse();
		assertEquals("image/jpeg", image.getContentType());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image.getContentAsByteArray())));
	}

	/**
	 * Builds a GET /push/info request for the given session, push type and record id.
	 */
	private MockHttpServletRequestBuilder info(MockHttpSession session, String type, String dataId) {
		return get("/push/info").session(session).param("type", type).param("dataId", dataId);
	}

	/**
	 * Every edit targets pc-cus3 and pc-con3 with the same new contact and customer names, so the
	 * tests only vary the URL, the user and the two numbers.
	 */
	private MockHttpServletRequestBuilder edit(String url, MockHttpSession session, String mobile, String phone) {
		return post(url).session(session).param("customerId", "pc-cus3").param("contactsId", "pc-con3").param("contactsName", "李改名")
				.param("customerName", "PC西方").param("mobiles", mobile).param("phones", phone);
	}

	private void json(RequestBuilder request, String expected) throws Exception {
		mvc.perform(request).andExpect(content().string(containsString(expected)));
	}

	/**
	 * Adds a customer in c-pc1 charged to pcMember, with the given is_delete flag.
	 */
	private void customer(String id, String name, boolean deleted) {
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, charge_user_id, is_delete, create_time)"
				+ " VALUES (?, 'c-pc1', ?, 'pcMember', ?, CURRENT_TIMESTAMP)", id, name, deleted);
	}

	/**
	 * Every seeded contact is in c-pc1, charged to pcMember and has the same email, which the
	 * vCard test expects.
	 */
	private void contacts(String id, String customerId, String customerName, String name, String mobile) {
		jdbcTemplate.update("INSERT INTO c_contacts (contacts_id, company_id, customer_id, customer_name, name, mobile, email, charge_user_id, create_time)"
				+ " VALUES (?, 'c-pc1', ?, ?, ?, ?, 'pc@example.com', 'pcMember', CURRENT_TIMESTAMP)", id, customerId, customerName, name, mobile);
	}

	/**
	 * Same seeding as in NotesControllerTest: a b_user row with status 2 and a subscribed w_user
	 * row whose open id is "o-" plus the user id.
	 */
	private void addUser(String userId, String companyId, boolean admin) {
		jdbcTemplate.update("INSERT INTO b_user (user_id, company_id, name, is_admin, status, create_time) VALUES (?, ?, ?, ?, 2, CURRENT_TIMESTAMP)",
				userId, companyId, userId, admin);
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + userId, "o-" + userId);
	}

	/**
	 * Puts the WeChat user and the SaaS user into the session under the two attribute keys that
	 * the login flow also fills.
	 */
	private MockHttpSession session(String userId) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId("o-" + userId));
		session.setAttribute("xinhuoCurrentSAASUser", userService.getById(userId));
		return session;
	}
}
