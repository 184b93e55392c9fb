/*
 * Checks the public knowledge pages against articles written straight into the database. A
 * released article must show on the category index, the tag list and the tag detail page, while an
 * unreleased one stays off the lists and its detail page shows the not-found-or-unreleased message
 * instead of its body. The helper addArticle inserts an article and links it to a tag. The single
 * test builds a tag, one released and one unreleased article, then requests each page through
 * MockMvc and checks the rendered HTML.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The H2 database named in jdbc.url stays open for the life of the JVM, and the other controller
 * tests here use the same URL, so rows added by one test remain for the rest; titles and tag names
 * below are made unique for that reason.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class KnowleageControllerTest {

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// A fresh MockMvc is built over the whole web application context before each test, so
		// requests go through the controllers, interceptors and view resolution configured in
		// spring-mvc.xml.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	/**
	 * Inserts an article in category 9202 whose body is the title prefixed with the body marker,
	 * looks its generated id up by title, and links it to the tag. The lookup needs the title to
	 * be unique, since queryForObject throws when the query matches more or fewer than one row.
	 */
	private Integer addArticle(String title, boolean release, Integer tagId) {
		jdbcTemplate.update("INSERT INTO k_knowleage (category_id, knowleage_title, knowleage_content, is_release) VALUES (9202, ?, ?, ?)", title,
				"正文" + title, release);
		Integer id = jdbcTemplate.queryForObject("SELECT knowleage_id FROM k_knowleage WHERE knowleage_title = ?", Integer.class, title);
		jdbcTemplate.update("INSERT INTO k_knowleage_tag (knowleage_id, tag_id) VALUES (?, ?)", id, tagId);
		return id;
	}

	@Test
	public void releasedArticleIsShownAndUnreleasedIsNot() throws Exception {
		jdbcTemplate.update("INSERT INTO k_tag (tag_name) VALUES ('kn2标签')");
		Integer tagId = jdbcTemplate.queryForObject("SELECT tag_id FROM k_tag WHERE tag_name = 'kn2标签'", Integer.class);
		Integer released = addArticle("kn2-已发布", true, tagId);
		Integer draft = addArticle("kn2-未发布", false, tagId);
		// The index must link the released title to its detail URL, built from category 9202 and
		// the article id, and must not mention the draft at all.
		mvc.perform(get("/knowleage/index/9202/1")).andExpect(view().name("index/knowleage_index"))
				.andExpect(content().string(containsString("href=\"/knowleage/detail/index/9202/" + released + "\">kn2-已发布")))
				.andExpect(content().string(not(containsString("kn2-未发布"))));
		// The tag list page names the tag and lists only the released article.
		mvc.perform(get("/knowleage/tag/" + tagId + "/1")).andExpect(view().name("index/knowleage_tagList"))
				.andExpect(content().string(containsString("标签：kn2标签"))).andExpect(content().string(containsString("kn2-已发布")))
				.andExpect(content().string(not(containsString("kn2-未发布"))));
		// The tag detail page shows the article body and a link back to the tag's list.
		mvc.perform(get("/knowleage/detail/tag/" + tagId + "/" + released)).andExpect(view().name("index/knowleage_tagDetail"))
				.andExpect(content().string(containsString("正文kn2-已发布")))
				.andExpect(content().string(containsString("<a href=\"/knowleage/tag/" + tagId + "/1\">kn2标签</a>")));
		// Asking for the draft's detail gives the not-found-or-unreleased message and never its
		// body.
		mvc.perform(get("/knowleage/detail/index/9202/" + draft)).andExpect(content().string(containsString("文章不存在或未发布")))
				.andExpect(content().string(not(containsString("正文kn2-未发布"))));
	}
}
