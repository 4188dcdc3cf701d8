package common.api.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Date;

public class GsonUtils {
	/**
	 * Dates in UTC; untyped numbers come back as Long when whole, else as Double.
	 */
	public static final Gson GSON_UTCDATE_NORMNUMBER = new GsonBuilder()
			.registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance())
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
}
