/*
 * Stand-in for the JSON library the applets were built with: a JSON object with the members the
 * applets call, handing the work on to org.json (Maven Central). Nested objects and arrays come
 * back as JsonObject and JsonArray; other objects are written as their quoted toString().
 */
package ext.json;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject extends JSONObject {

	public JsonObject() {
		super();
	}

	public JsonObject(String json) throws JsonException {
		super(parse(json));
	}

	private static Map<String, Object> parse(String json) {
		try {
			return new JSONObject(json).toMap();
		} catch (JSONException | NullPointerException e) {
			throw new JsonException("bad JSON object: " + json, e);
		}
	}

	static Object wrapNested(Object value) {
		if (value instanceof JSONObject && !(value instanceof JsonObject))
			return new JsonObject(value.toString());
		if (value instanceof JSONArray && !(value instanceof JsonArray))
			return new JsonArray(value.toString());
		return value;
	}

	@Override
	public Object get(String key) throws JsonException {
		try {
			return wrapNested(super.get(key));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public JsonObject getJsonObject(String key) throws JsonException {
		Object value = get(key);
		if (value instanceof JsonObject)
			return (JsonObject) value;
		throw new JsonException("not an object: " + key, null);
	}

	/** any value, as text */
	@Override
	public String getString(String key) throws JsonException {
		return String.valueOf(get(key));
	}

	/** a number, or text such as "12" or "12.0", as an int */
	@Override
	public int getInt(String key) throws JsonException {
		try {
			return (int) super.getDouble(key);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	public JsonObject putInt(String key, int value) {
		put(key, value);
		return this;
	}

	public JsonObject putMap(String key, Map<?, ?> map) {
		put(key, map);
		return this;
	}
}
