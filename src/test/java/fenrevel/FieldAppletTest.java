/*
 * Tests FieldApplet in two ways: through the example page, opened once in PageRunner, and through
 * standalone applets built from DATA. Through the page it covers the loader bridge, JavaScript
 * calls, drawing and events. standalone writes DATA to a temp directory and gives a new applet a
 * hand-made AppletStub that reads parameters from a map. openExample waits up to ten seconds for
 * the loader to start and then shares loader and field across tests, so attributes, groupings and
 * subscriptions set by one test carry into the next. flushEvents lets queued AWT work finish
 * before assertions.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;
import postoffice.ChangeCategoryMessage;
import postoffice.PostOffice;

/** The treemap: its data file and group tree, and the example page's loader bridge to it. */
public class FieldAppletTest {

	/**
	 * A header row, a type row and three data rows, with a comment line between them; "East" is
	 * not a declared label, and b has an empty Sales and Opened.
	 */
	static final String DATA = "TITLE\tRegion\tSales\tOpened\n"
		+ "text\tenum:North,South\tnumber\tdate:yyyy-MM-dd\n"
		+ "a\tSouth\t10\t2000-01-01\n"
		+ "# a comment\n"
		+ "b\tEast\t\t\n"
		+ "c\tNorth\t30\t2000-01-03\n";

	static PageRunner page;
	static HoneycombLoader loader;
	static FieldApplet field;

	@BeforeAll
	static void openExample() throws Exception {
		page = PageRunner.open(new File("example/index.html").toURI().toURL());
		loader = (HoneycombLoader) page.eval("document.field");
		for (int i = 0; i < 100 && !loader.started(); i++) Thread.sleep(100);
		field = (FieldApplet) loader.applet;
	}

	@AfterAll
	static void close() {
		page.close();
	}

	/** a FieldApplet of its own on DATA, 200 x 100 */
	static FieldApplet standalone(final HashMap params) throws Exception {
		File dir = Files.createTempDirectory("field").toFile();
		FileWriter w = new FileWriter(new File(dir, "data.txt"));
		w.write(DATA);
		w.close();
		params.put("tm.data.file", "data.txt");
		// The stub gives index.html in the temp directory as both bases, so the relative
		// tm.data.file is found next to it.
		final URL base = new URL(dir.toURI().toURL(), "index.html");
		FieldApplet fa = new FieldApplet();
		fa.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return base;}
			public URL getCodeBase() {return base;}
			public String getParameter(String name) {return (String) params.get(name);}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int width, int height) {}
		});
		fa.setSize(200, 100);
		fa.init();
		return fa;
	}

	static void flushEvents() throws Exception {
		// The second round also waits for events that were queued while the first round was
		// pending.
		EventQueue.invokeAndWait(new Runnable() {public void run() {}});
		EventQueue.invokeAndWait(new Runnable() {public void run() {}});
	}

	@Test
	void dataFileTypes() throws Exception {
		TreeMapData d = new TreeMapData(new StringReader(DATA));
		// The text column TITLE becomes an optional name and the rest become value names.
		assertArrayEquals(new String[] {"Region", "Sales", "Opened"}, d.valueNames);
		assertArrayEquals(new String[] {"TITLE"}, d.optionalNames);
		assertEquals(3, d.leaves.length);
		// The undeclared "East" is appended after the declared labels; a cell's value is its
		// label's 0-based index, so South is 1.0 and East 2.0.
		assertArrayEquals(new String[] {"North", "South", "East"}, d.getDataType("Region").getEnumerations());
		assertEquals(1.0, d.leaves[0].getValue("Region"));
		assertEquals(2.0, d.leaves[1].getValue("Region"));
		assertEquals("East", d.leaves[1].getData("Region"));
		// An empty number field gives NEGATIVE_INFINITY.
		assertEquals(Double.NEGATIVE_INFINITY, d.leaves[1].getValue("Sales"));
		assertEquals(1, d.getDataType("Opened").getType());
		// Date values are day numbers, so dates two days apart differ by 2.0; getText formats them
		// back with the file's pattern.
		assertEquals(2.0, d.leaves[2].getValue("Opened") - d.leaves[0].getValue("Opened"), 1e-9);
		assertEquals("2000-01-03", d.getText(d.leaves[2], "Opened"));
		assertEquals(3, d.getDataType("TITLE").getType());
		assertNull(d.getDataType("TITLE").getEnumerations());
		assertNull(d.getDataType("Nothing"));
		// "float" is not a known type word and "x" is not a number, so both reads throw.
		assertThrows(IOException.class, () -> new TreeMapData(new StringReader("A\nfloat\n1\n")));
		assertThrows(IOException.class, () -> new TreeMapData(new StringReader("A\nnumber\nx\n")));
	}

	/** {AUTO_ENUM_LIST} gives one group a label plus "other"; EQ and ELSE place the cells; the group at a pixel */
	@Test
	void groupTreeAndGroupAtPixel() throws Exception {
		HashMap params = new HashMap();
		params.put("tm.groups", "ByRegion|Split");
		// {AUTO_ENUM_LIST} makes one group per label, each titled from the template, plus an
		// "other" group; the test expects four groups, with South at index 1 and other last.
		params.put("tm.group.ByRegion", "Region|R {AUTO_ENUM_LIST}!");
		// Cells with Sales equal to 10 go to the red "Ten" group, and the ELSE case puts the rest
		// into "Rest", subgrouped by ByRegion.
		params.put("tm.group.Split", "Sales|;Ten;color=ff0000;EQ;10|ByRegion;Rest;;ELSE");
		FieldApplet fa = standalone(params);
		NodeInterface[] groups = fa.root.getChildren();
		assertEquals(4, groups.length);
		assertEquals("R South!", groups[1].getData("TITLE"));
		assertEquals("R other!", groups[3].getData("TITLE"));
		assertEquals(1, ((GroupNode) groups[1]).getLeafCount());
		assertEquals(1, ((GroupNode) groups[2]).getLeafCount());
		assertEquals(3, fa.root.getLeafCount());

		Rectangle south = groups[1].getShape();
		assertEquals("R South!", fa.getGroupDataforAttr(south.x + 2, south.y + 2, "TITLE"));
		assertEquals("South", fa.getGroupDataforAttr(south.x + 2, south.y + 2, "Region"));
		// A point outside every group but inside the treemap gives the root, which is titled with
		// the group name; a point outside the treemap gives null.
		assertEquals("ByRegion", fa.getGroupDataforAttr(0, 0, "TITLE"));
		assertNull(fa.getGroupDataforAttr(500, 500, "TITLE"));

		// applyGroupName returns true only for a name listed in tm.groups.
		assertTrue(fa.applyGroupName("Split"));
		groups = fa.root.getChildren();
		assertEquals(new Color(0xff0000), ((GroupNode) groups[0]).groupColor);
		assertEquals("a", groups[0].getChildren()[0].getData("TITLE"));
		assertEquals(4, groups[1].getChildren().length);
		assertFalse(fa.applyGroupName("Missing"));
	}

	@Test
	void treemapIsDrawn() throws Exception {
		assertTrue(loader.isReady());
		// The example data has 36 cells and the treemap fills 640 by 420.
		assertEquals(36, field.countAllCells());
		assertEquals(new Rectangle(0, 0, 640, 420), field.root.getShape());
		Node cell = field.treeData.leaves[3];
		Rectangle r = cell.getShape();
		assertTrue(r.width > 20 && r.height > 20 && field.root.getShape().contains(r));
		assertNotNull(cell.color);
		BufferedImage img = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
		field.paint(img.getGraphics());
		// The pixel sampled 3 in from the cell's lower right corner must carry the cell's color.
		assertEquals(cell.color.getRGB(), img.getRGB(r.x + r.width - 3, r.y + r.height - 3));
	}

	@Test
	void cellIdsAndCounts() throws Exception {
		assertEquals(36, ((Number) page.eval("JSON.parse(document.field.getAllCellIds()).length")).intValue());
		assertEquals(36, ((Number) page.eval("document.field.countVisibleCells()")).intValue());
		int group = field.treeData.leaves[0].parent.hcNodeId;
		// The group id is passed with a ".0" suffix, and the ids come back as a JSON array.
		String ids = (String) page.eval("document.field.getGroupCellIds('" + group + ".0')");
		assertEquals(field.treeData.leaves[0].parent.getLeafCount(), ids.split(",").length);
		assertTrue(ids.startsWith("[0,"));
	}

	@Test
	void cellAndGroupData() throws Exception {
		// Node ids are accepted as strings ("3.0", "3") and as numbers (3).
		assertEquals("Dogwood", page.eval("document.field.getCellDataforAttr('{\"nodeId\":\"3.0\",\"attrName\":\"TITLE\"}')"));
		assertEquals("Shop", loader.getCellDataforAttr(3, "Kind"));
		assertNull(loader.getCellDataforAttr(0, "Manager"));
		assertEquals(993.0, loader.getCellValueforAttr("{\"nodeId\":3,\"attrName\":\"Sales\"}"));
		assertTrue(loader.isEnumerated("{\"nodeId\":\"3\",\"x-coord\":0,\"y-coord\":0,\"attrName\":\"Kind\"}"));
		assertEquals(0, loader.getEnumerationMapping("{\"nodeId\":\"3\",\"x-coord\":0,\"y-coord\":0,\"attrName\":\"Kind\"}"));
		Rectangle r = field.treeData.leaves[3].getShape();
		assertEquals(r.width, loader.getNodeShape("{\"nodeId\":\"3\"}").getInt("width"));
		assertTrue(loader.hasDataType("{\"attrName\":\"TITLE\",\"x-coord\":1,\"y-coord\":1}"));
	}

	@Test
	void attributeMetadata() throws Exception {
		assertEquals("Region;Kind;Sales;Staff;Growth;Opened", loader.getValueNames());
		assertEquals("TITLE;Manager;imgKind", loader.getOptionalNames());
		assertEquals("date", loader.getAttrType("Opened"));
		assertEquals(1, loader.getDataType("Opened"));
		// The minimum and maximum are joined with ';'.
		assertEquals("45.0;1981.0", loader.getMinMaxRanges("Sales"));
		assertEquals("Shop;Outlet;Kiosk", loader.getDefaultEnumerations("Kind"));
		// The constraint limits the regions to those with a Kiosk cell.
		assertEquals("North;East", page.eval("document.field.getEnumerationsWithConstraint("
			+ "'{\"attrName\":\"Region\",\"constraint\":{\"Kind\":[\"Kiosk\"]}}')"));
	}

	@Test
	void switchingWhatIsShown() throws Exception {
		page.eval("document.field.setNewSizeData('Staff'); document.field.setNewColorData('Kind')");
		assertEquals("Staff", loader.getCurrentSizeValue());
		assertEquals("Kind", loader.getCurrentColorValue());
		assertEquals(new Color(0x1f77b4), field.treeData.leaves[3].color);
		// The message is posted in the "example" scope and applied later on the event thread,
		// hence flushEvents.
		PostOffice.post(new ChangeCategoryMessage(ChangeCategoryMessage.GROUP, "Kind", "sa", "gsc.group"), "example");
		flushEvents();
		assertEquals("Kind", field.groupName);
		assertEquals("Shops", field.getGroupDataforAttr(5, 20, "TITLE"));
		// Grouping and size are set back for later tests; color stays on Kind.
		page.eval("document.field.setNewGroupData('Region'); document.field.setNewSizeData('Sales')");
		assertEquals("Region", field.root.getData("TITLE"));
	}

	/** a page callback subscribed to RedrawTreemapEvent gets the counts of each redraw, until unsubscribed */
	@Test
	void redrawEventsReachSubscribers() throws Exception {
		// got collects each event object passed to onRedraw.
		page.eval("var got = []; function onRedraw(e) { got.push(e); }");
		Object id = page.eval("document.field.subscribe('RedrawTreemapEvent', 'onRedraw')");
		// Each of the two calls fires one event, carrying the visible and total counts.
		page.eval("document.field.redrawTreemap(); document.field.reColorTreemap()");
		assertEquals(2, ((Number) page.eval("got.length")).intValue());
		assertEquals(36, ((Number) page.eval("got[0].eventData.visible")).intValue());
		assertEquals(36, ((Number) page.eval("got[1].eventData.total")).intValue());
		// After unsubscribing, a redraw adds nothing to got.
		page.eval("document.field.unsubscribe('" + id + "'); document.field.redrawTreemap(false)");
		assertEquals(2, ((Number) page.eval("got.length")).intValue());
	}

	/** callbacks may unsubscribe themselves while the event is handed out; the others still get it */
	@Test
	void callbacksUnsubscribingThemselves() throws Exception {
		// Each callback unsubscribes itself during dispatch, yet both run once; the second redraw
		// finds no subscribers.
		page.eval("var calls = 0; function first(e) { calls++; document.field.unsubscribe(ids[0]); }"
			+ "function second(e) { calls++; document.field.unsubscribe(ids[1]); }"
			+ "var ids = [document.field.subscribe('RedrawTreemapEvent', 'first'),"
			+ " document.field.subscribe('RedrawTreemapEvent', 'second')];"
			+ "document.field.redrawTreemap()");
		assertEquals(2, ((Number) page.eval("calls")).intValue());
		page.eval("document.field.redrawTreemap()");
		assertEquals(2, ((Number) page.eval("calls")).intValue());
	}

	/** an id that is not, or no longer, subscribed is not found, and unsubscribing it changes nothing */
	@Test
	void unsubscribingAnUnknownId() throws Exception {
		HashMap params = new HashMap();
		params.put("tm.groups", "R");
		params.put("tm.group.R", "Region|{AUTO_ENUM_LIST}");
		FieldApplet fa = standalone(params);
		// Unsubscribing an id that was never issued, or one with "0" appended, changes nothing:
		// the real subscription is still found until it is removed.
		fa.unsubscribe("1");
		String id = fa.subscribe("RedrawTreemapEvent", "f");
		assertNull(fa.subscriptionManager.findSubscription(id + "0"));
		fa.unsubscribe(id + "0");
		assertEquals(id, fa.subscriptionManager.findSubscription(id).getSubscriptionId());
		fa.unsubscribe(id);
		assertNull(fa.subscriptionManager.findSubscription(id));
	}
}
