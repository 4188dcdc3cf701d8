/*
 * Handler of one request, which answers through the given responder.
 */
package common.api;

public interface APIActionHandler {
	void handle(APIRequest request, APIResponder responder);
}
