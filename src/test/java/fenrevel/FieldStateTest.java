/*
 * Checks tracked and edited cells, the state arrays that the treemap saves and restores through
 * page JSON and through the support applet, held redraws, linked filters after a restore, and SVG
 * export. open writes a page into a temporary directory with the field applet and a support applet
 * in one applet group, joined by field_applet_id. It waits for the field, initializes the support
 * applet from the page, then waits for that applet. Most tests share one such page; reset restores
 * the root view with no tracked cells, clears modified cells and empties the TrackEvent log.
 * linkedFiltersAfterARestore opens its own page and closes it.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;

/** Tracking and editing cells, the state of both applets through their loaders, and SVG export. */
public class FieldStateTest {

	static PageRunner page;
	static FieldApplet field;
	static SupportApplet support;

	/** the example treemap and a support applet with these parameters, joined through the page */
	static PageRunner open(String group, String params) throws Exception {
		// Each call gets a fresh temporary directory holding the page and a copy of the example
		// data.
		File dir = Files.createTempDirectory("state").toFile();
		Files.copy(new File("example/data.txt").toPath(), new File(dir, "data.txt").toPath());
		FileWriter w = new FileWriter(new File(dir, "page.html"));
		// The support applet names SupportApplet as its main class, shares the field's
		// applet.group and points at the field through field_applet_id; the caller's params go
		// just before the closing tag.
		w.write(LoadDataTest.fieldApplet(group)
			+ "<applet code='fenrevel.HoneycombLoader' name='support' width='300' height='200'>\n"
			+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='support'>\n"
			+ " <param name='applet.group' value='" + group + "'><param name='field_applet_id' value='field'>\n"
			+ params + "</applet>\n");
		w.close();
		PageRunner p = PageRunner.open(new File(dir, "page.html").toURI().toURL());
		LoadDataTest.applet(p, "field");
		// The support applet is initialized only after the field applet has started, and before
		// waiting on it.
		p.eval("document.support.initialize()");
		LoadDataTest.applet(p, "support");
		return p;
	}

	@BeforeAll
	static void openPage() throws Exception {
		// The support applet gets one element, mouseoverclick; listing it in
		// save_state.ignore_errors_from turns its restore errors into null results, as
		// supportAppletState shows.
		page = open("state", " <param name='SupportAppletElements' value='SAE_MouseOverClick'>\n"
			+ " <param name='mouseoverclick' value='5,5,20,20||T|FFFFFF'>\n"
			+ " <param name='save_state.ignore_errors_from' value='other,mouseoverclick'>\n");
		field = (FieldApplet) LoadDataTest.applet(page, "field");
		support = (SupportApplet) LoadDataTest.applet(page, "support");
		// Collects the eventData of every TrackEvent in order.
		page.eval("var got = []; function onTrack(e) { got.push(e.eventData); }"
			+ " document.field.subscribe('TrackEvent', 'onTrack')");
	}

	@AfterAll
	static void close() {
		page.close();
	}

	@BeforeEach
	void reset() {
		// State JSON with the root as display root, no tracked ids and an empty third slot; then
		// modifications and the event log are cleared.
		page.eval("document.field.setAppletState('[\"" + field.root.hcNodeId + "\",[],\"\"]');"
			+ " document.field.clearAllModifiedCells(); got = []");
	}

	static int id(int leaf) {
		return field.treeData.leaves[leaf].hcNodeId;
	}

	static String ids(String call) {
		// Calls a page method that returns a JSON array string and joins its items with commas; an
		// empty array gives "".
		return new JSONArray((String) page.eval("document.field." + call)).join(",");
	}

	/** the first group below the root */
	static GroupNode firstGroup() {
		return (GroupNode) field.root.children.elementAt(0);
	}

	@Test
	void trackedCellsAreMarkedAndReported() throws Exception {
		// Tracking one cell fires one TRACK_ON event and paints the cell in trackColor one pixel
		// inside its left edge, at mid height.
		page.eval("document.field.trackCell(" + id(3) + ")");
		assertEquals("" + id(3), ids("getTrackedCellIds()"));
		assertEquals("TRACK_ON", page.eval("got[0].actionCommand"));
		assertEquals(id(3), ((Number) page.eval("got[0].cellId")).intValue());
		Rectangle r = field.treeData.leaves[3].getShape();
		BufferedImage img = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
		field.paint(img.getGraphics());
		assertEquals(field.trackColor.getRGB(), img.getRGB(r.x + 1, r.y + r.height / 2));

		// The already tracked cell fires no second event: 1 earlier event + 35 new ones = 36.
		// untrackCell then untrackAllCells fire 1 + 35 TRACK_OFF events, for 72 in all.
		page.eval("document.field.trackVisibleCells()");
		assertEquals(36, new JSONArray((String) page.eval("document.field.getTrackedCellIds()")).length());
		assertEquals(36, ((Number) page.eval("got.length")).intValue());
		page.eval("document.field.untrackCell(" + id(3) + "); document.field.untrackAllCells()");
		assertEquals("", ids("getTrackedCellIds()"));
		assertEquals("TRACK_OFF", page.eval("got[got.length - 1].actionCommand"));
		assertEquals(72, ((Number) page.eval("got.length")).intValue());
	}

	/** numbers, dates, labels and texts are set from text; the size follows; bad values are refused */
	@Test
	void editedCellsChangeAndAreMarkedModified() throws Exception {
		Node cell = field.treeData.leaves[4];
		// The area before the edit; setting Sales to 4000 must more than triple it, so the layout
		// follows Sales here.
		double area = cell.getShape().width * cell.getShape().height;
		assertEquals(Boolean.TRUE, page.eval("document.field.updateCellData(" + id(4) + ", 'Sales', '4000')"));
		assertEquals("4000", field.getCellDataforAttr(id(4), "Sales"));
		assertTrue(cell.getShape().width * cell.getShape().height > 3 * area);
		assertTrue(field.updateCellData(id(4), "Opened", "2001-02-03"));
		assertEquals("2001-02-03", field.treeData.getText(cell, "Opened"));
		assertTrue(field.updateCellData(id(4), "Kind", "Van"));
		assertEquals("Van", field.getCellDataforAttr(id(4), "Kind"));
		// A label attribute takes a new label as text, and getValue then gives 3.0 for it.
		assertEquals(3.0, cell.getValue("Kind"));
		assertTrue(field.updateCellData(id(5), "Manager", "A. Berg"));
		assertEquals("A. Berg", field.getCellDataforAttr(id(5), "Manager"));
		// An unparsable date, a non-number for Sales and an unknown attribute are all refused and
		// mark nothing, so only cells 4 and 5 are listed, in edit order.
		assertFalse(field.updateCellData(id(6), "Opened", "soon"));
		assertFalse(field.updateCellData(id(6), "Sales", "many"));
		assertFalse(field.updateCellData(id(6), "Nothing", "1"));
		assertEquals(id(4) + "," + id(5), ids("getModifiedCellIds()"));

		page.eval("document.field.clearModifiedCell(" + id(4) + ")");
		assertEquals("" + id(5), ids("getModifiedCellIds()"));
		page.eval("document.field.clearAllModifiedCells()");
		assertEquals("", ids("getModifiedCellIds()"));
		// Writes 135 back to the Sales value edited above; reset clears the modified mark this
		// leaves.
		field.updateCellData(id(4), "Sales", "135");
	}

	/** with a colouring on the values' mean and deviation (^o^s) an edit leaves the other cells' colours */
	@Test
	void anEditKeepsTheOtherCellsColours() throws Exception {
		// Colours on Growth with three colour points and the original and stdev options; every
		// leaf's colour is captured, and an edit of another attribute must leave each one equal.
		// applyColorName at the end restores plain Growth colouring.
		app.spec.ColorOptions o = new app.spec.ColorOptions();
		o.setAttribute("Growth");
		o.setColorPoints("cc0000,202020,00cc00");
		o.addOption("original");
		o.addOption("stdev");
		assertTrue(field.applyColorOptions(o));
		java.awt.Color[] before = new java.awt.Color[field.treeData.leaves.length];
		for (int i = 0; i < before.length; i++) before[i] = field.treeData.leaves[i].color;
		assertTrue(field.updateCellData(id(5), "Manager", "A. Berg"));
		for (int i = 0; i < before.length; i++) assertEquals(before[i], field.treeData.leaves[i].color);
		field.applyColorName("Growth");
	}

	/** under a zoom only the cells of the display root are visible to the "visible" calls */
	@Test
	void trackedAndModifiedCellsUnderAZoom() throws Exception {
		GroupNode g = firstGroup();
		// in is the first child of the first group; out is the first child of the second group and
		// is tracked before the zoom, so it stays outside the display root.
		Node in = (Node) g.getChildren()[0], out = (Node) ((GroupNode) field.root.children.elementAt(1)).getChildren()[0];
		field.trackCell(out.hcNodeId);
		field.zoom(g, "ZOOM_IN");
		page.eval("document.field.trackVisibleCells()");
		// trackVisibleCells adds only the zoomed group's leaves, giving its leaf count plus out;
		// the visible variant leaves out, and untrackVisibleCells keeps it.
		assertEquals(g.getLeafCount() + 1, new JSONArray((String) page.eval("document.field.getTrackedCellIds()")).length());
		assertEquals(g.getLeafCount(), new JSONArray((String) page.eval("document.field.getVisibleTrackedCellIds()")).length());
		page.eval("document.field.untrackVisibleCells()");
		assertEquals("" + out.hcNodeId, ids("getTrackedCellIds()"));

		field.updateCellData(in.hcNodeId, "Staff", "7");
		field.updateCellData(out.hcNodeId, "Staff", "7");
		// Both cells are edited, but only in is visible, and clearing the visible modified cells
		// leaves out marked.
		assertEquals("" + in.hcNodeId, ids("getVisibleModifiedCellIds()"));
		page.eval("document.field.clearVisibleModifiedCells()");
		assertEquals("" + out.hcNodeId, ids("getModifiedCellIds()"));
	}

	/** the six slots through the page's JSON, the saved-view element's three, and bad ids */
	@Test
	void fieldStateRoundTrip() throws Exception {
		GroupNode g = firstGroup();
		field.zoom(g, "ZOOM_IN");
		page.eval("document.field.trackCell(" + id(1) + "); document.field.trackCell(" + id(2) + ");"
			+ " document.field.setLastSelectedCell(" + id(2) + "); document.field.setNewSizeData('Staff');"
			+ " document.field.setJSState('{\"page\":1}')");
		String saved = (String) page.eval("document.field.getAppletState()");
		// Six slots: display root id, tracked ids, size name, colour name, selected cell id with
		// ".0", and the page's JS state string.
		assertEquals(new JSONArray("[\"" + g.hcNodeId + "\",[\"" + id(1) + "\",\"" + id(2) + "\"],\"Staff\",\"Growth\",\""
			+ id(2) + ".0\",\"{\\\"page\\\":1}\"]").toString(), new JSONArray(saved).toString());

		page.eval("document.field.setAppletState('[\"" + field.root.hcNodeId + "\",[],\"Sales\",\"Growth\",\"\",\"\"]')");
		assertEquals(field.root, field.displayRoot);
		assertEquals("", ids("getTrackedCellIds()"));
		// An empty selection slot gives NEGATIVE_INFINITY as the last selected id and leaves no
		// hilight.
		assertEquals(Double.NEGATIVE_INFINITY, field.getLastSelectedCellId());
		assertNull(field.hilightNode); // the restored selection moves the hilight
		// Doubling the backslashes keeps the saved escapes intact inside the single-quoted script
		// literal; "[]" means the restore raised no messages.
		assertEquals("[]", page.eval("document.field.setAppletState('" + saved.replace("\\", "\\\\") + "')"));
		assertEquals(g, field.displayRoot);
		assertEquals(id(1) + "," + id(2), ids("getTrackedCellIds()"));
		assertEquals((double) id(2), field.getLastSelectedCellId());
		assertEquals(field.cell(id(2)), field.hilightNode);
		assertEquals("Staff", field.getState()[2]);
		assertEquals("{\"page\":1}", field.getState()[5]);
		page.eval("document.field.setNewSizeData('Sales')");

		// A three-slot array is accepted too and restores display root and tracking alone.
		assertEquals("[]", page.eval("document.field.setAppletState('[\"" + field.root.hcNodeId + "\",[\"" + id(3) + "\"],\"-1\"]')"));
		assertEquals(field.root, field.displayRoot);
		assertEquals("" + id(3), ids("getTrackedCellIds()"));
		// One message per id not found, in slot order; the unknown tracked id leaves tracking
		// empty, and cell 3's tracking is dropped.
		JSONArray msgs = new JSONArray((String) page.eval("document.field.setAppletState('[\"99999\",[\"88888\"],\"\"]')"));
		assertEquals("Display root 99999 not found", msgs.get(0));
		assertEquals("Tracked cell 88888 not found", msgs.get(1));
		assertEquals("", ids("getTrackedCellIds()"));
	}

	/** "start_state" and "initial_state" hold redraws until the state or "continue" comes */
	@Test
	void stateCommandsHoldTheDrawing() throws Exception {
		// A copy of the shape, so later comparisons are against the values taken here.
		Rectangle before = new Rectangle(field.treeData.leaves[0].getShape());
		String[] commands = {"start_state", "initial_state"};
		for (int i = 0; i < commands.length; i++) {
			// Each command returns no messages and holds redraws: a size change leaves the shape
			// as it was. "continue" releases start_state, and a full state releases initial_state;
			// after that, going back to Sales gives the original shape again.
			assertEquals("[]", page.eval("document.field.setAppletState('[\"" + commands[i] + "\"]')"));
			page.eval("document.field.setNewSizeData('Staff')");
			assertEquals(before, field.treeData.leaves[0].getShape());
			page.eval("document.field.setAppletState('" + (i == 0 ? "[\"continue\"]" : "[\"" + field.root.hcNodeId + "\",[],\"\"]") + "')");
			assertNotEquals(before, field.treeData.leaves[0].getShape());
			page.eval("document.field.setNewSizeData('Sales')");
			assertEquals(before, field.treeData.leaves[0].getShape());
		}
		assertTrue((Boolean) page.eval("document.field.isReady() && document.field.started() && document.support.started()"));
		// The field is ready and started, and the support applet started, yet the support applet
		// reports not ready.
		assertFalse((Boolean) page.eval("document.support.isReady()"));
	}

	static String checkstate() {
		// The checkstate of the first element in the support applet's state array.
		return new JSONArray((String) page.eval("document.support.getAppletState()")).getJSONObject(0).getString("checkstate");
	}

	/** the support applet's elements through its loader, and its calls on the treemap's loader */
	@Test
	void supportAppletState() throws Exception {
		assertEquals("true", checkstate());
		// found, not found, and an error of an element in save_state.ignore_errors_from
		assertEquals("[null,\"Not Found\",null]", page.eval("document.support.setAppletState("
			+ "'[{\"param\":\"mouseoverclick\",\"checkstate\":\"false\"},{\"param\":\"filter9\"},{\"param\":\"mouseoverclick\"}]')"));
		// Results come back by position; the first entry set the element's checkstate to false.
		assertEquals("false", checkstate());

		field.trackCell(id(7));
		// js_getAppletState returns the slots as Object[] with the tracked ids as a String[];
		// writing them back with an empty tracked array clears tracking. An empty result array
		// means no messages.
		Object[] state = support.js_getAppletState("field");
		assertArrayEquals(new String[] {"" + id(7)}, (String[]) state[1]);
		assertEquals(0, support.js_setAppletState("field", new Object[] {state[0], new String[0], "-1"}).length);
		assertEquals("", ids("getTrackedCellIds()"));
		assertEquals(0, support.js_setJSState("field", "{\"x\":2}").length);
		assertEquals("{\"x\":2}", field.getState()[5]);
		assertTrue(support.js_appletStarted("field"));
		assertEquals("field", support.js_getAppletID("field"));
		assertEquals("state", support.js_getAppletGroup("field"));
	}

	/** after a restore each linked filter offers only the values that the filters before it leave */
	@Test
	void linkedFiltersAfterARestore() throws Exception {
		// Two linked list filters, on Kind and on Region; before any restore the Region list holds
		// four items.
		PageRunner p = open("linked", " <param name='sae_linked_filters' value='filter1^filter2'>\n"
			+ " <param name='filter1' value='Kind|LIST|5,5,100,60||F|000000|gKind||AUTO_ENUM_LIST,Kind'>\n"
			+ " <param name='filter2' value='Region|LIST|5,70,100,60||F|000000|gRegion||AUTO_ENUM_LIST,Region'>\n");
		try {
			SupportApplet sa = (SupportApplet) LoadDataTest.applet(p, "support");
			java.awt.List regions = (java.awt.List) ((SAE_FilterIndicator) sa.elements.elementAt(1)).control;
			assertEquals(4, regions.getItemCount());
			// without the ChangeFilterEvent subscription only the restore updates the linked filters
			p.eval("document.field.unsubscribeAll()");
			String restored = (String) p.eval("document.support.setAppletState('[{\"param\":\"filter1\",\"checkstate\":\"true\",\"value\":\"Kiosk\"},"
				+ "{\"param\":\"filter2\",\"checkstate\":\"true\",\"value\":\"East\"}]')");
			assertEquals("[null,null]", restored);
			// Restoring Kiosk and then East narrows the Region list to the values the Kind choice
			// leaves, with East selected.
			assertArrayEquals(new String[] {"North", "East"}, regions.getItems());
			assertEquals("East", regions.getSelectedItem());
		} finally {
			p.close();
		}
	}

	/** a page script hands the treemap an SVG generator, which gets the cells, scaled when asked */
	@Test
	void exportSVG() throws Exception {
		// Builds a DOM document and a Batik SVGGraphics2D, exports the field into 320 by 210 with
		// the fit flag, and streams the SVG to a string.
		page.eval("function svg(fit) { var doc = Packages.javax.xml.parsers.DocumentBuilderFactory.newInstance()"
			+ ".newDocumentBuilder().newDocument(); var g = new Packages.org.apache.batik.svggen.SVGGraphics2D(doc);"
			+ " document.field.exportSVG(g, 320, 210, fit); var w = new java.io.StringWriter(); g.stream(w, true);"
			+ " return String(w); }");
		String fit = (String) page.eval("svg(true)"), full = (String) page.eval("svg(false)");
		java.awt.Color c = field.treeData.leaves[3].color;
		// The leaf's colour in the rgb(r,g,b) form that the test searches for in both outputs.
		String fill = "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
		assertTrue(fit.contains(fill) && full.contains(fill), fit);
		// With fit, 320 / 640 gives scale(0.5,0.5); without it no scale transform is written.
		assertTrue(fit.contains("scale(0.5,0.5)"), fit);
		assertFalse(full.contains("scale("), full);
	}
}
