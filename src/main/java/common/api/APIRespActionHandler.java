/*
 * Handler run with a request and its response, which it may change.
 */
package common.api;

public interface APIRespActionHandler {
	void handle(APIRequest request, APIResponder responder, APIResponse response);
}
