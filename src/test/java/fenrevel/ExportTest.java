/*
 * Runs SAE_Export in a page opened by PageRunner. The page holds the field applet on the example
 * data and two support applets that post to a local ExportServer: direct, and bridged, which names
 * the field applet through field_applet_id. export sets an applet's option and presses its button.
 * It then waits for the page to show a new document and for the progress dialog to close, and
 * fetches the shown URL. Each test exports once through each applet. Cell tracking and filters
 * persist in the shared field applet; the second test clears its filter at its end.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import pagerunner.PageRunner;
import servers.ExportServer;

/**
 * Export through SAE_Export: one support applet reads the treemap through the PostOffice's data
 * interface, the other through the page (field_applet_id).
 */
public class ExportTest {

	static ExportServer exports = new ExportServer();
	static HttpServer server;
	static PageRunner page;
	static FieldApplet field;

	static String supportApplet(String name, String extra) {
		return "<applet code='fenrevel.HoneycombLoader' name='" + name + "' width='100' height='30'>\n"
			+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='" + name + "'>\n"
			+ " <param name='applet.group' value='export'>" + extra + "\n"
			+ " <param name='SupportAppletElements' value='SAE_Export'>\n"
			+ " <param name='export' value='Export^5,5,80,20|3|xml|http://localhost:" + server.getAddress().getPort()
			+ "/export'></applet>\n";
	}

	@BeforeAll
	static void openPage() throws Exception {
		server = ExportServer.start(0, exports);
		File dir = Files.createTempDirectory("export").toFile();
		// The field applet's page loads data.txt from its own directory, so the example file is
		// copied beside it.
		Files.copy(new File("example/data.txt").toPath(), new File(dir, "data.txt").toPath());
		FileWriter w = new FileWriter(new File(dir, "page.html"));
		w.write(LoadDataTest.fieldApplet("export") + supportApplet("direct", "")
				+ supportApplet("bridged", "<param name='field_applet_id' value='field'>"));
		w.close();
		page = PageRunner.open(new File(dir, "page.html").toURI().toURL());
		field = (FieldApplet) LoadDataTest.applet(page, "field");
		LoadDataTest.applet(page, "direct");
		LoadDataTest.applet(page, "bridged");
		// Only the bridged applet is initialized from the page script before pending work is
		// flushed.
		page.eval("document.bridged.initialize()");
		LoadDataTest.flush();
	}

	@AfterAll
	static void close() {
		page.close();
		server.stop(0);
	}

	/** presses the export button of the applet with that option and returns what the result URL gives back */
	static String export(String name, String option) throws Exception {
		SupportApplet sa = (SupportApplet) ((HoneycombLoader) page.eval("document." + name)).applet;
		SAE_Export e = (SAE_Export) LoadDataTest.element(sa, SAE_Export.class);
		e.option = option;
		// Recording the count lets the wait loop notice when a new document is shown.
		int shown = page.documentsShown.size();
		SavedViewsTest.press(sa, e.button);
		ProgressDialog progress = (ProgressDialog) SavedViewsTest.dialog(ProgressDialog.class);
		// Waits up to 10 s for a new document, then up to 2 s more for the dialog to close.
		for (int i = 0; i < 100 && page.documentsShown.size() == shown; i++) Thread.sleep(100);
		for (int i = 0; i < 20 && progress.isShowing(); i++) Thread.sleep(100);
		assertFalse(progress.isShowing());
		String url = page.documentsShown.lastElement();
		// The shown entry holds a URL followed by a space and more text; only the URL part is
		// opened.
		InputStream in = new URL(url.substring(0, url.indexOf(' '))).openStream();
		String xml = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return xml;
	}

	@Test
	public void trackedCellsAreExportedBothWays() throws Exception {
		// Leaf 2 is Cedar, the single cell that option 3 should export.
		field.trackCell(field.treeData.leaves[2].hcNodeId);
		String[] ways = {"direct", "bridged"};
		for (int i = 0; i < ways.length; i++) {
			String xml = export(ways[i], "3");
			assertTrue(xml.contains("<EXPORT_OPT value=\"Track\"/>"), xml);
			assertTrue(xml.contains(" xTITLE=\"Cedar\""), xml);
			// Splitting on "<CELL " gives one more piece than there are cells.
			assertEquals(1, xml.split("<CELL ").length - 1, xml);
			assertTrue(xml.contains("Sales=\"857.0\""), xml);
			assertTrue(xml.contains(" ximgKind=\"shop.png\""), xml);
		}
	}

	@Test
	public void visibleCellsAreTheShownOnesBothWays() throws Exception {
		BasicFilter kiosk = new BasicFilter(false, BasicFilter.EQ, new String[] {"Kind"}, "Kiosk", null);
		// Once the Kiosk filter is applied through setFilterItem, countVisibleCells is the
		// reference count for option 2.
		field.setFilterItem("filter", "g", "a", new BasicFilter[] {kiosk}, null, null, 0);
		String[] ways = {"direct", "bridged"};
		for (int i = 0; i < ways.length; i++) {
			String xml = export(ways[i], "2");
			assertEquals(field.countVisibleCells(), xml.split("<CELL ").length - 1, xml);
			assertFalse(xml.contains("Kind=\"Shop\""), xml);
		}
		// A null filter in the array clears the filter for later tests.
		field.setFilterItem("filter", "g", "a", new BasicFilter[] {null}, null, null, 0);
	}
}
