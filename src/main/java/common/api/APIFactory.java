/*
 * Parses the endpoint string into a URI, where bad syntax throws IllegalArgumentException, then
 * builds a ThriftClient for THRIFT and an HTTPClient for any other protocol, null included.
 */
package common.api;

import common.api.impl.http.HTTPClient;
import common.api.impl.thrift.ThriftClient;

import java.net.URI;

public class APIFactory {
	public static <K> APIClient<K> createAPIClient(APIProtocol protocol, String endpoint, Class<K> type) {
		URI uri = URI.create(endpoint);
		if (protocol == APIProtocol.THRIFT) {
			return new ThriftClient<K>(uri, type);
		}
		return new HTTPClient<K>(uri, type);
	}
}
