/*
 * Starts a ThriftServer on a free local port, with handlers keyed by method and resource, and
 * drives it with a ThriftClient. The tests cover the three responder forms and the X-Response-Type
 * header each one sets, the not-found answer and the default handler, and the before and after
 * hooks. They also cover the timeout, the input converter and startup failures, as well as how the
 * client's connection pool behaves on a failed call and on close. Each test gets a fresh server
 * and client from startServer, while the handler map is shared and fixed.
 */
package common.api.impl.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIOutRequest;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIStatus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

public class ThriftServerTest {
	public static class Item {
		public String name;
		public int count;

		public Item(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

	private static final Map<String, APIActionHandler> HANDLERS = new HashMap<>();
	/**
	 * The container looks up the key "METHOD resource", so GET /items finds its handler and any
	 * pair that is not listed gives null.
	 */
	private static final APIContainer CONTAINER = req -> HANDLERS.get(req.getMethod() + " " + req.getResource());
	static {
		HANDLERS.put("GET /items", (req, responder) -> {
			APIResponse<Item> resp = new APIResponse<>(APIStatus.OK, "items of " + req.getParams().get("owner"),
					Arrays.asList(new Item("a", 1), new Item("b", 2)));
			// total is set to 7 next to the two items, to show it crosses the wire apart from the
			// list size.
			resp.total = 7L;
			responder.respond(resp);
		});
		HANDLERS.put("GET /text", (req, responder) -> responder.respondText("plain " + req.getContent()));
		HANDLERS.put("GET /json", (req, responder) -> responder.respondJSON(Arrays.asList(new Item("j", 3))));
		// Answers from another thread 100 ms later, after the handler itself has returned, which
		// is inside the server timeout.
		HANDLERS.put("GET /late", (req, responder) -> new Thread(() -> {
			try { Thread.sleep(100); } catch (InterruptedException ex) { }
			responder.respond(new APIResponse<Item>(APIStatus.OK, "late"));
		}).start());
		// Never responds, so only the server timeout can end the call.
		HANDLERS.put("GET /never", (req, responder) -> { });
	}

	private ThriftServer server;
	private ThriftClient<Item> client;

	@Before
	public void startServer() throws Exception {
		int port;
		// Binds port 0 to learn a free port, then releases it so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ThriftServer();
		server.setConfiguration("127.0.0.1", port);
		server.setContainer(CONTAINER);
		// This timeout separates /late, which answers after 100 ms, from /never, which gets the
		// timeout answer.
		server.setTimeout(500L);
		server.start();
		client = connect(port);
	}

	private static ThriftClient<Item> connect(int port) throws Exception {
		// The server binds on its own thread: wait until it accepts.
		for (int i = 0;; i++) {
			// Only a successful socket connect counts as ready; the probe socket is closed before
			// the client is built.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return new ThriftClient<Item>(new URI("thrift://127.0.0.1:" + port), Item.class);
			} catch (IOException ex) {
				// Gives up after 51 tries, about 5 seconds of 100 ms sleeps, and rethrows the last
				// connect failure.
				if (i == 50) throw ex;
				Thread.sleep(100);
			}
		}
	}

	private static APIOutRequest request(String resource, String content) {
		APIOutRequest req = new APIOutRequest();
		req.method = "GET";
		req.resource = resource;
		req.content = content;
		// owner=ann, which the /items handler reads back into its message as "items of ann".
		req.params = new HashMap<>(Map.of("owner", "ann"));
		return req;
	}

	@Test
	public void handlerResponsesReachTheClient() {
		APIResponse<Item> resp = client.call(request("/items", null));
		assertEquals(APIStatus.OK, resp.status);
		assertEquals("items of ann", resp.message);
		assertEquals(2, resp.data.size());
		assertEquals("b", resp.data.get(1).name);
		assertEquals(2, resp.data.get(1).count);
		assertEquals(Long.valueOf(7), resp.total);
		// The server adds X-Execution-Time, ending in ms, and X-Response-Type, which names the
		// responder method used: APIResponse here, Text and JSON below.
		assertTrue(resp.headers.get("X-Execution-Time").endsWith(" ms"));
		assertEquals("APIResponse", resp.headers.get("X-Response-Type"));

		APIResponse<Item> text = client.call(request("/text", "hi"));
		assertEquals(APIStatus.OK, text.status);
		// respondText comes back with OK status and the text as rawText.
		assertEquals("plain hi", text.getRawText());
		assertEquals("Text", text.headers.get("X-Response-Type"));

		APIResponse<Item> json = client.call(request("/json", null));
		// The list given to respondJSON is read back as data of Item.
		assertEquals("j", json.data.get(0).name);
		assertEquals("JSON", json.headers.get("X-Response-Type"));
	}

	@Test
	public void unknownResourceGetsNotFoundOrTheDefaultHandler() {
		APIResponse<Item> resp = client.call(request("/nothing", null));
		assertEquals(APIStatus.NOT_FOUND, resp.status);
		assertEquals("Resource & method not found.", resp.message);

		// Set after start, and the next call already uses it, so the running server picks up the
		// new default handler.
		server.setDefaultHandler((req, responder) -> responder.respondText("default for " + req.getResource()));
		assertEquals("default for /nothing", client.call(request("/nothing", null)).getRawText());
	}

	@Test
	public void beforeHandlerCanAnswerAndAfterHandlerSeesTheResponse() {
		server.setBeforeRequest((req, responder) -> {
			if ("/items".equals(req.getResource())) {
				// When the before hook answers, the /items handler does not answer, and the client
				// gets this ERROR instead.
				responder.respond(new APIResponse<Item>(APIStatus.ERROR, "denied"));
			}
		});
		AtomicReference<APIRequest> afterRequest = new AtomicReference<>();
		AtomicReference<APIResponse> afterResponse = new AtomicReference<>();
		server.setAfterRequest((req, responder, resp) -> {
			afterRequest.set(req);
			afterResponse.set(resp);
		});

		APIResponse<Item> denied = client.call(request("/items", null));
		assertEquals(APIStatus.ERROR, denied.status);
		assertEquals("denied", denied.message);
		// The after hook still runs, and it sees the response made by the before hook.
		assertEquals("/items", afterRequest.get().getResource());
		assertEquals(APIStatus.ERROR, afterResponse.get().status);

		assertEquals("plain hi", client.call(request("/text", "hi")).getRawText());
		// For a text reply the after hook sees the text as the only element of data.
		assertEquals(Arrays.asList("plain hi"), afterResponse.get().data);
	}

	@Test
	public void lateAnswerWithinTimeoutIsSentElseTimeout() {
		APIResponse<Item> late = client.call(request("/late", null));
		assertEquals(APIStatus.OK, late.status);
		assertEquals("late", late.message);

		APIResponse<Item> never = client.call(request("/never", null));
		assertEquals(APIStatus.ERROR, never.status);
		assertEquals("Timeout", never.message);
	}

	@Test
	public void inputConverterMakesTheRequest() {
		// The converter gets the raw Thrift request and replaces it with a /text request of the
		// upper-cased content, so /nothing is never looked up.
		server.setInputConverter(input -> request("/text", ((common.api.impl.thrift.APIRequest) input).getContent().toUpperCase()));
		assertEquals("plain HI", client.call(request("/nothing", "hi")).getRawText());
	}

	@Test(expected = IOException.class)
	public void startWithoutPortThrows() throws IOException {
		// With no address or port set, start throws IOException instead of binding.
		new ThriftServer().start();
	}

	@Test
	public void startRandomPortServesOnTheReturnedPort() throws Exception {
		ThriftServer random = new ThriftServer();
		random.setContainer(CONTAINER);
		int port = random.startRandomPort();
		// The returned port is expected to be 10000 or above, and the server is then reached on
		// it.
		assertTrue(port >= 10000);
		assertEquals("items of ann", connect(port).call(request("/items", null)).message);
	}

	@Test
	public void unreachableServerGivesError() throws Exception {
		// Nothing is expected to listen on port 1 of the local host, so every connect fails.
		ThriftClient<Item> lost = new ThriftClient<Item>(new URI("thrift://127.0.0.1:1"), Item.class);
		// The client's NThriftClient wrapper; RETRY and TIMEOUT are set low so that the failure
		// comes quickly.
		NThriftClient<APIService.Client> base = lost.client;
		base.RETRY = 1;
		base.TIMEOUT = 10;
		APIResponse<Item> resp = lost.call(request("/items", null));
		assertEquals(APIStatus.ERROR, resp.status);
		assertEquals("Fail to call endpoint API.", resp.message);
	}

	@Test
	public void failedCallClosesItsConnection() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			ThriftClient<Item> broken = new ThriftClient<Item>(new URI("thrift://127.0.0.1:" + peer.getLocalPort()), Item.class);
			NThriftClient<APIService.Client> base = broken.client;
			base.RETRY = 0;
			// Taking one connection from the pool opens it to the peer, and freeing it leaves it
			// idle, so the call uses that pooled connection.
			base.clientPool.free(base.clientPool.get());
			try (Socket accepted = peer.accept()) {
				// The peer ends its side without a reply, so the call on the pooled connection fails.
				accepted.shutdownOutput();
				assertEquals(APIStatus.ERROR, broken.call(request("/items", null)).status);
				// If the client kept the socket open, the read below would time out after 2
				// seconds and fail the test.
				accepted.setSoTimeout(2000);
				// Reaches the end of the stream only once the client has closed the connection.
				accepted.getInputStream().readAllBytes();
			}
		}
	}

	@Test
	public void callAsyncHandsOverTheResponseAndCloseClosesPooledConnections() {
		AtomicReference<APIResponse> handled = new AtomicReference<>();
		// The assertion right after this relies on the handler having run by the time callAsync
		// returns.
		client.callAsync(request("/items", null), handled::set);
		assertEquals("items of ann", handled.get().message);

		NThriftClient<APIService.Client> base = client.client;
		// Borrows a connection and gives it back, so that the pool holds an open idle one for
		// close to shut.
		APIService.Client pooled = base.clientPool.get();
		base.clientPool.free(pooled);
		assertTrue(pooled.getInputProtocol().getTransport().isOpen());
		client.close();
		// close has closed the transport of the idle pooled connection.
		assertFalse(pooled.getInputProtocol().getTransport().isOpen());
	}

	@Test
	public void statusesAgreeByNumberAndName() {
		// APIStatus has to mirror the Thrift Status enum: the same number of values, and each
		// number maps to the same name.
		assertEquals(Status.values().length, APIStatus.values().length);
		for (APIStatus status : APIStatus.values()) {
			assertEquals(status.name(), Status.findByValue(status.value).name());
			assertSame(status, APIStatus.valueOf(Status.findByValue(status.value).name()));
		}
	}
}
