/*
 * Stand-in for the web browser's side of an applet page. Reads an HTML page, creates the applets
 * of its <applet> tags (code, name, width, height, <param>s) side by side in one window, gives each
 * an AppletStub and this AppletContext, calls init and start, then runs the page's <script> blocks
 * and <body onload> with Rhino (org.mozilla:rhino). Scripts reach each applet as document.<name>
 * and document['<name>'], and netscape.javascript.JSObject.getWindow(applet) is this page's window.
 *
 * Usage: java pagerunner.PageRunner <page path or URL>; tests use PageRunner.open(url).
 */
package pagerunner;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import netscape.javascript.JSObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

public class PageRunner implements AppletContext {

	private static final String ATTRS = "((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>";
	private static final Pattern APPLET = Pattern.compile("<applet\\b" + ATTRS + "(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b" + ATTRS, Pattern.CASE_INSENSITIVE);
	private static final Pattern SCRIPT = Pattern.compile("<script\\b" + ATTRS + "(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BODY = Pattern.compile("<body\\b" + ATTRS, Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("([\\w.:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	private final URL page;
	private final Vector<Applet> applets = new Vector<Applet>();
	private final Hashtable<String, Applet> appletsByName = new Hashtable<String, Applet>();
	private final Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();
	/** the URLs (and targets) that applets asked the browser to show */
	public final Vector<String> documentsShown = new Vector<String>();
	private final Frame frame;
	private final Timer timer = new Timer("page timers", true);
	private final WrapFactory wrapFactory = new WrapFactory();
	private ScriptableObject scope;
	private JSObject window;
	private boolean active = false;

	private PageRunner(URL page) {
		this.page = page;
		frame = new Frame(page.toString());
		wrapFactory.setJavaPrimitiveWrap(false); // Java strings and numbers reach scripts as JS values
	}

	/** opens the page: creates, inits and starts its applets, then runs its scripts */
	public static PageRunner open(URL page) throws Exception {
		PageRunner runner = new PageRunner(page);
		try {
			runner.load(read(page));
		} catch (Exception e) {
			runner.active = true;
			runner.close();
			throw e;
		}
		return runner;
	}

	private void load(String html) throws Exception {
		Vector<String[]> scripts = new Vector<String[]>();
		Matcher m = SCRIPT.matcher(html);
		while (m.find())
			scripts.add(new String[] { attributes(m.group(1)).get("src"), m.group(2) });
		String markup = SCRIPT.matcher(html).replaceAll("").replaceAll("(?s)<!--.*?-->", "");

		Panel panel = new Panel(null);
		int x = 0, height = 0;
		m = APPLET.matcher(markup);
		while (m.find()) {
			Hashtable<String, String> attrs = attributes(m.group(1));
			Hashtable<String, String> params = new Hashtable<String, String>();
			Matcher p = PARAM.matcher(m.group(2));
			while (p.find()) {
				Hashtable<String, String> pa = attributes(p.group(1));
				if (pa.get("name") != null)
					params.put(pa.get("name").toLowerCase(), pa.containsKey("value") ? pa.get("value") : "");
			}
			// Unlike a browser, which loads the applet's classes from its codebase and archives,
			// the class is found on the runner's own class path; codebase only feeds getCodeBase.
			String code = attrs.get("code").replaceAll("\\.class$", "").replace('/', '.');
			URL codeBase = new URL(page, attrs.containsKey("codebase") ? attrs.get("codebase") : ".");
			Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
			applet.setStub(new Stub(applet, codeBase, params));
			// Width and height must be whole pixel counts; a percentage such as 100%, which
			// browsers accept, makes parseInt throw.
			int w = Integer.parseInt(attrs.get("width").trim()), h = Integer.parseInt(attrs.get("height").trim());
			panel.add(applet);
			// Applets sit left to right along the top of one panel, not where the page's markup
			// would place them.
			applet.setBounds(x, 0, w, h);
			x += w;
			height = Math.max(height, h);
			applets.add(applet);
			if (attrs.get("name") != null)
				appletsByName.put(attrs.get("name"), applet);
		}
		panel.setPreferredSize(new Dimension(Math.max(x, 100), Math.max(height, 50)));
		frame.add(panel);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		frame.pack();
		frame.setVisible(true);

		Context cx = enter();
		try {
			scope = cx.initStandardObjects();
			Scriptable document = cx.newObject(scope);
			Scriptable location = (Scriptable) cx.evaluateString(scope, "({toString: function() { return this.href; }})", "page", 1, null);
			location.put("href", location, page.toString());
			document.put("location", document, location);
			for (Iterator<String> i = appletsByName.keySet().iterator(); i.hasNext();) {
				String name = i.next();
				document.put(name, document, Context.javaToJS(appletsByName.get(name), scope));
			}
			scope.put("document", scope, document);
			scope.put("location", scope, location);
			scope.put("window", scope, scope);
			scope.put("alert", scope, new PageFunction(false));
			scope.put("setTimeout", scope, new PageFunction(true));
			window = new PageObject(scope);
		} finally {
			Context.exit();
		}

		for (int i = 0; i < applets.size(); i++)
			applets.get(i).init();
		active = true;
		for (int i = 0; i < applets.size(); i++)
			applets.get(i).start();

		for (int i = 0; i < scripts.size(); i++) {
			String[] script = scripts.get(i);
			run(script[0] != null ? read(new URL(page, script[0])) : script[1]);
		}
		m = BODY.matcher(markup);
		if (m.find() && attributes(m.group(1)).get("onload") != null)
			run(attributes(m.group(1)).get("onload"));
	}

	/** runs page script, printing its errors as a browser's console would */
	private void run(String script) {
		try {
			eval(script);
		} catch (RuntimeException e) {
			System.err.println("page script error: " + e);
		}
	}

	/** runs JavaScript in the page; the result is a Java value, a JSObject or null */
	public synchronized Object eval(String script) {
		Context cx = enter();
		try {
			return toJava(cx.evaluateString(scope, script, page.toString(), 1, null));
		} finally {
			Context.exit();
		}
	}

	/** the page's window object, as JSObject.getWindow hands it to applets */
	public JSObject getWindow() {
		return window;
	}

	/** stops and destroys the applets and closes the window */
	public void close() {
		if (!active)
			return;
		active = false;
		timer.cancel();
		for (int i = 0; i < applets.size(); i++)
			applets.get(i).stop();
		for (int i = 0; i < applets.size(); i++)
			applets.get(i).destroy();
		frame.dispose();
	}

	private Context enter() {
		Context cx = Context.enter();
		cx.setInterpretedMode(true); // compiled scripts need jdk.dynalink, outside java.se
		cx.setWrapFactory(wrapFactory);
		return cx;
	}

	private Object toJava(Object value) {
		if (value == null || Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND)
			return null;
		if (value instanceof Wrapper)
			return ((Wrapper) value).unwrap();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Scriptable)
			return new PageObject((Scriptable) value);
		return value;
	}

	private static Hashtable<String, String> attributes(String tag) {
		Hashtable<String, String> attrs = new Hashtable<String, String>();
		Matcher m = ATTR.matcher(tag);
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attrs.put(m.group(1).toLowerCase(), entities(v));
		}
		return attrs;
	}

	private static String entities(String s) {
		Matcher m = Pattern.compile("&#(\\d+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		m.appendTail(sb);
		// Only decimal &#n; references and these five named entities are decoded, where a browser
		// also decodes hex references and the other named entities.
		return sb.toString().replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static String read(URL url) throws Exception {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// Always decoded as UTF-8, whatever charset the page declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** a page object (window, document, location or any script value) seen from Java */
	private class PageObject extends JSObject {
		private final Scriptable object;

		PageObject(Scriptable object) {
			this.object = object;
		}

		public Object eval(String script) {
			return PageRunner.this.eval(script);
		}

		public Object getMember(String name) {
			synchronized (PageRunner.this) {
				enter();
				try {
					return toJava(ScriptableObject.getProperty(object, name));
				} finally {
					Context.exit();
				}
			}
		}

		public String toString() {
			synchronized (PageRunner.this) {
				enter();
				try {
					return Context.toString(object);
				} finally {
					Context.exit();
				}
			}
		}
	}

	/** the window's alert (printed) and setTimeout(function or code, ms) */
	private class PageFunction extends BaseFunction {
		private final boolean timeout;

		PageFunction(boolean timeout) {
			this.timeout = timeout;
		}

		public Object call(Context cx, Scriptable callScope, Scriptable thisObj, final Object[] args) {
			if (!timeout) {
				// A browser's alert shows a dialog and waits for it; here the text is printed and
				// the call returns at once.
				System.out.println("alert: " + (args.length > 0 ? Context.toString(args[0]) : ""));
				return Undefined.instance;
			}
			long delay = args.length > 1 ? (long) Context.toNumber(args[1]) : 0;
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (PageRunner.this) {
						Context cx = enter();
						try {
							if (args[0] instanceof Function)
								((Function) args[0]).call(cx, scope, scope, new Object[0]);
							else
								cx.evaluateString(scope, Context.toString(args[0]), "setTimeout", 1, null);
						} catch (RuntimeException e) {
							System.err.println("page script error: " + e);
						} finally {
							Context.exit();
						}
					}
				}
			}, Math.max(delay, 0));
			// Every call returns 0, where a browser returns a distinct timer id.
			return Integer.valueOf(0);
		}
	}

	/** the browser's side of one applet */
	private class Stub implements AppletStub {
		private final Applet applet;
		private final URL codeBase;
		private final Hashtable<String, String> params;

		Stub(Applet applet, URL codeBase, Hashtable<String, String> params) {
			this.applet = applet;
			this.codeBase = codeBase;
			this.params = params;
		}

		public boolean isActive() {
			return active;
		}

		public URL getDocumentBase() {
			return page;
		}

		public URL getCodeBase() {
			return codeBase;
		}

		public String getParameter(String name) {
			return name == null ? null : params.get(name.toLowerCase());
		}

		public AppletContext getAppletContext() {
			return PageRunner.this;
		}

		public void appletResize(int width, int height) {
			applet.setSize(width, height);
		}
	}

	public AudioClip getAudioClip(URL url) {
		// Returns null for every URL, where a browser's context returns a playable clip.
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return appletsByName.get(name);
	}

	public Enumeration<Applet> getApplets() {
		return applets.elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		// Nothing is opened: the URL and target are only printed and recorded in documentsShown.
		System.out.println("showDocument: " + url + " (target " + target + ")");
		documentsShown.add(url + " " + target);
	}

	public void showStatus(String status) {
		// Printed to standard output instead of the browser's status bar.
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		if (stream == null)
			streams.remove(key);
		else
			streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java pagerunner.PageRunner <page path or URL>");
			System.exit(2);
		}
		URL url = args[0].matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(args[0]) : new File(args[0]).toURI().toURL();
		final PageRunner runner = open(url);
		runner.frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}
}
