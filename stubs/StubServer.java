/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the media server
 * that serves each track under /app/, and the sign-up server that takes the form posted to
 * /addsubscriber/regular. It listens on 127.0.0.1 only.
 *
 * Start: java stubs/StubServer.java PORT FOLDER
 * PORT 0 takes a free port; the first line printed names the port. GET /app/PATH answers with
 * FOLDER/PATH, or 404 when it is missing. Each subscriber is printed and appended, tab-separated
 * (campaign, name, optintype, email), as a line to FOLDER/subscribers.txt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/app/", exchange -> serveTrack(exchange, folder));
		server.createContext("/addsubscriber/regular", exchange -> addSubscriber(exchange, folder));
		// The app opens a second connection for each download while the first is still unread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("listening on port " + server.getAddress().getPort());
	}

	private static void serveTrack(HttpExchange exchange, Path folder) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/app/".length()));
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file, body);
			}
		}
		exchange.close();
	}

	private static void addSubscriber(HttpExchange exchange, Path folder) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		String line = form.get("campaign") + "\t" + form.get("name") + "\t" + form.get("optintype") + "\t" + form.get("email");
		System.out.println("subscriber: " + line);
		Files.writeString(folder.resolve("subscribers.txt"), line + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
