package fenrevel;

import java.awt.MediaTracker;

/**
 * SAE_GSCText whose names are given as "id,label" pairs (separated by ';'): the Choice shows the
 * labels and the field applet is sent the ids. It reads the same gsc.* parameters.
 */
public class SAE_GSCTextWithID extends SAE_GSCText {

	FastHashtable ids = new FastHashtable(10);

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object hcVersion,
			MediaTracker mt) {
		return build(applet, true);
	}

	void addName(String item) {
		String[] t = parseTokens(item, ",", true);
		if(t.length == 0 || t[0].length() == 0) return;
		String label = t.length > 1 && t[1].length() > 0 ? t[1] : t[0];
		ids.put(label, t[0]);
		names.addElement(label);
	}

	String nameOf(String item) {
		String id = (String)ids.get(item);
		return id == null ? item : id;
	}
}
