/*
 * Checks HoneycombLoader on a real page opened through PageRunner: the encrypted parameter file,
 * parameter precedence, loading and resizing the main applet, the error status, and a page script
 * calling the applet. openPage builds a temporary directory holding a copy of the example's first
 * applet, a second loader named broken, and a polling script. The page and the loader named field
 * are shared by all tests: they are opened once and closed after all tests. Loading runs on the
 * loader's own thread, so tests that need the child applet wait for it through loaded().
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import crypto.DesCipher;
import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;

/** The loader on a page: its parameter sources, loading, resizing and the page script bridge. */
public class HoneycombLoaderTest {

	static PageRunner page;
	static HoneycombLoader loader;

	@BeforeAll
	static void openPage() throws Exception {
		// The page and its files sit in a fresh temporary directory, with the example's data.txt
		// copied next to page.html.
		File dir = Files.createTempDirectory("loader").toFile();
		Files.copy(new File("example/data.txt").toPath(), new File(dir, "data.txt").toPath());
		// one DES line a plain line, the file format that AppletParameterReader reads
		FileWriter w = new FileWriter(new File(dir, "params.enc"));
		// Lines before <applet_id=field> belong to another applet and must be skipped. The padded
		// and empty entries check that a value ending in = and an empty value come back whole.
		String[] plain = {"<applet_id=other>", "loader.text.line2=other applet", "<applet_id=field>",
				"loader.main_class=FieldApplet", "loader.applet_name=from the file", "padded=YWI=", "empty="};
		// Each line is encrypted on its own and ends with a newline.
		for (int i = 0; i < plain.length; i++) w.write(DesCipher.encrypt(plain[i]) + "\n");
		w.close();
		// the example's treemap loader with its main class taken out of the page
		String html = new String(Files.readAllBytes(new File("example/index.html").toPath()), "UTF-8");
		// The page keeps the example up to the end of its first </applet> (9 is the length of that
		// tag). The main_class parameter is swapped for a pointer to params.enc, so the main class
		// can only come from the file.
		String field = html.substring(0, html.indexOf("</applet>") + 9).replace("value=\"example\"", "value=\"loader\"")
				.replace("<param name=\"loader.main_class\" value=\"FieldApplet\">",
						"<param name=\"applet.encrypted_properties_file\" value=\"params.enc\">");
		w = new FileWriter(new File(dir, "page.html"));
		// The broken loader names a class that does not exist and sets draw_text so its status is
		// painted. The script polls every 50 ms until isReady() and then stores countAllCells() in
		// cells, whose -1 means not yet.
		w.write(field + "<applet code='fenrevel.HoneycombLoader' name='broken' width='100' height='100'>"
				+ "<param name='loader.main_class' value='NoSuchApplet'><param name='loader.applet_name' value='Broken'>"
				+ "<param name='loader.draw_text' value='true'></applet>\n"
				+ "<script>var cells = -1;\n"
				+ "function waitForField() { if (document.field.isReady()) cells = document['field'].countAllCells();"
				+ " else setTimeout(waitForField, 50); }\n"
				+ "waitForField();</script></body></html>\n");
		w.close();
		page = PageRunner.open(new File(dir, "page.html").toURI().toURL());
		loader = (HoneycombLoader) page.getApplet("field");
	}

	@AfterAll
	static void close() {
		page.close();
	}

	/** the applet that the loader runs, once it has started */
	static Applet loaded(HoneycombLoader loader) throws Exception {
		// Waits at most 100 × 50 ms = 5 s and then returns whatever applet is set, which may be
		// null.
		for (int i = 0; i < 100 && !loader.started(); i++) Thread.sleep(50);
		return loader.applet;
	}

	@Test
	void loadsTheMainClassNamedInTheEncryptedParameterFile() throws Exception {
		assertTrue(loaded(loader) instanceof FieldApplet);
		// the page's own value wins, and only the applet.ID section counts
		assertEquals("Treemap", loader.getParameter("loader.applet_name"));
		assertNull(loader.getParameter("loader.text.line2"));
	}

	@Test
	void parameterFileValuesKeepTrailingEqualsSigns() throws Exception {
		assertEquals("YWI=", loader.getParameter("padded"));
		assertEquals("", loader.getParameter("empty"));
	}

	@Test
	void aReadErrorInTheParameterFileReachesTheCaller() {
		// A valid encrypted line is followed by a stream whose next read throws, so the failure
		// comes mid-file rather than at its start.
		byte[] line = (DesCipher.encrypt("<applet_id=field>") + "\n").getBytes();
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(line), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		assertThrows(IOException.class, () -> new AppletParameterReader(in).readParameters());
	}

	@Test
	void pageScriptCallsTheAppletThroughDocument() throws Exception {
		// Polls the page's cells variable for up to 5 s until the script has replaced -1 with the
		// count.
		for (int i = 0; i < 100 && ((Number) page.eval("cells")).intValue() < 0; i++) Thread.sleep(50);
		assertEquals(36, ((Number) page.eval("cells")).intValue());
	}

	@Test
	void setBoundsResizesTheLoadedApplet() throws Exception {
		FieldApplet field = (FieldApplet) loaded(loader);
		loader.setBounds(0, 0, 300, 200);
		assertEquals(new java.awt.Dimension(300, 200), field.getSize());
	}

	@Test
	void unknownMainClassShowsTheErrorStatus() throws Exception {
		HoneycombLoader broken = (HoneycombLoader) page.getApplet("broken");
		// Waits up to 5 s for the loader thread to give up on NoSuchApplet.
		broken.loaderThread.join(5000);
		assertNull(broken.applet);
		assertEquals("Error loading applet.", broken.statusText);
		// the status line is drawn in the text colour, black by default
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, 100, 100);
		broken.paint(img.getGraphics());
		boolean text = false;
		for (int x = 40; x < 100; x++)
			for (int y = 45; y < 62; y++) text |= img.getRGB(x, y) == 0xFF000000;
		assertTrue(text);
	}
}
