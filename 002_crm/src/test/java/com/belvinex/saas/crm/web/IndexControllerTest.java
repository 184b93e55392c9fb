/*
 * Integration tests for the site index, the password change at /setPassword and logout at /exit,
 * run against the Spring MVC context on the shared in-memory H2 database. The index test shows
 * that /baidu sets session state: a visit with a non-Baidu referer leaves / rendering normally,
 * while a visit from a Baidu search makes later visits to / in the same session redirect to
 * /baidu. The password test seeds an account directly, then checks the stored value is an MD5 hex
 * digest computed with Spring's DigestUtils.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.belvinex.biz.crm.pojo.BUser;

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
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class IndexControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void indexRendersUntilVisitorCameFromBaidu() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// A fresh session renders the index view, and the page carries the index column marker.
		mvc.perform(get("/").session(session)).andExpect(status().isOk()).andExpect(view().name("index/index"))
				.andExpect(content().string(containsString("当前栏目：index")));
		// A referer from another site still renders the baidu page, but must not switch later /
		// visits to a redirect.
		mvc.perform(get("/baidu").session(session).header("Referer", "https://www.google.com/"))
				.andExpect(view().name("index/baidu_index"));
		mvc.perform(get("/").session(session)).andExpect(status().isOk());
		// Only this visit, with a Baidu search referer, marks the session.
		mvc.perform(get("/baidu").session(session).header("Referer", "https://www.baidu.com/s?wd=crm"))
				.andExpect(status().isOk());
		// After that mark, the same session's / request is redirected to /baidu instead of
		// rendered.
		mvc.perform(get("/").session(session)).andExpect(redirectedUrl("/baidu"));
	}

	@Test
	public void setPasswordStoresNewPasswordOfCurrentUserAndRefusesEmpty() throws Exception {
		// The old password is stored as plain text so an unchanged value is easy to compare.
		jdbcTemplate.update("INSERT INTO b_account (account_id, password) VALUES (?, ?)", "acc1", "old");
		BUser user = new BUser();
		user.setUserId("user1");
		user.setAccountId("acc1");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("PC_CURRENT_USER", user);

		// An empty plain-text body is refused with 400, and the account keeps its old password.
		mvc.perform(post("/setPassword").session(session).contentType(MediaType.TEXT_PLAIN).content(""))
				.andExpect(status().isBadRequest());
		assertEquals("old", storedPassword("acc1"));

		// The body is the raw new password, and the reply body is the literal true.
		mvc.perform(post("/setPassword").session(session).contentType(MediaType.TEXT_PLAIN).content("secret123"))
				.andExpect(status().isOk()).andExpect(content().string("true"));
		// The stored value must be the 32-character MD5 hex of the password's UTF-8 bytes, never
		// the password itself.
		assertEquals(DigestUtils.md5DigestAsHex("secret123".getBytes("UTF-8")), storedPassword("acc1"));
	}

	@Test
	public void exitEndsSessionAndAutoLogin() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// A max age of 0 on COOKIE_USERID tells the browser to drop the auto-login cookie, and the
		// redirect goes to /login.
		mvc.perform(get("/exit").session(session)).andExpect(redirectedUrl("/login"))
				.andExpect(cookie().maxAge("COOKIE_USERID", 0));
		// The test's own session object must be invalidated, so no logged-in state survives the
		// exit.
		assertEquals(true, session.isInvalid());
	}

	private String storedPassword(String accountId) {
		// Reads the password column for one account; queryForObject throws if the account row is
		// missing.
		return jdbcTemplate.queryForObject("SELECT password FROM b_account WHERE account_id = ?", String.class, accountId);
	}
}
