package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in program for the outside hosts that can't be had here: one HTTP server on loopback, one handler
 * for each host under its own path prefix, and a GreenMail mail server (SMTP 3025, IMAP 3143, POP3 3110) that
 * takes any mail and keeps it in memory. A mailbox is created on the first mail to an address; its user name
 * is the full address (b@localhost) and any password is accepted. It also starts {@link SftpServer}, the resource
 * server the back office uploads images to (SFTP on 127.0.0.1:8022), whose folder {@link ResourceHandler} serves
 * read-only over HTTP under {@code /resource}. Start it with
 * {@code mvn -B -pl stubs exec:java}.
 */
public class StandInServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("standin.port", "8090"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/geetest", new GeetestHandler());
		server.createContext("/weixin-api", new WeixinApiHandler());
		server.createContext("/weixin-open", new WeixinOpenHandler());
		server.createContext("/image", new ImageHandler());
		server.createContext("/camcard", new CamCardHandler());
		server.createContext("/crawl", new CrawlHandler());
		server.createContext("/dingtalk", new DingTalkHandler());
		server.createContext("/pay", new PayHandler());
		server.createContext("/resource", new ResourceHandler(Paths.get(System.getProperty("sftp.root", "/tmp/belvinex-crm/sftp"))));
		server.start();
		System.out.println("stand-in server on http://localhost:" + port + " (/geetest, /weixin-api, /weixin-open, /image, /camcard, /crawl, /dingtalk, /pay, /resource)");
		startMail();
		startSftp();
	}

	/**
	 * Starts the stand-in resource server: SFTP on loopback port 8022, rooted in /tmp/belvinex-crm/sftp, with the
	 * user and password of the html.resource.username and html.resource.userpwd settings. The blank background of
	 * 001_com's Valentine picture maker (its resource_image_path setting) is put in place when missing.
	 */
	private static void startSftp() throws IOException {
		int port = Integer.parseInt(System.getProperty("sftp.port", "8022"));
		Path root = Paths.get(System.getProperty("sftp.root", "/tmp/belvinex-crm/sftp"));
		String username = System.getProperty("sftp.username", "crm");
		new SftpServer(port, root, username, System.getProperty("sftp.password", "crm-resource")).start();
		Path background = root.resolve("html/valentine/blank.jpg");
		if (Files.notExists(background)) {
			Files.createDirectories(background.getParent());
			try (InputStream in = StandInServer.class.getResourceAsStream("valentine-blank.jpg")) {
				Files.copy(in, background);
			}
		}
		System.out.println("resource server (SFTP) on 127.0.0.1:" + port + ", user " + username + ", rooted in " + root);
	}

	/** Starts GreenMail on loopback, without authentication, printing one line per delivered mail. */
	private static void startMail() {
		GreenMail greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		UserManager users = greenMail.getManagers().getUserManager();
		final MessageDeliveryHandler delivery = users.getMessageDeliveryHandler();
		users.setMessageDeliveryHandler((message, address) -> {
			GreenMailUser user = delivery.handle(message, address);
			String subject;
			try {
				subject = message.getMessage().getSubject();
			} catch (Exception e) {
				subject = "?";
			}
			System.out.println("mail to " + address.getEmail() + " (IMAP/POP3 user " + user.getLogin() + "): " + subject);
			return user;
		});
		System.out.println("mail server on 127.0.0.1: SMTP 3025, IMAP 3143, POP3 3110 (user = full address, any password)");
	}
}
