/*
 * Stand-in for the JSON library the applets were built with: a JSON array with the members the
 * applets call, handing the work on to org.json (Maven Central).
 */
package ext.json;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray extends JSONArray {

	public JsonArray() {
		super();
	}

	public JsonArray(String json) throws JsonException {
		super(parse(json));
	}

	/** a Java array, such as a String[] */
	public JsonArray(Object array) throws JsonException {
		super(toList(array));
	}

	private static List<Object> parse(String json) {
		try {
			return new JSONArray(json).toList();
		} catch (JSONException | NullPointerException e) {
			throw new JsonException("bad JSON array: " + json, e);
		}
	}

	private static List<Object> toList(Object array) {
		try {
			return new JSONArray(array).toList();
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	@Override
	public Object get(int index) throws JsonException {
		try {
			return JsonObject.wrapNested(super.get(index));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage(), e);
		}
	}

	/** any element, as text */
	@Override
	public String getString(int index) throws JsonException {
		return String.valueOf(get(index));
	}
}
