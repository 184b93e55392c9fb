/*
 * Covers WeChat sign-in, team registration, binding and unbinding accounts, invitations, staff
 * management, password changes and visit logging. A local HttpServer on a free port serves the
 * /weixin-api and /weixin-open paths for the whole class; its API URL is published through the
 * weixin_api_url system property and removed again afterwards. Sessions start as a bare follower
 * (WeChat user only) or as a bound user (WeChat and SaaS user), and the SMS codes that the verify
 * steps need are read back from b_captcha. Each test seeds its own users with ids and mobiles no
 * other test uses.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.annotation.Resource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

import standin.WeixinApiHandler;
import standin.WeixinOpenHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class UserControllerTest {

	/**
	 * One server serves every test in the class; it is created in startStandIns and stopped in
	 * stopStandIns.
	 */
	private static HttpServer server;

	private static String base;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	@Resource
	private IWeixinUserService weixinUserService;

	private MockMvc mvc;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Port 0 lets the system pick a free port and backlog 0 takes the system default, so the
		// real address is known only after create.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weixin-api", new WeixinApiHandler());
		server.createContext("/weixin-open", new WeixinOpenHandler());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set after the server starts so the URL carries the port that was actually chosen.
		System.setProperty("weixin_api_url", base + "/weixin-api");
	}

	@AfterClass
	public static void stopStandIns() {
		// Cleared so the property does not remain set for other test classes running later in the
		// same JVM.
		System.clearProperty("weixin_api_url");
		server.stop(0);
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void guardSendsToWeixinAuthorizeAndLoginStoresFollower() throws Exception {
		// A request with no session is redirected to the authorize URL of the configured host,
		// which differs from the local server.
		String authorize = mvc.perform(get("/h5/user/personal?a=1&b=2")).andReturn().getResponse().getRedirectedUrl();
		assertTrue(authorize.startsWith("http://localhost:8090/weixin-open/connect/oauth2/authorize?appid=wx-local-mp&redirect_uri="));
		// Moves that redirect onto the local server, keeping the part from /weixin-open up to but
		// not including the '#' fragment, and adds openid so the handler knows which follower
		// signs in.
		HttpURLConnection back = (HttpURLConnection) new URL(base + authorize.substring(authorize.indexOf("/weixin-open"), authorize.indexOf('#'))
				+ "&openid=oBack").openConnection();
		// Redirects are not followed, so the Location header can be read.
		back.setInstanceFollowRedirects(false);
		// The original path and query are carried URL-encoded in the login link's path parameter:
		// "/h5/user/personal?a=1&b=2" becomes "%2Fh5%2Fuser%2Fpersonal%3Fa%3D1%26b%3D2".
		assertTrue(back.getHeaderField("Location").startsWith("http://localhost:8081/login?path=%2Fh5%2Fuser%2Fpersonal%3Fa%3D1%26b%3D2&code="));
		// Here the path is encoded once inside the login link and the whole redirect_uri again, so
		// "/" becomes "%2F" and then "%252F", and "&" becomes "%26" and then "%2526".
		assertTrue(mvc.perform(get("/invite?companyId=c&inviter=u")).andReturn().getResponse().getRedirectedUrl()
				.contains("redirect_uri=http%3A%2F%2Flocalhost%3A8081%2Flogin%3Fpath%3D%252Finvite%253FcompanyId%253Dc%2526inviter%253Du&"));
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/weixin-open/connect/oauth2/authorize?appid=wx&redirect_uri="
				+ "http://localhost/login?path=%2Fuser%2FtoReg&response_type=code&scope=snsapi_base&state=1&openid=oLogin").openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		// The code lies between "code=" and "&state", and the +5 skips the five characters of
		// "code=".
		String code = location.substring(location.indexOf("code=") + 5, location.indexOf("&state"));
		MockHttpSession session = new MockHttpSession();
		// A valid code with a permitted path forwards there and leaves the follower with open id
		// oLogin in the session.
		mvc.perform(get("/login").session(session).param("code", code).param("path", "/user/toReg")).andExpect(forwardedUrl("/user/toReg"));
		assertEquals("oLogin", ((WUser) session.getAttribute("xinhuoCurrentWUser")).getOpenId());
		// The same code used again with a new session is sent to /invalid.
		mvc.perform(get("/login").session(new MockHttpSession()).param("code", code).param("path", "/user/toReg"))
				.andExpect(redirectedUrlPattern("/invalid*"));
		// Without a code, the path /weixin/request and a path that climbs out of /h5 with ".." are
		// both sent to /invalid, even for a session that is already signed in.
		mvc.perform(get("/login").session(session).param("path", "/weixin/request")).andExpect(redirectedUrlPattern("/invalid*"));
		mvc.perform(get("/login").session(session).param("path", "/h5/../WEB-INF/web.xml")).andExpect(redirectedUrlPattern("/invalid*"));
		assertEquals(404, mvc.perform(get("/login/testHJKLH").param("openid", "oLogin")).andReturn().getResponse().getStatus());
	}

	@Test
	public void teamIsRegisteredAfterSmsCode() throws Exception {
		MockHttpSession session = follower("oReg");
		// Each request for an SMS code in this class sends a Referer header along with the country
		// code and mobile.
		mvc.perform(post("/user/getVerifyCode").session(session).header("Referer", "http://localhost/login?path=x").param("code", "86")
				.param("mobile", "13100000001")).andExpect(content().string(containsString("发送验证码成功")));
		// A wrong code gives isRight false; the latest stored code for the mobile gives isRight
		// true.
		mvc.perform(post("/user/checkVerifyCode").session(session).param("code", "86").param("mobile", "13100000001").param("verifyCode", "x"))
				.andExpect(content().string(containsString("\"isRight\":false")));
		mvc.perform(post("/user/checkVerifyCode").session(session).param("code", "86").param("mobile", "13100000001")
				.param("verifyCode", storedCode("13100000001"))).andExpect(content().string(containsString("\"isRight\":true")));
		// With a verified mobile that matches no account, /user/turn shows the new registration
		// page.
		mvc.perform(get("/user/turn").session(session)).andExpect(view().name("user/new_reg"));
		mvc.perform(post("/user/reg").session(session).param("companyName", "").param("userName", "钱七").param("email", "q@example.com"))
				.andExpect(content().string(containsString("请输入团队。")));
		// A non-empty team name completes registration, and the session then holds the new user
		// with source WECHAT_REG, bound to the follower's w_user row.
		mvc.perform(post("/user/reg").session(session).param("companyName", "公众号团队").param("userName", "钱七").param("email", "q@example.com"))
				.andExpect(view().name("user/reg_success"));
		BUser user = (BUser) session.getAttribute("xinhuoCurrentSAASUser");
		assertEquals("WECHAT_REG", user.getSource());
		assertEquals(user.getUserId(), weixinUserService.getUserByOpenId("oReg").getBindUserId());
	}

	@Test
	public void existingAccountIsBoundAndUnbound() throws Exception {
		// The account with this mobile exists before verification, so after the code check
		// /user/turn offers its userId in the form instead of registration.
		addUser("u-acc", "13100000002", true, "绑定团队");
		MockHttpSession session = follower("oBindUser");
		mvc.perform(get("/user/toBind").session(session)).andExpect(view().name("user/mobile_verify"));
		mvc.perform(post("/user/getVerifyCode").session(session).header("Referer", "http://localhost/user/toBind").param("code", "86")
				.param("mobile", "13100000002"));
		mvc.perform(post("/user/checkVerifyCode").session(session).param("code", "86").param("mobile", "13100000002")
				.param("verifyCode", storedCode("13100000002")));
		mvc.perform(get("/user/turn").session(session)).andExpect(content().string(containsString("name=\"userId\" value=\"u-acc\"")));
		mvc.perform(post("/user/bind").session(session).param("userId", "u-acc")).andExpect(view().name("user/binded"));
		// Binding writes the follower's open id onto the user; unbinding clears it there and
		// clears bindUserId on the w_user side.
		assertEquals("oBindUser", userService.getById("u-acc").getWechatOpenid());
		mvc.perform(post("/user/unbind").session(session)).andExpect(content().string(containsString("解除绑定成功")));
		assertNull(weixinUserService.getUserByOpenId("oBindUser").getBindUserId());
		assertNull(userService.getById("u-acc").getWechatOpenid());
		// Once unbound, a second unbind is forwarded to /notbind.
		mvc.perform(post("/user/unbind").session(session)).andExpect(forwardedUrl("/notbind"));
	}

	@Test
	public void inviteLinkJoinsFollowerToTheTeam() throws Exception {
		// addUser makes u-inviter an admin of company "c-u-inviter", the id the invite link uses.
		addUser("u-inviter", "13100000003", true, "邀请团队");
		MockHttpSession session = follower("oInvited");
		mvc.perform(get("/invite").session(session).param("companyId", "c-u-inviter").param("inviter", "u-inviter"))
				.andExpect(view().name("invite/invite"));
		// The invite form checks the email before the mobile: an empty email is refused first, and
		// a valid email without a verified mobile is refused next.
		mvc.perform(post("/invite/add").session(session).param("code", "86").param("staffName", "孙八").param("staffMobile", "13100000004")
				.param("userId", "u-inviter").param("email", "")).andExpect(content().string(containsString("请输入邮箱")));
		mvc.perform(post("/invite/add").session(session).param("code", "86").param("staffName", "孙八").param("staffMobile", "13100000004")
				.param("userId", "u-inviter").param("email", "s@example.com")).andExpect(content().string(containsString("请先验证手机号")));
		mvc.perform(post("/invite/getVerifyCode").session(session).header("Referer", "http://localhost/invite").param("code", "86")
				.param("mobile", "13100000004"));
		mvc.perform(post("/invite/checkVerifyCode").session(session).param("code", "86").param("mobile", "13100000004")
				.param("verifyCode", storedCode("13100000004")));
		// After the code check the follower joins the inviter's company with source WECHAT_INVITE
		// and is bound to the new user.
		mvc.perform(post("/invite/add").session(session).param("code", "86").param("staffName", "孙八").param("staffMobile", "13100000004")
				.param("userId", "u-inviter").param("email", "s@example.com")).andExpect(content().string(containsString("join success")));
		BUser joined = (BUser) session.getAttribute("xinhuoCurrentSAASUser");
		assertEquals("c-u-inviter", joined.getCompanyId());
		assertEquals("WECHAT_INVITE", joined.getSource());
		assertEquals(joined.getUserId(), weixinUserService.getUserByOpenId("oInvited").getBindUserId());
	}

	@Test
	public void adminAddsStaffAndChangesStatusButMemberMayNot() throws Exception {
		MockHttpSession admin = bound("oStaffAdmin", addUser("u-sadmin", "13100000005", true, "成员团队"));
		// member is a non-admin in a separate company, c-u-smember.
		MockHttpSession member = bound("oStaffMember", addUser("u-smember", "13100000006", false, "成员团队x"));
		mvc.perform(post("/staff/add").session(admin).param("code", "86").param("staffName", "周九").param("staffMobile", "13100000007")
				.param("email", "z@example.com")).andExpect(content().string(containsString("添加成功")));
		// Adding the same mobile to the same company again gets the already-added reply instead of
		// a second user.
		mvc.perform(post("/staff/add").session(admin).param("code", "86").param("staffName", "周九").param("staffMobile", "13100000007")
				.param("email", "z@example.com")).andExpect(content().string(containsString("已经添加")));
		// getByMobile looks the new user up by country code, mobile and company id.
		String id = userService.getByMobile("86", "13100000007", "c-u-sadmin").getUserId();
		// Status 1 disables the user and is stored as 1; an admin may not disable themselves.
		mvc.perform(post("/staff/updateStatus").session(admin).param("userId", id).param("status", "1")).andExpect(content().string(containsString("禁用用户成功")));
		assertEquals(Integer.valueOf(1), userService.getById(id).getStatus());
		mvc.perform(post("/staff/updateStatus").session(admin).param("userId", "u-sadmin").param("status", "1")).andExpect(content().string(containsString("不可将自己禁用")));
		// The member is refused changing the status of a user in the admin's company.
		mvc.perform(post("/staff/updateStatus").session(member).param("userId", id).param("status", "2")).andExpect(content().string(containsString("没有权限")));
		mvc.perform(get("/staff/list").session(admin)).andExpect(content().string(containsString("周九")));
	}

	@Test
	public void passwordIsChangedOnlyWithTheOldOne() throws Exception {
		MockHttpSession session = bound("oPw", addUser("u-pw001", "13100000008", false, "密码团队"));
		mvc.perform(post("/h5/user/setPassword").session(session).param("password", "p1").param("checkPassword", "p1"))
				.andExpect(content().string(containsString("设置密码成功")));
		mvc.perform(post("/h5/user/changePassword").session(session).param("oldPassword", "bad").param("newPassword", "p2").param("checkPassword", "p2"))
				.andExpect(content().string(containsString("密码不正确")));
		mvc.perform(post("/h5/user/changePassword").session(session).param("oldPassword", "p1").param("newPassword", "p2").param("checkPassword", "p2"))
				.andExpect(content().string(containsString("修改密码成功")));
		// The password is stored as the hex MD5 digest of its UTF-8 bytes, with no other input, in
		// the user's b_account row.
		assertEquals(DigestUtils.md5DigestAsHex("p2".getBytes("UTF-8")),
				jdbcTemplate.queryForObject("SELECT password FROM b_account WHERE account_id = 'a-u-pw001'", String.class));
	}

	@Test
	public void pageVisitIsLogged() throws Exception {
		// No session is needed; the reply body is empty, and the row matched by User-Agent keeps
		// the URL-decoded keywords.
		mvc.perform(post("/log/save").header("User-Agent", "WeixinTest").param("refferKeywords", "%E5%90%8D%E7%89%87")).andExpect(content().string(""));
		assertEquals("名片", jdbcTemplate.queryForObject("SELECT decode_keywords FROM log_visit WHERE user_agent = 'WeixinTest'", String.class));
	}

	/**
	 * Creates b_account "a-" plus the id and a b_user in company "c-" plus the id, with country
	 * code 86, status 2 and the admin flag, then returns the user as read back through
	 * IUserService.
	 */
	private BUser addUser(String userId, String mobile, boolean admin, String companyName) {
		jdbcTemplate.update("INSERT INTO b_account (account_id, code, mobile) VALUES (?, '86', ?)", "a-" + userId, mobile);
		jdbcTemplate.update("INSERT INTO b_user (user_id, account_id, company_id, company_name, name, code, mobile, is_admin, status, create_time)"
				+ " VALUES (?, ?, ?, ?, ?, '86', ?, ?, 2, CURRENT_TIMESTAMP)", userId, "a-" + userId, "c-" + userId, companyName, userId, mobile, admin);
		return userService.getById(userId);
	}

	/**
	 * Inserts a subscribed w_user and returns a session holding only that WeChat user, as for a
	 * follower with no SaaS account yet.
	 */
	private MockHttpSession follower(String openId) {
		jdbcTemplate.update("INSERT INTO w_user (wuser_id, open_id, is_subscribe) VALUES (?, ?, TRUE)", "w-" + openId, openId);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("xinhuoCurrentWUser", weixinUserService.getUserByOpenId(openId));
		return session;
	}

	/**
	 * The SaaS user is added only to the session; nothing is written to w_user or b_user to link
	 * the two.
	 */
	private MockHttpSession bound(String openId, BUser user) {
		MockHttpSession session = follower(openId);
		session.setAttribute("xinhuoCurrentSAASUser", user);
		return session;
	}

	/**
	 * Ordering by id descending with LIMIT 1 returns the newest code, so queryForObject gets a
	 * single row even after several codes for one mobile.
	 */
	private String storedCode(String mobile) {
		return jdbcTemplate.queryForObject("SELECT captcha FROM b_captcha WHERE mobile = ? ORDER BY id DESC LIMIT 1", String.class, mobile);
	}
}
