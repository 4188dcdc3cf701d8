/*
 * Adapts the generic API client to a Thrift service. Each request is copied into a Thrift
 * APIRequest and sent through a pooled NThriftClient, whose excute retries on fresh connections.
 * The Thrift reply is turned back into a typed common APIResponse, with its JSON content parsed as
 * a list of K.
 */
package common.api.impl.thrift;

import com.google.gson.Gson;

import common.api.APIClient;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.impl.GsonUtils;
import common.api.utils.ListOfJson;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class ThriftClient<K> extends APIClient<K> {
	private final static Logger LOGGER = Logger.getLogger(ThriftClient.class);
	private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
	/**
	 * Connects to the host and port of the endpoint URI given to the constructor.
	 */
	BaseThriftClient client;
	ListOfJson<K> listType;
	Class<? extends Map> generic;
	
	/**
	 * Binds the pooled client to APIService: onCreateClient wraps each new framed binary protocol
	 * in a service client, and call goes through excute, so it returns null once every retry has
	 * failed.
	 */
	private class BaseThriftClient extends NThriftClient<APIService.Client> implements APIService.Iface {
		
		private BaseThriftClient() {
			super("Thrift API Client");
			
		}

		@Override
		protected APIService.Client onCreateClient(TProtocol protocol) {
			return new APIService.Client(protocol);
		}

		@Override
		public APIResponse call(final APIRequest request) {
			return excute(new NThriftFunction<APIService.Client, APIResponse>() {

				@Override
				public APIResponse run(APIService.Client client) throws TException {
					return client.call(request);
				}
			});
		}
		
	}
	
	public ThriftClient(URI endpointURI, Class<K> type) {
		super(endpointURI, type);
		client = new BaseThriftClient();
		client.init(endpointURI.getHost(), endpointURI.getPort());
		
		this.listType =  new ListOfJson<K>(type);
		this.generic =  new HashMap<String, K>().getClass();
	}

	@Override
	public common.api.APIResponse<K> call(common.api.APIRequest req) {
		try {
			APIRequest thriftReq = new APIRequest();
			thriftReq.setContent(req.getContent());
			thriftReq.setResource(req.getResource());
			thriftReq.setMethod(req.getMethod());
			thriftReq.setParams(req.getParams());
			thriftReq.setHeaders(req.getHeaders());
			thriftReq.setPermanentData(req.getConnectionData());
			
			APIResponse thriftResp = client.call(thriftReq);

			// A null reply means excute ran out of retries or got no result, and it is reported as
			// an ERROR response rather than an exception.
			if (thriftResp == null) {
				return new common.api.APIResponse<K>(APIStatus.ERROR, "Fail to call endpoint API.");
			}
			
			common.api.APIResponse<K> resp = new common.api.APIResponse<K>();
			// Statuses are matched between the two enums by numeric value.
			resp.setStatus(APIStatus.findByValue(thriftResp.getStatus().getValue()));
			resp.headers = thriftResp.headers;
			if ((thriftResp.content != null) && !thriftResp.content.isEmpty()) {
				try {
					// If parsing fails, the content is kept as raw text, so the fallback below,
					// which serialises the whole Thrift reply, only runs when parsing succeeded or
					// the content was empty.
					resp.data = GSON.fromJson(thriftResp.content, listType);
				}catch (Exception ex) {
					LOGGER.info(thriftResp.content);
					LOGGER.error(ex.getMessage(), ex);
					resp.setRawText(thriftResp.content);
				}
			}

			if (thriftResp.isSetTotal()) {
				resp.total = thriftResp.total;
			}
			if (resp.message == null) {
				resp.message = thriftResp.getMessage();
			}
			if (resp.getRawText() == null) {
				resp.setRawText(GSON.toJson(thriftResp));
			}
			return resp;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return new common.api.APIResponse<K>(APIStatus.ERROR, "Error on processing response data.");
		}
	}

	@Override
	public void callAsync(common.api.APIRequest req, APIResponseHandler handler) {
		handler.handle(this.call(req));
	}

	@Override
	public void close() {
		client.close();
	}
}
