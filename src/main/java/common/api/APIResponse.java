/*
 * Holds what an API call returns, and is read and written as JSON by Gson. The two- and
 * three-argument constructors set only status, message and data, so total, headers and callback
 * stay null until set.
 */
package common.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response of an API: a status, a message and a list of data. The raw text is not part of its JSON.
 */
public class APIResponse<K> {
	public APIStatus status;
	public String message;
	public List<K> data;
	public Long total;
	public Map<String, String> headers;
	public String callback;
	/**
	 * Transient, so Gson neither writes nor reads it; HTTPClient fills it with the whole reply
	 * body.
	 */
	private transient String rawText;

	public APIResponse() {
	}

	public APIResponse(APIStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	public APIResponse(APIStatus status, String message, List<K> data) {
		this(status, message);
		this.data = data;
	}

	public APIStatus getStatus() {
		return status;
	}

	public void setStatus(APIStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public List<K> getContent() {
		return data;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The map is made on first use, so getHeaders returns null until a header has been set.
	 */
	public void setHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(name, value);
	}

	public String getRawText() {
		return rawText;
	}

	public void setRawText(String rawText) {
		this.rawText = rawText;
	}
}
