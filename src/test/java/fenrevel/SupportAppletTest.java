package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Event;
import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import postoffice.ChangeCategoryMessage;
import postoffice.FieldInitializedMessage;
import postoffice.HCUpdateMessage;
import postoffice.PostOffice;
import postoffice.PostOfficeEvent;

/** The support applet without field_applet_id, joined to a field through the PostOffice. */
public class SupportAppletTest {

	/** a field of 10 cells of which the given number are visible (-1: none filtered) */
	static HCDataInterface field(final int visible) {
		return (HCDataInterface)Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
				new Class[] {HCDataInterface.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if(m.getName().equals("getLeafArray")) return new NodeInterface[10];
				if(m.getName().equals("getVisibleLeaves")) {
					if(visible < 0) return null;
					Vector v = new Vector();
					for(int i = 0; i < visible; i++) v.add(null);
					return v;
				}
				return null;
			}
		});
	}

	static SupportApplet startApplet(String group, final HashMap params) throws Exception {
		params.put("applet.ID", "sa1");
		params.put("applet.group", group);
		SupportApplet sa = new SupportApplet();
		sa.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return null;}
			public URL getCodeBase() {return null;}
			public String getParameter(String name) {return (String)params.get(name);}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int w, int h) {}
		});
		sa.init();
		PostOffice.post(new FieldInitializedMessage(field(-1)), group);
		flush();
		return sa;
	}

	static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	static SupportAppletElement element(SupportApplet sa, Class c) {
		for(int i = 0; i < sa.elements.size(); i++) {
			if(c.isInstance(sa.elements.elementAt(i))) return (SupportAppletElement)sa.elements.elementAt(i);
		}
		return null;
	}

	@Test
	public void statusBarCountsVisibleCells() throws Exception {
		HashMap params = new HashMap();
		params.put("status", ",5,12");
		SupportApplet sa = startApplet("status-group", params);
		SAE_StatusBar bar = (SAE_StatusBar)element(sa, SAE_StatusBar.class);
		assertTrue(sa.started());
		assertEquals("10 of 10 cells visible", bar.text);

		PostOffice.post(new HCUpdateMessage(field(4), 0), "status-group");
		flush();
		assertEquals("4 of 10 cells visible", bar.text);

		// the page's RedrawTreemapEvent, as with field_applet_id
		sa.js_updateStatus("{\"eventData\":{\"visible\":3,\"total\":7},\"attributeData\":{}}");
		assertEquals("3 of 7 cells visible", bar.text);
		PostOffice.unsubscribe(sa);
	}

	@Test
	public void gscTextSendsChangeCategoryMessage() throws Exception {
		HashMap params = new HashMap();
		params.put("gsc.size", "Size,5,12|60,2,100|");
		params.put("tm.sizes", "area|count");
		SupportApplet sa = startApplet("gsc-group", params);
		final Vector received = new Vector();
		Canvas field = new Canvas() {
			public boolean handleEvent(Event evt) {
				if(evt instanceof PostOfficeEvent) received.add(evt.arg);
				return true;
			}
		};
		PostOffice.subscribe(field, ChangeCategoryMessage.CODE, "gsc-group");

		Choice choice = (Choice)element(sa, SAE_GSCText.class).getPrimaryControl();
		assertEquals(2, choice.getItemCount());
		sa.action(new Event(choice, Event.ACTION_EVENT, "count"), "count");
		flush();
		assertEquals(1, received.size());
		ChangeCategoryMessage m = (ChangeCategoryMessage)received.get(0);
		assertEquals(ChangeCategoryMessage.SIZE, m.state);
		assertEquals("count", m.sizeName);
		assertNull(m.groupName);
		PostOffice.unsubscribe(sa);
		PostOffice.unsubscribe(field);
	}
}
