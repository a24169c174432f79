package fenrevel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.util.ArrayList;

import postoffice.HoneycombAppletMessage;

/**
 * Base of every SAE_* element of a SupportApplet. Each element class also has a public static
 * generateControls(SupportApplet, Object hcVersion, MediaTracker) that the applet finds by name.
 * <p>
 * Parameter formats shared by the elements:
 * <ul>
 * <li>Rectangles: "x,y[,width[,height]]", several separated by ';' (e.g. "10,5,120,20;5,5,20,20").
 * A missing width or height is 0, which means the control's preferred size.</li>
 * <li>Labels: "text,x,y[,color[,font[,size[,style]]]]": the text is drawn with its baseline at
 * x,y; color is hex RGB (default black), font a font name (default Dialog), size in points
 * (default 12) and style P, B, I or BI (default P). The text may be empty, for an image position.</li>
 * <li>Colors: hex RGB, e.g. "FF8000".</li>
 * </ul>
 */
public abstract class SupportAppletElement {

	private static int nextSAEid = 1;

	/** unique id stamped on posted messages */
	protected int saeId;
	/** the element's PARAM name */
	protected String paramName;
	protected String elementName;
	/** the label text, set by parseLabel */
	protected String displayName;
	/** the applet's background image */
	protected Image backgroundImage;

	/** the label parsed by parseLabel: text, position, font, color */
	protected String labelText;
	protected Point labelPosition;
	protected Font labelFont;
	protected Color labelColor;

	protected static synchronized int getSAEid() {
		return nextSAEid++;
	}

	public void setBackgroundImage(Image image) {
		backgroundImage = image;
	}

	public String getParamName() {
		if(elementName != null) return elementName;
		return paramName;
	}

	/*------------------------------ parse helpers ------------------------------*/

	/**
	 * Splits s at every delimiter character, keeping empty fields, so "a||b" gives three fields.
	 * A null or empty string gives no fields, as Statics.parseStrings. Fields are not trimmed.
	 */
	public static String[] parseTokens(String s, String delims) {
		return parseTokens(s, delims, false);
	}

	/**
	 * As parseTokens(s, delims), trimming every field when ignoreWhiteSpace is true.
	 */
	public static String[] parseTokens(String s, String delims, boolean ignoreWhiteSpace) {
		if(s == null || s.length() == 0) return new String[0];
		ArrayList list = new ArrayList();
		int start = 0;
		for(int i = 0; i <= s.length(); i++) {
			if(i == s.length() || delims.indexOf(s.charAt(i)) >= 0) {
				String token = s.substring(start, i);
				list.add(ignoreWhiteSpace ? token.trim() : token);
				start = i + 1;
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Parses ';'-separated rectangles; a malformed one gives a null entry.
	 */
	public static Rectangle[] parseRectangles(String s) {
		if(s == null || s.trim().length() == 0) return new Rectangle[0];
		String[] parts = parseTokens(s, ";");
		Rectangle[] r = new Rectangle[parts.length];
		for(int i = 0; i < parts.length; i++) r[i] = parseRectangle(parts[i]);
		return r;
	}

	/**
	 * Parses "x,y[,width[,height]]", or gives null.
	 */
	public static Rectangle parseRectangle(String s) {
		String[] t = parseTokens(s, ",", true);
		if(t.length < 2 || t.length > 4) return null;
		try {
			int[] v = new int[4];
			for(int i = 0; i < t.length; i++) v[i] = Integer.parseInt(t[i]);
			return new Rectangle(v[0], v[1], v[2], v[3]);
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Parses a label spec for this element's paint; sets displayName. Gives the label position
	 * with a zero size, or null.
	 */
	public Rectangle parseLabel(String spec) {
		Object[] o = parseLabelStr(spec);
		if(o == null) return null;
		labelText = (String)o[0];
		labelPosition = (Point)o[1];
		labelFont = (Font)o[2];
		labelColor = (Color)o[3];
		if(labelText.length() > 0) {
			displayName = labelText;
		}
		return new Rectangle(labelPosition.x, labelPosition.y, 0, 0);
	}

	/**
	 * Parses "text,x,y[,color[,font[,size[,style]]]]" into {String text, Point position, Font font,
	 * Color color}, or gives null when the text or position is missing or malformed.
	 */
	public static Object[] parseLabelStr(String spec) {
		String[] t = parseTokens(spec, ",");
		if(t.length < 3) return null;
		try {
			Point p = new Point(Integer.parseInt(t[1].trim()), Integer.parseInt(t[2].trim()));
			Color color = t.length > 3 ? parseColor(t[3]) : null;
			String name = t.length > 4 && t[4].trim().length() > 0 ? t[4].trim() : "Dialog";
			int size = t.length > 5 && t[5].trim().length() > 0 ? Integer.parseInt(t[5].trim()) : 12;
			String st = t.length > 6 ? t[6].trim().toUpperCase() : "";
			int style = (st.indexOf('B') >= 0 ? Font.BOLD : 0) | (st.indexOf('I') >= 0 ? Font.ITALIC : 0);
			return new Object[] {t[0], p, new Font(name, style, size), color == null ? Color.black : color};
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Parses a hex RGB color, or gives null when it is empty or invalid.
	 */
	public static Color parseColor(String s) {
		if(s == null) return null;
		try {
			return new Color(Integer.parseInt(s.trim(), 16));
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/*------------------------------ control factories ------------------------------*/

	/**
	 * Adds c to the applet at r; a zero width or height takes the preferred one.
	 */
	private static void place(Applet a, Component c, Rectangle r) {
		a.add(c);
		Dimension d = c.getPreferredSize();
		c.setBounds(r.x, r.y, r.width > 0 ? r.width : d.width, r.height > 0 ? r.height : d.height);
	}

	/**
	 * Adds a checkbox at r. With a tied control the checkbox takes the left of the control's
	 * bounds and the control moves right of it.
	 */
	public Checkbox addCheckControl(Applet a, Color c, boolean checked, Rectangle r,
			Component tiedControl, CheckboxGroup g) {
		Checkbox box = new Checkbox("", checked, g);
		if(c != null) box.setBackground(c);
		a.add(box);
		Dimension d = box.getPreferredSize();
		boolean own = tiedControl == null;
		box.setBounds(r.x, r.y, own && r.width > 0 ? r.width : d.width, own && r.height > 0 ? r.height : d.height);
		if(tiedControl != null) {
			Rectangle b = tiedControl.getBounds();
			if(b.width > 0) tiedControl.setBounds(b.x + d.width, b.y, Math.max(b.width - d.width, 1), b.height);
		}
		return box;
	}

	public TextField addTextFieldControl(SupportApplet a, String text, Rectangle r) {
		TextField t = new TextField(text == null ? "" : text);
		place(a, t, r);
		return t;
	}

	public Button addButtonControl(Applet a, String label, Rectangle r) {
		Button b = new Button(label);
		place(a, b, r);
		return b;
	}

	/**
	 * Adds a Choice holding items, with selected chosen when it is one of them. A dynamic list
	 * is filled later through updateListValues.
	 */
	public Choice addComboControl(SupportApplet a, FastVector items, String selected, Rectangle r,
			boolean dynamic) {
		Choice c = new Choice();
		fill(c, items, selected, false, null);
		place(a, c, new Rectangle(r.x, r.y, r.width, 0));
		return c;
	}

	/**
	 * As addComboControl, with an AdvChoice.
	 */
	public AdvChoice addAdvComboControl(SupportApplet a, FastVector items, String selected,
			Rectangle r, boolean dynamic) {
		AdvChoice c = new AdvChoice();
		fill(c, items, selected, false, null);
		place(a, c, new Rectangle(r.x, r.y, r.width, 0));
		return c;
	}

	/**
	 * Adds a List; a multi-select list starts with the applet's deselect-all item.
	 */
	public List addListControl(SupportApplet a, FastVector items, String selected, Rectangle r,
			boolean multi) {
		List l = new List(0, multi);
		fill(l, items, selected, multi, a.deselectAllText);
		place(a, l, r);
		return l;
	}

	/**
	 * Replaces the items of a List, Choice or AdvChoice, selecting nothing.
	 */
	public void updateListValues(SupportApplet a, Component ctl, FastVector items, boolean multi) {
		clear(ctl);
		fill(ctl, items, null, multi, a.deselectAllText);
	}

	/**
	 * Replaces the items; selects select when given, else keeps the selections still present.
	 */
	public void updateListValues(SupportApplet a, Component ctl, FastVector items, String select,
			boolean multi) {
		ArrayList keep = select == null ? getSelectedValues(ctl) : null;
		clear(ctl);
		fill(ctl, items, select, multi, a.deselectAllText);
		if(keep != null) {
			for(int i = 0; i < keep.size(); i++) select(ctl, (String)keep.get(i));
		}
	}

	private static void clear(Component ctl) {
		if(ctl instanceof List) ((List)ctl).removeAll();
		else if(ctl instanceof Choice) ((Choice)ctl).removeAll();
	}

	private static void fill(Component ctl, FastVector items, String selected, boolean multi,
			String deselectAllText) {
		if(ctl instanceof List && multi) ((List)ctl).add(deselectAllText);
		for(int i = 0; items != null && i < items.size(); i++) {
			String item = String.valueOf(items.elementAt(i));
			if(ctl instanceof List) ((List)ctl).add(item);
			else if(ctl instanceof Choice) ((Choice)ctl).add(item);
		}
		if(selected != null) select(ctl, selected);
	}

	private static void select(Component ctl, String item) {
		if(ctl instanceof Choice) {
			((Choice)ctl).select(item);
		} else if(ctl instanceof List) {
			List l = (List)ctl;
			for(int i = 0; i < l.getItemCount(); i++) {
				if(l.getItem(i).equals(item)) l.select(i);
			}
		}
	}

	/**
	 * The selected item texts of a List, Choice or AdvChoice, or the text of a TextField.
	 */
	public ArrayList getSelectedValues(Component ctl) {
		ArrayList values = new ArrayList();
		if(ctl instanceof List) {
			String[] s = ((List)ctl).getSelectedItems();
			for(int i = 0; i < s.length; i++) values.add(s[i]);
		} else if(ctl instanceof Choice) {
			if(((Choice)ctl).getSelectedItem() != null) values.add(((Choice)ctl).getSelectedItem());
		} else if(ctl instanceof TextField) {
			values.add(((TextField)ctl).getText());
		}
		return values;
	}

	public void deselectAll(List l) {
		for(int i = 0; i < l.getItemCount(); i++) l.deselect(i);
	}

	/**
	 * Loads an image from the document base, waits for it and appends it to images; throws
	 * when it cannot be loaded.
	 */
	public void loadImage(Applet a, MediaTracker mt, String name, int trackerId, FastVector images)
			throws Exception {
		Image img = a.getImage(a.getDocumentBase(), name.trim());
		mt.addImage(img, trackerId);
		mt.waitForID(trackerId);
		boolean failed = mt.isErrorID(trackerId);
		mt.removeImage(img, trackerId);
		if(failed) throw new Exception("can't load image " + name);
		images.addElement(img);
	}

	/*------------------------------ hooks ------------------------------*/

	public FastHashtable getState() {
		return null;
	}

	/**
	 * Gives the literal "Not Found" when the state is not this element's.
	 */
	public String setState(FastHashtable state) {
		return "Not Found";
	}

	public boolean subscribesTo(int messageCode) {
		return false;
	}

	public int getSubscriptions() {
		return 0;
	}

	/**
	 * Gives true when the applet must repaint. May be called with null to show the current state.
	 */
	public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
		return false;
	}

	public boolean mouseIn(int x, int y) {
		return false;
	}

	public void mouseUp(SupportApplet applet, int x, int y) {
	}

	public void keyUp(SupportApplet applet, Object target, int key) {
	}

	public boolean usesControl(Object target) {
		return false;
	}

	public void action(SupportApplet applet, Object target, Object arg) {
	}

	public FastVector getNames() {
		return null;
	}

	public Component getPrimaryControl() {
		return null;
	}

	/**
	 * Draws the label parsed by parseLabel.
	 */
	public void paint(Graphics g) {
		if(labelText == null || labelText.length() == 0) return;
		g.setColor(labelColor);
		g.setFont(labelFont);
		g.drawString(labelText, labelPosition.x, labelPosition.y);
	}
}
