package fenrevel;

import java.awt.Color;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One parsed "tm.group.&lt;name&gt;" definition: one level of the group tree. The header is the
 * group attribute (or NONE), the children are "&lt;label&gt;;&lt;options&gt;;&lt;OP&gt;[;&lt;value&gt;...]" with
 * OP EQ (the cell's value of the attribute is one of the values: numbers, enumeration labels or
 * dates in the tm.group.dateformat pattern) or ELSE (every cell left). Options, in the header
 * or a child, are "color=rrggbb" for the group background.
 */
public class GroupDefinition {

	String name;
	boolean autoEnum;
	String enumPrefix, enumSuffix;
	/** attributes[0] is the group attribute; empty for NONE */
	String[] attributes;
	SimpleDateFormat dateFormat;

	String label;
	Color color;
	int colorRange;
	int borderWidth;
	Color borderColor;
	Object labelColor;
	int padding;
	Object font;
	Object fontMetrics;
	Object icon;
	Color hoverColor;
	Object flags;
	/** the menu of this level's groups, from the header option menu=&lt;name&gt; */
	Object[] menuItems;
	String[] menuActions;

	GroupDefinition[] subDefs;
	String[] childLabels;
	Color[] childColors;
	boolean[] childElse;
	double[][] childValues;

	public GroupDefinition(String name, int size) {
		this.name = name;
		autoEnum = size == -1;
		reset(Math.max(size, 0));
	}

	/** the look of a root level, from the settings defaults */
	void setDefaults(FastHashtable settings) {
		label = (String) settings.get(Statics.GROUP_LABEL);
		color = (Color) settings.get(Statics.GROUP_COLOR);
		colorRange = ((Integer) settings.get(Statics.GROUP_COLOR_RANGE)).intValue();
		borderWidth = ((Integer) settings.get(Statics.GROUP_BORDER_WIDTH)).intValue();
		borderColor = (Color) settings.get(Statics.GROUP_BORDER_COLOR);
		labelColor = settings.get(Statics.GROUP_LABEL_COLOR);
		padding = ((Integer) settings.get(Statics.GROUP_PADDING)).intValue();
		font = settings.get(Statics.GROUP_FONT);
		hoverColor = (Color) settings.get(Statics.HILIGHT_COLOR);
		flags = settings.get(Statics.GROUP_FLAGS);
	}

	/**
	 * Header options: color=rrggbb, and menu=&lt;name&gt; for the menu of this level's groups, whose
	 * items and actions are the parameters tm.menu.&lt;name&gt;.items and tm.menu.&lt;name&gt;.actions.
	 */
	void setOptions(String opts, FieldApplet applet, GroupDefinitionInterface gen) throws Exception {
		Color c = parseColor(opts);
		if (c != null) color = c;
		String[] o = Statics.parseStrings(opts, ",");
		for (int i = 0; i < o.length; i++)
			if (o[i].startsWith("menu=")) {
				String menu = "tm.menu." + o[i].substring(5).trim();
				menuItems = gen.parseMenuItems(applet.getParameter(menu + ".items"), applet);
				menuActions = gen.parseMenuActions(applet.getParameter(menu + ".actions"));
			}
	}

	private static Color parseColor(String opts) {
		String[] o = Statics.parseStrings(opts, ",");
		Color c = null;
		for (int i = 0; i < o.length; i++)
			if (o[i].startsWith("color=")) c = new Color(Integer.parseInt(o[i].substring(6).trim(), 16));
		return c;
	}

	void setCompareVals(String attrSpec, FieldApplet applet) throws Exception {
		attrSpec = attrSpec.trim();
		attributes = attrSpec.equalsIgnoreCase("NONE") ? new String[0] : new String[] {attrSpec};
	}

	void setDateFormat(SimpleDateFormat format) {
		dateFormat = format;
	}

	void addDefinition(int index, GroupDefinition subDef, String childDef, FieldApplet applet) throws Exception {
		String[] parts = childDef.split(";", -1);
		subDefs[index] = subDef;
		childLabels[index] = parts[0].trim();
		childColors[index] = parts.length > 1 ? parseColor(parts[1]) : null;
		String op = parts.length > 2 ? parts[2].trim() : "ELSE";
		childElse[index] = op.equals("ELSE");
		if (!childElse[index] && !op.equals("EQ"))
			throw new Exception("unknown operation '" + op + "'");
		childValues[index] = new double[Math.max(parts.length - 3, 0)];
		for (int i = 3; i < parts.length; i++)
			childValues[index][i - 3] = toValue(parts[i].trim(), applet);
	}

	/** a compare value as the cells hold it; NaN never matches */
	private double toValue(String s, FieldApplet applet) throws Exception {
		DataTypeInterface type = attributes.length == 0 ? null : applet.getDataType(attributes[0]);
		if (type != null && type.getEnumerations() != null) {
			Number n = type.getEnumerationMapping(s);
			return n == null ? Double.NaN : n.doubleValue();
		}
		if (dateFormat != null) {
			Date d = dateFormat.parse(s, new ParsePosition(0));
			if (d == null) throw new Exception("not a date: " + s);
			return Statics.toJulianDate(d);
		}
		return Double.parseDouble(s);
	}

	void reset(int size) {
		subDefs = new GroupDefinition[size];
		childLabels = new String[size];
		childColors = new Color[size];
		childElse = new boolean[size];
		childValues = new double[size][];
	}

	/** adds a child group to node for each child definition, recursively; returns the compare attributes */
	String[] buildGroupLevel(GroupNode node, FieldApplet applet, FastHashtable groupLevels) throws Exception {
		int attrIdx = attributes.length == 0 ? -1 : applet.getValueIndex(attributes[0]);
		for (int i = 0; i < childLabels.length; i++) {
			FastHashtable labelVals = new FastHashtable(3);
			labelVals.put("TITLE", childLabels[i]);
			Color c = childColors[i] != null ? childColors[i]
				: subDefs[i] != null && subDefs[i].color != null ? subDefs[i].color : node.groupColor;
			GroupNode child = new GroupNode(applet.treeData, labelVals, null, menuItems, menuActions, c, 0,
				node.borderWidth, node.borderColor, node.labelColor, node.padding, node.font, null, 0,
				node.hoverColor, null);
			child.matchElse = childElse[i];
			child.matchValues = childValues[i];
			child.autoGroup = autoEnum;
			child.values = new double[applet.treeData.valueNames.length];
			for (int v = 0; v < child.values.length; v++) child.values[v] = node.getValue(v);
			if (attrIdx >= 0 && !child.matchElse && child.matchValues.length == 1)
				child.values[attrIdx] = child.matchValues[0];
			child.displayParent = node;
			node.addChild(child);
			if (subDefs[i] != null) {
				if (subDefs[i].autoEnum) AdvancedGroupGenerator.buildAutoEnumGroup(subDefs[i], applet);
				child.compareValues = subDefs[i].buildGroupLevel(child, applet, groupLevels);
			}
		}
		return attributes;
	}

	/** is a cell with these values of the parent's compare attributes in the group */
	static boolean isInGroup(double[] atnVals, GroupNode groupNode) {
		if (groupNode.matchElse) return true;
		for (int i = 0; i < groupNode.matchValues.length; i++)
			if (atnVals[0] == groupNode.matchValues[i]) return true;
		return false;
	}
}
