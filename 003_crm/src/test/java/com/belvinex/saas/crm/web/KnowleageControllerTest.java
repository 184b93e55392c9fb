/*
 * Drives the knowledge-article admin endpoints end to end through MockMvc, against the same
 * in-memory H2 setup, using a session that carries an ADMIN_USER. Articles are created through the
 * add helper, which returns the new id from the JSON reply. Later steps edit, search, review and
 * delete by that id, and also check the refusal messages for missing tags and an over-long SEO
 * description. All test titles and tags start with kn3, so title and tag searches pick out this
 * class's rows. The upload test points the resource settings at a local SFTP server and undoes
 * every change in a finally block.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.belvinex.biz.crm.pojo.AdminUser;

import standin.SftpServer;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm003;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class KnowleageControllerTest {

	@Resource
	private WebApplicationContext context;

	private MockMvc mvc;

	/**
	 * Session holding the admin user. Every knowledge request here sends it; the image uploads do
	 * not.
	 */
	private MockHttpSession admin;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		AdminUser user = new AdminUser();
		user.setUserId("kn3admin");
		user.setUserName("kn3admin");
		// Recreated before every test, so no session state carries over from one test to the next.
		admin = new MockHttpSession();
		admin.setAttribute("ADMIN_USER", user);
	}

	/**
	 * Posts an unreleased article in category 3 with the given comma-separated tag names and the
	 * body 正文 plus the title. Returns the data field of the JSON reply as the new id, or null when
	 * the reply has no data field.
	 */
	private String add(String title, String tags) throws Exception {
		String json = mvc.perform(post("/knowleage/add_submit").session(admin).param("knowleageTitle", title).param("knowleageTag", tags)
				.param("categoryId", "3").param("isRelease", "0").param("knowleageContent", "正文" + title)).andReturn().getResponse()
				.getContentAsString();
		return JSON.parseObject(json).getString("data");
	}

	@Test
	public void articleIsAddedReleasedEditedAndDeleted() throws Exception {
		mvc.perform(get("/knowleage/add").session(admin)).andExpect(view().name("knowleage/knowleage_add"));
		// Tags are sent with a space after the comma, and the edit page below expects them back as
		// kn3销售,kn3客户, so the test requires the spaces to be dropped on save.
		String id = add("kn3-文章", "kn3销售, kn3客户");
		// Reuses an existing title, and leaves out category and body: the reply must still be the
		// duplicate-title refusal.
		mvc.perform(post("/knowleage/add_submit").session(admin).param("knowleageTitle", "kn3-文章").param("knowleageTag", "kn3销售"))
				.andExpect(content().string(containsString("知识标题已存在")));
		mvc.perform(get("/knowleage/edit").session(admin).param("knowleageId", id))
				.andExpect(content().string(containsString("value=\"kn3销售,kn3客户\"")));
		// Indexed tag fields: isDelete=1 removes kn3销售 and isDelete=0 adds kn3新标签, while kn3客户 is
		// not sent. The review page below must then show the tag line as only kn3新标签, so an edit
		// replaces the whole tag set with the submitted list.
		mvc.perform(post("/knowleage/edit_submit").session(admin).param("knowleageId", id).param("knowleageTitle", "kn3-文章二")
				.param("knowleageTag[0].tagName", "kn3销售").param("knowleageTag[0].isDelete", "1").param("knowleageTag[1].tagName", "kn3新标签")
				.param("knowleageTag[1].isDelete", "0").param("isRelease", "1").param("knowleageContent", "新正文"))
				.andExpect(content().string(containsString("\"type\":\"success\"")));
		// Matches by part of the title: the prefix kn3- finds the renamed kn3-文章二, which the edit
		// has set to released.
		mvc.perform(get("/knowleage/find").session(admin).param("knowleageTitle", "kn3-").param("isRelease", "1"))
				.andExpect(content().string(containsString("kn3-文章二")));
		mvc.perform(get("/knowleage/review/" + id).session(admin)).andExpect(content().string(containsString("已发布")))
				.andExpect(content().string(containsString("新正文"))).andExpect(content().string(containsString("标签：kn3新标签</p>")));
		mvc.perform(post("/knowleage/delete").session(admin).param("knowleageId", id)).andExpect(content().string(containsString("success")));
		// Same search with no release filter; the deleted article must no longer be listed.
		mvc.perform(get("/knowleage/find").session(admin).param("knowleageTitle", "kn3-"))
				.andExpect(content().string(not(containsString("kn3-文章二"))));
		// Deleting the same id a second time must be reported as 删除失败, not as success.
		mvc.perform(post("/knowleage/delete").session(admin).param("knowleageId", id)).andExpect(content().string(containsString("删除失败")));
	}

	@Test
	public void articleWithoutTagsOrWithLongSeoDescriptionIsRefused() throws Exception {
		// An empty knowleageTag string yields no tags and gets the no-tags-received message.
		mvc.perform(post("/knowleage/add_submit").session(admin).param("knowleageTitle", "kn3-无标签").param("knowleageTag", ""))
				.andExpect(content().string(containsString("未获取到给当前文章设置的标签.")));
		// A list whose only tag is marked isDelete=1 leaves the article with no tags. This case
		// gets a different message from the empty-string case.
		mvc.perform(post("/knowleage/add_submit").session(admin).param("knowleageTitle", "kn3-去掉标签").param("knowleageTag[0].tagName", "kn3甲")
				.param("knowleageTag[0].isDelete", "1")).andExpect(content().string(containsString("必须给当前文章设置的标签.")));
		// 301 characters is one past the 300-character SEO description limit. The new char array
		// starts filled with NUL characters, and each one is replaced by 述.
		mvc.perform(post("/knowleage/add_submit").session(admin).param("knowleageTitle", "kn3-长描述").param("knowleageTag", "kn3甲")
				.param("seoKeydesc", new String(new char[301]).replace('\0', '述')))
				.andExpect(content().string(containsString("SEO描述超过长度限制300个字符.")));
	}

	@Test
	public void tagsAreFoundByPartOfTheName() throws Exception {
		// Searching with the fragment 3搜索, taken from the middle of kn3搜索标签, must return that tag,
		// so matching is not limited to prefixes.
		add("kn3-标签搜索", "kn3搜索标签");
		mvc.perform(get("/knowleage/find_tag").session(admin).param("tagRefName", "3搜索"))
				.andExpect(content().string(containsString("\"tagName\":\"kn3搜索标签\"")));
	}

	@Test
	public void imageIsUploadedToTheResourceServerAndTextIsRefused() throws Exception {
		Path root = Files.createTempDirectory("kn3sftp");
		SftpServer sftp = new SftpServer(0, root, "kn3user", "kn3pwd");
		sftp.start();
		// The resource-server settings are set as JVM-wide system properties before the upload.
		// The finally block clears them so later tests in the same JVM do not see them.
		System.setProperty("html.resource.server", "127.0.0.1");
		System.setProperty("html.resource.port", String.valueOf(sftp.getPort()));
		System.setProperty("html.resource.username", "kn3user");
		System.setProperty("html.resource.userpwd", "kn3pwd");
		File local = new File("src/main/webapp/static");
		// Records whether the local static folder already existed, so that cleanup removes it only
		// if the upload created it.
		boolean hadLocal = local.exists();
		try {
			String json = mvc.perform(multipart("/commonapi/do_upload_image").file(new MockMultipartFile("file", "kn3.PNG", "image/png", new byte[] { 1, 2, 3 })))
					.andReturn().getResponse().getContentAsString();
			String path = JSON.parseObject(json).getJSONObject("data").getString("returnImagePath");
			// Expected form: the base URL, then images/knowleage/, then a 14-digit yyyyMMddHHmmss
			// name, then the original .PNG extension with its case kept.
			assertTrue(json, path.matches("http://localhost:8090/resource/images/knowleage/\\d{14}\\.PNG"));
			String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
			// The name must parse as a time within 60 seconds of now, which shows it is built from
			// the upload time.
			assertTrue(name, Math.abs(new SimpleDateFormat("yyyyMMddHHmmss").parse(name).getTime() - System.currentTimeMillis()) < 60000);
			// The path from images/ onward, for example images/knowleage/<name>.PNG, is resolved
			// under the SFTP root, and that file must hold exactly the 3 uploaded bytes.
			assertTrue(Files.size(root.resolve(path.substring(path.indexOf("/images/") + 1))) == 3);
			// A copy is also written to static/images/<name>.PNG, without the knowleage folder.
			// delete() returns true only if that copy exists, and it also removes it.
			assertTrue(new File(local, "images" + path.substring(path.lastIndexOf('/'))).delete());
			// Both names are sent as text/plain and must be refused with 上传失败. The name kn3.p has
			// an extension that is only the start of png.
			for (String refused : new String[] { "kn3.txt", "kn3.p" }) {
				mvc.perform(multipart("/commonapi/do_upload_image").file(new MockMultipartFile("file", refused, "text/plain", new byte[] { 1 })))
						.andExpect(content().string(containsString("上传失败.")));
			}
		} finally {
			// Runs even when an assertion fails: stops the server, deletes its temporary root,
			// clears all four properties, and removes static only if it did not exist before the
			// test.
			sftp.stop();
			FileSystemUtils.deleteRecursively(root);
			for (String key : new String[] { "server", "port", "username", "userpwd" }) {
				System.clearProperty("html.resource." + key);
			}
			if (!hadLocal) {
				FileSystemUtils.deleteRecursively(local);
			}
		}
	}
}
