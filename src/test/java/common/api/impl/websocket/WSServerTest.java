/*
 * Starts a WSServer on a free local port and talks to it with a WebSocket client that sends JSON
 * requests and queues each text reply. The tests cover the reply forms, the not-found answer and
 * the default handler, and the before and after hooks. They also cover the input and output
 * converters, the timeout, messages that are not requests, and the checks start makes for an
 * address and a container. Each test gets a fresh server and client, while the handler map is
 * shared and fixed.
 */
package common.api.impl.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIResponse;
import common.api.APIStatus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;

public class WSServerTest {
	private static final Gson GSON = new Gson();
	private static final Map<String, APIActionHandler> HANDLERS = new HashMap<>();
	private static final APIContainer CONTAINER = req -> HANDLERS.get(req.getMethod() + " " + req.getResource());
	static {
		// Echoes the content, param a and header h back as data, which shows that each request
		// field arrived.
		HANDLERS.put("GET /echo", (req, responder) -> responder.respond(new APIResponse<String>(APIStatus.OK, "echo",
				Arrays.asList(req.getContent(), req.getParams().get("a"), req.getHeaders().get("h")))));
		HANDLERS.put("GET /text", (req, responder) -> responder.respondText("plain " + req.getContent()));
		HANDLERS.put("GET /json", (req, responder) -> responder.respondJSON(Map.of("k", "v")));
		HANDLERS.put("GET /late", (req, responder) -> new Thread(() -> {
			try { Thread.sleep(100); } catch (InterruptedException ex) { }
			responder.respondText("late");
		}).start());
		HANDLERS.put("GET /never", (req, responder) -> { });
	}

	private static class Client extends WebSocketClient {
		/**
		 * Replies arrive on the socket's own thread, and the queue hands them over to the test
		 * thread.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		Client(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) { }

		@Override
		public void onMessage(String message) {
			messages.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) { }

		@Override
		public void onError(Exception ex) { }

		String ask(String resource, String content) throws InterruptedException {
			// The JSON is built by hand, so resource and content must not contain quotes; callback
			// 7 is expected back on the response.
			send("{\"resource\":\"" + resource + "\",\"method\":\"GET\",\"content\":\"" + content
					+ "\",\"params\":{\"a\":\"1\"},\"headers\":{\"h\":\"v\"},\"callback\":\"7\"}");
			// Waits up to 5 seconds and returns null if nothing came, which then fails the
			// assertion that uses it.
			return messages.poll(5, TimeUnit.SECONDS);
		}

		APIResponse<?> askResponse(String resource) throws InterruptedException {
			// Parsed as a raw APIResponse, so data comes back as plain JSON values, here strings
			// for /echo.
			return GSON.fromJson(ask(resource, "hi"), APIResponse.class);
		}
	}

	private WSServer server;
	private Client client;

	@Before
	public void startServer() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new WSServer();
		server.setConfiguration("127.0.0.1", port);
		server.setContainer(CONTAINER);
		server.setTimeout(500L);
		server.start();
		client = connect(port);
	}

	private static Client connect(int port) throws Exception {
		// The server binds on its own thread: try until it accepts.
		for (int i = 0;; i++) {
			Client client = new Client(new URI("ws://127.0.0.1:" + port));
			// connectBlocking returns false when the handshake fails; each try uses a new client,
			// with 51 tries 100 ms apart.
			if (client.connectBlocking()) return client;
			if (i == 50) throw new IOException("No server at " + port);
			Thread.sleep(100);
		}
	}

	@Test
	public void handlerResponsesReachTheClient() throws Exception {
		APIResponse<?> resp = client.askResponse("/echo");
		assertEquals(APIStatus.OK, resp.status);
		assertEquals("echo", resp.message);
		assertEquals(Arrays.asList("hi", "1", "v"), resp.data);
		// The request's callback is copied onto the response.
		assertEquals("7", resp.callback);
		assertTrue(resp.headers.get("X-Execution-Time").endsWith(" ms"));

		// Text and JSON replies are sent bare, not wrapped in an APIResponse.
		assertEquals("plain hi", client.ask("/text", "hi"));
		assertEquals("{\"k\":\"v\"}", client.ask("/json", "hi"));
	}

	@Test
	public void unknownResourceGetsNotFoundOrTheDefaultHandler() throws Exception {
		APIResponse<?> resp = client.askResponse("/nothing");
		assertEquals(APIStatus.NOT_FOUND, resp.status);
		// Here the not-found wording differs from the wording ThriftServer uses.
		assertEquals("No handler for this resource / action.", resp.message);

		server.setDefaultHandler((req, responder) -> responder.respondText("default for " + req.getResource()));
		assertEquals("default for /nothing", client.ask("/nothing", "hi"));
	}

	@Test
	public void beforeHandlerCanAnswerAndAfterHandlerChangesTheResponse() throws Exception {
		server.setBeforeRequest((req, responder) -> {
			if ("/echo".equals(req.getResource())) {
				responder.respond(new APIResponse<String>(APIStatus.ERROR, "denied"));
			}
		});
		server.setAfterRequest((req, responder, resp) -> resp.setHeader("X-After", req.getResource()));

		APIResponse<?> denied = client.askResponse("/echo");
		assertEquals("denied", denied.message);
		// The after hook changed the response before it was sent, even one that the before hook
		// made.
		assertEquals("/echo", denied.headers.get("X-After"));
		assertEquals("plain hi", client.ask("/text", "hi"));
	}

	@Test
	public void convertersMakeTheRequestAndWhatIsSent() throws Exception {
		server.setInputConverter(input -> {
			// The converter gets the raw message text and builds the WSRequest itself.
			WSRequest req = GSON.fromJson(((WSServer.WSInput) input).message, WSRequest.class);
			req.content = req.content.toUpperCase();
			return req;
		});
		// outputConverter is set as a field, and whatever it returns is sent as JSON in place of
		// the APIResponse.
		server.outputConverter = resp -> Map.of("wrapped", resp.message);
		// The text reply skips the output converter; only the APIResponse from /echo gets wrapped.
		assertEquals("plain HI", client.ask("/text", "hi"));
		assertEquals("{\"wrapped\":\"echo\"}", client.ask("/echo", "hi"));
	}

	@Test
	public void lateAnswerWithinTimeoutIsSentElseTimeout() throws Exception {
		assertEquals("late", client.ask("/late", "hi"));
		APIResponse<?> never = client.askResponse("/never");
		assertEquals(APIStatus.ERROR, never.status);
		// Here the timeout wording differs from the "Timeout" that ThriftServer sends.
		assertEquals("Request timeout.", never.message);
	}

	@Test
	public void messageThatIsNoRequestGetsNoReply() throws Exception {
		// A message that is not JSON gets no reply, so the next ask receives its own answer and
		// not an error left in the queue.
		client.send("not a request");
		assertEquals("plain hi", client.ask("/text", "hi"));
	}

	@Test(timeout = 20000)
	public void startNeedsAddressAndContainer() throws Exception {
		WSServer unconfigured = new WSServer();
		unconfigured.setContainer(CONTAINER);
		try {
			// No address set, so start throws IOException.
			unconfigured.start();
			throw new AssertionError("started without an address");
		} catch (IOException expected) { }

		WSServer empty = new WSServer();
		empty.setConfiguration("127.0.0.1", 0);
		try {
			// An address but no container, so start throws as well.
			empty.start();
			throw new AssertionError("started without a container");
		} catch (IOException expected) { }
		// startRandomPort reports the same failure by returning 0 rather than throwing.
		assertEquals(0, empty.startRandomPort());

		empty.setContainer(CONTAINER);
		// With a container it starts and returns the port it bound.
		int port = empty.startRandomPort();
		WSServer unknown = new WSServer();
		unknown.setContainer(CONTAINER);
		// The .invalid domain is reserved and never resolves, so startRandomPort gives 0.
		unknown.setConfiguration("no-such-host.invalid", 0);
		assertEquals(0, unknown.startRandomPort());
		// The server started on the returned port answers, even after the failed starts of the
		// other instances.
		assertEquals("plain hi", connect(port).ask("/text", "hi"));
	}
}
