/*
 * Starts the web application from spring-mvc.xml with an in-memory H2 database in MySQL mode, then
 * sends two requests through MockMvc. The root path must redirect to /push. The error404 route
 * must resolve to the error/error_404 view, and the rendered page must contain its page-not-found
 * text.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm003;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class IndexControllerTest {

	@Resource
	private WebApplicationContext context;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// Rebuilt before every test from the shared context, so each test starts with a fresh
		// MockMvc.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void indexGoesToPushAndErrorPagesRender() throws Exception {
		mvc.perform(get("/")).andExpect(redirectedUrl("/push"));
		mvc.perform(get("/error/error404")).andExpect(view().name("error/error_404"))
				.andExpect(content().string(containsString("页面不存在")));
	}
}
