package common.api;

import java.net.URI;

/**
 * Client of an API at an endpoint, whose response data are read as objects of type K.
 */
public abstract class APIClient<K> {
	protected final URI endpointURI;
	protected final Class<K> type;

	public APIClient(URI endpointURI, Class<K> type) {
		this.endpointURI = endpointURI;
		this.type = type;
	}

	public abstract APIResponse<K> call(APIRequest request);

	public abstract void callAsync(APIRequest request, APIResponseHandler handler);

	public abstract void close();
}
