package fenrevel;

import java.awt.Rectangle;

/** A cell or a group of the treemap, as formatters, filters and exporters read it. */
public interface NodeInterface {

	/** the laid out rectangle */
	Rectangle getShape();

	/** text or other non-numeric data stored under tag, null if none */
	Object getData(String tag);

	NodeInterface getParent();

	/** the children of a group, null for a cell */
	NodeInterface[] getChildren();

	boolean isTracked();

	boolean isModified();

	boolean isGroup();

	boolean isAutoGroup();

	/** index of a numeric attribute in the node's values, -1 if none */
	int getValueIndex(String name);

	/** Double.NEGATIVE_INFINITY when the node has no value at index */
	double getValue(int index);

	double getValue(String name);

	void setValue(int index, double val);

	void setValue(String name, double val);
}
