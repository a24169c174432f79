/*
 * Runs a treemap applet and a support applet carrying SAE_SaveStateEx and SAE_LoadData on one
 * generated page. A local StateServer answers at save_state.servletURL, and the tests fill and
 * read its states map directly. openPage builds and opens the page once for all tests, stores
 * view1 after the treemap has loaded so its cell ids are known, and waits for that view to be
 * applied. Views are saved and applied through buttons pressed on the event thread, or by calling
 * SAE_SaveStateEx directly. Grouping and the popup notice are set back after a test changes them.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import pagerunner.PageRunner;
import postoffice.ChangeCategoryMessage;
import servers.StateServer;

/** Saved views: a support applet with SAE_SaveStateEx beside the treemap, joined through the page. */
public class SavedViewsTest {

	/**
	 * Holds saved views by id; tests put entries in its states map and read back what the page
	 * saved.
	 */
	static StateServer states = new StateServer();
	static HttpServer server;
	static PageRunner page;
	static FieldApplet field;
	static SupportApplet support;
	static SAE_SaveStateEx views;
	/**
	 * Tracked cells as they stood once view1 was applied in openPage, checked later by the first
	 * test.
	 */
	static String initiallyTracked;
	/**
	 * Passed in the save_state.state.embedded param, this is what applyState("embedded") applies;
	 * in the tests below, applying it turns the loaddata checkbox off.
	 */
	static final String EMBEDDED = "%3CHC_state%3E%3Capplet id=%22support%22%3E%3CSAE%3E"
		+ "%3Cset param=%22loaddata%22/%3E%3Cset checkstate=%22false%22/%3E%3C/SAE%3E%3C/applet%3E%3C/HC_state%3E";

	@BeforeAll
	static void openPage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the servlet
		// URL.
		server = StateServer.start(0, states);
		File dir = Files.createTempDirectory("views").toFile();
		// The page refers to data.txt and the dialog properties by relative name, so both are
		// copied next to it.
		Files.copy(new File("example/data.txt").toPath(), new File(dir, "data.txt").toPath());
		Files.copy(new File("example/state-dialog.properties").toPath(), new File(dir, "state-dialog.properties").toPath());
		FileWriter w = new FileWriter(new File(dir, "page.html"));
		w.write(LoadDataTest.fieldApplet("views")
			+ "<applet code='fenrevel.HoneycombLoader' name='support' width='300' height='60'>\n"
			+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='support'>\n"
			+ " <param name='applet.group' value='views'><param name='field_applet_id' value='field'>\n"
			+ " <param name='SupportAppletElements' value='SAE_SaveStateEx,SAE_LoadData'>\n"
			+ " <param name='loaddata' value='5,60,20,20||T|FFFFFF|Live data|0|3600|0||TITLE|DelimitedDataLoader|updates.txt|T|;'>\n"
			+ " <param name='gsc.group' value='|5,85,150|Region;Kind'>\n"
			+ " <param name='registered_applets' value='field;support'>\n"
			+ " <param name='save_state' value='|5,5,150,20|Apply^160,5,60,20|Details^5,30,60,20|Manage^70,30,60,20|Views|NONE,,None'>\n"
			+ " <param name='save_state.servletURL' value='http://localhost:" + server.getAddress().getPort() + "/state'>\n"
			+ " <param name='save_state.detailsURL' value='details.html'>\n"
			+ " <param name='save_state.dialog' value='state-dialog.properties'>\n"
			+ " <param name='save_state.state.embedded' value='" + EMBEDDED + "'>\n"
			+ " <param name='save_state.popup_notice.enable' value='true'>\n"
			+ " <param name='save_state.auto_save_state' value='true'>\n"
			+ " <param name='save_state.auto_save_state.delay_ms' value='300'>\n"
			+ "</applet>\n");
		w.close();
		// the view to start with comes from the page URL, the combo starting on None
		page = PageRunner.open(new java.net.URL(new File(dir, "page.html").toURI().toURL(), "page.html?initialState=view1"));
		// Both applets are fetched before view1 is stored because the view needs the treemap's
		// display root and leaf ids.
		field = (FieldApplet) LoadDataTest.applet(page, "field");
		support = (SupportApplet) LoadDataTest.applet(page, "support");
		// the view applied at start tracks the second cell
		states.states.put("view1", "<HC_state id=\"view1\" name=\"View 1\"><applet id=\"field\">"
				+ "<FieldApplet displayroot=\"" + field.getState()[0] + "\"><tracked cellID=\"" + id(1) + "\"/>"
				+ "</FieldApplet></applet></HC_state>");
		// The support applet is initialized through the page script; the loop below then waits up
		// to about 10 s (100 × 100 ms) for view1's tracked cell to appear.
		page.eval("document.support.initialize()");
		views = (SAE_SaveStateEx) LoadDataTest.element(support, SAE_SaveStateEx.class);
		for (int i = 0; i < 100 && !tracked().equals("" + id(1)); i++) Thread.sleep(100);
		// Stored even if the wait ran out, so the mismatch is reported by the first test rather
		// than failing setup.
		initiallyTracked = tracked();
	}

	@AfterAll
	static void close() {
		page.close();
		server.stop(0);
	}

	static int id(int leaf) {
		// hcNodeId of the given leaf in the loaded tree; saved views name tracked cells by this
		// id.
		return field.treeData.leaves[leaf].hcNodeId;
	}

	static String tracked() {
		// Slot 1 of the treemap's state holds the tracked cell ids; joining them with commas lets
		// a single tracked cell compare equal to "" + id(n).
		return String.join(",", (String[]) field.getState()[1]);
	}

	/** presses the button of the applet or dialog on the event thread */
	static void press(final java.awt.Component owner, final Button b) {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					// Calls the owner's action handler with an ACTION_EVENT whose target is the
					// button and whose argument is its label; invokeAndWait makes the caller wait
					// until it has run.
					owner.action(new Event(b, Event.ACTION_EVENT, b.getLabel()), b.getLabel());
				}
			});
		} catch (Exception e) {
			// Wrapped unchecked so callers, including bodies of Thread.run, need not declare it.
			throw new RuntimeException(e);
		}
	}

	/** the open dialog of that class, waiting for it to show */
	static Window dialog(Class c) throws Exception {
		// Polls up to 50 times, 100 ms apart, for a showing window of that class.
		for (int i = 0; i < 50; i++) {
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (c.isInstance(w[j]) && w[j].isShowing()) return w[j];
			Thread.sleep(100);
		}
		// fail throws, so the return below is never reached.
		fail("no " + c.getName());
		return null;
	}

	@Test
	public void theInitialViewIsAppliedAndChangesAreSavedAutomatically() throws Exception {
		assertEquals("" + id(1), initiallyTracked);
		// The page asks for automatic saving with a 300 ms delay; this waits up to 5 s for the
		// entry stored under __AUTO_STATE__.
		for (int i = 0; i < 50 && states.states.get("__AUTO_STATE__") == null; i++) Thread.sleep(100);
		String auto = states.states.get("__AUTO_STATE__");
		assertTrue(auto.contains("<tracked cellID=\"" + id(1) + "\"/>"), auto);
	}

	@Test
	public void aViewIsSavedAppliedAndDeletedThroughTheDialog() throws Exception {
		field.trackCell(id(3));
		// Manage is pressed from a separate thread so this thread can go on to find the dialog and
		// press its buttons.
		new Thread() { public void run() { press(support, views.manageButton); } }.start();
		StateManagerDialog d = (StateManagerDialog) dialog(StateManagerDialog.class);
		d.name.setText("Mine");
		d.description.setText("cell <3> & more");
		press(d, d.saveNew);
		String saved = states.states.get("state1");
		// The description's < > and & must come back XML-escaped in the stored view.
		assertTrue(saved.contains("name=\"Mine\" desc=\"cell &lt;3&gt; &amp; more\" shared=\"f\""), saved);
		assertTrue(saved.contains("<applet id=\"field\">\n    <FieldApplet displayroot=\""), saved);
		assertTrue(saved.contains("<tracked cellID=\"" + id(3) + "\"/>"), saved);
		// The support applet's elements are saved as well; the loaddata checkbox, on at save time,
		// is stored as checkstate true.
		assertTrue(saved.contains("<applet id=\"support\">\n    <SAE>\n      <set "), saved);
		assertTrue(saved.contains("<set checkstate=\"true\"/>"), saved);
		assertEquals("Mine", views.stateChoice.getSelectedItem());

		// Clearing the tracked cells and the checkbox makes both assertions after Apply depend on
		// the saved view.
		field.untrackAllCells();
		SAE_LoadData live = (SAE_LoadData) LoadDataTest.element(support, SAE_LoadData.class);
		live.checkbox.setState(false);
		press(support, views.applyButton);
		assertTrue(tracked().contains("" + id(3)), tracked());
		assertTrue(live.checkbox.getState());

		new Thread() { public void run() { press(support, views.manageButton); } }.start();
		d = (StateManagerDialog) dialog(StateManagerDialog.class);
		// Delete in the reopened dialog must remove state1 from the server and Mine from the
		// combo's names, and leave Manage enabled.
		press(d, d.delete);
		assertNull(states.states.get("state1"));
		assertEquals(-1, views.getNames().indexOf("Mine"));
		assertTrue(views.manageButton.isEnabled());
	}

	/** a view saved while grouped by Kind and zoomed in brings back both under another grouping */
	@Test
	public void aViewRestoresItsGroupingAndZoom() throws Exception {
		// Grouping by Kind and zooming into the second top-level group give a view that differs
		// from the Region grouping chosen next.
		SupportAppletTest.choose(support, ChangeCategoryMessage.GROUP, "Kind");
		field.zoom((GroupNode) field.root.children.elementAt(1), "ZOOM_IN");
		views.saveState("grouped", "Grouped", "", "f", null, -1, "f");
		SupportAppletTest.choose(support, ChangeCategoryMessage.GROUP, "Region");
		// The notice is switched off only around this apply and switched back on, since later
		// tests share the same element.
		views.popupNoticeEnabled = false;
		press(support, views.applyButton);
		views.popupNoticeEnabled = true;
		assertEquals("Kind", field.groupName);
		assertEquals("Outlets and kiosks", field.displayRoot.getData("TITLE"));
		// Back to Region so the other tests see the grouping they expect.
		SupportAppletTest.choose(support, ChangeCategoryMessage.GROUP, "Region");
	}

	/** a view with the page's js_state, then one without: the second leaves the treemap's js state alone */
	@Test
	public void aJsStateIsAppliedWithItsOwnViewOnly() throws Exception {
		// Both views use the same FieldApplet part, built from the current display root; only the
		// first carries a js_state.
		String fa = "<FieldApplet displayroot=\"" + field.getState()[0] + "\"><tracked cellID=\"" + id(1) + "\"/></FieldApplet>";
		states.states.put("js", "<HC_state id=\"js\"><applet id=\"field\">" + fa + "<js_state json=\"{}\"/></applet></HC_state>");
		states.states.put("plain", "<HC_state id=\"plain\"><applet id=\"field\">" + fa + "</applet></HC_state>");
		views.popupNoticeEnabled = false;
		views.applyState("js");
		assertEquals("{}", field.jsState);
		// Cleared by hand so the next assertion shows that the plain view set nothing.
		field.jsState = null;
		views.applyState("plain");
		views.popupNoticeEnabled = true;
		assertNull(field.jsState);
	}

	/** a support applet joined through the PostOffice (no field_applet_id) applies views too */
	@Test
	public void aViewAppliesWithoutAFieldAppletId() throws Exception {
		File dir = Files.createTempDirectory("views").toFile();
		Files.copy(new File("example/data.txt").toPath(), new File(dir, "data.txt").toPath());
		Files.writeString(new File(dir, "page.html").toPath(), LoadDataTest.fieldApplet("views2")
			+ "<applet code='fenrevel.HoneycombLoader' name='support' width='300' height='60'>\n"
			+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='support'>\n"
			+ " <param name='applet.group' value='views2'><param name='SupportAppletElements' value='SAE_SaveStateEx,SAE_LoadData'>\n"
			+ " <param name='loaddata' value='5,60,20,20||T|FFFFFF|Live data|0|3600|0||TITLE|DelimitedDataLoader|updates.txt|T|;'>\n"
			+ " <param name='registered_applets' value='support'><param name='save_state.state.embedded' value='" + EMBEDDED + "'>\n"
			+ " <param name='save_state' value='|5,5,150,20||||Views|NONE,,None'>\n</applet>\n");
		PageRunner p = PageRunner.open(new File(dir, "page.html").toURI().toURL());
		try {
			SupportApplet sa = (SupportApplet) LoadDataTest.applet(p, "support");
			SAE_LoadData live = (SAE_LoadData) LoadDataTest.element(sa, SAE_LoadData.class);
			// Only the support applet's part of the embedded view is checked here: applying it
			// turns the loaddata checkbox from on to off.
			assertTrue(live.checkbox.getState());
			((SAE_SaveStateEx) LoadDataTest.element(sa, SAE_SaveStateEx.class)).applyState("embedded");
			assertFalse(live.checkbox.getState());
		} finally {
			p.close();
		}
	}

	@Test
	public void detailsOpenAndErrorsShowInANotice() throws Exception {
		press(support, views.detailsButton);
		// Details shows save_state.detailsURL; PageRunner records each shown document, and the
		// last one must name details.html.
		assertTrue(page.documentsShown.lastElement().contains("details.html"), page.documentsShown.toString());

		// a view from a parameter; without the treemap's part it lets the treemap go on drawing
		SAE_LoadData live = (SAE_LoadData) LoadDataTest.element(support, SAE_LoadData.class);
		live.checkbox.setState(true);
		views.popupNoticeEnabled = false;
		views.applyState("embedded");
		views.popupNoticeEnabled = true;
		assertFalse(live.checkbox.getState());
		assertFalse(field.holding);

		// Applying an unknown id on a separate thread lets this thread find the NoticeDialog it
		// raises; Manage stays disabled until OK is pressed.
		new Thread() { public void run() { views.applyState("missing"); } }.start();
		NoticeDialog n = (NoticeDialog) dialog(NoticeDialog.class);
		assertFalse(views.manageButton.isEnabled());
		press(n, n.ok);
		assertTrue(views.manageButton.isEnabled());
	}
}
