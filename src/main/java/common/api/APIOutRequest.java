package common.api;

/**
 * A request that a caller fills in and sends with an APIClient.
 */
public class APIOutRequest extends APIRequest {
}
