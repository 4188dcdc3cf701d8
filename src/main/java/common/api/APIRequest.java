package common.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to an API. Attributes belong to this request only and are never part of its JSON.
 */
public class APIRequest {
	public String content;
	public String resource;
	public String method;
	public Map<String, String> params;
	public Map<String, String> headers;
	public String callback;
	/**
	 * Data of the connection, sent as the Thrift permanentData.
	 */
	public String connectionData;
	private transient Map<String, Object> attributes;

	public String getContent() {
		return content;
	}

	public String getResource() {
		return resource;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getConnectionData() {
		return connectionData;
	}

	public String getCallback() {
		return callback;
	}

	public synchronized Object getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public synchronized void putAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(name, value);
	}
}
