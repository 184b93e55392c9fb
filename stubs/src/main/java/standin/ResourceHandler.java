package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the web side of the resource server (the html.resource.url setting) under {@code /resource}:
 * {@code GET /resource/<path>} answers the file {@code <root>/<path>} of the folder that {@link SftpServer} is
 * rooted in, so what the sites upload by SFTP can be opened in a browser. Read-only; paths leaving the folder
 * (also through links), folders and missing files: 404.
 */
public class ResourceHandler implements HttpHandler {

	private final Path root;

	public ResourceHandler(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Path file = root.resolve(path.substring(Math.min(path.length(), "/resource/".length()))).normalize();
		if (!("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method)) || !path.startsWith("/resource/")
				|| !file.startsWith(root) || !Files.isRegularFile(file) || !file.toRealPath().startsWith(root.toRealPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", ImageHandler.contentType(file.getFileName().toString()));
		if ("HEAD".equalsIgnoreCase(method)) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}
}
