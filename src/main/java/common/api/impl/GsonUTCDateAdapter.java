/*
 * Gson adapter that writes a Date as the text of Instant.toString and reads it back with
 * Instant.parse. A null passes through as JSON null both ways. One shared, stateless instance is
 * handed out by getInstance.
 */
package common.api.impl;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/**
 * Reads and writes a Date as ISO-8601 text in UTC, such as 2026-01-02T03:04:05.678Z.
 */
public class GsonUTCDateAdapter extends TypeAdapter<Date> {
	private static final GsonUTCDateAdapter INSTANCE = new GsonUTCDateAdapter();

	public static GsonUTCDateAdapter getInstance() {
		return INSTANCE;
	}

	@Override
	public void write(JsonWriter out, Date date) throws IOException {
		if (date == null) {
			out.nullValue();
		} else {
			// Instant.toString prints only as many fraction digits as the value needs, and none
			// for a whole second.
			out.value(date.toInstant().toString());
		}
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		// The null token is checked first because nextString throws on a JSON null.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return Date.from(Instant.parse(in.nextString()));
	}
}
