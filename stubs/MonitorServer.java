// Stand-in for the monitor server that MonitoringWorker posts to; the real monitor is not part of this library.
// Run: java stubs/MonitorServer.java PORT. Listens on 127.0.0.1, prints each body that it receives under its path,
// and answers with an APIResponse JSON: status OK on POST /monitor/request and /monitor/path-stats, else NOT_FOUND.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class MonitorServer {
	private static final Set<String> PATHS = Set.of("/monitor/request", "/monitor/path-stats");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", MonitorServer::handle);
		server.start();
		System.out.println("Monitor stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean known = "POST".equals(exchange.getRequestMethod()) && PATHS.contains(path);
		System.out.println(path + " " + body);
		byte[] reply = (known ? "{\"status\":\"OK\"}" : "{\"status\":\"NOT_FOUND\",\"message\":\"No such path.\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(known ? 200 : 404, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}
}
