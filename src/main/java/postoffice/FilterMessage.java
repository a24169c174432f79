package postoffice;

/**
 * Installs (or, with null filters, removes) the filter of one element: filterObject is a
 * fenrevel.BasicFilter[], combined by multiSelectOp within filterGroup.
 */
public class FilterMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x10000000;

	public Object filterObject;
	public String filterGroup;
	/** the filter item, or the attribute for a slider */
	public String filterItem;
	public String multiSelectOp;

	public FilterMessage(Object filters, String filterGroup, String filterItem,
			String multiSelectOp, String appletID, String SAEname) {
		this(CODE, filters, filterGroup, filterItem, multiSelectOp, appletID, SAEname);
	}

	public FilterMessage(Object filters, String filterGroup, String filterAttr,
			String appletID, String SAEname) {
		this(CODE, filters, filterGroup, filterAttr, null, appletID, SAEname);
	}

	protected FilterMessage(int code, Object filters, String filterGroup, String filterItem,
			String multiSelectOp, String appletID, String SAEname) {
		super(code, appletID, SAEname);
		this.filterObject = filters;
		this.filterGroup = filterGroup;
		this.filterItem = filterItem;
		this.multiSelectOp = multiSelectOp;
	}
}
