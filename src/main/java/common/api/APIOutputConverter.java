/*
 * Maps a response to the object that is sent in its place.
 */
package common.api;

public interface APIOutputConverter {
	Object convert(APIResponse response);
}
