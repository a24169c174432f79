/*
 * Stand-in for the browser's netscape.javascript.JSObject: a JavaScript object of the page that
 * holds an applet. The page and its scripts are run by pagerunner.PageRunner, whose JavaScript
 * engine (Rhino) evaluates eval() and answers getMember().
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;
import pagerunner.PageRunner;

public abstract class JSObject {

	/** the window of the page that holds the applet (through its stub's applet context) */
	public static JSObject getWindow(Applet applet) {
		AppletContext context = applet.getAppletContext();
		if (context instanceof PageRunner)
			return ((PageRunner) context).getWindow();
		throw new IllegalStateException("applet is not on a page: " + applet);
	}

	/** runs the script in the page; strings, numbers and booleans come back as Java values */
	public abstract Object eval(String script);

	/** a member of this object: a Java value, a JSObject, or null when it is undefined */
	public abstract Object getMember(String name);
}
