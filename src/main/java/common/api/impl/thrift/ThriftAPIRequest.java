/*
 * Copies a Thrift-side request, the same-package APIRequest type, into the common APIRequest
 * fields, taking permanentData as connectionData and leaving callback null.
 */
package common.api.impl.thrift;

/**
 * The request of a Thrift call.
 */
public class ThriftAPIRequest extends common.api.APIRequest {
	public ThriftAPIRequest(APIRequest thriftRequest) {
		content = thriftRequest.getContent();
		resource = thriftRequest.getResource();
		method = thriftRequest.getMethod();
		params = thriftRequest.getParams();
		headers = thriftRequest.getHeaders();
		connectionData = thriftRequest.getPermanentData();
	}
}
