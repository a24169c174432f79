/*
 * Stand-in for the cell export server that an export element's URL names. It keeps each
 * <HC_EXPORT> document POSTed to /export in memory and answers with the absolute URL
 * (/export/<n>) from which that document can be read back with a GET.
 *
 * Usage: java servers.ExportServer [port]   (default 8702; serves /export)
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class ExportServer implements HttpHandler {

	/** the documents received, in order; export n is exports.get(n - 1) */
	public final Vector<String> exports = new Vector<String>();

	public static HttpServer start(int port, ExportServer handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/export", handler);
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		String reply;
		String type = "text/plain";
		int code = 200;
		if (ex.getRequestMethod().equals("POST")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exports.add(body);
			reply = "http://" + ex.getRequestHeaders().getFirst("Host") + "/export/" + exports.size();
		} else {
			String path = ex.getRequestURI().getPath();
			int n = -1;
			try {
				n = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			} catch (NumberFormatException e) {
				// no such export
			}
			if (n >= 1 && n <= exports.size()) {
				reply = exports.get(n - 1);
				type = "text/xml";
			} else {
				reply = "no export " + path;
				code = 404;
			}
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8702;
		start(port, new ExportServer());
		System.out.println("export server on http://localhost:" + port + "/export");
	}
}
