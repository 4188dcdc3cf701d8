/*
 * Protocols APIFactory builds clients for: THRIFT, or else HTTP.
 */
package common.api;

public enum APIProtocol {
	HTTP, THRIFT
}
