package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;

/** Live data: a support applet with SAE_LoadData beside the treemap, joined through the PostOffice. */
public class LoadDataTest {

	static File dir;
	static PageRunner page;
	static FieldApplet field;
	static SupportApplet support;
	static SAE_LoadData element;

	static void writeUpdate(String text) throws Exception {
		FileWriter w = new FileWriter(new File(dir, "updates.txt"));
		w.write(text);
		w.close();
	}

	@BeforeAll
	static void openPage() throws Exception {
		dir = Files.createTempDirectory("loaddata").toFile();
		Files.copy(new File("example/data.txt").toPath(), new File(dir, "data.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		writeUpdate("TITLE;Sales;Opened\nAlder;650;" + today + "\nBirch;;" + today + "\nNobody;1;\n");
		FileWriter w = new FileWriter(new File(dir, "page.html"));
		w.write(fieldApplet("live")
			+ "<applet code='fenrevel.HoneycombLoader' name='support' width='300' height='60'>\n"
			+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='support'>\n"
			+ " <param name='applet.group' value='live'><param name='SupportAppletElements' value='SAE_LoadData'>\n"
			+ " <param name='loaddata' value='5,5,20,20||T|FFFFFF|Live data|" + System.currentTimeMillis()
			+ "|1|1|Opened|TITLE|DelimitedDataLoader|updates.txt|T|;|Load now^40,5,80,20|T'>\n"
			+ "</applet></body></html>\n");
		w.close();
		page = PageRunner.open(new File(dir, "page.html").toURI().toURL());
		field = (FieldApplet) applet(page, "field");
		support = (SupportApplet) applet(page, "support");
		element = (SAE_LoadData) element(support, SAE_LoadData.class);
		// a change of the view posts the HCUpdateMessage that hands the data over
		flush();
		field.redrawTreemap(false);
	}

	/** the example page's treemap applet in the given applet group */
	static String fieldApplet(String group) throws Exception {
		String html = new String(Files.readAllBytes(new File("example/index.html").toPath()), "UTF-8");
		html = html.substring(0, html.indexOf("</applet>") + 9);
		return html.replace("name=\"applet.group\" value=\"example\"", "name=\"applet.group\" value=\"" + group + "\"") + "\n";
	}

	/** the applet that the page's loader of that name runs, once it has started (or, when it
	 * waits for the page's initialize(), once it has read its field_applet_id) */
	static java.applet.Applet applet(PageRunner page, String name) throws Exception {
		HoneycombLoader loader = (HoneycombLoader) page.eval("document." + name);
		for (int i = 0; i < 100 && !loader.started(); i++) {
			if (loader.applet instanceof SupportApplet
					&& ((SupportApplet) loader.applet).getFieldAppletID() != null) break;
			Thread.sleep(100);
		}
		return loader.applet;
	}

	/** the first element of that class in the support applet */
	static SupportAppletElement element(SupportApplet sa, Class c) {
		for (int i = 0; i < sa.elements.size(); i++)
			if (c.isInstance(sa.elements.elementAt(i))) return (SupportAppletElement) sa.elements.elementAt(i);
		return null;
	}

	/** waits until the events posted so far have been handled */
	static void flush() throws Exception {
		java.awt.EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@AfterAll
	static void close() {
		page.close();
	}

	static Node cell(String title) {
		for (int i = 0; i < field.treeData.leaves.length; i++)
			if (title.equals(field.treeData.leaves[i].getData("TITLE"))) return field.treeData.leaves[i];
		return null;
	}

	@Test
	public void scheduledUpdatesAgeingTheButtonAndTheState() throws Exception {
		// the schedule loads every second once the treemap has handed over its data
		for (int i = 0; i < 50 && cell("Alder").getValue("Sales") != 650; i++) Thread.sleep(100);
		assertEquals(650, cell("Alder").getValue("Sales"));
		assertEquals(476, cell("Birch").getValue("Sales"));
		assertTrue(cell("Alder").isModified());
		// ageing: cells opened more than a day ago are no longer marked, those of today are
		assertTrue(cell("Birch").isModified());
		assertFalse(cell("Cedar").isModified());
		assertEquals("false", cell("Cedar").getData("_MODIFIED_FLAG"));

		// the button unchecks the box, loads once, and the schedule stops
		writeUpdate("TITLE;Sales\nAlder;700\n");
		for (int i = 0; i < support.getComponentCount(); i++)
			if (support.getComponent(i) instanceof Button) SavedViewsTest.press(support, (Button) support.getComponent(i));
		for (int i = 0; i < 30 && cell("Alder").getValue("Sales") != 700; i++) Thread.sleep(100);
		assertEquals(700, cell("Alder").getValue("Sales"));
		assertFalse(element.checkbox.getState());
		writeUpdate("TITLE;Sales\nAlder;800\n");
		Thread.sleep(2500);
		assertEquals(700, cell("Alder").getValue("Sales"));

		// the checkbox is part of the applet's state
		FastHashtable state = (FastHashtable) support.getState()[0];
		assertEquals("false", state.get("checkstate"));
		state.put("checkstate", "true");
		support.setState(new Object[] {state});
		assertTrue(element.checkbox.getState());
		for (int i = 0; i < 30 && cell("Alder").getValue("Sales") != 800; i++) Thread.sleep(100);
		assertEquals(800, cell("Alder").getValue("Sales"));
	}

	@Test
	public void loadNowRightAfterStartThroughPageJavaScript() throws Exception {
		// with field_applet_id and no redraw of the treemap before the button
		Files.writeString(new File(dir, "now.txt").toPath(), "TITLE;Sales\nAlder;900\n");
		Files.writeString(new File(dir, "now.html").toPath(), fieldApplet("now")
			+ "<applet code='fenrevel.HoneycombLoader' name='support' width='300' height='60'>\n"
			+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='support'>\n"
			+ " <param name='applet.group' value='now'><param name='field_applet_id' value='field'>\n"
			+ " <param name='SupportAppletElements' value='SAE_LoadData'><param name='loaddata' value='5,5,20,20||F|FFFFFF|Live data|"
			+ System.currentTimeMillis() + "|60|0||TITLE|DelimitedDataLoader|now.txt|T|;|Load now^40,5,80,20'>\n"
			+ "</applet></body></html>\n");
		PageRunner now = PageRunner.open(new File(dir, "now.html").toURI().toURL());
		try {
			FieldApplet f = (FieldApplet) applet(now, "field");
			SupportApplet sa = (SupportApplet) applet(now, "support");
			now.eval("document.support.initialize()");
			flush();
			for (int i = 0; i < sa.getComponentCount(); i++)
				if (sa.getComponent(i) instanceof Button) SavedViewsTest.press(sa, (Button) sa.getComponent(i));
			Node alder = f.treeData.leaves[0];
			for (int i = 0; i < 30 && alder.getValue("Sales") != 900; i++) Thread.sleep(100);
			assertEquals("Alder", alder.getData("TITLE"));
			assertEquals(900, alder.getValue("Sales"));
		} finally {
			now.close();
		}
	}
}
