/*
 * Stand-in for the news site: serves the files of one folder by request path (the query dropped,
 * 404 when missing) on 127.0.0.1. The hosts file in stubs/ points the site's two host
 * names here. Run it on its own with: java stubs/site/newssite/NewsSite.java FOLDER
 */
package newssite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NewsSite {

	public static HttpServer serve(Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		serve(Paths.get(args[0]));
		System.out.println("Serving " + args[0] + " on 127.0.0.1:80");
	}
}
