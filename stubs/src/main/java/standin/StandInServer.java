package standin;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in program for the outside hosts that can't be had here: one HTTP server on loopback, one handler
 * for each host under its own path prefix. Start it with {@code mvn -B -pl stubs exec:java}.
 */
public class StandInServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("standin.port", "8090"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/geetest", new GeetestHandler());
		server.start();
		System.out.println("stand-in server on http://localhost:" + port + " (/geetest)");
	}
}
