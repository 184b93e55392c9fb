/*
 * Checks business-card recognition through the card controller and through the static JSON
 * converters of CamCardAPI. The first test builds two JPEGs that carry text in their comment
 * segment and serves them from a local SFTP server whose folder layout mirrors the paths in the
 * card URLs. It also starts a local HTTP server under /camcard and points the application at both
 * servers through system properties before posting the URLs. The finally block stops both servers,
 * clears the properties and deletes the files. The second test feeds hand-written recognition JSON
 * straight to the converters.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.saas.crm.card.CamCardAPI;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

import standin.CamCardHandler;
import standin.SftpServer;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class CardRecognizeControllerTest {

	/**
	 * These property names are paired by index with the values built in the test, so both arrays
	 * must keep the same length and order.
	 */
	private static final String[] KEYS = { "ingdan.resource.server", "ingdan.resource.port", "ingdan.resource.username",
			"ingdan.resource.userpwd", "CardCamAPIURL", "card_path" };

	@Resource
	private WebApplicationContext context;

	@Test
	public void cardsAtTheUrlsAreRecognised() throws Exception {
		Path tmp = Files.createTempDirectory("cr5");
		// createDirectories returns tmp/sftp/resource/cr5, and the two getParent calls reduce it
		// to tmp/sftp, which is the SFTP root.
		Path root = Files.createDirectories(tmp.resolve("sftp/resource/cr5")).getParent().getParent();
		Files.write(root.resolve("resource/cr5/card.jpg"), jpeg("name=张识别\ncompany=识别科技\nmobile=13900000055"));
		Files.write(root.resolve("resource/cr5/blank.jpg"), jpeg("just a photo"));
		// Port 0 lets the system pick a free port for each server; the real ports are read back
		// when the values are built.
		SftpServer sftp = new SftpServer(0, root, "cr5user", "cr5pwd");
		sftp.start();
		HttpServer camcard = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		camcard.createContext("/camcard", new CamCardHandler());
		camcard.start();
		// card_path points inside the temporary directory, so the deletion in finally removes it
		// too.
		String[] values = { "127.0.0.1", String.valueOf(sftp.getPort()), "cr5user", "cr5pwd",
				"http://127.0.0.1:" + camcard.getAddress().getPort() + "/camcard/BCRService/BCR_VCF2", tmp + "/card/" };
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}
		try {
			MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
			String answer = mvc.perform(post("/xinhuo/card/getInfo").param("cardUrl",
					"{\"front\":\"http://res.example/resource/cr5/card.jpg\",\"back\":\"http://res.example/resource/cr5/blank.jpg\"}"))
					.andReturn().getResponse().getContentAsString();
			// The whole answer is passed as the assertion message, so a failure shows what the
			// controller returned.
			assertEquals(answer, "success", JSON.parseObject(answer).getString("type"));
			// data is a JSON string inside the answer and front is another string inside data, so
			// each level is parsed separately.
			JSONObject data = JSON.parseObject(JSON.parseObject(answer).getString("data"));
			JSONObject front = JSON.parseObject(data.getString("front"));
			assertEquals("张识别 识别科技 13900000055", front.getString("name") + " " + front.getString("company_name") + " " + front.getString("mobile_phone"));
			// 图片中没有名片文字：识别失败，该项没有结果
			assertNull(data.get("back"));
			// A card URL that is not JSON is refused with a message.
			mvc.perform(post("/xinhuo/card/getInfo").param("cardUrl", "cr5.jpg")).andExpect(content().string(containsString("参数异常，需为Json字符串！")));
		} finally {
			camcard.stop(0);
			sftp.stop();
			for (String key : KEYS) {
				System.clearProperty(key);
			}
			FileSystemUtils.deleteRecursively(tmp);
		}
	}

	@Test
	public void secondNumberIsKeptAndNamelessOrganizationItemLosesNothing() {
		// The second organization item has a unit but no name, and both telephone items are of
		// type cellular.
		String json = "{\"organization\":[{\"item\":{\"name\":\"Acme Ltd\"}},{\"item\":{\"unit\":\"R&D\"}}],\"telephone\":["
				+ "{\"item\":{\"number\":\"13800000001\",\"type\":[\"cellular\"]}},{\"item\":{\"number\":\"13900000002\",\"type\":[\"cellular\"]}}]}";
		assertEquals("Acme Ltd", CamCardAPI.convertToCCustomer(json).getCustomerName());
		// Both cellular numbers are kept, joined by a comma in their array order.
		assertEquals("13800000001,13900000002", CamCardAPI.convertToCContacts(json).getMobile());
	}

	/** A small JPEG carrying the text as its comment segment (COM) right after SOI. */
	private static byte[] jpeg(String comment) throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
		byte[] bytes = image.toByteArray();
		byte[] text = comment.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two bytes are the start-of-image marker, and the comment segment is placed
		// right after them.
		out.write(bytes, 0, 2);
		// The length field counts its own two bytes and is written high byte first, so a 40-byte
		// text gives 42, written as 0x00 0x2A.
		out.write(new byte[] { (byte) 0xff, (byte) 0xfe, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2) });
		out.write(text);
		out.write(bytes, 2, bytes.length - 2);
		return out.toByteArray();
	}
}
