/*
 * Drives the example page's treemap applet with mouse events and checks what it reports: events
 * that page scripts receive, HCDataMessages from the post office, loader getters, and painted
 * pixels. All tests share one page and one applet. openExample waits for the loader to start and
 * installs the listeners. reset runs before each test and puts the field back to its root view
 * with no menu and mouse-over turned on. Events go straight to handleEvent on the test thread, so
 * each assertion can read its results at once; post-office deliveries still need
 * FieldAppletTest.flushEvents.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;
import postoffice.HCDataMessage;
import postoffice.MouseOverStateMessage;
import postoffice.PostOffice;

/** Mouse-over, clicks, group menus and zoom on the example page's treemap, driven by mouse events. */
public class FieldMouseTest {

	static PageRunner page;
	static HoneycombLoader loader;
	static FieldApplet field;
	/**
	 * The latest HCDataMessage posted under the "example" group, set by the subscriber canvas;
	 * tests flush pending events before reading it.
	 */
	static HCDataMessage lastData;

	@BeforeAll
	static void openExample() throws Exception {
		page = PageRunner.open(new File("example/index.html").toURI().toURL());
		loader = (HoneycombLoader) page.eval("document.field");
		// Polls every 100 ms, at most 100 times, so the applet is read once the loader has started
		// or after about ten seconds; on a timeout the tests go on with whatever applet the loader
		// holds.
		for (int i = 0; i < 100 && !loader.started(); i++) Thread.sleep(100);
		field = (FieldApplet) loader.applet;
		// The canvas is only a receiver: its handleEvent keeps each HCDataMessage payload and
		// returns true for every event.
		PostOffice.subscribe(new Canvas() {
			public boolean handleEvent(Event e) {
				if (e.arg instanceof HCDataMessage) lastData = (HCDataMessage) e.arg;
				return true;
			}
		}, HCDataMessage.CODE, "example");
		// keep(name) returns a handler that appends its event, or the string 'call' when it gets
		// none, to got[name]; each of the seven names is subscribed to a global onName function,
		// so count and last can read the log.
		page.eval("var got = {}; function keep(name) { return function(e) { (got[name] = got[name] || []).push(e || 'call'); }; }"
			+ " var names = ['MouseMotionEvent', 'MouseOverCellEvent', 'MouseOverGroupEvent', 'MouseDownOnCellEvent',"
			+ " 'MouseClickOnCellEvent', 'ZoomEvent', 'RedrawTreemapEvent'];"
			+ " for (var i = 0; i < names.length; i++) { this['on' + names[i]] = keep(names[i]);"
			+ " document.field.subscribe(names[i], 'on' + names[i]); }");
	}

	@AfterAll
	static void close() {
		page.close();
	}

	@BeforeEach
	void reset() throws Exception {
		// Undoes what earlier tests leave behind: an open menu from groupMenu, the mouse-over
		// switch from mouseOverOffAndOn, and a zoom, so cell shapes match the full view again.
		field.menu = null;
		field.mouseOverOff = false;
		field.zoom(field.root, "ZOOM_TO");
		// An exit at a point outside the field clears the current mouse-over; the events it fires
		// are discarded by the next step.
		mouse(Event.MOUSE_EXIT, -1, -1);
		page.eval("got = {}");
		// Queued deliveries are drained before lastData is cleared, so a late message from the
		// previous test cannot fill it.
		FieldAppletTest.flushEvents();
		lastData = null;
	}

	static void mouse(int id, int x, int y) {
		// The event targets the field, with zero modifiers and key, and skips the AWT queue.
		field.handleEvent(new Event(field, System.currentTimeMillis(), id, x, y, 0, 0));
	}

	static void click(int x, int y) {
		mouse(Event.MOUSE_DOWN, x, y);
		mouse(Event.MOUSE_UP, x, y);
	}

	static int count(String event) {
		// A name with no log counts as an empty array, so events that never fired give 0.
		return ((Number) page.eval("(got." + event + " || []).length")).intValue();
	}

	static Object last(String event, String path) {
		// Evaluates a script path on the latest recorded event, for example last("ZoomEvent",
		// "eventData.actionCommand"); the script fails if that event was never recorded.
		return page.eval("got." + event + "[got." + event + ".length - 1]." + path);
	}

	static Node leaf(int i) {
		return field.treeData.leaves[i];
	}

	static int cx(Node n) {
		// Integer centre: a shape with x 100 and width 51 gives 100 + 25 = 125.
		return n.shape.x + n.shape.width / 2;
	}

	static int cy(Node n) {
		return n.shape.y + n.shape.height / 2;
	}

	static BufferedImage paint() {
		// 640 by 420 matches the field's full size, which zoomInAndOut asserts for a zoomed group.
		BufferedImage img = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
		field.paint(img.getGraphics());
		return img;
	}

	/** job 1: a cell and then a group label under the mouse: their events, ids and HCDataMessages */
	@Test
	void mouseOverCellAndGroup() throws Exception {
		Node cell = leaf(3);
		mouse(Event.MOUSE_MOVE, cx(cell), cy(cell));
		// A second move inside the same cell adds a motion event but no second MouseOverCellEvent;
		// the loader reports the cell id with a ".0" suffix.
		mouse(Event.MOUSE_MOVE, cx(cell) + 1, cy(cell));
		assertEquals(2, count("MouseMotionEvent"));
		assertEquals(cx(cell) + 1, ((Number) last("MouseMotionEvent", "eventData['x-coord']")).intValue());
		assertEquals(1, count("MouseOverCellEvent"));
		assertEquals(cell.hcNodeId + ".0", loader.getMouseOverCellId());
		assertEquals(0, count("MouseOverGroupEvent"));
		FieldAppletTest.flushEvents();
		assertSame(cell, lastData.hcdi.getCurrentNode());

		GroupNode group = cell.parent;
		// A point 3 pixels inside the group's corner lies on its label and outside every cell, as
		// nodeUnderAPoint also checks.
		int x = group.shape.x + 3, y = group.shape.y + 3;
		mouse(Event.MOUSE_MOVE, x, y);
		assertEquals(1, count("MouseOverGroupEvent"));
		assertEquals("GROUP_NODE", last("MouseOverGroupEvent", "eventData.cellId"));
		assertEquals(group.getData("TITLE"), last("MouseOverGroupEvent", "eventData.Title"));
		assertEquals(group.getLeafCount(), ((Number) last("MouseOverGroupEvent", "attributeData.count")).intValue());
		int gx = ((Number) last("MouseOverGroupEvent", "eventData['x-coord']")).intValue();
		int gy = ((Number) last("MouseOverGroupEvent", "eventData['y-coord']")).intValue();
		// The coordinates that the group event reports, passed back in, resolve to the same
		// group's data.
		assertEquals(group.getData("TITLE"), field.getGroupDataforAttr(gx, gy, "TITLE"));
		assertNull(field.getMouseOverCellId());
		FieldAppletTest.flushEvents();
		assertSame(group, lastData.hcdi.getCurrentNode());

		// x 700 lies right of the 640-wide field; the exit reports the group again with an empty
		// title and leaves no current node.
		mouse(Event.MOUSE_EXIT, 700, 10);
		assertEquals("", last("MouseOverGroupEvent", "eventData.Title"));
		assertNull(field.getCurrentNode());
	}

	/** which node is under a point: a cell, a group outside its cells, nothing outside the field */
	@Test
	void nodeUnderAPoint() {
		Node cell = leaf(5);
		assertSame(cell, field.nodeAt(cx(cell), cy(cell)));
		assertSame(cell.parent, field.nodeAt(cell.parent.shape.x + 3, cell.parent.shape.y + 3));
		// (3, 3) falls on the root's own label; a negative x is outside the field and yields null.
		assertSame(field.root, field.nodeAt(3, 3));
		assertNull(field.nodeAt(-5, 10));
	}

	/** job 2: a click on a cell fires the down and click events, selects and hilights it */
	@Test
	void clickSelectsAndHilights() throws Exception {
		Node cell = leaf(7);
		click(cx(cell), cy(cell));
		assertEquals(cell.hcNodeId, ((Number) last("MouseDownOnCellEvent", "eventData.cellId")).intValue());
		assertEquals(1, count("MouseClickOnCellEvent"));
		assertEquals(cell.hcNodeId, ((Number) last("MouseClickOnCellEvent", "eventData.cellId")).intValue());
		assertEquals(cell.hcNodeId, loader.getLastSelectedCellId());
		assertEquals(Integer.toString(cell.hcNodeId), loader.getPreviousNodeId());
		// A click outside the field hits no node, yet the clicked cell still paints yellow at its
		// left edge, so the hilight outlasts later clicks elsewhere.
		click(-1, -1);
		assertEquals(Color.yellow.getRGB(), paint().getRGB(cell.shape.x, cy(cell)));

		Node other = leaf(8);
		// highlightCell moves the hilight rather than adding one: the new cell is yellow and the
		// old one is not.
		loader.highlightCell(other.hcNodeId);
		BufferedImage img = paint();
		assertEquals(Color.yellow.getRGB(), img.getRGB(other.shape.x, cy(other)));
		assertNotEquals(Color.yellow.getRGB(), img.getRGB(cell.shape.x, cy(cell)));
	}

	/** job 3: a click on a cell opens its group's menu with the cell's data; an item runs its action */
	@Test
	void groupMenu() throws Exception {
		// Replaces the page's alert with a recorder, so menu actions that alert can be read.
		page.eval("var alerts = []; alert = function(s) { alerts.push(s); }");
		Node cell = leaf(1);
		click(cx(cell), cy(cell));
		assertNotNull(field.menu);
		// The menu is painted before menuBounds is read, and the click points are taken from the
		// drawn menu.
		paint();
		Rectangle r = field.menuBounds;
		int itemHeight = field.getFontMetrics((java.awt.Font) field.settings.get("text.font.bold")).getHeight();
		// Row k is hit at r.y + 2 + k * itemHeight + itemHeight / 2; with itemHeight 14, k = 0
		// gives r.y + 9. The first item closes the menu without an alert, and k = 3 alerts the
		// cell's title with a fixed suffix.
		click(r.x + 10, r.y + 2 + itemHeight / 2);
		assertNull(field.menu);
		assertEquals(0, ((Number) page.eval("alerts.length")).intValue());

		click(cx(cell), cy(cell));
		paint();
		r = field.menuBounds;
		click(r.x + 10, r.y + 2 + 3 * itemHeight + itemHeight / 2);
		assertEquals(cell.getData("TITLE") + ": E. Lund", page.eval("alerts[0]"));
	}

	/** menu action expansion: {data} filled, {Class.handler(...)} run, escaped braces, URLs shown */
	@Test
	void menuActionExpansion() throws Exception {
		Node cell = leaf(1);
		// Braces around b are dropped, giving "a b c"; a call with no class name throws
		// ParseException, and a call on an unknown class expands to nothing.
		assertEquals("a b c", Statics.expandActiveMenuAction("a {b} c", field, cell, cell.parent));
		assertThrows(ParseException.class, () -> Statics.expandActiveMenuAction("{open(x)}", field, cell, cell.parent));
		assertEquals("a", Statics.expandActiveMenuAction("a{Missing.run()}", field, cell, cell.parent));
		// {TITLE} and {Region} fill from the cell, MenuActions.page joins and lowercases them,
		// \ob; and \cb; become braces, and the page opens with target _blank.
		field.runMenuAction("stores/{MenuActions.page({TITLE},{Region})}?q=\\ob;1\\cb;", cell, cell.parent);
		String shown = page.documentsShown.lastElement();
		assertTrue(shown.endsWith("/example/stores/birch-south.html?q={1} _blank"), shown);
	}

	/** job 4: a click on a group label zooms in, a click on the display root's label zooms out */
	@Test
	void zoomInAndOut() throws Exception {
		GroupNode group = leaf(2).parent;
		// Clicking a group's label zooms into it: the group becomes the display root, is laid out
		// over the whole field, and counts as visible exactly its leaves. Clicking the display
		// root's label at (3, 3) zooms back out to all 36 cells.
		click(group.shape.x + 3, group.shape.y + 3);
		assertSame(group, field.getDisplayRoot());
		assertEquals("ZOOM_IN", last("ZoomEvent", "eventData.actionCommand"));
		assertEquals(group.hcNodeId, ((Number) last("ZoomEvent", "eventData.cellId")).intValue());
		assertEquals(group.getLeafCount(), field.countVisibleCells());
		assertEquals(group.getLeafCount(), ((Number) last("RedrawTreemapEvent", "eventData.visible")).intValue());
		assertEquals(group.getLeafCount(), field.getVisibleCellIds().length());
		assertEquals(new Rectangle(0, 0, 640, 420), group.shape);

		click(3, 3);
		assertSame(field.root, field.getDisplayRoot());
		assertEquals("ZOOM_OUT", last("ZoomEvent", "eventData.actionCommand"));
		assertEquals(36, field.countVisibleCells());
	}

	/** job 5: a MouseOverStateMessage turns the mouse-over reports off and on again */
	@Test
	void mouseOverOffAndOn() throws Exception {
		Node cell = leaf(4);
		// true turns mouse-over reports off; the flush delivers the message before the move, which
		// must then fire neither motion nor cell events.
		PostOffice.post(new MouseOverStateMessage(true), "example");
		FieldAppletTest.flushEvents();
		mouse(Event.MOUSE_MOVE, cx(cell), cy(cell));
		assertEquals(0, count("MouseOverCellEvent") + count("MouseMotionEvent"));
		PostOffice.post(new MouseOverStateMessage(false), "example");
		FieldAppletTest.flushEvents();
		mouse(Event.MOUSE_MOVE, cx(cell), cy(cell));
		assertEquals(1, count("MouseOverCellEvent"));
	}
}

/** a menu action handler: {MenuActions.page(title,region)} gives a page name */
class MenuActions {
	/**
	 * Called by menu action expansion with the expanded arguments in params, for example "Birch"
	 * and "South" give "birch-south.html"; fewer than two params throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String page(FieldApplet applet, String[] params, Node clicked, GroupNode group) {
		return (params[0] + "-" + params[1]).toLowerCase() + ".html";
	}
}
