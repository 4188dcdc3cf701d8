/*
 * Runs a WebSocket endpoint that turns each text message into an APIRequest, finds a handler in
 * the container and replies through a WSResponder made for that message. setConfiguration builds
 * the socket server for host and port, setContainer supplies the handlers, and start launches it;
 * startRandomPort instead tries random ports. Each message goes through the input converter or
 * Gson, then the before-request hook, then the matched or default handler. It then waits up to the
 * timeout before an error is sent. The responder reads afterRequest and outputConverter from this
 * instance when it replies.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIOutputConverter;
import common.api.APIRequest;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.impl.GsonUTCDateAdapter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WSServer implements APIServer {
	/**
	 * Pairs the raw text with its connection so a custom input converter can see both.
	 */
	public static class WSInput {
		public WebSocket ws;
		public String message;
		public WSInput(WebSocket ws, String msg) {
			this.ws = ws;
			this.message = msg;
		}
	}

	private static final Logger PROFILER = Logger.getLogger("profiler");

	/**
	 * Used to parse messages when no input converter is set; Date fields go through the UTC
	 * adapter.
	 */
	protected final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance()).create();
	public APIContainer container = null;
	protected String host = null;
	protected int port = 0;
	private WebSocketServer wsServer = null;
	private APIActionHandler beforeRequest = null;
	public APIRespActionHandler afterRequest = null;
	private APIActionHandler defaultHandler = null;
	private APIInputConverter inputConverter = null;
	public APIOutputConverter outputConverter = null;
	/**
	 * In milliseconds, as passed to Thread.sleep; the default is ten seconds.
	 */
	private Long timeout;

	public WSServer() {
		// Replies NOT_FOUND when the container has no handler for the request.
		defaultHandler = new APIActionHandler() {
			@Override
			public void handle(APIRequest request, APIResponder responder) {
				responder.respond(new APIResponse<String>(APIStatus.NOT_FOUND, "No handler for this resource / action."));
			}
		};
		this.timeout = 10000L;
	}
	
	private void setupServer() {
		try {
			final WSServer self = this;
			// On an unknown host the exception is printed and wsServer keeps its previous value,
			// so after a first failed setup start refuses to run.
			wsServer = new WebSocketServer(new InetSocketAddress(InetAddress.getByName(this.host), this.port)) {
				@Override
				public void onOpen(WebSocket conn, ClientHandshake handshake) {
					PROFILER.info("Receive handshake from " + conn.getRemoteSocketAddress());
				}

				@Override
				public void onClose(WebSocket conn, int code, String reason, boolean remote) {
					PROFILER.info("Close connection from " + conn.getRemoteSocketAddress());
				}

				@Override
				public void onMessage(WebSocket conn, String message) {
					APIRequest req = null;
					try {
						req = ((inputConverter != null) ? inputConverter.convert(new WSInput(conn, message))
							: gson.fromJson(message, WSRequest.class));
					} catch (Exception ex) {
						PROFILER.error(ex.getMessage(), ex);
					}
					if (req == null)
						return;
					
					if (req instanceof WSRequest)
						((WSRequest) req).conn = conn;
					req.putAttribute("wsConnection", conn);
					// WSResponder reads this to build the X-Execution-Time header.
					req.putAttribute("startTime", System.nanoTime());
					
					WSResponder wsapiResponder = new WSResponder(conn, self, req);
					// If this hook responds, the responder is finished, and any later reply from
					// the action handler is not sent.
					if (beforeRequest != null)
						beforeRequest.handle(req, wsapiResponder);
					
					APIActionHandler actionHandler = container.getActionHandler(req);
					if (actionHandler == null) {
						self.defaultHandler.handle(req, wsapiResponder);
						return;
					}

					actionHandler.handle(req, wsapiResponder);
					
					// give an asynchronous handler until the timeout to respond
					if (wsapiResponder.isProcessing()) {
						// The sleep runs on the thread that delivered the message and lasts the
						// full timeout even if the handler answers early. The second check then
						// decides whether the error goes out.
						try {
							Thread.sleep(getTimeout());
						} catch (InterruptedException ex) {
						}
						
						if (wsapiResponder.isProcessing()) {
							wsapiResponder.respond(new APIResponse<String>(APIStatus.ERROR, "Request timeout."));
						}
					}
				}

				@Override
				public void onError(WebSocket conn, Exception ex) {
					PROFILER.error(ex.getMessage(), ex);
					ex.printStackTrace();
				}
			};
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void start() throws IOException {
		// Only setConfiguration or startRandomPort builds wsServer.
		if (this.wsServer == null)
			throw new IOException("Must set address(host:port) before start server");
		if (this.container == null)
			throw new IOException("Must init container before start server.");
			
		System.out.println("[Web Socket API Server] Start new instance at " + this.host + ":" + this.port);
		wsServer.start();
	}

	@Override
	public int startRandomPort() {
		if (this.container == null) {
			new IOException("Must init container before start server.");
			return 0;
		}
		if (this.host == null)
			this.host = "0.0.0.0";
		// Any exception picks another random port and tries again. The method returns after a start
		// that does not throw, or 0 when the host cannot be resolved.
		while (true) {
			try {
				// Uniform over 10000 to 64999.
				this.port = (int) (10000 + Math.random() * 55000);
				this.wsServer = null;
				this.setupServer();
				// setupServer leaves it null only when the host cannot be resolved.
				if (this.wsServer == null)
					return 0;
				// The server binds on its own thread, so a port already in use is found here first.
				new ServerSocket(this.port, 0, wsServer.getAddress().getAddress()).close();
				
				wsServer.start();
				System.out.println("[Web Socket API Server] Start new instance at " + this.host + ":" + this.port);
				return this.port;
			} catch (Exception ex) {
			}
		}
	}
	
	@Override
	public void setConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
		this.setupServer();
	}

	@Override
	public void setContainer(APIContainer container) {
		this.container = container;
	}

	@Override
	public void setBeforeRequest(APIActionHandler actionHandler) {
		this.beforeRequest = actionHandler;
	}

	@Override
	public void setDefaultHandler(APIActionHandler actionHandler) {
		this.defaultHandler = actionHandler;
	}

	@Override
	public void setAfterRequest(APIRespActionHandler actionHandler) {
		this.afterRequest = actionHandler;
	}

	@Override
	public void setInputConverter(APIInputConverter converter) {
		this.inputConverter = converter;
	}

	@Override
	public void setTimeout(Long time) {
		this.timeout = time;
	}

	@Override
	public Long getTimeout() {
		return this.timeout;
	}
}
