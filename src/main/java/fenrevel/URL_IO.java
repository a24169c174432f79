package fenrevel;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * One request to a server: the body is written through getWriter, then the reply is read through
 * getReader. A relative URL is resolved against the applet's document base.
 */
public class URL_IO {

	URL url;
	URLConnection connection;
	String contentType = "text/xml";

	public URL_IO(String url, Applet applet) throws IOException {
		URL base = null;
		try {
			base = applet.getDocumentBase();
		} catch (Exception e) {
			// not on a page: url must be absolute
		}
		this.url = (base == null) ? new URL(url) : new URL(base, url);
	}

	public void setContentType(String type) {
		contentType = type;
	}

	private URLConnection open() throws IOException {
		if (connection == null) {
			connection = url.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
		}
		return connection;
	}

	/** Opens the request body (a POST for HTTP); a null encoding means UTF-8. */
	public PrintWriter getWriter(String encoding) throws IOException {
		URLConnection c = open();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType + "; charset=" + charset(encoding));
		return new PrintWriter(new OutputStreamWriter(c.getOutputStream(), charset(encoding)));
	}

	/** The reply; a null encoding means UTF-8. */
	public BufferedReader getReader(String encoding) throws IOException {
		return new BufferedReader(new InputStreamReader(open().getInputStream(), charset(encoding)));
	}

	public BufferedReader getReader() throws IOException {
		return getReader(null);
	}

	private static String charset(String encoding) {
		return (encoding == null) ? "UTF-8" : encoding;
	}

	/** Escapes text for an XML attribute value or element text; null gives "". */
	public static String xmlEncode(String s) {
		if (s == null) return "";
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default:
				if (c < ' ' && c != '\t') out.append("&#").append((int) c).append(';');
				else out.append(c);
			}
		}
		return out.toString();
	}
}
