package fenrevel;

/**
 * Receives the events of QDParser: one startElement and one endElement per tag (both for a
 * self-closing tag), with the attribute values already unescaped.
 */
public interface DocHandler {

	void startElement(String tag, FastHashtable attributes) throws Exception;

	void endElement(String tag) throws Exception;

	void startDocument() throws Exception;

	void endDocument() throws Exception;

	/** character data between tags, unescaped; whitespace-only text is not reported */
	void text(String str) throws Exception;
}
