/*
 * Stand-in for the saved-view (state) server that save_state.servletURL names. It keeps the views
 * it is sent in memory and answers the POSTed requests of SAE_SaveStateEx:
 *   <load><HC_state id="X"/></load>      -> the stored <HC_state ...>...</HC_state> of X
 *   <save><HC_state [id="X"] ...>...</HC_state></save> -> stores it (a new id when none is given)
 *                                           and answers <status result="OK" id="X"/>
 *   <delete><HC_state id="X"/></delete>  -> removes X, <status result="OK" id="X"/>
 * Unknown ids and bad requests get <status result="FAIL" error="..."/>. A GET answers a plain page
 * listing the stored views (the example's save_state.detailsURL).
 *
 * Usage: java servers.StateServer [port]   (default 8701; serves /state)
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StateServer implements HttpHandler {

	/** state id -> the HC_state element as it was saved */
	public final Hashtable<String, String> states = new Hashtable<String, String>();
	private int nextId = 1;

	public static HttpServer start(int port, StateServer handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/state", handler);
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		String type = "text/xml";
		if (ex.getRequestMethod().equals("GET")) {
			reply = "Saved views:\n";
			for (String id : new java.util.TreeSet<String>(states.keySet()))
				reply += id + "\t" + states.get(id).substring(0, states.get(id).indexOf('>') + 1) + "\n";
			type = "text/plain";
		} else try {
			reply = answer(body);
		} catch (Exception e) {
			reply = status("FAIL", "error", e.toString());
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	synchronized String answer(String body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		Element request = doc.getDocumentElement();
		Element state = (Element) request.getElementsByTagName("HC_state").item(0);
		if (state == null) throw new Exception("no HC_state in <" + request.getTagName() + ">");
		String id = state.getAttribute("id");
		String op = request.getTagName();
		if (op.equals("save")) {
			int start = body.indexOf("<HC_state");
			int end = body.lastIndexOf("</HC_state>");
			String xml = (end < 0) ? body.substring(start, body.indexOf("/>", start) + 2)
					: body.substring(start, end + "</HC_state>".length());
			if (id.length() == 0) {
				while (states.containsKey("state" + nextId)) nextId++;
				id = "state" + nextId;
				xml = "<HC_state id=\"" + id + "\"" + xml.substring("<HC_state".length());
			}
			states.put(id, xml);
			return status("OK", "id", id);
		}
		if (!states.containsKey(id)) return status("FAIL", "error", "no state " + id);
		if (op.equals("load")) return states.get(id);
		if (op.equals("delete")) {
			states.remove(id);
			return status("OK", "id", id);
		}
		throw new Exception("unknown request <" + op + ">");
	}

	static String status(String result, String attr, String value) {
		value = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		return "<status result=\"" + result + "\" " + attr + "=\"" + value + "\"/>";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8701;
		start(port, new StateServer());
		System.out.println("state server on http://localhost:" + port + "/state");
	}
}
