package postoffice;

import fenrevel.HCDataInterface;

/**
 * Sent by the field applet when the field was updated. With SAEname set
 * ("appletId;filterName") and appletID, it tells that support applet that one of its
 * linked filters changed.
 */
public class HCUpdateMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x04000400;

	public HCDataInterface hcdi;
	private int applyStateFlag;

	public HCUpdateMessage(HCDataInterface hcdi, int applyStateFlag) {
		super(CODE);
		this.hcdi = hcdi;
		this.applyStateFlag = applyStateFlag;
	}

	public int getApplyStateFlag() {
		return applyStateFlag;
	}
}
