/*
 * Runs CellExporter on a small fixed tree and checks the XML that an in-process ExportServer
 * receives. TNode implements NodeInterface with a title, tracked and modified flags and two
 * values. The static tree is a root over group g1 (a, b), group g2 (c) and the leaf d. The field
 * proxy answers the data interface calls: value and optional names, leaf lists, display root,
 * tracked and modified leaves and image paths. export runs the exporter synchronously through run
 * and returns the last document the server stored; titles pulls the cell titles from that document
 * in order.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import servers.ExportServer;

public class CellExporterTest {

	static ExportServer exports = new ExportServer();
	static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; export reads the port back from getAddress.
		server = ExportServer.start(0, exports);
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/** a cell (children == null) or a group of the test tree */
	static class TNode implements NodeInterface {
		String title; boolean tracked, modified; TNode[] children; TNode parent;
		double[] values;
		Hashtable data = new Hashtable();
		TNode(String title, boolean tracked, boolean modified, double sales) {
			this.title = title; this.tracked = tracked; this.modified = modified;
			// The second value is always NEGATIVE_INFINITY, which the export writes as an empty
			// attribute (x2nd_val="").
			values = new double[] {sales, Double.NEGATIVE_INFINITY};
			data.put("TITLE", title);
			// img1 is the title letter's offset from 'a', so b gives 1 and its image path becomes
			// img1.png.
			data.put("img1", Integer.valueOf(title.charAt(0) - 'a'));
		}
		TNode(String title, TNode[] children) {
			this(title, false, false, 0);
			this.children = children;
			// Groups set their children's parent links, so cells can reach their groups through
			// getParent.
			for (int i = 0; i < children.length; i++) children[i].parent = this;
		}
		public Rectangle getShape() { return null; }
		public Object getData(String tag) { return data.get(tag); }
		public NodeInterface getParent() { return parent; }
		public NodeInterface[] getChildren() { return children; }
		public boolean isTracked() { return tracked; }
		public boolean isModified() { return modified; }
		public boolean isGroup() { return children != null; }
		public boolean isAutoGroup() { return false; }
		public int getValueIndex(String name) { return -1; }
		public double getValue(int index) { return values[index]; }
		public double getValue(String name) { return 0; }
		public void setValue(int index, double val) { }
		public void setValue(String name, double val) { }
	}

	static TNode a = new TNode("a", true, false, 1), b = new TNode("b", false, true, 2),
			c = new TNode("c", true, true, 3), d = new TNode("d", false, false, 4);
	static TNode g1 = new TNode("g1", new TNode[] {a, b}), g2 = new TNode("g2", new TNode[] {c});
	static TNode root = new TNode("root", new TNode[] {g1, g2, d});

	static HCDataInterface field = (HCDataInterface) Proxy.newProxyInstance(
			HCDataInterface.class.getClassLoader(), new Class[] {HCDataInterface.class}, new InvocationHandler() {
		public Object invoke(Object p, Method m, Object[] args) {
			String n = m.getName();
			if (n.equals("getValueNames")) return new String[] {"Sales", "2nd val"};
			if (n.equals("getOptionalNames")) return new String[] {"TITLE", "img1", "Secret"};
			// "Sales" is index 0 and every other name is 1.
			if (n.equals("getValueIndex")) return args[0].equals("Sales") ? 0 : 1;
			if (n.equals("getLeafArray")) return new NodeInterface[] {a, b, c, d};
			// The display root g1 holds a and b, which makes them the visible cells for the "Vis"
			// options.
			if (n.equals("getDisplayRoot")) return g1;
			if (n.equals("getTrackedLeaves")) return new NodeInterface[] {a, c};
			if (n.equals("getModifiedLeaves")) return new NodeInterface[] {b, c};
			if (n.equals("getNodeImagePath")) return "http://localhost/img" + args[0] + ".png";
			return null;
		}
	});

	/** exports with the option and returns the document the server received */
	static String export(String option, Hashtable nameMap) {
		Hashtable excluded = new Hashtable();
		// Names in this table are left out of the export; the second test checks that "Secret"
		// never appears.
		excluded.put("Secret", "");
		// The version array {5, 3} appears as 5.3 in HC_VERSION, and g2 is the group used by the
		// Group option.
		new CellExporter(option, "xml", "me@localhost", null, new int[] {5, 3}, field,
				"http://localhost:" + server.getAddress().getPort() + "/export", null, g2, nameMap, excluded,
				new SupportApplet(), null, null).run();
		return exports.exports.lastElement();
	}

	static String titles(String xml) {
		StringBuffer s = new StringBuffer();
		// Captures the xTITLE value of each CELL element, in document order.
		Matcher m = Pattern.compile("<CELL [^>]*xTITLE=\"(\\w+)\"").matcher(xml);
		while (m.find()) s.append(m.group(1));
		return s.toString();
	}

	@Test
	public void eachOptionExportsItsCells() {
		// Options 1 to 7 in order: all cells, cells under g1, tracked (a, c), tracked under g1,
		// the cells of g2, modified (b, c), and modified under g1.
		String[] expected = {"abcd", "ab", "ac", "a", "c", "bc", "b"};
		String[] names = {"All", "AllVis", "Track", "TrackVis", "Group", "UpdatedCells", "AllVisUpdatedCells"};
		for (int i = 0; i < expected.length; i++) {
			String xml = export(String.valueOf(i + 1), null);
			assertEquals(expected[i], titles(xml), names[i]);
			assertTrue(xml.contains("<EXPORT_OPT value=\"" + names[i] + "\"/>"), xml);
		}
	}

	@Test
	public void attributesAreNamedForXmlAndImagesWrittenAsUrls() {
		Hashtable nameMap = new Hashtable();
		// Mapped names are used as given; other names get an "x" prefix and spaces become
		// underscores, as "2nd val" becomes x2nd_val.
		nameMap.put("Sales", "Revenue");
		String xml = export("6", nameMap);
		assertTrue(xml.startsWith("<HC_EXPORT> <DATE value="), xml);
		assertTrue(xml.contains("<HC_VERSION value=\"5.3\"/>"), xml);
		assertTrue(xml.contains("<EXPORT_FMT value=\"xml\"/><MAIL_TO value=\"me@localhost\"/></HANDLING_INSTRUCTIONS>"), xml);
		// The count is 4: the two values plus TITLE and img1, with Secret excluded; img1 is typed
		// url.
		assertTrue(xml.contains("<ATTRIB_INFO count=\"4\">\n<ATTRIB name=\"Revenue\" type=\"double\"/>\n"
				+ "<ATTRIB name=\"x2nd_val\" type=\"double\"/>\n<ATTRIB name=\"xTITLE\" type=\"string\"/>\n"
				+ "<ATTRIB name=\"ximg1\" type=\"url\"/></ATTRIB_INFO>"), xml);
		assertTrue(xml.contains("<CELL Revenue=\"2.0\" x2nd_val=\"\" xTITLE=\"b\" ximg1=\"http://localhost/img1.png\" />"), xml);
		assertFalse(xml.contains("Secret"), xml);
		assertTrue(xml.trim().endsWith("</DATA></HC_EXPORT>"), xml);
	}
}
