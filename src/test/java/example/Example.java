package example;

import common.api.APIContainer;
import common.api.APIOutRequest;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.impl.thrift.ThriftClient;
import common.api.impl.thrift.ThriftServer;
import common.api.impl.websocket.WSServer;
import common.system.godops.MonitoringWorker;

import java.net.URI;
import java.util.List;

/**
 * Uses the library as a caller would: serves one handler over Thrift and WebSocket, calls it over
 * Thrift, reports each handled request to the monitor at the port given as the argument, and exits.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		MonitoringWorker monitor = MonitoringWorker.getInstance();
		monitor.initClient("127.0.0.1", Integer.parseInt(args[0]));
		monitor.start();

		APIContainer container = req -> "/hello".equals(req.getResource())
				? (request, responder) -> responder.respond(new APIResponse<String>(APIStatus.OK, "Hello, " + request.getContent(), List.of("hello", "world")))
				: null;

		ThriftServer thrift = new ThriftServer();
		thrift.setConfiguration("127.0.0.1", 0);
		thrift.setContainer(container);
		thrift.setAfterRequest((req, responder, resp) -> monitor.sendRequestInfo(req.getResource(), req.getMethod(),
				(int) ((System.nanoTime() - (Long) req.getAttribute("startTime")) / 1000000)));
		int thriftPort = thrift.startRandomPort();

		WSServer ws = new WSServer();
		ws.setConfiguration("127.0.0.1", 0);
		ws.setContainer(container);
		System.out.println("WebSocket server on port " + ws.startRandomPort());

		ThriftClient<String> client = new ThriftClient<String>(new URI("thrift://127.0.0.1:" + thriftPort), String.class);
		APIOutRequest req = new APIOutRequest();
		req.resource = "/hello";
		req.method = "GET";
		req.content = "caller";
		APIResponse<String> resp = client.call(req);
		System.out.println("Thrift response: " + resp.status + " \"" + resp.message + "\" " + resp.data);
		client.close();

		// Gives the monitor's dispatch thread time to post the request info, then stops every server.
		Thread.sleep(2500);
		System.exit(0);
	}
}
