package common.api.impl.websocket;

import common.api.APIRequest;

import org.java_websocket.WebSocket;

/**
 * A request read from a WebSocket message's JSON.
 */
public class WSRequest extends APIRequest {
	/**
	 * The connection that the message came on; not part of the JSON.
	 */
	public transient WebSocket conn;
}
