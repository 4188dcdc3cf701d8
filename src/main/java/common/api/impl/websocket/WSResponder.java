/*
 * Sends the one reply for one WebSocket request. A typed response gets its callback and a timing
 * header, then passes through the server's after-request hook and optional output converter, and
 * goes out as JSON. Raw text or any object can be sent instead. The first respond call clears the
 * connection and the server, so every later call sends nothing, including the server's timeout
 * reply.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIRequest;
import common.api.APIResponder;
import common.api.APIResponse;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;

public class WSResponder implements APIResponder {
	private static final Gson GSON = new Gson();
	private static final Logger LOGGER = Logger.getLogger(WSResponder.class);
	private WebSocket ws;
	private WSServer server;
	private APIRequest req;
		
	public WSResponder(WebSocket ws, WSServer server, APIRequest request) {
		this.ws = ws;
		this.server = server;
		this.req = request;
	}
	
	/**
	 * Becomes false once any respond method has run, which the server uses to tell whether a
	 * handler has answered.
	 */
	public synchronized boolean isProcessing() {
		return this.server != null && this.ws != null;
	}
	
	private Object initResponse(APIResponse resp) {
		resp.callback = req.getCallback();
		Object start = req.getAttribute("startTime");
		long time = 0;
		if (start != null && start instanceof Long) {
			// The nanoTime difference divided by 1000 gives microseconds, and the header divides
			// again for milliseconds: 2,500,000 ns gives 2500 and "2.5 ms".
			time = ((System.nanoTime() - (Long) start) / 1000);
			resp.setHeader("X-Execution-Time", time / 1000.0 + " ms");
		}
		
		if (this.server.afterRequest != null)
			this.server.afterRequest.handle(this.req, this, resp);
		Object out = resp;
		// The converter may replace the response with any object, and that object is what gets
		// serialized.
		if (this.server.outputConverter != null)
			out = this.server.outputConverter.convert(resp);
		
		return out;
	}
	
	@Override
	public synchronized void respond(APIResponse resp) {
		try {
			if (this.isProcessing()) {
				Object out = this.initResponse(resp);
				ws.send(GSON.toJson(out));
			}
			// These are cleared even when nothing was sent, so the responder stays finished.
			this.server = null;
			this.ws = null;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	@Override
	public synchronized void respondText(String text) {
		try {
			if (this.isProcessing()) {
				ws.send(text);
			}
			this.server = null;
			this.ws = null;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	@Override
	public synchronized void respondJSON(Object jsonObj) {
		try {
			if (this.isProcessing()) {
				ws.send(GSON.toJson(jsonObj));
			}
			this.server = null;
			this.ws = null;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}

	}

}
