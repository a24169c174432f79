/*
 * Stand-in for the JSON library the applets were built with: bad JSON text and missing keys throw
 * this. The JSON work itself is done by org.json (Maven Central).
 */
package ext.json;

public class JsonException extends RuntimeException {

	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
