package common.api;

/**
 * The caller's handlers: gives the handler of a request, or null when none matches.
 */
public interface APIContainer {
	APIActionHandler getActionHandler(APIRequest request);
}
