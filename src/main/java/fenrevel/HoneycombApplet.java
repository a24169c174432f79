package fenrevel;

/** What HoneycombLoader asks of the applet it loads: FieldApplet and SupportApplet. */
public interface HoneycombApplet {

	Object[] getState();

	String[] setState(Object[] state);

	/** the PostOffice group the applet belongs to */
	String getGroup();

	/** the applet.ID parameter */
	String getID();

	/** true once start() has finished */
	boolean started();

	void resizeApplet(int width, int height);
}
