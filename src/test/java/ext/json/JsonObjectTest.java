package ext.json;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class JsonObjectTest {

	@Test
	void badTextAndMissingKeysThrowJsonException() {
		assertThrows(JsonException.class, () -> new JsonObject("{\"a\":"));
		assertThrows(JsonException.class, () -> new JsonArray("not an array"));
		assertThrows(JsonException.class, () -> new JsonObject("{}").getString("missing"));
		assertThrows(JsonException.class, () -> new JsonObject("{\"a\":1}").getJsonObject("a"));
	}
}
