package common.api.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The type List&lt;K&gt;, for Gson to read a JSON list into.
 */
public class ListOfJson<K> implements ParameterizedType {
	private final Class<K> type;

	public ListOfJson(Class<K> type) {
		this.type = type;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return new Type[] { type };
	}

	@Override
	public Type getRawType() {
		return List.class;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}
}
