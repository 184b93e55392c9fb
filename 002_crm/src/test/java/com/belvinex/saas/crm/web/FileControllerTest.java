/*
 * Integration tests for file upload, download and deletion under /file and /h5/file. Before each
 * test the upload directory is pointed at a new JUnit TemporaryFolder through the file_upload_path
 * system property, so files never carry over between tests. A session holding an empty BUser is
 * used for every request. The tests cover an upload, download and delete round trip, blank names
 * on delete, a refused file type, and names starting with ../ that point into the folder's parent.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.File;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.belvinex.biz.crm.pojo.BUser;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm002;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class FileControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Resource
	private WebApplicationContext context;

	private MockMvc mvc;

	private MockHttpSession session = new MockHttpSession();

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The property is set per test because the TemporaryFolder rule creates a fresh directory
		// before each test.
		System.setProperty("file_upload_path", folder.getRoot().getPath() + "/");
		// The same session object is reused across requests in a test; only the attribute's
		// presence is set up, with no user fields.
		session.setAttribute("PC_CURRENT_USER", new BUser());
	}

	@Test
	public void uploadedFileCanBeDownloadedAndDeleted() throws Exception {
		String answer = mvc.perform(multipart("/file/upload")
				.file(new MockMultipartFile("uploadFile", "客户名单.txt", "text/plain", "hello".getBytes("UTF-8"))).session(session))
				.andExpect(content().string(containsString("\"type\":\"success\""))).andReturn().getResponse().getContentAsString();
		// fileRealName is the name actually stored on disk, and the existence check looks for it
		// directly in the folder root.
		String realName = JSON.parseObject(answer).getJSONObject("data").getString("fileRealName");
		assertTrue(new File(folder.getRoot(), realName).exists());

		mvc.perform(get("/file/download").param("fileName", realName).session(session)).andExpect(content().string("hello"));
		// Deleting through the h5 path must answer success and remove the very file just
		// downloaded.
		mvc.perform(get("/h5/file/deleteFile").param("fileName", realName).session(session)).andExpect(content().string(containsString("\"type\":\"success\"")));
		assertFalse(new File(folder.getRoot(), realName).exists());
	}

	@Test
	public void h5DeleteWithEmptyNameKeepsTheOtherFiles() throws Exception {
		File kept = folder.newFile("kept.txt");
		// Both names resolve to the upload folder itself rather than to a file in it; each must
		// answer 文件不存在, and the unrelated kept.txt must survive.
		for (String name : new String[] { "", "." }) {
			mvc.perform(get("/h5/file/deleteFile").param("fileName", name).session(session)).andExpect(content().string(containsString("文件不存在")));
		}
		assertTrue(kept.exists());
	}

	@Test
	public void uploadRefusesOtherFileTypes() throws Exception {
		mvc.perform(multipart("/h5/file/upload")
				.file(new MockMultipartFile("uploadFile", "run.exe", "application/octet-stream", "MZ".getBytes("UTF-8"))).session(session))
				.andExpect(content().string(containsString("文件格式不正确")));
		// A name climbing out of the upload folder downloads nothing: the body must be empty.
		mvc.perform(get("/file/download").param("fileName", "../outside.txt").session(session)).andExpect(content().string(""));
		// The file is created in the folder's parent so that ../ plus its name points at it;
		// finally removes it whatever the assertions do.
		File outside = File.createTempFile("outside", ".txt", folder.getRoot().getParentFile());
		try {
			mvc.perform(get("/file/deleteFile").param("fileName", "../" + outside.getName()).session(session))
					.andExpect(content().string(containsString("文件不存在")));
			assertTrue(outside.exists());
		} finally {
			outside.delete();
		}
	}
}
