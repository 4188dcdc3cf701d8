/*
 * A server that is given an address, a container of handlers, hooks run before and after each
 * request, an input converter and a timeout, and is then started.
 */
package common.api;

import java.io.IOException;

public interface APIServer {
	void start() throws IOException;

	/**
	 * Starts on a free port and returns it.
	 */
	int startRandomPort();

	void setConfiguration(String host, int port);

	void setContainer(APIContainer container);

	void setBeforeRequest(APIActionHandler actionHandler);

	void setDefaultHandler(APIActionHandler actionHandler);

	void setAfterRequest(APIRespActionHandler actionHandler);

	void setInputConverter(APIInputConverter converter);

	void setTimeout(Long time);

	Long getTimeout();
}
