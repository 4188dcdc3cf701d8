/*
 * Callback that receives the response of an asynchronous client call.
 */
package common.api;

public interface APIResponseHandler {
	void handle(APIResponse response);
}
