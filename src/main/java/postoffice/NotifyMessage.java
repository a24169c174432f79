package postoffice;

import fenrevel.HCDataInterface;

/**
 * Sent by the field applet when the field's data or enumerations changed.
 */
public class NotifyMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x04000002;

	public HCDataInterface hcdi;

	public NotifyMessage(HCDataInterface hcdi) {
		super(CODE);
		this.hcdi = hcdi;
	}
}
