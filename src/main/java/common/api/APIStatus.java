package common.api;

/**
 * Status of an API response. The names and numbers match the Thrift Status enum.
 */
public enum APIStatus {
	OK(0), ERROR(1), NOT_FOUND(2);

	public final int value;

	private APIStatus(int value) {
		this.value = value;
	}

	public static APIStatus findByValue(int value) {
		for (APIStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return null;
	}
}
