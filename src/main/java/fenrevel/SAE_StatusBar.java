package fenrevel;

import java.awt.Graphics;
import java.awt.MediaTracker;
import java.text.MessageFormat;

import org.json.JSONObject;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;

/**
 * Shows how many cells are visible out of all. Configured by the parameter "status", a label
 * spec (see SupportAppletElement) whose text is the pattern drawn, {0} standing for the visible
 * and {1} for the total count; an empty text draws "{0} of {1} cells visible". Without the
 * parameter no status bar is made.
 * <p>
 * The counts come from the field applet's data interface (NotifyMessage and HCUpdateMessage),
 * or, with field_applet_id, from the RedrawTreemapEvent that the page hands to updateStatus and
 * at start from the applet's countVisibleCells/countAllCells.
 */
public class SAE_StatusBar extends SupportAppletElement {

	SupportApplet applet;
	String pattern = "{0} of {1} cells visible";
	String text = "";

	public static SupportAppletElement[] generateControls(SupportApplet applet, Object hcVersion,
			MediaTracker mt) {
		String spec = applet.getParameter("status");
		if(spec == null) return new SupportAppletElement[0];
		SAE_StatusBar bar = new SAE_StatusBar(applet, spec);
		if(bar.labelPosition == null) {
			System.err.println("ERROR: SupportApplet: status: can't parse '" + spec + "'");
			return new SupportAppletElement[0];
		}
		return new SupportAppletElement[] {bar};
	}

	SAE_StatusBar(SupportApplet applet, String spec) {
		this.applet = applet;
		saeId = getSAEid();
		paramName = "status";
		if(parseLabel(spec) == null) return;
		if(labelText.trim().length() > 0) pattern = labelText;
		if(applet.getHCDataInterface() != null) setCounts(applet.getHCDataInterface());
	}

	void setCounts(int visible, int total) {
		text = MessageFormat.format(pattern, new Object[] {String.valueOf(visible), String.valueOf(total)});
	}

	void setCounts(HCDataInterface hcdi) {
		int total = hcdi.getLeafArray().length;
		setCounts(hcdi.getVisibleLeaves() == null ? total : hcdi.getVisibleLeaves().size(), total);
	}

	/**
	 * Takes the counts of a RedrawTreemapEvent: {"eventData":{"visible":n,"total":m,...},...}.
	 */
	public boolean updateStatus(Object jsEvent) {
		try {
			JSONObject data = new JSONObject(jsEvent.toString()).getJSONObject("eventData");
			setCounts(data.getInt("visible"), data.getInt("total"));
			return true;
		} catch(Exception e) {
			System.err.println("SAE_StatusBar: bad event data: " + jsEvent);
			return false;
		}
	}

	public boolean subscribesTo(int code) {
		return code == HCUpdateMessage.CODE || (code & NotifyMessage.CODE) == NotifyMessage.CODE;
	}

	public int getSubscriptions() {
		return HCUpdateMessage.CODE | NotifyMessage.CODE;
	}

	/**
	 * With null (at start in page mode) asks the page for the counts.
	 */
	public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
		if(message == null) setCounts(applet.countVisibleCells(), applet.countAllCells());
		else if(message instanceof NotifyMessage) setCounts(((NotifyMessage)message).hcdi);
		else if(message instanceof HCUpdateMessage) setCounts(((HCUpdateMessage)message).hcdi);
		else return false;
		return true;
	}

	public void paint(Graphics g) {
		g.setColor(labelColor);
		g.setFont(labelFont);
		g.drawString(text, labelPosition.x, labelPosition.y);
	}
}
