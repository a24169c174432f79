package postoffice;

/**
 * Base of every PostOffice message. Codes with bit 0x04000000 go from the field applet to
 * the support applets; 0x08000000, 0x10000000, 0x20000000 and the other high bits go from
 * the support applets to the field applet.
 */
public class HoneycombAppletMessage {

	public int messageCode;
	/** the sending element's parameter name */
	public String SAEname;
	public String appletID;
	public int SAEid;

	public HoneycombAppletMessage(int messageCode) {
		this.messageCode = messageCode;
	}

	public HoneycombAppletMessage(int messageCode, String appletID, String SAEname) {
		this(messageCode);
		this.appletID = appletID;
		this.SAEname = SAEname;
	}
}
