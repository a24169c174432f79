/*
 * Reads the whole input into one string, then walks it with an index. Text between tags goes to
 * doc.text after unescaping, and each '<' is either skipped, read as an end tag, or handed to
 * parseTag, which reports startElement with the attributes. The DocHandler gets its calls in
 * document order, between startDocument and endDocument.
 */
package fenrevel;

import java.io.Reader;

/**
 * A small XML parser for the state documents: tags, attributes in single or double quotes,
 * self-closing tags, text, and the entities &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and
 * &amp;#n; / &amp;#xn;. The XML declaration, processing instructions, comments and DOCTYPE are
 * skipped. There is no validation and no namespace handling.
 */
public class QDParser {

	public static void parse(DocHandler doc, Reader r) throws Exception {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[4096];
		int n;
		// A read of -1 ends the copy, so the whole document is held in memory before parsing.
		while ((n = r.read(buf)) > 0)
			sb.append(buf, 0, n);
		String s = sb.toString();
		int i = 0, len = s.length();
		doc.startDocument();
		while (i < len) {
			int lt = s.indexOf('<', i);
			if (lt < 0) lt = len;
			if (lt > i) {
				String text = s.substring(i, lt);
				// Runs of only whitespace are dropped, while other text keeps its surrounding
				// whitespace.
				if (text.trim().length() > 0)
					doc.text(unescape(text));
			}
			if (lt >= len) break;
			if (s.startsWith("<!--", lt)) {
				i = skipPast(s, lt, "-->");
			} else if (s.startsWith("<?", lt)) {
				i = skipPast(s, lt, "?>");
			} else if (s.startsWith("<!", lt)) {
				i = skipPast(s, lt, ">");
			} else if (s.startsWith("</", lt)) {
				int gt = skipPast(s, lt, ">");
				// gt points past the '>', so gt - 1 cuts it off: "</a >" gives "a".
				doc.endElement(s.substring(lt + 2, gt - 1).trim());
				i = gt;
			} else {
				i = parseTag(doc, s, lt + 1);
			}
		}
		doc.endDocument();
	}

	private static int skipPast(String s, int from, String end) throws Exception {
		int e = s.indexOf(end, from);
		if (e < 0) throw new Exception("XML: missing '" + end + "' after position " + from);
		return e + end.length();
	}

	/** Parses a start tag from the character after '&lt;'; returns the index after '&gt;'. */
	private static int parseTag(DocHandler doc, String s, int i) throws Exception {
		int len = s.length();
		int start = i;
		// The name stops at whitespace, '>' or '/', so "<br/>" yields the tag "br".
		while (i < len && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>' && s.charAt(i) != '/')
			i++;
		String tag = s.substring(start, i);
		if (tag.length() == 0) throw new Exception("XML: tag without a name at position " + start);
		FastHashtable atts = new FastHashtable();
		while (true) {
			while (i < len && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= len) throw new Exception("XML: unterminated tag <" + tag);
			char c = s.charAt(i);
			if (c == '>') {
				doc.startElement(tag, atts);
				return i + 1;
			}
			if (c == '/') {
				if (i + 1 >= len || s.charAt(i + 1) != '>') throw new Exception("XML: bad '/' in <" + tag);
				// A self-closing tag reports startElement and then endElement at once.
				doc.startElement(tag, atts);
				doc.endElement(tag);
				return i + 2;
			}
			// The attribute name is whatever lies before the next '=', trimmed.
			int eq = s.indexOf('=', i);
			if (eq < 0) throw new Exception("XML: attribute without value in <" + tag);
			String name = s.substring(i, eq).trim();
			i = eq + 1;
			while (i < len && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= len || (s.charAt(i) != '"' && s.charAt(i) != '\''))
				throw new Exception("XML: unquoted value of " + name + " in <" + tag);
			// The value ends at the next quote of the same kind, so the other kind may appear
			// inside it.
			int close = s.indexOf(s.charAt(i), i + 1);
			if (close < 0) throw new Exception("XML: unterminated value of " + name + " in <" + tag);
			atts.put(name, unescape(s.substring(i + 1, close)));
			i = close + 1;
		}
	}

	static String unescape(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) return s;
		StringBuffer out = new StringBuffer(s.length());
		int i = 0;
		while (amp >= 0) {
			out.append(s, i, amp);
			int semi = s.indexOf(';', amp);
			String ent = semi < 0 ? "" : s.substring(amp + 1, semi);
			// Numeric entities are cast to one char, so "#x41" and "#65" both give 'A'; a
			// malformed number throws NumberFormatException.
			String rep = null;
			if (ent.equals("lt")) rep = "<";
			else if (ent.equals("gt")) rep = ">";
			else if (ent.equals("amp")) rep = "&";
			else if (ent.equals("quot")) rep = "\"";
			else if (ent.equals("apos")) rep = "'";
			else if (ent.startsWith("#x")) rep = String.valueOf((char) Integer.parseInt(ent.substring(2), 16));
			else if (ent.startsWith("#")) rep = String.valueOf((char) Integer.parseInt(ent.substring(1)));
			if (rep == null) {
				// an unknown entity or a lone '&' stays as it is
				out.append('&');
				// Only the '&' is consumed, so scanning resumes right after it.
				i = amp + 1;
			} else {
				out.append(rep);
				i = semi + 1;
			}
			amp = s.indexOf('&', i);
		}
		out.append(s.substring(i));
		return out.toString();
	}
}
