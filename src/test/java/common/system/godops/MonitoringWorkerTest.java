/*
 * Stands up a local HTTP monitor that records each posted RequestInfo, putting posts to
 * /monitor/request in the health queue and all others in the path-stats queue, and then points the
 * MonitoringWorker singleton at it. The tests check the fields of a request-info post and of a
 * health post. They also check that a post answered with ERROR is posted again unchanged.
 */
package common.system.godops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitoringWorkerTest {
	private static final Gson GSON = new Gson();
	private static final BlockingQueue<RequestInfo> HEALTH = new LinkedBlockingQueue<>();
	private static final BlockingQueue<RequestInfo> PATH_STATS = new LinkedBlockingQueue<>();
	private static final AtomicBoolean REFUSED = new AtomicBoolean();

	@BeforeClass
	public static void startMonitor() throws IOException {
		// Each post is expected to carry this value, svc, as its service id.
		System.setProperty("serviceId", "svc");
		HttpServer monitor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		monitor.createContext("/monitor/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			RequestInfo info = GSON.fromJson(body, RequestInfo.class);
			(exchange.getRequestURI().getPath().equals("/monitor/request") ? HEALTH : PATH_STATS).add(info);
			// The first post of /retry is refused.
			boolean refuse = "/retry".equals(info.resourcePath) && !REFUSED.getAndSet(true);
			// The HTTP status is 200 every time; only the status in the JSON body says ERROR, and
			// only for the first /retry post.
			byte[] reply = ("{\"status\":\"" + (refuse ? "ERROR" : "OK") + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		monitor.start();
		// The worker is given the monitor's port, picked through port 0, before it starts.
		MonitoringWorker.getInstance().initClient("127.0.0.1", monitor.getAddress().getPort());
		MonitoringWorker.getInstance().start();
	}

	private static RequestInfo nextPathStats(String path) throws InterruptedException {
		// Skips stats for other paths, since the tests share one queue, and fails once a 5 second
		// wait brings nothing.
		for (RequestInfo info; (info = PATH_STATS.poll(5, TimeUnit.SECONDS)) != null;) {
			if (path.equals(info.resourcePath)) return info;
		}
		throw new AssertionError("no path stats for " + path);
	}

	@Test
	public void postsHealthAndRequestInfo() throws Exception {
		// The process time 12 is expected back as processTime, unchanged.
		MonitoringWorker.getInstance().sendRequestInfo("/hello", "GET", 12);
		RequestInfo info = nextPathStats("/hello");
		assertEquals("GET", info.method);
		assertEquals(Integer.valueOf(12), info.processTime);
		assertEquals("svc", info.serviceId);
		assertTrue(info.time > 0);

		// Health posts arrive without any call from the test.
		RequestInfo health = HEALTH.poll(5, TimeUnit.SECONDS);
		assertNotNull(health.cpuUsage);
		assertTrue(health.ramUsage > 0);
		assertEquals("svc", health.serviceId);
		assertTrue(health.time > 0);
	}

	@Test
	public void postNotAnsweredOkIsSentAgain() throws Exception {
		MonitoringWorker.getInstance().sendRequestInfo("/retry", "PUT", 5);
		long time = nextPathStats("/retry").time;
		// The post sent again has the same time, so it is the same RequestInfo resent, not a new
		// one.
		assertEquals(time, nextPathStats("/retry").time);
	}
}
