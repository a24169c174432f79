/*
 * Feeds small XML strings through QDParser.parse with a handler that turns each callback into
 * text, then compares that text with the expected string. Recorder writes '[' and ']' for document
 * start and end, tags in angle brackets with only the k attribute, and text in single quotes. One
 * string therefore shows the order of events, how attributes were decoded and which parts were
 * skipped.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

public class QDParserTest {

	/** records the events as text */
	static class Recorder implements DocHandler {
		/**
		 * Collects the events in call order; attributes other than k are left out of the log.
		 */
		StringBuffer log = new StringBuffer();
		public void startElement(String tag, FastHashtable a) {
			log.append("<" + tag);
			if (a.get("k") != null) log.append(" k=" + a.get("k"));
			log.append(">");
		}
		public void endElement(String tag) { log.append("</" + tag + ">"); }
		public void startDocument() { log.append("[");	}
		public void endDocument() { log.append("]"); }
		public void text(String s) { log.append("'" + s + "'"); }
	}

	@Test
	public void selfClosingTagsEntitiesAndSkippedParts() throws Exception {
		Recorder r = new Recorder();
		QDParser.parse(r, new StringReader("<?xml version=\"1.0\"?><!-- c --><SAE>\n"
				+ "  <set k=\"a &lt;b&gt; &amp; &quot;c&quot; &#65;&#x42; &x\"/>\n"
				+ "  <set k='1 &apos;2&apos;' />x &amp; y</SAE>"));
		// The declaration and the comment give no events, and whitespace-only text between tags
		// gives none. A self-closing tag yields a start and an end, and an unknown entity such as
		// &x stays as written.
		assertEquals("[<SAE><set k=a <b> & \"c\" AB &x></set>"
				+ "<set k=1 '2'></set>'x & y'</SAE>]", r.log.toString());
	}

	@Test
	public void malformedTagsThrow() {
		// An unquoted value, an unclosed quote and an unterminated comment each make parse throw.
		assertThrows(Exception.class, () -> QDParser.parse(new Recorder(), new StringReader("<a k=1/>")));
		assertThrows(Exception.class, () -> QDParser.parse(new Recorder(), new StringReader("<a k=\"1/>")));
		assertThrows(Exception.class, () -> QDParser.parse(new Recorder(), new StringReader("<!-- open")));
	}

	@Test
	public void xmlEncodeRoundTripsThroughTheParser() throws Exception {
		String value = "a<b>&\"c\" 'd'\nz";
		Recorder r = new Recorder();
		// xmlEncode must escape the value so the parser gives back the exact string, newline
		// included; null encodes to an empty string.
		QDParser.parse(r, new StringReader("<set k=\"" + URL_IO.xmlEncode(value) + "\"/>"));
		assertEquals("[<set k=" + value + "></set>]", r.log.toString());
		assertEquals("", URL_IO.xmlEncode(null));
	}
}
