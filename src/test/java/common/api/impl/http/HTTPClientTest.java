/*
 * Runs a local JDK HttpServer that echoes the method, URI, X-Test header and body. It checks that
 * HTTPClient parses an APIResponse even from a 404 reply, and that both a body that is not JSON
 * and a stopped server give ERROR.
 */
package common.api.impl.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import common.api.APIClient;
import common.api.APIFactory;
import common.api.APIOutRequest;
import common.api.APIProtocol;
import common.api.APIResponse;
import common.api.APIStatus;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class HTTPClientTest {
	public static class Item {
		public String name;
		public int count;
	}

	@Test
	public void callReadsTheReplyOrGivesError() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("X-Test") + " " + body;
			// Only /items gets APIResponse JSON, with the echo in its message; any other path gets
			// text that fromJson rejects.
			byte[] reply = (exchange.getRequestURI().getPath().equals("/items")
					? "{\"status\":\"NOT_FOUND\",\"message\":\"" + echo + "\",\"data\":[{\"name\":\"a\",\"count\":2}]}"
					: "not an APIResponse").getBytes(StandardCharsets.UTF_8);
			// Every reply is 404, so the client has to read the error stream each time.
			exchange.sendResponseHeaders(404, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
		APIClient<Item> client = APIFactory.createAPIClient(APIProtocol.HTTP, endpoint, Item.class);

		APIOutRequest req = new APIOutRequest();
		req.method = "POST";
		req.resource = "/items";
		req.params = Map.of("q", "a b");
		req.headers = Map.of("X-Test", "t");
		req.content = "body";
		APIResponse<Item> resp = client.call(req);
		assertEquals(APIStatus.NOT_FOUND, resp.status);
		// The param "a b" arrives as a+b, which shows the client encoded it.
		assertEquals("POST /items?q=a+b t body", resp.message);
		assertEquals("a", resp.data.get(0).name);
		assertEquals(2, resp.data.get(0).count);

		req.resource = "/other";
		// The same 404, but with a body that is not JSON, so the parse exception becomes ERROR.
		assertEquals(APIStatus.ERROR, client.call(req).status);
		server.stop(0);
		// Once the server is stopped the connection fails, and this too comes back as ERROR with
		// the fixed message.
		APIResponse<Item> unreachable = client.call(req);
		assertEquals(APIStatus.ERROR, unreachable.status);
		assertEquals("Fail to call endpoint API.", unreachable.message);
	}
}
