package postoffice;

import java.awt.Image;

/**
 * Draws image on the cells that pass the filters; location 1=TL 2=TR 3=CT 4=BL 5=BR.
 */
public class SetIndicatorMessage extends FilterMessage {

	public static final int CODE = 0x20000000;

	public Image image;
	public int location;

	public SetIndicatorMessage(Object filters, String filterGroup, String filterItem, String multiSelectOp,
			Image image, int location, String appletID, String SAEname) {
		super(CODE, filters, filterGroup, filterItem, multiSelectOp, appletID, SAEname);
		this.image = image;
		this.location = location;
	}

	public SetIndicatorMessage(Object filters, String filterGroup, String filterAttr,
			Image image, int location, String appletID, String SAEname) {
		this(filters, filterGroup, filterAttr, null, image, location, appletID, SAEname);
	}
}
