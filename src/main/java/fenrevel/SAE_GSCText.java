package fenrevel;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.ChangeCategoryMessage;
import postoffice.PostOffice;

/**
 * Group, size, colour and cell text selectors: a Choice each, whose selection switches what the
 * field applet shows. Each is configured by one parameter, gsc.group, gsc.size, gsc.color or
 * gsc.celltext, of '|'-separated fields:
 * <ol>
 * <li>label spec (optional; see SupportAppletElement)</li>
 * <li>rectangle of the Choice</li>
 * <li>names, separated by ';' (optional). Without them the Choice lists what the field applet
 * offers: its parameter tm.groups, tm.sizes, tm.colors or tm.celltexts ("a|b"), read from this
 * applet's parameters when the field applet is reached through the page.</li>
 * </ol>
 * A choice reaches the field applet as a ChangeCategoryMessage, through the PostOffice, or with
 * field_applet_id through the page (SupportApplet.setGSCText).
 */
public class SAE_GSCText extends SupportAppletElement {

	static final String[] KINDS = {"group", "size", "color", "celltext"};

	SupportApplet applet;
	/** ChangeCategoryMessage.GROUP, SIZE, COLOR or CELLTEXT */
	int state;
	Choice choice;
	FastVector names = new FastVector(10, 10);

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object hcVersion,
			MediaTracker mt) {
		return build(applet, false);
	}

	static SupportAppletElement[] build(SupportApplet applet, boolean withID) {
		FastVector v = new FastVector(4, 1);
		for(int i = 0; i < KINDS.length; i++) {
			String spec = applet.getParameter("gsc." + KINDS[i]);
			if(spec == null) continue;
			SAE_GSCText e = withID ? new SAE_GSCTextWithID() : new SAE_GSCText();
			if(e.init(applet, i, spec)) v.addElement(e);
		}
		SupportAppletElement[] r = new SupportAppletElement[v.size()];
		v.copyInto(r);
		return r;
	}

	/**
	 * Parses the spec and adds the Choice; false (with an error printed) when it can't.
	 */
	boolean init(SupportApplet applet, int kind, String spec) {
		this.applet = applet;
		state = 1 << kind;
		saeId = getSAEid();
		elementName = "gsc." + KINDS[kind];
		String[] t = parseTokens(spec, "|");
		Rectangle[] r = t.length > 1 ? parseRectangles(t[1]) : new Rectangle[0];
		if(r.length == 0 || r[0] == null) {
			System.err.println("ERROR: SupportApplet: " + elementName + ": bad definition: " + spec);
			return false;
		}
		if(t[0].trim().length() > 0) parseLabel(t[0]);
		String[] items = t.length > 2 && t[2].trim().length() > 0 ? parseTokens(t[2], ";", true)
				: offeredNames(kind);
		for(int i = 0; i < items.length; i++) addName(items[i]);
		choice = addComboControl(applet, getNames(), currentName(), r[0], false);
		return true;
	}

	/** adds one name of the spec's list to the Choice's items */
	void addName(String item) {
		if(item.length() > 0) names.addElement(item);
	}

	/** the name the field applet knows for the Choice's item */
	String nameOf(String item) {
		return item;
	}

	/** the item that shows the field applet's current size or colour, or null */
	String currentName() {
		String current = null;
		try {
			if(state == ChangeCategoryMessage.SIZE) current = applet.getFieldAppletID() != null ?
					applet.getCurrentSizeValue() : (String)fieldState()[2];
			else if(state == ChangeCategoryMessage.COLOR) current = applet.getFieldAppletID() != null ?
					applet.getCurrentColorValue() : (String)fieldState()[3];
		} catch(Exception e) {
			return null;
		}
		for(int i = 0; current != null && i < names.size(); i++) {
			if(current.equals(nameOf((String)names.elementAt(i)))) return (String)names.elementAt(i);
		}
		return null;
	}

	private Object[] fieldState() {
		return ((HoneycombApplet)applet.getHCDataInterface()).getState();
	}

	/**
	 * The names of tm.groups, tm.sizes, tm.colors or tm.celltexts ('|'-separated), read from the
	 * field applet when it is at hand, else from this applet's parameters.
	 */
	private String[] offeredNames(int kind) {
		HCDataInterface hcdi = applet.getHCDataInterface();
		Applet source = hcdi instanceof Applet ? (Applet)hcdi : applet;
		return parseTokens(source.getParameter("tm." + KINDS[kind] + "s"), "|", true);
	}

	/**
	 * Sends the chosen name to the field applet; now hands it over before returning, also when the
	 * field is reached through the PostOffice.
	 */
	void send(String item, boolean now) {
		ChangeCategoryMessage message = new ChangeCategoryMessage(state, nameOf(item),
				applet.getID(), elementName);
		message.SAEid = saeId;
		if(applet.getFieldAppletID() != null) applet.setGSCText(message, state);
		else if(now && applet.getHCDataInterface() instanceof FieldApplet)
			((FieldApplet)applet.getHCDataInterface()).receivePOmessage(message);
		else PostOffice.post(message, applet.getGroup());
	}

	public void action(SupportApplet applet, Object target, Object arg) {
		if(target == choice && arg != null) send(arg.toString(), false);
	}

	/** param = the element name, value = the chosen item */
	public FastHashtable getState() {
		FastHashtable ht = new FastHashtable(3);
		ht.put("param", elementName);
		if(choice.getSelectedItem() != null) ht.put("value", choice.getSelectedItem());
		return ht;
	}

	/**
	 * Chooses the item as the user would. The field applet has it before this returns, so the
	 * zoom of a saved view, restored after the support applets, finds the groups it was taken in.
	 */
	public String setState(FastHashtable ht) {
		if(!elementName.equals(ht.get("param"))) return "Not Found";
		Object item = ht.get("value");
		if(names.indexOf(item) < 0) return "Unable to set state for '" + elementName + "': couldn't find " + item;
		choice.select((String)item);
		send((String)item, true);
		return null;
	}

	public boolean usesControl(Object target) {
		return target != null && target == choice;
	}

	public FastVector getNames() {
		return names;
	}

	public Component getPrimaryControl() {
		return choice;
	}
}
