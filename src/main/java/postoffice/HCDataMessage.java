package postoffice;

import fenrevel.HCDataInterface;

/**
 * Sent by the field applet when the node under the mouse changed.
 */
public class HCDataMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x04000200;

	public HCDataInterface hcdi;

	public HCDataMessage(HCDataInterface hcdi) {
		super(CODE);
		this.hcdi = hcdi;
	}
}
