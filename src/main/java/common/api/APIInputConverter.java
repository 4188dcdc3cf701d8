/*
 * Turns a server's raw input into the APIRequest that gets handled.
 */
package common.api;

public interface APIInputConverter {
	APIRequest convert(Object input);
}
