/*
 * Opens the example page twice, once as shipped and once with field_applet_id added. It checks
 * that the support applet's status bar and category choices work with the treemap either way.
 * supportApplet polls until the loaded applets exist, calling the page's initialize when asked.
 * element and choose find a control and post an ACTION_EVENT for it, and empty invokeAndWait calls
 * wait until AWT events already queued have run.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.Event;
import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import pagerunner.PageRunner;
import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;

/** The example page's support applet, joined to the treemap through the PostOffice or the page. */
public class SupportAppletTest {

	static Applet loaded(PageRunner page, String name) {
		// HoneycombLoader keeps the loaded applet in its applet field; the polling below treats
		// null there as not yet loaded.
		return ((HoneycombLoader)page.getApplet(name)).applet;
	}

	/** waits until the support applet has its elements */
	static SupportApplet supportApplet(PageRunner page, boolean initialize) throws Exception {
		for(int i = 0; i < 200; i++) {
			FieldApplet field = (FieldApplet)loaded(page, "field");
			SupportApplet sa = (SupportApplet)loaded(page, "support");
			// initialize is only called once the treemap has started, and again on each pass until
			// the support applet reports started.
			if(initialize && sa != null && field != null && field.started()) page.eval("document.support.initialize()");
			if(sa != null && sa.started()) {
				// The empty task returns only after the AWT events queued before it, so work
				// posted during start is done before the applet is returned.
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
				return sa;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the support applet did not start");
	}

	static SupportAppletElement element(SupportApplet sa, Class c, int state) {
		for(int i = 0; i < sa.elements.size(); i++) {
			Object e = sa.elements.elementAt(i);
			// A state of 0 matches any instance; otherwise the element is cast to SAE_GSCText, so
			// a non-zero state only suits that class.
			if(c.isInstance(e) && (state == 0 || ((SAE_GSCText)e).state == state)) return (SupportAppletElement)e;
		}
		return null;
	}

	static void choose(SupportApplet sa, int state, String item) throws Exception {
		// Selecting an item fires no event, so the ACTION_EVENT is posted by hand with the item as
		// its argument.
		Choice choice = (Choice)element(sa, SAE_GSCText.class, state).getPrimaryControl();
		choice.select(item);
		sa.postEvent(new Event(choice, Event.ACTION_EVENT, item));
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** a field of 10 cells of which 4 are visible */
	static HCDataInterface filteredField() {
		return (HCDataInterface)Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
				new Class[] {HCDataInterface.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				// Only the leaf count and the visible leaves are given: 10 empty slots and a
				// Vector of 4 nulls; every other call returns null.
				if(m.getName().equals("getLeafArray")) return new NodeInterface[10];
				if(m.getName().equals("getVisibleLeaves")) return new Vector(java.util.Arrays.asList(new Object[4]));
				return null;
			}
		});
	}

	@Test
	public void startsThroughThePostOffice() throws Exception {
		PageRunner page = PageRunner.open(new File("example/index.html").toURI().toURL());
		try {
			SupportApplet sa = supportApplet(page, false);
			SAE_StatusBar bar = (SAE_StatusBar)element(sa, SAE_StatusBar.class, 0);
			assertEquals("36 of 36 cells visible", bar.text);
			// receivePOmessage returns true for the update, and the text is recomputed from the
			// proxy's counts.
			assertTrue(bar.receivePOmessage(new HCUpdateMessage(filteredField(), 0)));
			assertEquals("4 of 10 cells visible", bar.text);

			FieldApplet field = (FieldApplet)loaded(page, "field");
			assertEquals("Sales", ((Choice)element(sa, SAE_GSCText.class, ChangeCategoryMessage.SIZE).getPrimaryControl()).getSelectedItem());
			choose(sa, ChangeCategoryMessage.SIZE, "Staff");
			// Slot 2 of the treemap's state holds the size field.
			assertEquals("Staff", field.getState()[2]);
		} finally {
			page.close();
		}
	}

	@Test
	public void startsWhenThePageInitializesIt(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		File[] files = new File("example").listFiles();
		for(int i = 0; i < files.length; i++) Files.copy(files[i].toPath(), dir.resolve(files[i].getName()));
		Path html = dir.resolve("index.html");
		// With field_applet_id added, the test starts the applet through the page's initialize
		// call.
		Files.writeString(html, Files.readString(html).replace("<param name=\"applet.ID\" value=\"support\">",
				"<param name=\"applet.ID\" value=\"support\"><param name=\"field_applet_id\" value=\"field\">"));
		PageRunner page = PageRunner.open(html.toUri().toURL());
		try {
			SupportApplet sa = supportApplet(page, true);
			SAE_StatusBar bar = (SAE_StatusBar)element(sa, SAE_StatusBar.class, 0);
			assertEquals("36 of 36 cells visible", bar.text);

			FieldApplet field = (FieldApplet)loaded(page, "field");
			choose(sa, ChangeCategoryMessage.GROUP, "Kind");
			assertEquals("Kind", field.groupName);
			// the treemap's RedrawTreemapEvent reaches the status bar through the page
			bar.text = "";
			page.eval("document.field.redrawTreemap(true)");
			assertEquals("36 of 36 cells visible", bar.text);
		} finally {
			page.close();
		}
	}
}
