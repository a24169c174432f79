package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;

/**
 * The example page's mouse-over box: the support applet without field_applet_id takes the box
 * from the treemap's HCDataMessage, and with field_applet_id from the page's script calls.
 */
public class MouseOverBoxTest {

	PageRunner page;
	FieldApplet field;
	SupportApplet support;
	SAE_MouseOver box;

	@AfterEach
	void close() {
		page.close();
	}

	/**
	 * Opens the example page, or a copy whose support applet has field_applet_id and the
	 * tm.*.mo.* parameters, and waits for the support applet's mouse-over element.
	 */
	void open(boolean pageScript) throws Exception {
		File page = new File("example/index.html");
		if (pageScript) {
			File dir = Files.createTempDirectory("mobox").toFile();
			File[] files = new File("example").listFiles();
			for (int i = 0; i < files.length; i++) Files.copy(files[i].toPath(), new File(dir, files[i].getName()).toPath());
			String html = new String(Files.readAllBytes(page.toPath()), "UTF-8"), moParams = "";
			Matcher m = Pattern.compile("<param name=\"(tm\\.(cell|group|mo)\\.[^\"]*|mouseover)\" value=\"[^\"]*\">").matcher(html);
			while (m.find()) moParams += m.group() + "\n";
			page = new File(dir, "page.html");
			FileWriter w = new FileWriter(page);
			w.write(html.substring(0, html.indexOf("</applet>") + 9)
				+ "<applet code='fenrevel.HoneycombLoader' name='support' width='250' height='420'>\n"
				+ " <param name='loader.main_class' value='SupportApplet'><param name='applet.ID' value='support'>\n"
				+ " <param name='field_applet_id' value='field'><param name='SupportAppletElements' value='SAE_MouseOver'>\n"
				+ moParams + "</applet>\n");
			w.close();
		}
		this.page = PageRunner.open(page.toURI().toURL());
		box = null;
		HoneycombLoader f = (HoneycombLoader) this.page.eval("document.field"), s = (HoneycombLoader) this.page.eval("document.support");
		for (int i = 0; i < 100 && !(f.started() && s.appletLoaded); i++) Thread.sleep(100);
		field = (FieldApplet) f.applet;
		support = (SupportApplet) s.applet;
		if (pageScript) this.page.eval("document.support.initialize()");
		for (int i = 0; i < 100 && box == null; i++) {
			for (int k = 0; k < support.elements.size(); k++)
				if (support.elements.elementAt(k) instanceof SAE_MouseOver) box = (SAE_MouseOver) support.elements.elementAt(k);
			Thread.sleep(100);
		}
		flush();
		MouseOverImageStrip strip = (MouseOverImageStrip) field.getParam(Statics.MO_IMG_STRIP);
		for (int i = 0; i < 100 && !strip.finished; i++) Thread.sleep(100);
	}

	/** moves the mouse onto the node (a group at its label) and paints the support applet, as AWT does: on its thread */
	BufferedImage moveTo(Node n) throws Exception {
		Rectangle r = n.getShape();
		EventQueue.invokeAndWait(() -> field.mouseMove(null, r.x + r.width / 2, n.isGroup() ? r.y + 4 : r.y + r.height / 2));
		flush();
		BufferedImage img = new BufferedImage(250, 420, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> support.paint(img.getGraphics()));
		return img;
	}

	/** waits for what the event thread has to do, such as the PostOffice's deliveries */
	static void flush() throws Exception {
		EventQueue.invokeAndWait(() -> {});
	}

	static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xffffff;
	}

	/** the words the box's text elements laid out last */
	String shown() throws Exception {
		Field elements = Class.forName("sybedex.MouseOverLayout").getDeclaredField("elements");
		Field plain = Class.forName("sybedex.PlainTextFormatter").getDeclaredField("wrappedLines");
		Field markup = Class.forName("sybedex.SimpleMarkupFormatter").getDeclaredField("lines");
		elements.setAccessible(true);
		plain.setAccessible(true);
		markup.setAccessible(true);
		FastVector e = (FastVector) elements.get(box.cellWindow);
		String s = "";
		for (int i = 0; i < e.size(); i++) {
			Field f = plain.getDeclaringClass().isInstance(e.elementAt(i)) ? plain : markup;
			FastVector words = f.getDeclaringClass().isInstance(e.elementAt(i)) ? (FastVector) f.get(e.elementAt(i)) : null;
			for (int j = 0; words != null && j < words.size(); j++)
				if (words.elementAt(j) instanceof String) s += " " + words.elementAt(j);
		}
		return s;
	}

	static boolean has(BufferedImage img, int color) {
		for (int x = 10; x < 240; x++)
			for (int y = 256; y < 390; y++)
				if (rgb(img, x, y) == color) return true;
		return false;
	}

	/** the cell box with its colours, edge, side images and width; the group box rounded in its own colours */
	@Test
	void cellAndGroupBoxes() throws Exception {
		for (int pageScript = 0; pageScript < 2; pageScript++) {
			open(pageScript == 1);
			BufferedImage img = moveTo(field.treeData.leaves[2]);
			assertEquals(0xfffff0, rgb(img, 150, 258));
			assertEquals(0x406080, rgb(img, 150, 256));
			assertEquals(0x406080, rgb(img, 10, 300));
			assertEquals(0x406080, rgb(img, 236, 300));
			img = moveTo((Node) field.root.getChildren()[0]);
			assertEquals(" North Move the mouse over one of the stores of this group to see its figures.", shown());
			assertEquals(0xe0e8f0, rgb(img, 150, 258));
			assertEquals(0xc0c0c0, rgb(img, 10, 300));
			assertNotEquals(0xe0e8f0, rgb(img, 10, 256));
			close();
		}
	}

	/** each tag of the example's cell layout shows the cell's data, the image tag the cell's picture */
	@Test
	void everyTagShowsTheCellsData() throws Exception {
		for (int pageScript = 0; pageScript < 2; pageScript++) {
			open(pageScript == 1);
			moveTo(field.treeData.leaves[0]);
			assertTrue(shown().matches(" Alder Outlet Sales: 604 Staff: 4 Growth: -9.2% Opened: 17 Jan 2013 \\d+ years No manager"), shown());
			BufferedImage img = moveTo(field.treeData.leaves[2]);
			assertTrue(shown().matches(" Cedar Shop Sales: 857 Staff: 24 Growth: 5.6% Opened: 2 Apr 1996 \\d+ years .*E. Lund"), shown());
			assertTrue(has(img, 0xe0a000));
			// with the page's script the support applet loads the picture when first shown
			for (int i = 0; i < 50 && rgb(img, 23, 265) != 0x1f77b4; i++, Thread.sleep(100)) img = moveTo(field.treeData.leaves[2]);
			assertEquals(0x1f77b4, rgb(img, 23, 265));
			close();
		}
	}

	/** a mouseover parameter without its rectangle leaves the applet to paint without a box */
	@Test
	void malformedParameterPaintsNothing() throws Exception {
		open(false);
		new SAE_MouseOver(support, null, "Details,10,250").paint(new BufferedImage(250, 420, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/** the page selects a cell and freezes the box on it; the mouse over another cell or a group leaves it there */
	@Test
	void freezingKeepsTheBox() throws Exception {
		for (int pageScript = 0; pageScript < 2; pageScript++) {
			open(pageScript == 1);
			moveTo(field.treeData.leaves[2]);
			page.eval("document.field.setLastSelectedCell(" + field.treeData.leaves[2].hcNodeId + "); document.support.freezeMobox(true)");
			moveTo(field.treeData.leaves[3]);
			assertTrue(shown().startsWith(" Cedar"), shown());
			moveTo((Node) field.root.getChildren()[0]);
			assertTrue(shown().startsWith(" Cedar"), shown());
			page.eval("document.support.freezeMobox(false)");
			moveTo(field.treeData.leaves[4]);
			assertTrue(shown().startsWith(" Elm"), shown());
			close();
		}
	}
}
