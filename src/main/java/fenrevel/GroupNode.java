package fenrevel;

import java.awt.Color;
import java.awt.Font;

/**
 * A group of the treemap: a node whose children are cells or groups. The look arguments are
 * those of a GroupDefinition, which takes them from the settings defaults: background color,
 * border width and color, label color, padding and label font (a Font or a bold
 * font size).
 */
public class GroupNode extends Node {

	/** the attributes a cell is compared on to find its child group */
	String[] compareValues;
	/** the parent in the displayed tree */
	GroupNode displayParent;
	FastVector children = new FastVector();

	String label;
	Color groupColor;
	int borderWidth;
	Color borderColor;
	Color labelColor;
	int padding;
	Font font;
	Color hoverColor;
	/** ELSE matches every cell; otherwise the cell's value of the parent's attribute is one of matchValues */
	boolean matchElse;
	double[] matchValues;
	boolean autoGroup;
	LabelLayout labelLayout = new LabelLayout();
	/** the menu of the group's cells: AdvancedGroupGenerator.parseMenuItems and parseMenuActions results, or null */
	Object[] menuItems;
	String[] menuActions;

	public GroupNode(TreeMapData treeData, FastHashtable labelVals, String label, Object menuItems,
		Object menuActions, Color color, int colorRange, int borderWidth, Color borderColor, Object labelColor,
		int padding, Object font, Object fontMetrics, Object icon, Color hoverColor, Object flags) {
		super(labelVals, null, treeData == null ? null : treeData.valueNames, treeData);
		this.label = label;
		this.groupColor = color;
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
		this.labelColor = labelColor instanceof Color ? (Color) labelColor : null;
		this.padding = padding;
		this.font = font instanceof Font ? (Font) font
			: font instanceof Integer ? new Font("SansSerif", Font.BOLD, ((Integer) font).intValue()) : null;
		this.hoverColor = hoverColor;
		this.menuItems = (Object[]) menuItems;
		this.menuActions = (String[]) menuActions;
	}

	public NodeInterface[] getChildren() {
		NodeInterface[] c = new NodeInterface[children.size()];
		children.copyInto(c);
		return c;
	}

	void addChild(Node n) {
		children.addElement(n);
		n.parent = this;
	}

	public int getLeafCount() {
		int count = 0;
		for (int i = 0; i < children.size(); i++) {
			Node n = (Node) children.elementAt(i);
			count += n.isGroup() ? n.getLeafCount() : 1;
		}
		return count;
	}

	public boolean isGroup() { return true; }

	public boolean isAutoGroup() { return autoGroup; }
}
