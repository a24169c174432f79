package postoffice;

/**
 * Draws the cells that do not pass the filters with the given transparency (percent).
 */
public class TransparencyFilterMessage extends FilterMessage {

	public static final int CODE = 0x08000000;

	public int transparency;

	public TransparencyFilterMessage(Object filters, String filterGroup, String filterAttr,
			int transparency, String appletID, String SAEname) {
		super(CODE, filters, filterGroup, filterAttr, null, appletID, SAEname);
		this.transparency = transparency;
	}
}
