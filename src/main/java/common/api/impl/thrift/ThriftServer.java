/*
 * Serves the common API over Thrift. One APIService processor turns each incoming Thrift request
 * into a common request, runs the before-request handler, then the container's matching action
 * handler or the default handler, and collects the reply through a ThriftResponder. If no reply is
 * set synchronously, the request thread waits out the timeout before answering with a Timeout
 * error. The after-request handler sees the final reply, which is then returned to the Thrift
 * caller. Configuration and handlers are set through the APIServer setters before start or
 * startRandomPort creates the underlying NThriftServer.
 */
package common.api.impl.thrift;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.impl.GsonUTCDateAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.thrift.TException;
import org.apache.thrift.server.TThreadPoolServer;

public class ThriftServer implements APIServer {
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance()).create();
	
	/**
	 * Milliseconds a request waits for a reply after the handlers return without one; zero or less
	 * disables the wait.
	 */
	Long timeout = 30000L;
	NThriftServer server;
	APIContainer container;
	int port;
	String host;
	
	/**
	 * Collects one request's reply into a Thrift APIResponse. Every respond method stamps the
	 * elapsed time from the request's startTime attribute, so that attribute must be set before
	 * any of them runs.
	 */
	private static class ThriftResponder implements APIResponder
	{
		common.api.APIRequest req;
		
		public ThriftResponder(common.api.APIRequest req) {
			this.req = req;
			this.resp = null;
		}
		
		public APIResponse resp;
		public common.api.APIResponse apiResp;
		
		@Override
		public void respond(common.api.APIResponse apiResp) {
			resp = new APIResponse();
			// Status is mapped by numeric value from the common status to the Thrift Status.
			resp.setStatus(Status.findByValue(apiResp.getStatus().value));
			resp.setMessage(apiResp.getMessage());
			resp.setContent(GSON.toJson(apiResp.getContent()));
			resp.setHeaders(apiResp.getHeaders());
			// Nanoseconds divided by 1000 give whole microseconds, then dividing by 1000.0 gives
			// milliseconds: 2,500,000 ns becomes 2500 and is reported as 2.5 ms.
			long time = (System.nanoTime() - (Long)req.getAttribute("startTime"))/1000L;
			resp.putToHeaders("X-Execution-Time", (time/1000.0) + " ms");
			resp.putToHeaders("X-Response-Type", "APIResponse");
			if (apiResp.total != null) {
				resp.setTotal(apiResp.total);
			}
			
			// The request's connection data is echoed back in every kind of reply.
			resp.setPermanentData(req.getConnectionData());
		}

		@Override
		public void respondText(String text) {
			resp = new APIResponse();
			resp.setStatus(Status.OK);
			resp.setContent(text);
			resp.setPermanentData(req.getConnectionData());
			long time = (System.nanoTime() - (Long)req.getAttribute("startTime"))/1000L;
			resp.putToHeaders("X-Execution-Time", (time/1000.0) + " ms");
			resp.putToHeaders("X-Response-Type", "Text");
		}

		@Override
		public void respondJSON(Object jsonObj) {
			resp = new APIResponse();
			resp.setStatus(Status.OK);
			resp.setContent(GSON.toJson(jsonObj));
			resp.setPermanentData(req.getConnectionData());
			long time = (System.nanoTime() - (Long)req.getAttribute("startTime"))/1000L;
			resp.putToHeaders("X-Execution-Time", (time/1000.0) + " ms");
			resp.putToHeaders("X-Response-Type", "JSON");
		}

	}
	
	
	/**
	 * Before request handler.
	 */
	APIActionHandler beforeRequestHandler = null;
	
	/**
	 * After request handler.
	 */
	APIRespActionHandler afterRequestHandler = null;
	
	/**
	 * Default request handler if could not find the match handler.
	 */
	APIActionHandler defaultHandler = null;
	
	/**
	 * Convert data input to request type.
	 */
	APIInputConverter inputConverter = null;
	
	APIService.Processor processor = new APIService.Processor(new APIService.Iface() {
		
		@Override
		public APIResponse call(final APIRequest request) throws TException {
			
			// Without a converter, the Thrift request is wrapped in a ThriftAPIRequest.
			common.api.APIRequest req = (inputConverter != null) ? inputConverter.convert(request) : new ThriftAPIRequest(request);
			req.putAttribute("startTime", System.nanoTime());
			APIActionHandler actionHandler = null;
			if (container != null) {
				actionHandler = container.getActionHandler(req);
			}
			ThriftResponder responder = new ThriftResponder(req);
			
			// Before request handler
			if (beforeRequestHandler != null) {
				beforeRequestHandler.handle(req, responder);
			}
			
			// If the respond is not set by beforeRequestHandler
			if (responder.resp == null) {
				// Action handler
				if (actionHandler != null) {
					// The container's handler wins over the default one, and with neither a
					// NOT_FOUND reply is built here.
					actionHandler.handle(req, responder);
				} else {
					// Try to find default action handler
					if (defaultHandler != null) {
						defaultHandler.handle(req, responder);
					} else {
						responder.resp = new APIResponse();
						responder.resp.status = Status.NOT_FOUND;
						responder.resp.message = "Resource & method not found.";
					}
				}
			}
			
			// Timeout here
			if (responder.resp == null  && timeout > 0) {
				// Waiting for expired;
				try {
					// The wait is not cut short by a reply arriving; a reply set meanwhile by
					// another thread is only noticed after waking.
					Thread.sleep(timeout);
				} catch (InterruptedException e) { }

				// If make time out
				if (responder.resp == null) { 
					responder.resp = new APIResponse();
					responder.resp.status = Status.ERROR;
					responder.resp.message = "Timeout";
				}
			}
			
			// After request handler.
			if (afterRequestHandler != null) {
				// The common response is rebuilt from the Thrift reply, mapping status by enum
				// name and wrapping the content string in a one-element list.
				afterRequestHandler.handle(req, responder, 
						new common.api.APIResponse(APIStatus.valueOf(responder.resp.status.toString()), responder.resp.message, Arrays.asList(responder.resp.content)));
			}
			return responder.resp;
		}
	});
	
	
	public ThriftServer() {
	}
	
	@Override
	public void setConfiguration(String host, int port) { 
		this.host = host; this.port = port;
	}

	@Override
	public void setContainer(APIContainer container) {
		this.container = container;
	}
	
	@Override
	public void start() throws IOException {
		if (port == 0) {
			throw new IOException("Must config <port> before start server.");
		}
		// Workers range from 5 to 100 threads, and the processor built above is shared by every
		// server this instance creates.
		server = new NThriftServer("Thrift API Service", "Thrift API Service Thread", port, 5, 100) {
			
			@Override
			public void applyProcessor(TThreadPoolServer.Args args) {
				args.processor(processor);
			}
		};
		try {
			server.startThriftServer();
		} catch (InterruptedException ex) { 
			throw new IOException("Server thread is interrupted.");
		}
		
	}

	@Override
	public int startRandomPort() {
		while (true) {
			// With port still zero, NThriftServer tries random ports until one serves. An
			// interrupted wait restarts with a fresh server, and the chosen port is read back from
			// it.
			server = new NThriftServer("Thrift API Service", "Thrift API Service Thread", port, 5, 100) {
				
				@Override
				public void applyProcessor(TThreadPoolServer.Args args) {
					args.processor(processor);
				}
			};
			try {
				server.startThriftServer();
				return server.port;
			} catch (InterruptedException ex) { 
			}
		}
	}
	
	
	/**
	 * Manually set before request handler.
	 * 
	 * @param actionHandler
	 */
	@Override
	public void setBeforeRequest(APIActionHandler actionHandler) {
		this.beforeRequestHandler = actionHandler;
	}
	
	/**
	 * Manually set after request handler.
	 * 
	 * @param actionHandler
	 */
	@Override
	public void setAfterRequest(APIRespActionHandler actionHandler) {
		this.afterRequestHandler = actionHandler;
	}
	
	/**
	 * Set default handler for the case client request URL could not find in the set of list handle.
	 * @param actionHandler
	 */
	@Override
	public void setDefaultHandler(APIActionHandler actionHandler) {
		this.defaultHandler = actionHandler;
	}
	

	/**
	 * Convert data input to modeling object.
	 * 
	 * @param converter
	 */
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
