package fenrevel;

import java.awt.Button;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * A button that exports cells to a server with CellExporter and shows its progress. The
 * parameter "export" is "label^bounds|option|format|url": option 1 all cells, 2 the visible ones,
 * 3 tracked, 4 tracked and visible, 5 the group under the mouse, 6 modified, 7 visible and
 * modified; format is passed on to the server; url is the export server, relative to the page.
 * The cells are read from the treemap directly, or through the page with field_applet_id.
 */
public class SAE_Export extends SupportAppletElement {

	SupportApplet applet;
	int[] hcVersion;
	Button button;
	String option, format, url;

	public SAE_Export(SupportApplet applet, String config, int[] hcVersion) {
		this.applet = applet;
		this.hcVersion = hcVersion;
		saeId = getSAEid();
		String[] tokens = parseTokens(config, "|");
		if (tokens.length != 4) {
			System.err.println("ERROR: SAE_Export: can't parse '" + config + "'");
			return;
		}
		String[] labelAndBounds = parseTokens(tokens[0], "^");
		Rectangle bounds = parseRectangle(labelAndBounds[1]);
		option = tokens[1].trim();
		format = tokens[2].trim();
		url = tokens[3].trim();
		button = addButtonControl(applet, labelAndBounds[0], bounds);
	}

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object sAEdata,
			MediaTracker tracker) {
		String config = applet.getParameter("export");
		if (config == null) return new SupportAppletElement[0];
		return new SupportAppletElement[] { new SAE_Export(applet, config, (int[]) sAEdata) };
	}

	public boolean usesControl(Object c) {
		return c != null && c == button;
	}

	public void action(SupportApplet a, Object target, Object arg) {
		if (target == button) export().start();
	}

	/** the export thread, not yet started */
	Thread export() {
		HCDataInterface hcdi = applet.getHCDataInterface();
		NodeInterface group = (hcdi == null) ? null : hcdi.getCurrentNode();
		if (group != null && !group.isGroup()) group = group.getParent();
		ProgressDialog progress = new ProgressDialog(new Frame(), "Export");
		progress.show();
		return new Thread(new CellExporter(option, format, null, null, hcVersion, hcdi, url, progress,
				group, null, new Hashtable(), applet, null, null));
	}
}
