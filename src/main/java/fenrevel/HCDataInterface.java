package fenrevel;

import java.util.HashMap;
import java.util.Vector;

/**
 * The treemap's data as support applets, formatters, filters and exporters read it in the same
 * Java VM. FieldApplet implements it; a FieldInitializedMessage hands it to the support applets.
 */
public interface HCDataInterface {

	/** a setting of the treemap: fonts, mouse-over layouts, colours, images */
	Object getParam(Object key);

	/** index of a numeric attribute in Node values, -1 if the attribute is not numeric */
	int getValueIndex(String name);

	/** null for an unknown attribute */
	DataTypeInterface getDataType(String attr);

	/** the enumerations of attr among the cells whose attributes hold the selected values */
	String[] getEnumerations(String attr, HashMap constraints);

	/** the enumerations of attr among the visible cells */
	String[] getVisibleEnumerations(String attr);

	/** the visible cells, null when no cell is filtered out */
	Vector getVisibleLeaves();

	/** every cell */
	NodeInterface[] getLeafArray();

	/** the group the treemap is zoomed to */
	NodeInterface getDisplayRoot();

	NodeInterface[] getTrackedLeaves();

	NodeInterface[] getModifiedLeaves();

	String[] getValueNames();

	String[] getOptionalNames();

	/** the image URL of an image index stored in an "img" attribute */
	String getNodeImagePath(int imgIndex);

	/** the node under the mouse */
	NodeInterface getCurrentNode();

	/** the node the mouse-over box is locked to, null if none */
	NodeInterface getPreviousNode();
}
