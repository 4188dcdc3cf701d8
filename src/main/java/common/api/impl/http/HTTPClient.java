/*
 * Sends each request over a fresh HttpURLConnection and turns the reply into an APIResponse. call
 * builds the URL from the endpoint, the resource and the UTF-8 encoded params. It then sets the
 * method, headers and body, reads the input or error stream, and parses the text with the shared
 * Gson into an APIResponse of K. Any exception is logged and turned into an ERROR response, so
 * callers get a status instead of a thrown exception.
 */
package common.api.impl.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.api.APIClient;
import common.api.APIRequest;
import common.api.APIResponse;
import common.api.APIResponseHandler;
import common.api.APIStatus;
import common.api.impl.GsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.log4j.Logger;

/**
 * APIClient over HTTP. The reply body, whatever its HTTP status, is read as an APIResponse JSON
 * whose data is a list of K.
 */
public class HTTPClient<K> extends APIClient<K> {
	private static final Logger LOGGER = Logger.getLogger(HTTPClient.class);
	private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
	private final Type responseType;

	public HTTPClient(URI endpointURI, Class<K> type) {
		super(endpointURI, type);
		// Built once per client: APIResponse parameterized by K, so Gson fills data with K objects
		// rather than maps.
		this.responseType = TypeToken.getParameterized(APIResponse.class, type).getType();
	}

	@Override
	public APIResponse<K> call(APIRequest req) {
		HttpURLConnection conn = null;
		try {
			// Joins the params as ?k=v&k=v, and setEmptyValue leaves it empty when there are none,
			// so no bare ? is added; for example q="a b" gives ?q=a+b, since URLEncoder writes a
			// space as +.
			StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
			if (req.getParams() != null) {
				for (Map.Entry<String, String> param : req.getParams().entrySet()) {
					query.add(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "="
							+ URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
				}
			}
			String resource = req.getResource() == null ? "" : req.getResource();
			// Joined by plain concatenation, which adds no slash between endpoint and resource and
			// puts the query last.
			conn = (HttpURLConnection) new URL(endpointURI + resource + query).openConnection();
			if (req.getMethod() != null) {
				conn.setRequestMethod(req.getMethod());
			}
			if (req.getHeaders() != null) {
				for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// The method and headers are set above because writing the body connects, and after
			// that they can no longer change; getOutputStream also needs doOutput to be true
			// first.
			if (req.getContent() != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(req.getContent().getBytes(StandardCharsets.UTF_8));
				}
			}
			// For status 400 and above the body comes from getErrorStream, so an error reply that
			// holds APIResponse JSON is still parsed and keeps its own status; that stream is null
			// when there is no body.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new IOException("No reply body, HTTP status " + conn.getResponseCode());
			}
			String body;
			try (InputStream reply = in) {
				body = new String(reply.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Text that is not JSON makes fromJson throw, which is caught below; an empty body
			// gives null, which is checked next.
			APIResponse<K> resp = GSON.fromJson(body, responseType);
			if (resp == null) {
				throw new IOException("Empty reply body, HTTP status " + conn.getResponseCode());
			}
			// rawText is transient, so fromJson leaves it unset; here it gets the body exactly as
			// received.
			resp.setRawText(body);
			return resp;
		} catch (Exception ex) {
			// Logs the endpoint and the cause, while the caller gets only ERROR and a fixed
			// message, with null data.
			LOGGER.error(endpointURI + " " + ex.getMessage(), ex);
			return new APIResponse<K>(APIStatus.ERROR, "Fail to call endpoint API.");
		} finally {
			// Runs on success and on failure alike, releasing the connection of this call.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void callAsync(APIRequest req, APIResponseHandler handler) {
		// Runs synchronously, so the handler is called on the caller's thread before this returns.
		handler.handle(this.call(req));
	}

	@Override
	public void close() {
		// Each call disconnects its own connection, so none stays open here.
	}
}
