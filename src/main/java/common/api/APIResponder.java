/*
 * Three ways to answer: a full response, plain text, or any object sent as JSON.
 */
package common.api;

public interface APIResponder {
	void respond(APIResponse response);

	void respondText(String text);

	void respondJSON(Object jsonObj);
}
