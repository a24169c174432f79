package fenrevel;

/** Builds the group tree of the treemap from named group definitions. */
public interface GroupDefinitionInterface {

	/** groupDefString lists the definition names, separated by '|' */
	void init(String groupDefString, FieldApplet applet, Macro macro) throws Exception;

	void addGroupCell(String cellDef, Node node);

	GroupNode buildGroupTree(String groupName, FieldApplet applet) throws Exception;

	/** the attributes a cell is compared on to find its child group */
	String[] getCompareValues(GroupNode groupNode);

	boolean isInGroup(double[] atnVals, GroupNode groupNode);

	String[] parseMenuActions(String action);

	/** {String[] items, Image icon, Color[2] colors, Image hoverIcon} */
	Object[] parseMenuItems(String str, FieldApplet applet) throws Exception;
}
