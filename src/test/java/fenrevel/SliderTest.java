/*
 * Drives the example page's Sales slider and extra SAE_Slider instances built inside the tests. It
 * checks the treemap's visible cells, the support applet's state and the PostOffice messages the
 * sliders send. One page, opened in openExample, is shared by all tests but the last. clear
 * removes all filters, indicators and transparency filters after each test so counts start again
 * from all 36 cells. Pointer moves are fed as mouse events at pixel positions from toX, and
 * FilterTest's flush is called before counts are read.
 */
package fenrevel;

import static fenrevel.FilterTest.flush;
import static fenrevel.FilterTest.started;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;
import postoffice.FilterMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;
import postoffice.TransparencyFilterMessage;

/** The Sales range slider of the example page's support applet. */
public class SliderTest {

	static PageRunner page;
	static FieldApplet field;
	static SupportApplet support;

	@BeforeAll
	static void openExample() throws Exception {
		page = PageRunner.open(new File("example/index.html").toURI().toURL());
		field = (FieldApplet) started(page, "field");
		support = (SupportApplet) started(page, "support");
		// The slider may not yet be among the elements when the applet reports started, so this
		// polls up to 10 s for it.
		for (int i = 0; i < 100 && element(support, "slider1") == null; i++) Thread.sleep(100);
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
		flush();
	}

	/**
	 * Finds an SAE_Slider by its elementName, or gives null when none has that name yet.
	 */
	static SAE_Slider element(SupportApplet sa, String name) {
		for (int i = 0; i < sa.elements.size(); i++) {
			Object e = sa.elements.elementAt(i);
			if (e instanceof SAE_Slider && name.equals(((SAE_Slider) e).elementName)) return (SAE_Slider) e;
		}
		return null;
	}

	/** the user drags a pointer from one value to another */
	static void drag(AdvSlider s, double from, double to) throws Exception {
		// Presses at the start value, then drags and releases at the end value; y is fixed at 20,
		// so only x, from toX, carries the value.
		int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
		for (int i = 0; i < ids.length; i++)
			s.dispatchEvent(new MouseEvent(s, ids[i], 0L, 0, s.toX(i == 0 ? from : to), 20, 1, false, MouseEvent.BUTTON1));
		flush();
	}

	static void click(SupportApplet sa, SAE_Slider e, boolean on) throws Exception {
		// The event's argument is null, so the new on/off value reaches the applet only through
		// the checkbox state set just before.
		e.checkbox.setState(on);
		sa.action(new Event(e.checkbox, Event.ACTION_EVENT, null), null);
		flush();
	}

	static int cellsWithSales(FieldApplet fa, double lo, double hi) {
		int n = 0;
		for (int i = 0; i < fa.treeData.leaves.length; i++) {
			// Counts leaves whose Sales lies in lo..hi inclusive, the count the tests expect under
			// a slider range.
			double v = fa.treeData.leaves[i].getValue("Sales");
			if (v >= lo && v <= hi) n++;
		}
		return n;
	}

	/** _min and _max come from the field; a drag narrows the treemap, the checkbox turns the filter off and on */
	@Test
	void dragFiltersTheTreemap() throws Exception {
		SAE_Slider e = element(support, "slider1");
		AdvSlider s = e.slider;
		// The ends come from _min and _max of Sales in the example data: 45 and 1981.
		assertEquals(45, s.getLeft());
		assertEquals(1981, s.getRight());
		drag(s, 45, 1000);
		double lo = s.getLeft();
		// Pointer positions are whole pixels, so the value lands within 15 of 1000 rather than on
		// it; later checks use the value actually reached.
		assertEquals(1000, lo, 15);
		assertEquals(cellsWithSales(field, lo, 1981), field.countVisibleCells());
		assertTrue(field.countVisibleCells() < 36);

		BufferedImage img = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_RGB);
		s.paint(img.getGraphics());
		boolean filled = false;
		// Scans the pixel column at the x for 1500, inside the selected range, for at least one
		// pixel in barColor.
		for (int y = 0; y < s.getHeight(); y++) filled |= img.getRGB(s.toX(1500), y) == s.barColor.getRGB();
		assertTrue(filled);

		// Unchecking shows all 36 cells; checking again brings back the same range without a new
		// drag.
		click(support, e, false);
		assertEquals(36, field.countVisibleCells());
		click(support, e, true);
		assertEquals(cellsWithSales(field, lo, 1981), field.countVisibleCells());
		// Dragging the left pointer back to the minimum also leaves all 36 cells visible.
		drag(s, lo, 45);
		assertEquals(36, field.countVisibleCells());
	}

	/** the slider's values are part of the support applet's state, and a restored state filters again */
	@Test
	void stateRestoresPointersAndFilter() throws Exception {
		Object[] state = support.getState();
		FastHashtable mine = null;
		for (int i = 0; i < state.length; i++)
			if (state[i] != null && "slider1".equals(((FastHashtable) state[i]).get("param"))) mine = (FastHashtable) state[i];
		assertArrayEquals(new String[] {"45.0", "1981.0"}, (String[]) mine.get("value"));
		// Changing the found table in place and passing the same array back to setState is enough
		// to move both pointers.
		mine.put("value", new String[] {"500.0", "1000.0"});
		support.setState(state);
		flush();
		AdvSlider s = element(support, "slider1").slider;
		assertEquals(500, s.getLeft());
		assertEquals(1000, s.getRight());
		assertEquals(cellsWithSales(field, 500, 1000), field.countVisibleCells());
		// Set back to the full range so all 36 cells are visible again.
		mine.put("value", new String[] {"45.0", "1981.0"});
		support.setState(state);
		flush();
		assertEquals(36, field.countVisibleCells());
	}

	/**
	 * Date values go to the field as Julian dates from version 5.0 and as milliseconds before;
	 * an image makes indicator messages and "transparency" transparency messages.
	 */
	@Test
	void messagesAndDateValues() throws Exception {
		final Vector got = new Vector();
		// Subscribed canvas that keeps each message's arg, so the order of the messages from the
		// four sliders can be checked.
		Canvas probe = new Canvas() {
			public boolean handleEvent(Event e) {
				got.addElement(e.arg);
				return true;
			}
		};
		PostOffice.subscribe(probe, FilterMessage.CODE | SetIndicatorMessage.CODE | TransparencyFilterMessage.CODE, "example");
		// Shared definition on the Opened field, formatted yyyy-MM-dd, with the right pointer at
		// 2010-01-01. The variants below rename the dates group to old, or put an image or the
		// transparency keyword before it.
		String dates = "10,0,200,45||Opened|1.0|yyyy-MM-dd|2000-01-01,2020-01-01|,2010-01-01|T|F||||||||dates|_min,|_min,_max,1,,";
		// The {4, 1} against {5, 0} pairs are what make slider7 send milliseconds and the others
		// Julian dates.
		SAE_Slider[] made = {
			new SAE_Slider(support, new MediaTracker(support), "slider7", dates.replace("|dates|", "|old|"), new int[] {4, 1}, field),
			new SAE_Slider(support, new MediaTracker(support), "slider8", dates, new int[] {5, 0}, field),
			new SAE_Slider(support, new MediaTracker(support), "slider9", dates.replace("|||dates", "TR,mark.png|||dates"), new int[] {5, 0}, field),
			new SAE_Slider(support, new MediaTracker(support), "slider10", dates.replace("|||dates", "transparency|||dates"), new int[] {5, 0}, field)};
		flush();
		PostOffice.unsubscribe(probe);
		// Each slider's control is taken off the support applet again so it does not stay on the
		// shared page.
		for (int i = 0; i < made.length; i++) support.remove(made[i].slider);

		java.util.Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2010-01-01");
		// One message per slider, in creation order: two filters, then an indicator, then a
		// transparency filter.
		assertEquals(4, got.size());
		assertEquals(day.getTime(), value(got.elementAt(0)), 1000);
		assertEquals(Statics.toJulianDate(day), value(got.elementAt(1)), 0.0001);
		assertEquals("2010-01-01", made[1].slider.formatValue(made[1].slider.getRight()));
		assertEquals(FilterMessage.class, got.elementAt(1).getClass());
		assertEquals(2, ((SetIndicatorMessage) got.elementAt(2)).location);
		assertEquals(50, ((TransparencyFilterMessage) got.elementAt(3)).transparency);
		assertEquals(cellsBefore(day), field.countVisibleCells());

		// a slider without a checkbox filters again when its state is restored
		FastHashtable state = made[1].getState();
		// A single-pointer slider stores one formatted date as its value, not a pair as slider1
		// does.
		assertEquals("2010-01-01", state.get("value"));
		state.put("value", "2005-01-01");
		assertNull(made[1].setState(state));
		flush();
		assertEquals(cellsBefore(new SimpleDateFormat("yyyy-MM-dd").parse("2005-01-01")), field.countVisibleCells());
	}

	/** divider labels after an empty _min label still parse as dates; a definition cut short exports no state */
	@Test
	void dividerLabelsAndAShortDefinition() throws Exception {
		SAE_Slider e = new SAE_Slider(support, new MediaTracker(support), "slider11", "10,0,200,45||Opened|1.0|yyyy-MM-dd,d MMM yyyy"
			+ "|2000-01-01,2020-01-01|,2010-01-01|T|F||||||||dates|_min,;2010-01-01,2010|_min,_max,1,,", new int[] {5, 0}, field);
		support.remove(e.slider);
		// TreeMap sorts the labels by key; the empty first label becomes the _min date in the
		// second format, and 2010-01-01 keeps its given text 2010.
		assertEquals("[1 Jan 2000, 2010]", new java.util.TreeMap<Object, Object>(e.slider.labels).values().toString());
		// A definition with only three fields has no state to export, so getState gives null.
		assertNull(new SAE_Slider(support, null, "slider12", "10,0,200,45||Sales", new int[] {5, 0}, field).getState());
		flush();
		field.removeFilterGroup("dates"); // slider11's filter would join the other tests' date filters
	}

	static double value(Object message) {
		// Takes the first filter of the message and asserts it is an LTE filter before reading its
		// numeric value.
		BasicFilter f = ((BasicFilter[]) ((FilterMessage) message).filterObject)[0];
		assertEquals(BasicFilter.LTE, f.type);
		return ((Double) f.value).doubleValue();
	}

	static int cellsBefore(java.util.Date day) {
		int n = 0;
		for (int i = 0; i < field.treeData.leaves.length; i++) {
			double v = field.treeData.leaves[i].getValue("Opened");
			// Leaves with no Opened date hold negative infinity and are not counted.
			if (v != Double.NEGATIVE_INFINITY && v <= Statics.toJulianDate(day)) n++;
		}
		return n;
	}

	/** with field_applet_id the range resolves and filters through the page's script */
	@Test
	void sliderThroughPageScript() throws Exception {
		File dir = Files.createTempDirectory("slider").toFile();
		// The copy gets its own group, an absolute data URL because it no longer sits beside
		// data.txt, and field_applet_id inserted before the status param.
		String html = new String(Files.readAllBytes(new File("example/index.html").toPath()), "UTF-8")
			.replace("value=\"example\"", "value=\"js-slider\"")
			.replace("value=\"data.txt\"", "value=\"" + new File("example/data.txt").toURI() + "\"")
			.replace("<param name=\"status\"", "<param name=\"field_applet_id\" value=\"field\"><param name=\"status\"");
		FileWriter w = new FileWriter(new File(dir, "index.html"));
		w.write(html);
		w.close();
		PageRunner p = PageRunner.open(new File(dir, "index.html").toURI().toURL());
		try {
			FieldApplet fa = (FieldApplet) started(p, "field");
			SupportApplet sa = (SupportApplet) started(p, "support");
			// With field_applet_id set, the support applet is started through the page script.
			p.eval("document.support.initialize()");
			SAE_Slider e = element(sa, "slider1");
			assertEquals(1981, e.slider.getRight());
			// Drags the right pointer from the maximum down to about 600; the count then uses the
			// value reached.
			drag(e.slider, 1981, 600);
			double hi = e.slider.getRight();
			assertEquals(cellsWithSales(fa, 45, hi), fa.countVisibleCells());
			click(sa, e, false);
			assertEquals(36, fa.countVisibleCells());
			// a "transparency" slider fades the cells out of range instead of hiding them
			new SAE_Slider(sa, new MediaTracker(sa), "slider9", "10,0,200,45||Sales|1.0||_min,_max|_min,600|T|F|||||transparency|||fade|_min,|_min,_max,1,,", new int[] {5, 0}, null);
			flush();
			// Cells out of range still count as visible, and the filter is found under fade.
			assertEquals(36, fa.countVisibleCells());
			assertNotNull(fa.transparencyFilters.get("fade"));
		} finally {
			p.close();
		}
	}
}
