/*
 * Stand-in for the browser's netscape.javascript.JSObject (to be completed: page scripts run by
 * the page runner's JavaScript engine).
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		throw new UnsupportedOperationException("no page");
	}

	public abstract Object eval(String script);

	public abstract Object getMember(String name);
}
