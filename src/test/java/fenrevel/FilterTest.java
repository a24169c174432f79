/*
 * Tests filtering the treemap: list and checkbox filters on the support applet reach the field
 * either as post-office messages or, with field_applet_id, through page scripts. Also covered are
 * direct setFilterItem calls, indicators, transparency, ControlSpec XML and named specs. The
 * example page is opened once, and openExample waits for both applets and for filter1's list to
 * fill. After each test, clear removes all filters, indicators and transparency filters. Variant
 * pages from openVariant get their own applet group and are closed by their tests. pick and flush
 * make selections settle before assertions, and pixel samples a painted 640 by 420 image.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;
import postoffice.PostOffice;
import postoffice.TransparencyFilterMessage;

/** Filters, indicators and transparency from the example page's support applet and from ControlSpec XML. */
public class FilterTest {

	static PageRunner page;
	static FieldApplet field;
	static SupportApplet support;

	@BeforeAll
	static void openExample() throws Exception {
		page = PageRunner.open(new File("example/index.html").toURI().toURL());
		field = (FieldApplet) started(page, "field");
		support = (SupportApplet) started(page, "support");
		// The Region values come in after start, so the wait ends once the list holds more than
		// its first item, or after about ten seconds.
		for (int i = 0; i < 100 && list(support, "filter1").getItemCount() < 2; i++) Thread.sleep(100);
	}

	@AfterAll
	static void close() {
		page.close();
	}

	@AfterEach
	void clear() throws Exception {
		field.removeAllFilters();
		field.removeAllIndicators();
		field.removeAllTransparencyFilters();
		// Lets any messages caused by the removals be handled before the next test.
		flush();
	}

	static java.applet.Applet started(PageRunner p, String name) throws Exception {
		HoneycombLoader l = (HoneycombLoader) p.eval("document." + name);
		// Same wait as elsewhere: 100 polls of 100 ms; the applet is returned even if the loader
		// never reports started.
		for (int i = 0; i < 100 && !l.started(); i++) Thread.sleep(100);
		return l.applet;
	}

	static SAE_FilterIndicator element(SupportApplet sa, String name) {
		for (int i = 0; i < sa.elements.size(); i++) {
			SupportAppletElement e = (SupportAppletElement) sa.elements.elementAt(i);
			// The first element with the given name is cast to SAE_FilterIndicator; with no match
			// the result is null, and list then fails on it.
			if (name.equals(e.elementName)) return (SAE_FilterIndicator) e;
		}
		return null;
	}

	static List list(SupportApplet sa, String name) {
		return (List) element(sa, name).control;
	}

	/** the user picks an item of a filter list */
	static void pick(SupportApplet sa, String name, String item) throws Exception {
		List l = list(sa, name);
		// Selects the item as a user would, then hands the applet the LIST_SELECT event with its
		// index, and flushes.
		int i = Arrays.asList(l.getItems()).indexOf(item);
		l.select(i);
		sa.handleEvent(new Event(l, Event.LIST_SELECT, Integer.valueOf(i)));
		flush();
	}

	static void flush() throws Exception {
		// invokeAndWait returns only after everything queued before it has run; four rounds also
		// let events queued by those events run.
		for (int i = 0; i < 4; i++) EventQueue.invokeAndWait(new Runnable() {public void run() {}});
	}

	static int pixel(Node n, int dx, int dy) {
		BufferedImage img = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
		field.paint(img.getGraphics());
		Rectangle r = n.getShape();
		// A negative dx counts from the right edge: x 100, width 50 and dx -2 give column 148. The
		// mask drops the alpha byte so the value compares with colours' RGB.
		return img.getRGB(dx < 0 ? r.x + r.width + dx : r.x + dx, r.y + dy) & 0xffffff;
	}

	static Node cell(String title) {
		// Returns the first leaf whose TITLE matches, or null.
		for (int i = 0; i < field.treeData.leaves.length; i++)
			if (title.equals(field.treeData.leaves[i].getData("TITLE"))) return field.treeData.leaves[i];
		return null;
	}

	/** the Region list fills from the field's NotifyMessage; picks post FilterMessages, several combine with OR */
	@Test
	void filterListInPostOfficeMode() throws Exception {
		assertEquals(Arrays.asList(support.deselectAllText, "North", "South", "East", "West"),
			Arrays.asList(list(support, "filter1").getItems()));
		pick(support, "filter1", "North");
		// North leaves 10 cells; adding West gives 18 by OR, and the deselect-all item restores
		// all 36.
		assertEquals(10, field.countVisibleCells());
		assertFalse(field.isVisible(cell("Birch")));
		pick(support, "filter1", "West");
		assertEquals(18, field.countVisibleCells());
		pick(support, "filter1", support.deselectAllText);
		assertEquals(36, field.countVisibleCells());
	}

	/** a pick in a linked filter removes the later filter's group and narrows its list */
	@Test
	void linkedFiltersInPostOfficeMode() throws Exception {
		pick(support, "filter2", "Kiosk");
		// Kiosk alone leaves 2 cells. Picking South then drops the Kind filter's group, leaving
		// South's 8 cells and a Kind list of the two kinds found there.
		assertEquals(2, field.countVisibleCells());
		assertTrue(cell("Alder").getShape().isEmpty()); // hidden beside Elm in the North group
		pick(support, "filter1", "South");
		assertEquals(8, field.countVisibleCells());
		assertEquals(Arrays.asList(support.deselectAllText, "Shop", "Outlet"), Arrays.asList(list(support, "filter2").getItems()));
		pick(support, "filter1", support.deselectAllText);
	}

	/** components of a group combine with OR, groups with AND, a component's filters by its multi-select operator */
	@Test
	void multiSelectOperators() throws Exception {
		BasicFilter north = new BasicFilter(false, BasicFilter.EQ, new String[] {"Region"}, "North", null);
		BasicFilter shop = new BasicFilter(false, BasicFilter.EQ, new String[] {"Kind"}, "Shop", null);
		BasicFilter kiosk = new BasicFilter(false, BasicFilter.EQ, new String[] {"Kind"}, "Kiosk", null);
		// One component holding North and Shop: AND leaves the 4 North shops, and OR leaves 24, so
		// 24 - 10 + 4 = 18 shops. Components a and b of group g combine by OR to 11; group h's
		// shop filter ANDs that down to 4, and a null filter in h leaves 11 again.
		field.setFilterItem("filter", "g", "a", new BasicFilter[] {north, shop}, "AND", null, 0);
		assertEquals(4, field.countVisibleCells());
		field.setFilterItem("filter", "g", "a", new BasicFilter[] {north, shop}, "OR", null, 0);
		assertEquals(24, field.countVisibleCells());
		field.setFilterItem("filter", "g", "a", new BasicFilter[] {north}, null, null, 0);
		field.setFilterItem("filter", "g", "b", new BasicFilter[] {kiosk}, null, null, 0);
		assertEquals(11, field.countVisibleCells());
		field.setFilterItem("filter", "h", "c", new BasicFilter[] {shop}, null, null, 0);
		assertEquals(4, field.countVisibleCells());
		field.setFilterItem("filter", "h", "c", new BasicFilter[] {null}, null, null, 0);
		assertEquals(11, field.countVisibleCells());
		// A filter type other than "filter" is refused with false.
		assertFalse(field.setFilterItem("colour", "h", "c", new BasicFilter[] {shop}, null, null, 0));
	}

	/** a list filter whose options carry ids gets back a saved state that names one of them */
	@Test
	void listStateWithOneOptionId() throws Exception {
		for (String type : new String[] {"LIST", "LIST_MULTI"}) {
			// Built directly on the support applet with options carrying ids n and s; its control
			// and checkbox are then removed from the applet. For both list kinds, the state saved
			// with South selected brings South back after a deselect, and restoring returns null.
			SAE_FilterIndicatorWithID f = new SAE_FilterIndicatorWithID(support, null, "filter9", "Pick|" + type
				+ "|10,400,100,50||F|ffffff|pick|NODATA|North,n,EQ,F,Region,North;South,s,EQ,F,Region,South", false);
			support.remove(f.control);
			support.remove(f.checkBox);
			List l = (List) f.control;
			l.select(l.getItemCount() - 1);
			FastHashtable state = f.getState();
			l.deselect(l.getItemCount() - 1);
			assertNull(f.setState(state));
			assertEquals("South", l.getSelectedItem());
		}
	}

	/** the indicator checkbox puts its image at the top right corner of the growing stores */
	@Test
	void indicatorMarksMatchingCells() throws Exception {
		Checkbox box = element(support, "indicator1").checkbox;
		box.setState(true);
		// The action goes straight to the applet. After a flush, the pixel 2 from the right and 1
		// down shows 0xffd700 on Cedar but not on Alder, and removing the "growth" indicator group
		// clears it.
		support.action(new Event(box, Event.ACTION_EVENT, null), null);
		flush();
		assertEquals(0xffd700, pixel(cell("Cedar"), -2, 1));
		assertNotEquals(0xffd700, pixel(cell("Alder"), -2, 1));
		field.removeIndicatorGroup("growth");
		assertNotEquals(0xffd700, pixel(cell("Cedar"), -2, 1));
		box.setState(false);
	}

	/** cells that fail a transparency filter fade but stay visible */
	@Test
	void transparencyFadesCells() throws Exception {
		BasicFilter shop = new BasicFilter(false, BasicFilter.EQ, new String[] {"Kind"}, "Shop", null);
		// The filter set is named "t"; removing it from the page names "t" and the last two
		// message arguments joined by ';'. All 36 cells stay visible, Birch keeps its own colour
		// and Alder's pixel differs until removal.
		PostOffice.post(new TransparencyFilterMessage(new BasicFilter[] {shop}, "t", "Kind", 50, "slider", "slider1"), "example");
		flush();
		assertEquals(36, field.countVisibleCells());
		assertEquals(cell("Birch").color.getRGB() & 0xffffff, pixel(cell("Birch"), 3, 3));
		assertNotEquals(cell("Alder").color.getRGB() & 0xffffff, pixel(cell("Alder"), 3, 3));
		page.eval("document.field.removeTransparencyFilter('t', 'slider;slider1')");
		assertEquals(cell("Alder").color.getRGB() & 0xffffff, pixel(cell("Alder"), 3, 3));
	}

	/** a page script sets group, size, colour, cell text and filters with ControlSpec XML and removes them by name */
	@Test
	void controlSpecAndRemovalByName() throws Exception {
		page.eval("var changed = []; function onFilter(e) { changed.push(e.eventData.filterName); }");
		// The subscription id is kept so the listener can be unsubscribed at the end.
		Object id = page.eval("document.field.subscribe('ChangeFilterEvent', 'onFilter')");
		page.eval("document.field.applyControlSpec(\"<ControlSpec><HierarchySpec name='Kind'/><SizeSpec name='Staff'/>"
			+ "<ColorSpec attribute='Growth' color_points='ff0000,00ff00'/><CelltextSpec name='Sales'/>"
			+ "<FilterGroupSpec name='g' item='page;a'><FilterDef attribute='Sales' operation='LT' invert='false'>"
			+ "<param value='500'/></FilterDef></FilterGroupSpec>"
			+ "<FilterGroupSpec name='h' item='page;b'><FilterDef attribute='Kind' operation='EQ' invert='false'><param value='Shop'/></FilterDef>"
			+ "</FilterGroupSpec></ControlSpec>\")");
		assertEquals("Kind Staff Growth Sales", field.groupName + " " + field.sizeName + " " + field.colorName + " " + field.celltextName);
		// Sales under 500 in group g AND Kind Shop in group h leave 3 cells, and only h's item is
		// reported as changed. Removing that item leaves 11, and removing group g leaves all 36.
		assertEquals(3, field.countVisibleCells());
		assertEquals("page;b", page.eval("changed.join()"));
		page.eval("document.field.removeFilter('h', 'page;b')");
		assertEquals(11, field.countVisibleCells());
		page.eval("document.field.removeFilterGroup('g')");
		assertEquals(36, field.countVisibleCells());
		// Regroups by Region and sizes by Sales again for the tests that follow.
		page.eval("document.field.unsubscribe('" + id + "');"
			+ "document.field.applyControlSpec(\"<ControlSpec><HierarchySpec name='Region'/><SizeSpec name='Sales'/></ControlSpec>\")");
	}

	/**
	 * With field_applet_id the lists fill through getDefaultEnumerations, picks go as ControlSpec
	 * XML through the page, dates parse with filter.dateformat, and linked filters follow the
	 * ChangeFilterEvent subscription.
	 */
	@Test
	void filtersThroughPageScript() throws Exception {
		// field_applet_id switches the support applet to page scripts; filter4 is a static filter
		// on Opened from 2010-01-01, parsed with the given date format.
		PageRunner p = openVariant("js-example", "<param name=\"field_applet_id\" value=\"field\">"
			+ "<param name=\"filter4\" value=\"Since 2010|STATIC|10,400||F|ffffff|opened|NODATA|Since,GTE,F,Opened,2010-01-01\">"
			+ "<param name=\"filter.dateformat.Opened\" value=\"yyyy-MM-dd\">");
		try {
			FieldApplet fa = (FieldApplet) started(p, "field");
			SupportApplet sa = (SupportApplet) started(p, "support");
			p.eval("document.support.initialize()");
			assertEquals(Arrays.asList(sa.deselectAllText, "Shop", "Outlet", "Kiosk"), Arrays.asList(list(sa, "filter2").getItems()));
			pick(sa, "filter2", "Kiosk");
			assertEquals(2, fa.countVisibleCells());
			pick(sa, "filter1", "South");
			assertEquals(8, fa.countVisibleCells());
			assertEquals(Arrays.asList(sa.deselectAllText, "Shop", "Outlet"), Arrays.asList(list(sa, "filter2").getItems()));
			Checkbox since = element(sa, "filter4").checkbox;
			since.setState(true);
			sa.action(new Event(since, Event.ACTION_EVENT, null), null);
			// No flush before this check: the test expects the checkbox's filter in place by the
			// time action returns, still leaving 2 cells with South picked.
			assertEquals(2, fa.countVisibleCells());
		} finally {
			p.close();
		}
	}

	/** filters that name one check group act as radio buttons, with and without field_applet_id */
	@Test
	void checkGroupLeavesOnlyTheChosenFilter() throws Exception {
		// Mode 0 uses the post office and mode 1 uses page scripts; filter4 and filter5 name the
		// same check group, "size", in their third field.
		String[] modes = {"", "<param name=\"field_applet_id\" value=\"field\">"};
		for (int m = 0; m < modes.length; m++) {
			PageRunner p = openVariant("group-example" + m, modes[m]
				+ "<param name=\"filter4\" value=\"Big.size|STATIC|10,400||F|ffffff|size|NODATA|Big,GT,F,Sales,1000\">"
				+ "<param name=\"filter5\" value=\"Small.size|STATIC|60,400||F|ffffff|size|NODATA|Small,LT,F,Sales,300\">");
			try {
				FieldApplet fa = (FieldApplet) started(p, "field");
				SupportApplet sa = (SupportApplet) started(p, "support");
				// In page-script mode the support applet must be initialized from the page, and
				// filter5 may appear later, hence the wait.
				if (m == 1) p.eval("document.support.initialize()");
				for (int i = 0; i < 100 && element(sa, "filter5") == null; i++) Thread.sleep(100);
				for (String name : new String[] {"filter4", "filter5"}) {
					Checkbox box = element(sa, name).checkbox;
					box.setState(true);
					// Both checkboxes are checked in turn; the expected titles are those left with
					// only one filter of the group in force.
					sa.action(new Event(box, Event.ACTION_EVENT, null), null);
				}
				flush();
				java.util.TreeSet<Object> shown = new java.util.TreeSet<Object>();
				for (Node n : fa.treeData.leaves) if (fa.isVisible(n)) shown.add(n.getData("TITLE"));
				assertEquals("[Cypress, Elm, Larch, Quince, Willow, Yew]", shown.toString());
			} finally {
				p.close();
			}
		}
	}

	/** the example page with another applet group, the data file named absolutely and params put before "status" */
	static PageRunner openVariant(String group, String params) throws Exception {
		File dir = Files.createTempDirectory("filters").toFile();
		// The applet group is renamed, so this page's post-office traffic is kept apart from the
		// example page. The data file is named by absolute URI because the page sits in a
		// temporary directory, and the extra params go before "status". A replace whose text is
		// absent changes nothing.
		String html = new String(Files.readAllBytes(new File("example/index.html").toPath()), "UTF-8")
			.replace("value=\"example\"", "value=\"" + group + "\"")
			.replace("value=\"data.txt\"", "value=\"" + new File("example/data.txt").toURI() + "\"")
			.replace("<param name=\"status\"", params + "<param name=\"status\"");
		FileWriter w = new FileWriter(new File(dir, "index.html"));
		w.write(html);
		w.close();
		return PageRunner.open(new File(dir, "index.html").toURI().toURL());
	}

	/** ControlSpecHandler's named specs land in the field's spec tables; each change refreshes */
	@Test
	void namedSpecsAndComputedAttributes() throws Exception {
		// Filters and indicators given as expression text are stored by name in the field's
		// "filter" and "indicator" spec tables. No "colour" table exists, and removing or clearing
		// empties the tables.
		ControlSpecHandler h = new ControlSpecHandler(field);
		h.addFilter("big", "Sales > 1000");
		h.addIndicator("new", "Opened > 2015");
		assertTrue(field.specTable("filter").containsKey("big"));
		assertTrue(field.specTable("indicator").containsKey("new"));
		assertNull(field.specTable("colour"));
		h.removeFilter("big");
		h.clearIndicators();
		assertTrue(field.specTable("filter").isEmpty() && field.specTable("indicator").isEmpty());
	}
}
