/*
 * Runs the valentine action and voice features end to end inside the Spring MVC context, on an
 * in-memory H2 database in MySQL mode. startResourceServer creates temporary directories, an
 * SftpServer rooted at one of them, and one HTTP server whose /resource context serves that same
 * root. It then publishes every path, port and URL as a system property, and stopResourceServer
 * clears them and stops both servers. Tests post actionData through MockMvc or call VoiceService
 * directly. They then check the published file over HTTP, the rows through JdbcTemplate, and open
 * SFTP connections through Linux's /proc/net tables.
 */
package com.belvinex.saas.crm.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belvinex.saas.crm.service.VoiceService;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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

import standin.ResourceHandler;
import standin.SftpServer;
import standin.WeixinApiHandler;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-mvc.xml")
@TestPropertySource(properties = "jdbc.url=jdbc:h2:mem:crm001;MODE=MySQL;DB_CLOSE_DELAY=-1")
public class WActionLogControllerTest {

	/**
	 * JSON template for actionData: the first %s is the image_name, and the second is spliced in
	 * before the closing brace to add fields, for example ,"is_create":"1", or nothing at all.
	 */
	private static final String PICTURE = "{\"image_name\":\"%s\",\"fontStr\":\"Love\",\"x\":\"40\",\"y\":\"160\",\"font_size\":\"48\","
			+ "\"font_family\":\"SansSerif\",\"font_color\":\"#CC0033\",\"type\":\"1\"%s}";

	/**
	 * root is both the SFTP home and the directory served under /resource, so a file uploaded to
	 * /out/img/ can be read at base + /resource/out/img/; media is the weixin.media.dir where the
	 * voice test writes its audio file.
	 */
	private static Path root, media;

	private static SftpServer sftp;

	private static HttpServer http;

	private static String base;

	private static String[] settings;

	@Resource
	private WebApplicationContext context;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private VoiceService voiceService;

	private MockMvc mvc;

	@BeforeClass
	public static void startResourceServer() throws Exception {
		root = Files.createTempDirectory("wa1sftp");
		media = Files.createTempDirectory("wa1media");
		Path work = Files.createTempDirectory("wa1work");
		sftp = new SftpServer(0, root, "wa1user", "wa1pwd");
		sftp.start();
		Files.createDirectories(root.resolve("bg"));
		// The background image is copied from the classpath, next to SftpServer, into root/bg, the
		// directory given below as resource_image_path.
		Files.copy(SftpServer.class.getResourceAsStream("valentine-blank.jpg"), root.resolve("bg/blank.jpg"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/resource", new ResourceHandler(root));
		http.createContext("/weixin-api", new WeixinApiHandler());
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		// Keys and values alternate, so the array length must stay even or settings[i + 1] runs
		// past the end; the same array drives both the setting here and the clearing in
		// stopResourceServer.
		settings = new String[] { "html.resource.server", "127.0.0.1", "html.resource.port", String.valueOf(sftp.getPort()),
				"html.resource.username", "wa1user", "html.resource.userpwd", "wa1pwd", "html.resource.url", base + "/resource",
				"resource_image_path", "/bg/", "action_image_path", work + "/img/", "html.image.resource.save.path", "/out/img/",
				"html.image.resource.db.save.path", "/out/img/", "weixin_file_api_url", base + "/weixin-api", "weixin.media.dir",
				media.toString(), "voice_path", work + "/voice/", "html.resource.save.path", "/out/voice/",
				"html.resource.db.save.path", "/out/voice/", "ffmpeg.work.path", "/usr/bin" };
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
	}

	@AfterClass
	public static void stopResourceServer() throws Exception {
		for (int i = 0; i < settings.length; i += 2) {
			System.clearProperty(settings[i]);
		}
		http.stop(0);
		sftp.stop();
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void pictureIsDrawnUploadedAndLogged() throws Exception {
		// Baseline of established connections to the SFTP port, taken before the request so that
		// connections already open are not counted against the check at the end.
		long connections = connectionsTo(sftp.getPort());
		String answer = mvc.perform(post("/action/valentine/result").param("actionData", String.format(PICTURE, "blank.jpg", ",\"is_create\":\"1\"")))
				.andReturn().getResponse().getContentAsString();
		JSONObject data = JSON.parseObject(answer).getJSONObject("data");
		String url = data.getString("imageUrl");
		// The drawn picture must be a PNG under html.image.resource.save.path (/out/img/), served
		// back from root by the /resource context.
		assertTrue(url, url.startsWith(base + "/resource/out/img/") && url.endsWith(".png"));
		BufferedImage image = ImageIO.read(new URL(url));
		assertEquals(400, image.getWidth());
		int red = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				// Counts strongly red pixels, meaning red above 150 and green below 100. The font
				// colour #CC0033 has red 0xCC = 204 and green 0, so it passes, while white fails
				// on green and black fails on red.
				red += (rgb >> 16 & 0xff) > 150 && (rgb >> 8 & 0xff) < 100 ? 1 : 0;
			}
		}
		assertTrue("text drawn in #CC0033", red > 50);
		String stored = jdbcTemplate.queryForObject("SELECT action_data FROM w_action_log WHERE action_log_id = ?", String.class,
				data.getString("actionLogId"));
		assertEquals(url, JSON.parseObject(stored).getString("image_url"));
		// Waits up to 50 × 100 ms = 5 s for the upload's SFTP connection to close, then requires
		// the count to be back at the baseline.
		for (int i = 0; i < 50 && connectionsTo(sftp.getPort()) > connections; i++) {
			Thread.sleep(100);
		}
		assertEquals("SFTP connection closed", connections, connectionsTo(sftp.getPort()));
		// The model's name must be the fontStr from the posted data, and the rendered page must
		// contain the image URL.
		mvc.perform(get("/action/valentine/getInfo").param("actionLogId", data.getString("actionLogId")))
				.andExpect(view().name("valentine/result")).andExpect(model().attribute("name", "Love"))
				.andExpect(content().string(containsString(url)));
	}

	/** Established client connections to the port on this machine, from Linux's /proc/net. */
	private static long connectionsTo(int port) throws Exception {
		long count = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(new File(table).toPath())) {
				String[] columns = line.trim().split("\\s+");
				// Column 2 is the remote address:port, with the port as four uppercase hex digits
				// (port 2222 gives :08AE), and column 3 is the state, where 01 means established.
				count += columns[2].endsWith(String.format(":%04X", port)) && "01".equals(columns[3]) ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void readyPictureAndCampaignPagesAnswer() throws Exception {
		// Without is_create, the answer must carry the background's own file name under /out/img/,
		// not a newly drawn PNG.
		mvc.perform(post("/action/valentine/result").param("actionData", String.format(PICTURE, "blank.jpg", "")))
				.andExpect(content().string(containsString(base + "/resource/out/img/blank.jpg")));
		mvc.perform(get("/action/valentine/make")).andExpect(content().string(containsString("name=\"actionData\"")));
		mvc.perform(get("/game/luck")).andExpect(view().name("/game/game_luck_index"));
		mvc.perform(get("/share/index").param("invitee", "wa1")).andExpect(model().attribute("share", "no"));
	}

	@Test
	public void refusesMissingDataOrIdAndPathsInImageName() throws Exception {
		mvc.perform(post("/action/valentine/result")).andExpect(content().string(containsString("actionData为空")));
		mvc.perform(get("/action/valentine/getInfo")).andExpect(view().name("common/error"))
				.andExpect(model().attribute("msg", "请求错误，活动编号不能为空"));
		// MockMvc wraps the exception raised for an image_name containing ../, so the message is
		// read from its cause.
		Exception refused = assertThrows(Exception.class, () -> mvc.perform(post("/action/valentine/result")
				.param("actionData", String.format(PICTURE, "../bg/blank.jpg", ",\"is_create\":\"1\""))));
		assertEquals("invalid image_name", refused.getCause().getMessage());
	}

	@Test
	public void voiceIsFetchedConvertedToMp3AndStored() throws Exception {
		// Fails early with an install hint, because ffmpeg.work.path points at /usr/bin.
		assertTrue("ffmpeg is needed: apt-get install ffmpeg", new File("/usr/bin/ffmpeg").canExecute());
		// One second of a 440 Hz sine at 8000 Hz, 16-bit mono. The 16000 bytes hold 8000 samples
		// of amplitude 8000, written low byte first to match the little-endian AudioFormat below.
		byte[] pcm = new byte[16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		// The frame length is the sample count, 8000; the file is named wa1voice, the same id that
		// is then passed to addVoice.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2),
				AudioFileFormat.Type.WAVE, media.resolve("wa1voice").toFile());
		String voiceId = voiceService.addVoice("wa1voice", "wa1-openid");
		Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM w_voice WHERE voice_id = ?", voiceId);
		assertEquals("wa1-openid", row.get("open_id"));
		// The expected URL is base + /resource + html.resource.save.path (/out/voice/) + mp3_name,
		// and the file must also sit at the same relative place under root.
		String url = base + "/resource/out/voice/" + row.get("mp3_name");
		assertEquals(url, row.get("mp3_url"));
		byte[] mp3 = Files.readAllBytes(root.resolve("out/voice/" + row.get("mp3_name")));
		// The stored file must begin with an ID3 tag header; ISO-8859-1 maps each byte to exactly
		// one character, so the first three bytes compare directly.
		assertEquals("ID3", new String(mp3, 0, 3, "ISO-8859-1"));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals("audio/mpeg", conn.getContentType());
		assertEquals(mp3.length, conn.getContentLength());

		// ffmpeg 转换失败：不保存记录
		Files.write(media.resolve("wa1bad"), "not a voice".getBytes("UTF-8"));
		// addVoice signals the failure by returning null, and the count query confirms that
		// nothing was inserted for wa1-bad.
		assertNull(voiceService.addVoice("wa1bad", "wa1-bad"));
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_voice WHERE open_id = 'wa1-bad'", Integer.class));
	}
}
