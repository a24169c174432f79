package postoffice;

import fenrevel.HCDataInterface;

/**
 * Posted once by the field applet when its data is ready; the PostOffice keeps the last one
 * of each group for support applets that subscribe later.
 */
public class FieldInitializedMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x00800000;

	private HCDataInterface hcdi;

	public FieldInitializedMessage(HCDataInterface hcdi) {
		super(CODE);
		this.hcdi = hcdi;
	}

	public HCDataInterface getHCDataInterface() {
		return hcdi;
	}
}
