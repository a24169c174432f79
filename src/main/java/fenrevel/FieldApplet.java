package fenrevel;

import app.event.ChangeFilterEvent;
import app.event.HCComponent;
import app.event.HCEvent;
import app.event.MouseClickOpenMenuEvent;
import app.event.MouseDownOnCellEvent;
import app.event.MouseMotionEvent;
import app.event.MouseOverCellEvent;
import app.event.MouseOverGroupEvent;
import app.event.RedrawTreemapEvent;
import app.event.ZoomEvent;
import app.event.TrackEvent;
import app.spec.BaseSpec;
import app.spec.ColorOptions;
import app.spec.NamedEntry;
import org.json.JSONArray;
import org.json.JSONObject;
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import postoffice.ChangeCategoryMessage;
import postoffice.FieldInitializedMessage;
import postoffice.FilterMessage;
import postoffice.HCDataMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.MouseOverStateMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.PostOfficeEvent;
import postoffice.SetIndicatorMessage;
import postoffice.TransparencyFilterMessage;
import subscriptions.SubscriptionManager;
import welvetro.BasicWelveTro;
import welvetro.MarkupParser;

/**
 * The treemap view of a data set. Parameters:
 * <ul>
 * <li>tm.data.file: the tab-separated data file, relative to the document base (see TreeMapData)</li>
 * <li>tm.groups: the group definitions offered, "a|b"; the first is shown. Each is a
 * tm.group.&lt;name&gt; parameter read by AdvancedGroupGenerator.</li>
 * <li>tm.sizes: the numeric attributes cells may be sized by, "a|b"; the first is used</li>
 * <li>tm.colors: the colourings offered, "a|b"; the first is used. tm.color.&lt;name&gt; =
 * "&lt;attribute&gt;^&lt;NodeColorInterface class&gt;[^o][^s]|&lt;colour points&gt;"</li>
 * <li>tm.celltexts: the cell texts offered, "a|b"; the first is shown. tm.celltext.&lt;name&gt; =
 * a template such as "{TITLE}"</li>
 * <li>tm.hilight: the HilightDrawer class that hilights the selected cell, BasicHilight (the default)
 * or ButtonHilight</li>
 * <li>applet.ID, applet.group: as for the support applets</li>
 * </ul>
 */
public class FieldApplet extends Applet implements HoneycombApplet, HCDataInterface, ImageStripHost {

	FastHashtable settings = new FastHashtable(101);
	TreeMapData treeData;
	ChangeFilterEvent changeFilterEvent;

	GroupDefinitionInterface groupGen;
	GroupNode root;
	GroupNode displayRoot;
	String groupName, sizeName, colorName, celltextName;
	String celltext;
	NodeColorInterface nodeColor;
	String colorAttr;
	/** the ^o flag of the colouring: its range is computed on the values, not their log */
	boolean colorActual;
	Color fallbackColor = Color.gray;
	Font cellFont = new Font("SansSerif", Font.PLAIN, 10);

	HCComponent hcComponent = new HCComponent();
	SubscriptionManager subscriptionManager = new SubscriptionManager(hcComponent, this);
	String appletGroup = "$#*!";
	String mouseOverCellId;
	double lastSelectedCellId = Double.NEGATIVE_INFINITY;
	Node currentNode, previousNode;
	boolean ready, started;
	/** the mark of tracked cells */
	Color trackColor = Color.yellow;
	/** true from "start_state" or "initial_state" until the state or "continue" comes: redraws wait */
	boolean holding;
	/** the page's state text kept with the field's (slot 5 of getState) */
	String jsState;

	Image buffer;
	Rectangle laidOut = new Rectangle();

	/**
	 * The parameter paramName of applet a, or dflt when it is absent or belongs to a later
	 * version (sinceVersion) than the page's HCVersion.
	 */
	public static String parseVersion(int[] hcVersion, double sinceVersion, String paramName, String dflt, Applet a) {
		if (hcVersion != null && !VersionUtil.isAtLeast(hcVersion, VersionUtil.parse(Double.toString(sinceVersion))))
			return dflt;
		String s = a.getParameter(paramName);
		return s != null ? s : dflt;
	}

	public String getAppletInfo() {
		return "FieldApplet " + BuildInfo.VERSION_ID + " " + BuildInfo.BUILD_DATE;
	}

	public void init() {
		settings.put(Statics.FIELDAPPLET, this);
		settings.put(Statics.GROUP_COLOR, new Color(0x303030));
		settings.put(Statics.GROUP_COLOR_RANGE, Integer.valueOf(0));
		settings.put(Statics.GROUP_BORDER_WIDTH, Integer.valueOf(1));
		settings.put(Statics.GROUP_BORDER_COLOR, Color.black);
		settings.put(Statics.GROUP_LABEL_COLOR, Color.white);
		settings.put(Statics.GROUP_PADDING, Integer.valueOf(2));
		settings.put(Statics.GROUP_FONT, Integer.valueOf(11));
		settings.put(Statics.HILIGHT_COLOR, Color.yellow);
		String g = getParameter("applet.group");
		if (g != null) appletGroup = g;
		try {
			if (appletGroup.startsWith("JSObject.")) {
				Object o = netscape.javascript.JSObject.getWindow(this).eval(appletGroup.substring(9));
				appletGroup = o == null ? "$#*!" : o.toString();
			}
			URL url = new URL(getDocumentBase(), getParameter("tm.data.file"));
			InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8");
			try {
				treeData = new TreeMapData(in);
			} finally {
				in.close();
			}
			String groups = getParameter("tm.groups");
			groupGen = new AdvancedGroupGenerator();
			groupGen.init(groups, this, null);
			applyGroupName(first(groups));
			for (int i = 0; i < treeData.leaves.length; i++) treeData.leaves[i].size = 1;
			applySize(first(getParameter("tm.sizes")));
			applyColorName(first(getParameter("tm.colors")));
			applyCelltext(first(getParameter("tm.celltexts")));
			layoutField();
			ready = true;
			setupMouseOver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String first(String list) {
		String[] names = Statics.parseStrings(list, "|");
		return names.length == 0 ? null : names[0];
	}

	public void start() {
		if (ready && !started) {
			PostOffice.subscribe(this, ChangeCategoryMessage.CODE, appletGroup);
			PostOffice.subscribe(this, MouseOverStateMessage.CODE, appletGroup);
			PostOffice.post(new FieldInitializedMessage(this), appletGroup);
			PostOffice.subscribe(this, FilterMessage.CODE | SetIndicatorMessage.CODE | TransparencyFilterMessage.CODE, appletGroup);
			PostOffice.post(new NotifyMessage(this), appletGroup);
		}
		started = true;
	}

	public void destroy() {
		PostOffice.unsubscribe(this);
		if (settings.get(Statics.MO_IMG_STRIP) != null) ((MouseOverImageStrip) settings.get(Statics.MO_IMG_STRIP)).dispose();
	}

	public boolean handleEvent(Event evt) {
		if (evt instanceof PostOfficeEvent) {
			receivePOmessage((HoneycombAppletMessage) evt.arg);
			return true;
		}
		return super.handleEvent(evt);
	}

	void receivePOmessage(HoneycombAppletMessage message) {
		if (message instanceof ChangeCategoryMessage) {
			ChangeCategoryMessage m = (ChangeCategoryMessage) message;
			boolean relayout = m.groupName != null && applyGroupName(m.groupName);
			relayout |= m.sizeName != null && applySize(m.sizeName);
			boolean recolor = m.colorName != null && applyColorName(m.colorName);
			recolor |= m.celltextName != null && applyCelltext(m.celltextName);
			if (relayout || recolor) refreshDisplay(relayout);
		} else if (message instanceof FilterMessage) {
			receiveFilterMessage((FilterMessage) message);
		} else if (message instanceof MouseOverStateMessage) {
			setMouseOverOff(((MouseOverStateMessage) message).mouseOverOff);
		}
	}

	// ---- the data --------------------------------------------------------------------------

	Node cell(int id) {
		for (int i = 0; treeData != null && i < treeData.leaves.length; i++)
			if (treeData.leaves[i].hcNodeId == id) return treeData.leaves[i];
		return null;
	}

	/** the cell of a "12" or "12.0" id, or the group at (x,y) for "GROUP_NODE" */
	Node node(String nodeId, int x, int y) {
		return "GROUP_NODE".equals(nodeId) ? groupAt(x, y) : cell((int) Double.parseDouble(nodeId));
	}

	/** the innermost group whose rectangle holds the pixel */
	GroupNode groupAt(int x, int y) {
		GroupNode g = displayRoot;
		if (g == null || !g.shape.contains(x, y)) return null;
		for (boolean deeper = true; deeper; ) {
			deeper = false;
			for (int i = 0; i < g.children.size(); i++) {
				Node n = (Node) g.children.elementAt(i);
				if (n.isGroup() && n.shape.contains(x, y)) {
					g = (GroupNode) n;
					deeper = true;
					break;
				}
			}
		}
		return g;
	}

	boolean isVisible(Node n) {
		if (!n.isGroup() && !filters.isEmpty() && !passes(filters, n)) return false;
		for (Node p = n; p != null; p = p.parent)
			if (p == displayRoot) return true;
		return false;
	}

	private JSONArray ids(NodeInterface[] nodes) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < nodes.length; i++) a.put(Integer.valueOf(((Node) nodes[i]).hcNodeId));
		return a;
	}

	private NodeInterface[] visibleOnly(NodeInterface[] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++)
			if (isVisible((Node) nodes[i])) v.addElement(nodes[i]);
		NodeInterface[] r = new NodeInterface[v.size()];
		v.copyInto(r);
		return r;
	}

	private NodeInterface[] visibleArray() {
		return visibleOnly(getLeafArray());
	}

	private static String join(String[] s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length; i++) sb.append(i > 0 ? ";" : "").append(s[i]);
		return sb.toString();
	}

	/** the labels of an enumerated attribute held by some of nodes, in enumeration order */
	private String[] enumerationsOf(String attr, NodeInterface[] nodes, HashMap constraints) {
		DataTypeInterface type = getDataType(attr);
		String[] all = type == null ? null : type.getEnumerations();
		if (all == null) return null;
		boolean[] present = new boolean[all.length];
		int count = 0;
		for (int n = 0; n < nodes.length; n++) {
			if (!matches(nodes[n], constraints)) continue;
			double v = nodes[n].getValue(attr);
			if (v >= 0 && v < all.length && !present[(int) v]) {
				present[(int) v] = true;
				count++;
			}
		}
		String[] r = new String[count];
		for (int i = 0, j = 0; i < all.length; i++)
			if (present[i]) r[j++] = all[i];
		return r;
	}

	/** does the node hold, for every constrained attribute, one of the selected values */
	private boolean matches(NodeInterface node, HashMap constraints) {
		if (constraints == null) return true;
		for (Iterator i = constraints.keySet().iterator(); i.hasNext(); ) {
			String attr = (String) i.next();
			Object sel = constraints.get(attr);
			String text = treeData.getText(node, attr);
			if (sel instanceof Collection ? !((Collection) sel).contains(text) : !String.valueOf(sel).equals(text))
				return false;
		}
		return true;
	}

	// ---- HCDataInterface -------------------------------------------------------------------

	public Object getParam(Object key) {
		return settings.get(key);
	}

	public int getValueIndex(String name) {
		return treeData.getDataValueIndex(name, null);
	}

	public DataTypeInterface getDataType(String attr) {
		return treeData.getDataType(attr);
	}

	public String[] getEnumerations(String attr, HashMap constraints) {
		return enumerationsOf(attr, getLeafArray(), constraints);
	}

	public String[] getVisibleEnumerations(String attr) {
		return enumerationsOf(attr, visibleArray(), null);
	}

	public Vector getVisibleLeaves() {
		NodeInterface[] v = visibleArray();
		if (v.length == treeData.leaves.length) return null;
		Vector r = new Vector();
		for (int i = 0; i < v.length; i++) r.addElement(v[i]);
		return r;
	}

	public NodeInterface[] getLeafArray() {
		NodeInterface[] r = new NodeInterface[treeData.leaves.length];
		System.arraycopy(treeData.leaves, 0, r, 0, r.length);
		return r;
	}

	public NodeInterface getDisplayRoot() {
		return displayRoot;
	}

	public NodeInterface[] getTrackedLeaves() {
		Vector v = new Vector();
		for (int i = 0; i < treeData.leaves.length; i++)
			if (treeData.leaves[i].isTracked()) v.addElement(treeData.leaves[i]);
		NodeInterface[] r = new NodeInterface[v.size()];
		v.copyInto(r);
		return r;
	}

	public NodeInterface[] getModifiedLeaves() {
		Vector v = new Vector();
		for (int i = 0; i < treeData.leaves.length; i++)
			if (treeData.leaves[i].isModified()) v.addElement(treeData.leaves[i]);
		NodeInterface[] r = new NodeInterface[v.size()];
		v.copyInto(r);
		return r;
	}

	public String[] getValueNames() {
		return treeData.valueNames;
	}

	public String[] getOptionalNames() {
		return treeData.optionalNames;
	}

	public String getNodeImagePath(int imgIndex) {
		return (String) ((MouseOverImageStrip) settings.get(Statics.MO_IMG_STRIP)).sourceNames.elementAt(imgIndex);
	}

	public NodeInterface getCurrentNode() {
		return currentNode;
	}

	public NodeInterface getPreviousNode() {
		return previousNode;
	}

	// ---- bridge: subscriptions -------------------------------------------------------------

	public HCComponent getHCComponent() {
		return hcComponent;
	}

	public String subscribe(String eventName, String callback) {
		return subscriptionManager.subscribe(eventName, callback);
	}

	public String subscribe(String frame, String eventName, String callback) {
		return subscriptionManager.subscribeWithFrame(frame, eventName, callback);
	}

	public void unsubscribe(String id) {
		subscriptionManager.unsubscribe(id);
	}

	public void unsubscribeAll() {
		subscriptionManager.unsubscribeAll();
	}

	public void setMouseOverCellId(String id) {
		mouseOverCellId = id;
	}

	public String getMouseOverCellId() {
		return mouseOverCellId;
	}

	// ---- bridge: cell ids and counts -------------------------------------------------------

	public JSONArray getAllCellIds() {
		return ids(getLeafArray());
	}

	public JSONArray getVisibleCellIds() {
		return ids(visibleArray());
	}

	/** the cells of the group with this id */
	public JSONArray getGroupCellIds(int groupId) {
		Vector v = new Vector();
		for (int i = 0; i < treeData.leaves.length; i++)
			for (Node p = treeData.leaves[i].parent; p != null; p = p.parent)
				if (p.hcNodeId == groupId) {
					v.addElement(treeData.leaves[i]);
					break;
				}
		NodeInterface[] r = new NodeInterface[v.size()];
		v.copyInto(r);
		return ids(r);
	}

	public JSONArray getTrackedCellIds() {
		return ids(getTrackedLeaves());
	}

	public JSONArray getVisibleTrackedCellIds() {
		return ids(visibleOnly(getTrackedLeaves()));
	}

	public JSONArray getModifiedCellIds() {
		return ids(getModifiedLeaves());
	}

	public JSONArray getVisibleModifiedCellIds() {
		return ids(visibleOnly(getModifiedLeaves()));
	}

	public int countAllCells() {
		return treeData.leaves.length;
	}

	public int countVisibleCells() {
		return visibleArray().length;
	}

	public String getPreviousNodeId() {
		return previousNode == null ? null : Integer.toString(previousNode.hcNodeId);
	}

	public double getLastSelectedCellId() {
		return lastSelectedCellId;
	}

	/** selects the cell: it is hilighted and becomes the previous (locked) node of the mouse-over box */
	public void setLastSelectedCell(double cellId) {
		lastSelectedCellId = cellId;
		previousNode = cell((int) cellId);
		highlightCell((int) cellId);
		if (started) PostOffice.post(new HCDataMessage(this), appletGroup);
	}

	// ---- bridge: cell and group data -------------------------------------------------------

	public JSONObject getCellMetaData(int cellId) {
		Node n = cell(cellId);
		JSONObject o = new JSONObject();
		o.put("id", n.hcNodeId);
		o.put("title", String.valueOf(n.getData("TITLE")));
		if (n.parent != null) {
			o.put("groupId", n.parent.hcNodeId);
			o.put("group", String.valueOf(n.parent.getData("TITLE")));
		}
		o.put("visible", isVisible(n));
		o.put("tracked", n.isTracked());
		o.put("modified", n.isModified());
		return o;
	}

	/** every attribute of the cell as a JSON object of texts */
	public String getCellData(int cellId) {
		Node n = cell(cellId);
		JSONObject o = new JSONObject();
		String[][] names = {treeData.valueNames, treeData.optionalNames};
		for (int k = 0; k < 2; k++)
			for (int i = 0; i < names[k].length; i++) {
				String s = treeData.getText(n, names[k][i]);
				if (s != null) o.put(names[k][i], s);
			}
		return o.toString();
	}

	/** the text, label or number of an attribute, null when the cell has none; a picture's source for an "img" attribute */
	public String getCellDataforAttr(int cellId, String attr) {
		Object img = attr.startsWith("img") ? cell(cellId).getData(attr) : null;
		return img instanceof Integer ? getNodeImagePath(((Integer) img).intValue()) : dataText(cell(cellId), attr);
	}

	/** getText, but a date as its number, which the mouse-over box's date and age tags format */
	private String dataText(Node n, String attr) {
		DataTypeInterface t = getDataType(attr);
		double v = t != null && t.getType() == TreeMapData.DATE ? n.getValue(attr) : Double.NEGATIVE_INFINITY;
		return v != Double.NEGATIVE_INFINITY ? Double.toString(v) : treeData.getText(n, attr);
	}

	/** the value of a numeric attribute; NEGATIVE_INFINITY when missing */
	public double getCellValueforAttr(int cellId, String attr) {
		return cell(cellId).getValue(attr);
	}

	public String getGroupDataforAttr(int x, int y, String attr) {
		GroupNode g = groupAt(x, y);
		return g == null ? null : dataText(g, attr);
	}

	public Rectangle getNodeShape(String nodeId, int x, int y) {
		return node(nodeId, x, y).getShape();
	}

	public boolean isEnumerated(String nodeId, int x, int y, String attr) {
		DataTypeInterface type = getDataType(attr);
		return node(nodeId, x, y) != null && type != null && type.getEnumerations() != null;
	}

	public Number getEnumerationMapping(String nodeId, int x, int y, String attr) {
		Node n = node(nodeId, x, y);
		double v = n == null ? Double.NEGATIVE_INFINITY : n.getValue(attr);
		return v == Double.NEGATIVE_INFINITY || !isEnumerated(nodeId, x, y, attr) ? null : Integer.valueOf((int) v);
	}

	public boolean hasDataType(String attr, int x, int y) {
		GroupNode g = groupAt(x, y);
		return g != null && treeData.getText(g, attr) != null;
	}

	/**
	 * Sets an attribute of a cell from text (a number, a date in the attribute's format, a label or
	 * a text), marks the cell modified and redraws; false for an unknown cell or attribute or a
	 * value of the wrong form.
	 */
	public boolean updateCellData(int cellId, String attr, String newValue) {
		Node n = cell(cellId);
		TreeMapData.AttributeType t = (TreeMapData.AttributeType) getDataType(attr);
		if (n == null || t == null || newValue == null) return false;
		String s = newValue.trim();
		try {
			if (t.type != TreeMapData.TEXT) n.setValue(attr, t.parse(s));
		} catch (IOException e) {
			return false;
		}
		if (t.type == TreeMapData.TEXT || t.type == TreeMapData.ENUM) {
			if (s.length() > 0) n.putData(attr, s);
			else n.removeData(attr);
		}
		n.putData("_MODIFIED_FLAG", "true");
		applySize(sizeName);
		if (nodeColor != null) colorCells(colorActual);
		redrawTreemap(true);
		if (t.type == TreeMapData.ENUM && started) PostOffice.post(new NotifyMessage(this), appletGroup);
		return true;
	}

	public void clearModifiedCell(int cellId) {
		Node n = cell(cellId);
		if (n != null) n.removeData("_MODIFIED_FLAG");
	}

	public void clearVisibleModifiedCells() {
		NodeInterface[] m = visibleOnly(getModifiedLeaves());
		for (int i = 0; i < m.length; i++) ((Node) m[i]).removeData("_MODIFIED_FLAG");
	}

	public void clearAllModifiedCells() {
		for (int i = 0; i < treeData.leaves.length; i++) treeData.leaves[i].removeData("_MODIFIED_FLAG");
	}

	// ---- bridge: attribute metadata --------------------------------------------------------

	private static final String[] TYPE_NAMES = {"number", "date", "enum", "text"};

	/** number, date, enum or text; null for an unknown attribute */
	public String getAttrType(String attr) {
		DataTypeInterface t = getDataType(attr);
		return t == null ? null : TYPE_NAMES[t.getType()];
	}

	/** "name:type;name:type..." */
	public String getAttrTypes() {
		String[] names = new String[treeData.valueNames.length + treeData.optionalNames.length];
		for (int i = 0; i < names.length; i++) {
			String n = i < treeData.valueNames.length ? treeData.valueNames[i]
				: treeData.optionalNames[i - treeData.valueNames.length];
			names[i] = n + ":" + getAttrType(n);
		}
		return join(names);
	}

	public double[] getMinMaxRanges(String attr) {
		return treeData.getMinMax(attr);
	}

	public String getDefaultEnumerations(String attr) {
		DataTypeInterface t = getDataType(attr);
		return t == null ? null : join(t.getEnumerations());
	}

	public String getEnumerations(String attr) {
		return getDefaultEnumerations(attr);
	}

	/** {"attrName":a,"constraint":{attr:[label,...],...}} gives the labels of a among the cells that match */
	public String getEnumerations(JSONObject constraint) {
		HashMap map = new HashMap();
		JSONObject c = constraint.has("constraint") ? constraint.getJSONObject("constraint") : new JSONObject();
		for (Iterator i = c.keys(); i.hasNext(); ) {
			String attr = (String) i.next();
			Object sel = c.get(attr);
			Vector v = new Vector();
			if (sel instanceof JSONArray)
				for (int k = 0; k < ((JSONArray) sel).length(); k++) v.addElement(((JSONArray) sel).getString(k));
			else v.addElement(String.valueOf(sel));
			map.put(attr, v);
		}
		return join(getEnumerations(constraint.getString("attrName"), map));
	}

	public String getVisibleEnumerations_v2(String attr) {
		return join(getVisibleEnumerations(attr));
	}

	// ---- filters, indicators, transparency -------------------------------------------------

	public void applyControlSpec(String xml) {
		new ControlSpecHandler(this).applySpecXml(xml);
	}

	/**
	 * The filters that hide cells, the indicators and the transparency filters: group -&gt;
	 * component (the control that set it, "appletID;SAEname") -&gt; FilterItem. A cell passes a
	 * kind when, in every group, one component passes.
	 */
	FastHashtable filters = new FastHashtable(), indicators = new FastHashtable(),
		transparencyFilters = new FastHashtable();
	/** the name -&gt; BaseSpec table of each kind, for ControlSpecHandler */
	private final FastHashtable specTables = new FastHashtable();
	/** percent transparency of the cells that fail the transparency filters */
	int transparency = 50;
	private final HashMap indicatorImages = new HashMap();

	/** the filters of one component, with an indicator's image and corner (1-5: TL, TR, CT, BL, BR) */
	static class FilterItem {
		BasicFilter[] filters;
		/** multi-select operator AND: every filter must pass; else (OR) one */
		boolean and;
		Image image;
		int location;

		boolean passes(FieldApplet fa, Node n) {
			for (int i = 0; i < filters.length; i++) {
				String[] names = filters[i].getCompareValues();
				int[] atns = new int[names == null ? 0 : names.length];
				for (int k = 0; k < atns.length; k++) atns[k] = fa.getValueIndex(names[k]);
				if (filters[i].applyFilter(n, atns) != and) return !and;
			}
			return and;
		}
	}

	private FastHashtable filterTable(String kind) {
		return "filter".equals(kind) ? filters : "indicator".equals(kind) ? indicators
			: "transparency".equals(kind) ? transparencyFilters : null;
	}

	/** does the node pass, in every group of the table, one component */
	private boolean passes(FastHashtable table, Node n) {
		for (Enumeration g = table.elements(); g.hasMoreElements(); ) {
			boolean any = false;
			for (Enumeration c = ((FastHashtable) g.nextElement()).elements(); c.hasMoreElements() && !any; )
				any = ((FilterItem) c.nextElement()).passes(this, n);
			if (!any) return false;
		}
		return true;
	}

	/**
	 * Sets the filters of one component of a group of the kind ("filter", "indicator",
	 * "transparency"); no filters remove the component, and a group left empty goes.
	 * False for an unknown kind.
	 */
	boolean setFilterItem(String kind, String group, String component, BasicFilter[] f, String op,
			Image image, int location) {
		FastHashtable table = filterTable(kind);
		if (table == null || group == null) return false;
		Vector v = new Vector();
		for (int i = 0; f != null && i < f.length; i++)
			if (f[i] != null) {
				f[i].setEnumerationValues(this);
				v.addElement(f[i]);
			}
		if (v.isEmpty()) {
			removeFilters(table, group, component, false);
			return true;
		}
		FilterItem item = new FilterItem();
		item.filters = new BasicFilter[v.size()];
		v.copyInto(item.filters);
		item.and = "AND".equalsIgnoreCase(op);
		item.image = image;
		item.location = location;
		synchronized (table) {
			FastHashtable items = (FastHashtable) table.get(group);
			if (items == null) table.put(group, items = new FastHashtable());
			items.put(component, item);
		}
		return true;
	}

	/** removes one component, a whole group (component null) or all (group null); redraws when asked */
	private void removeFilters(FastHashtable table, String group, String component, boolean redraw) {
		synchronized (table) {
			FastHashtable items = group == null ? null : (FastHashtable) table.get(group);
			if (group == null) table.clear();
			else if (component == null) table.remove(group);
			else if (items != null) {
				items.remove(component);
				if (items.isEmpty()) table.remove(group);
			}
		}
		if (redraw) refresh(table == filters);
	}

	/** a support applet's control changed: its filters take effect, and the linked filters and subscribers hear of it */
	private void receiveFilterMessage(FilterMessage m) {
		String component = m.appletID + ";" + m.SAEname;
		String kind = m instanceof SetIndicatorMessage ? "indicator"
			: m instanceof TransparencyFilterMessage ? "transparency" : "filter";
		if (m instanceof TransparencyFilterMessage) transparency = ((TransparencyFilterMessage) m).transparency;
		SetIndicatorMessage im = m instanceof SetIndicatorMessage ? (SetIndicatorMessage) m : null;
		setFilterItem(kind, m.filterGroup, component, (BasicFilter[]) m.filterObject, m.multiSelectOp,
			im == null ? null : im.image, im == null ? 0 : im.location);
		refresh(m.getClass() == FilterMessage.class);
		if (m.getClass() != FilterMessage.class) return;
		HCUpdateMessage u = new HCUpdateMessage(this, 0);
		u.appletID = m.appletID;
		u.SAEname = component;
		PostOffice.post(u, appletGroup);
		changeFilterEvent = new ChangeFilterEvent(hcComponent, HCEvent.TERTIARY_EVENT_2, ChangeFilterEvent.CHANGE_FILTER_COMMAND, component);
		hcComponent.dispatchHCEvent(changeFilterEvent);
	}

	/** the cell's colour, faded when it fails the transparency filters */
	private Color fade(Node n, Color c) {
		if (transparencyFilters.isEmpty() || passes(transparencyFilters, n)) return c;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 * (100 - transparency) / 100);
	}

	/** draws the image of each indicator the cell passes at its corner */
	private void drawIndicators(Graphics g, Node n) {
		Rectangle r = n.shape;
		for (Enumeration e = indicators.elements(); e.hasMoreElements(); )
			for (Enumeration c = ((FastHashtable) e.nextElement()).elements(); c.hasMoreElements(); ) {
				FilterItem item = (FilterItem) c.nextElement();
				int w = item.image == null ? -1 : item.image.getWidth(this), h = w < 0 ? -1 : item.image.getHeight(this);
				if (h < 0 || !item.passes(this, n)) continue;
				int x = item.location == 1 || item.location == 4 ? r.x : item.location == 3 ? r.x + (r.width - w) / 2
					: r.x + r.width - w;
				int y = item.location <= 2 ? r.y : item.location == 3 ? r.y + (r.height - h) / 2 : r.y + r.height - h;
				Graphics ig = g.create(r.x, r.y, r.width, r.height);
				ig.drawImage(item.image, x - r.x, y - r.y, this);
				ig.dispose();
			}
	}

	public void removeFilter(String group, String component) {
		removeFilters(filters, group, component, true);
	}

	public void removeFilterGroup(String group) {
		removeFilters(filters, group, null, true);
	}

	public void removeAllFilters() {
		removeFilters(filters, null, null, true);
	}

	public void removeIndicator(String group, String component) {
		removeFilters(indicators, group, component, true);
	}

	public void removeIndicatorGroup(String group) {
		removeFilters(indicators, group, null, true);
	}

	public void removeAllIndicators() {
		removeFilters(indicators, null, null, true);
	}

	public void removeTransparencyFilter(String group, String component) {
		removeFilters(transparencyFilters, group, component, true);
	}

	public void removeTransparencyFilterGroup(String group) {
		removeFilters(transparencyFilters, group, null, true);
	}

	public void removeAllTransparencyFilters() {
		removeFilters(transparencyFilters, null, null, true);
	}

	/** a key-value pair of a ControlSpec (a FilterSpec gives "filter"), kept in the settings getParam answers */
	public boolean applyKeyValue(String key, String value) {
		if (key == null || value == null) return false;
		settings.put(key, value);
		return true;
	}

	/** a FilterGroupSpec: key is the kind, the entry's name the group, its value the component */
	public boolean applyNamedEntry(String key, NamedEntry entry) {
		Image image = null;
		if (entry.getImagePath() != null) {
			image = (Image) indicatorImages.get(entry.getImagePath());
			if (image == null) indicatorImages.put(entry.getImagePath(), image = loadImage(entry.getImagePath()));
		}
		return setFilterItem(key, entry.getName(), entry.getValue() == null ? "" : entry.getValue(),
			entry.getFilters(), entry.getMultiSelectOp(), image, entry.getImageLocation());
	}

	public boolean storeSpec(String key, BaseSpec spec) {
		FastHashtable t = specTable(key);
		if (t == null || spec.getName() == null) return false;
		t.put(spec.getName(), spec);
		return true;
	}

	/** the name -&gt; BaseSpec table of a kind; null for an unknown kind */
	public FastHashtable specTable(String key) {
		if (filterTable(key) == null) return null;
		synchronized (specTables) {
			FastHashtable t = (FastHashtable) specTables.get(key);
			if (t == null) specTables.put(key, t = new FastHashtable());
			return t;
		}
	}

	/**
	 * Maps the filters' enumeration labels to the data again. No derived attribute
	 * (DynamicDataFunction) is defined in this program, so nothing else is recomputed.
	 */
	public void resetComputationalAttributes() {
		FastHashtable[] tables = {filters, indicators, transparencyFilters};
		for (int t = 0; t < tables.length; t++)
			for (Enumeration g = tables[t].elements(); g.hasMoreElements(); )
				for (Enumeration c = ((FastHashtable) g.nextElement()).elements(); c.hasMoreElements(); ) {
					BasicFilter[] f = ((FilterItem) c.nextElement()).filters;
					for (int i = 0; i < f.length; i++) f[i].setEnumerationValues(this);
				}
	}

	// ---- what the treemap shows ------------------------------------------------------------

	/** a name as the page passes it, possibly JSON-quoted */
	private static String unquote(String s) {
		s = s == null ? null : s.trim();
		return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	public boolean loadGroupData(String data) {
		return applyGroupName(unquote(data));
	}

	public boolean loadSizeData(String data) {
		return applySize(unquote(data));
	}

	public boolean loadColorData(String data) {
		return applyColorName(unquote(data));
	}

	public boolean loadCelltextData(String data) {
		return applyCelltext(unquote(data));
	}

	public void removeCelltext() {
		applyCelltext(null);
		refreshDisplay(false);
	}

	/** groups the cells by the tm.group.&lt;name&gt; definition */
	public boolean applyGroupName(String name) {
		if (name == null) return false;
		GroupNode r;
		// the groups take the ids after the cells' own, so the same grouping always has the same ids
		Node.nextId = treeData.leaves.length;
		try {
			r = groupGen.buildGroupTree(name, this);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		for (int i = 0; i < treeData.leaves.length; i++) {
			treeData.leaves[i].parent = null;
			treeData.leaves[i].shape = new Rectangle();
		}
		for (int i = 0; i < treeData.leaves.length; i++) place(r, treeData.leaves[i]);
		root = displayRoot = r;
		groupName = name;
		return true;
	}

	/** puts the cell into the first matching group of each level; a cell no group takes stays out */
	private void place(GroupNode g, Node n) {
		if (g.children.isEmpty() || !((Node) g.children.elementAt(0)).isGroup()) {
			g.addChild(n);
			return;
		}
		String[] attrs = groupGen.getCompareValues(g);
		double[] vals = new double[attrs == null ? 0 : attrs.length];
		for (int i = 0; i < vals.length; i++) vals[i] = n.getValue(attrs[i]);
		for (int i = 0; i < g.children.size(); i++) {
			GroupNode c = (GroupNode) g.children.elementAt(i);
			if (groupGen.isInGroup(vals, c)) {
				place(c, n);
				return;
			}
		}
	}

	/** sizes the cells by a numeric attribute */
	public boolean applySize(String name) {
		int idx = name == null ? -1 : getValueIndex(name);
		if (idx < 0) return false;
		for (int i = 0; i < treeData.leaves.length; i++)
			treeData.leaves[i].size = Math.max(treeData.leaves[i].getValue(idx), 0);
		sizeName = name;
		return true;
	}

	/** colours by the tm.color.&lt;name&gt; definition */
	public boolean applyColorName(String name) {
		String def = name == null ? null : getParameter("tm.color." + name);
		if (def == null || def.indexOf('|') < 0) return false;
		String[] t = Statics.parseStrings(def.substring(0, def.indexOf('|')), "^");
		if (t.length < 2 || !setColoring(def.substring(0, def.indexOf('|')), t[0], t[1],
				def.substring(def.indexOf('|') + 1), false))
			return false;
		colorName = name;
		return true;
	}

	public boolean applyColorOptions(ColorOptions options) {
		String method = options.getColorMethod() == null ? "NodeColorRange" : options.getColorMethod();
		String def = options.getAttribute() + "^" + method + (options.hasOption("original") ? "^o" : "")
			+ (options.hasOption("stdev") ? "^s" : "");
		if (!setColoring(def, options.getAttribute(), method, options.getColorPoints(),
				"true".equals(options.getColorblind())))
			return false;
		colorName = options.getAttribute();
		return true;
	}

	/** loads the NodeColorInterface class by name and colours the cells with it */
	private boolean setColoring(String def, String attr, String method, String points, boolean colorblind) {
		if (getValueIndex(attr) < 0) return false;
		try {
			NodeColorInterface c = (NodeColorInterface) Class.forName(Statics.PACKAGE_PREFIX + method).newInstance();
			c.init(def, points, (Color) settings.get(Statics.GROUP_COLOR), fallbackColor, colorblind);
			c.setEnumerationValues(getDataType(attr));
			nodeColor = c;
			colorAttr = attr;
			colorActual = def.indexOf("^o") > 0;
			colorCells(colorActual);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** sets the colour of every cell and group from nodeColor */
	private void colorCells(boolean actualValues) {
		int idx = getValueIndex(colorAttr);
		double[] data = treeData.getMinMax(colorAttr);
		if (data == null) data = new double[] {0, 0};
		double sum = 0, sum2 = 0;
		int count = 0;
		for (int i = 0; i < treeData.leaves.length; i++) {
			double v = treeData.leaves[i].getValue(idx);
			if (v == Double.NEGATIVE_INFINITY) continue;
			if (!actualValues) v = TreeMapData.toLog(v);
			sum += v;
			sum2 += v * v;
			count++;
		}
		double mean = count == 0 ? 0 : sum / count;
		double sd = count == 0 ? 0 : Math.sqrt(Math.max(sum2 / count - mean * mean, 0));
		nodeColor.setDataRange(data, new double[] {TreeMapData.toLog(data[0]), TreeMapData.toLog(data[1])},
			new double[] {mean - sd, mean + sd});
		for (int i = 0; i < treeData.leaves.length; i++) {
			double v = treeData.leaves[i].getValue(idx);
			treeData.leaves[i].setColor(nodeColor.getNodeColor(TreeMapData.toLog(v), v));
		}
		if (root != null) colorGroup(root, idx);
	}

	/** colours a group and returns {sum of adjusted values, sum of values, count} of its cells */
	private double[] colorGroup(GroupNode g, int idx) {
		double[] s = new double[3];
		for (int i = 0; i < g.children.size(); i++) {
			Node n = (Node) g.children.elementAt(i);
			double[] c;
			if (n.isGroup()) c = colorGroup((GroupNode) n, idx);
			else {
				double v = n.getValue(idx);
				c = v == Double.NEGATIVE_INFINITY ? new double[3] : new double[] {TreeMapData.toLog(v), v, 1};
			}
			for (int k = 0; k < 3; k++) s[k] += c[k];
		}
		g.setColor(nodeColor.getGroupColor(s[2] == 0 ? Double.NEGATIVE_INFINITY : s[0], s[1], (int) s[2],
			g.groupColor, g.isAutoGroup()));
		return s;
	}

	/** draws the tm.celltext.&lt;name&gt; template (or the text itself as a template) in the cells; null clears */
	public boolean applyCelltext(String name) {
		String t = name == null ? null : getParameter("tm.celltext." + name);
		celltext = t != null ? t : name;
		celltextName = name;
		return true;
	}

	public void refresh(boolean rankChanged) {
		refreshDisplay(rankChanged);
	}

	public void refreshDisplay(boolean relayout) {
		redrawTreemap(relayout);
	}

	public boolean reColorTreemap() {
		if (nodeColor == null) return false;
		colorCells(colorActual);
		redrawTreemap(false);
		return true;
	}

	/** lays out again if asked, repaints and tells the subscribers the visible and total counts */
	public void redrawTreemap(boolean recomputeLayout) {
		if (holding) return;
		if (recomputeLayout || !laidOut.equals(new Rectangle(getSize()))) layoutField();
		if (nodeColor != null && root != null) colorGroup(root, getValueIndex(colorAttr));
		synchronized (this) { // a paint under way finishes first, so its image is not kept over the change
			buffer = null;
		}
		repaint();
		hcComponent.dispatchHCEvent(new RedrawTreemapEvent(hcComponent, HCEvent.SECONDARY_EVENT_3,
			RedrawTreemapEvent.REDRAW_TREEMAP_COMMAND, countVisibleCells(), countAllCells()));
		if (started) PostOffice.post(new HCUpdateMessage(this, 0), appletGroup);
	}

	// ---- layout and painting ---------------------------------------------------------------

	void layoutField() {
		laidOut = new Rectangle(getSize());
		if (displayRoot != null) layoutNode(displayRoot, new Rectangle(laidOut));
	}

	/** the size a node takes in the layout: its visible cells' sizes */
	private double layoutSize(Node n) {
		if (!n.isGroup()) return isVisible(n) ? n.size : 0;
		double s = 0;
		GroupNode g = (GroupNode) n;
		for (int i = 0; i < g.children.size(); i++) s += layoutSize((Node) g.children.elementAt(i));
		return n.size = s;
	}

	private void layoutNode(Node n, Rectangle r) {
		n.shape = r;
		if (!n.isGroup()) return;
		GroupNode g = (GroupNode) n;
		Rectangle in = new Rectangle(r);
		in.grow(-g.borderWidth, -g.borderWidth);
		LabelLayout l = g.labelLayout;
		l.title = g.label != null ? g.label : String.valueOf(g.getData("TITLE"));
		l.font = g.font != null ? g.font : cellFont;
		l.fontMetrics = getFontMetrics(l.font);
		l.maxHeight = l.fontMetrics.getHeight();
		l.maxWidth = in.width;
		l.baseline = l.fontMetrics.getAscent();
		l.visible = in.height > 2 * l.maxHeight && in.width > l.fontMetrics.charWidth('W');
		if (l.visible) {
			in.y += l.maxHeight;
			in.height -= l.maxHeight;
		}
		if (in.width > 2 * g.padding && in.height > 2 * g.padding) in.grow(-g.padding, -g.padding);
		Vector shown = new Vector();
		for (int i = 0; i < g.children.size(); i++) {
			Node c = (Node) g.children.elementAt(i);
			if (c.isGroup() || isVisible(c)) shown.addElement(c);
			else c.shape = new Rectangle(in.x, in.y, 0, 0);
		}
		Node[] items = new Node[shown.size()];
		shown.copyInto(items);
		for (int i = 0; i < items.length; i++) layoutSize(items[i]);
		java.util.Arrays.sort(items, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(((Node) b).size, ((Node) a).size);
			}
		});
		squarify(items, in);
	}

	/** squarified treemap: rows along the shorter side, each row closed when its worst aspect ratio grows */
	private void squarify(Node[] items, Rectangle r) {
		double total = 0;
		for (int i = 0; i < items.length; i++) total += items[i].size;
		double x = r.x, y = r.y, w = Math.max(r.width, 0), h = Math.max(r.height, 0);
		int start = 0;
		while (start < items.length) {
			if (total <= 0 || w * h <= 0) {
				for (int i = start; i < items.length; i++) layoutNode(items[i], new Rectangle(r.x, r.y, 0, 0));
				return;
			}
			double scale = w * h / total, side = Math.min(w, h), rowSum = 0, worst = Double.MAX_VALUE;
			int end = start;
			while (end < items.length) {
				double s = rowSum + items[end].size, thick = s * scale / side, ratio = 0;
				for (int i = start; i <= end; i++) {
					double len = items[i].size * scale / thick;
					ratio = Math.max(ratio, Math.max(thick / len, len / thick));
				}
				if (end > start && ratio > worst) break;
				worst = ratio;
				rowSum = s;
				end++;
			}
			double thick = rowSum * scale / side, off = 0;
			for (int i = start; i < end; i++) {
				double len = rowSum == 0 ? 0 : items[i].size * scale / thick;
				Rectangle c = w >= h ? edges(x, y + off, x + thick, y + off + len) : edges(x + off, y, x + off + len, y + thick);
				layoutNode(items[i], c);
				off += len;
			}
			if (w >= h) {
				x += thick;
				w -= thick;
			} else {
				y += thick;
				h -= thick;
			}
			total -= rowSum;
			start = end;
		}
	}

	private static Rectangle edges(double x0, double y0, double x1, double y1) {
		int ix = (int) Math.round(x0), iy = (int) Math.round(y0);
		return new Rectangle(ix, iy, (int) Math.round(x1) - ix, (int) Math.round(y1) - iy);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public synchronized void paint(Graphics g) {
		Rectangle size = new Rectangle(getSize());
		if (!ready) {
			g.setColor(Color.white);
			g.fillRect(0, 0, size.width, size.height);
			g.setColor(Color.black);
			g.drawString("No data", 10, 20);
			return;
		}
		if (!laidOut.equals(size)) {
			layoutField();
			buffer = null;
		}
		if (buffer == null && size.width > 0 && size.height > 0) {
			Image img = createImage(size.width, size.height);
			Graphics bg = img.getGraphics();
			drawField(bg, size.width, size.height);
			bg.dispose();
			buffer = img;
		}
		if (buffer != null) g.drawImage(buffer, 0, 0, this);
		drawMouseLayer(g);
	}

	void drawField(Graphics g, int width, int height) {
		g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
		if (displayRoot != null) drawNode(g, displayRoot);
	}

	private void drawNode(Graphics g, Node n) {
		Rectangle r = n.shape;
		if (r.width <= 0 || r.height <= 0) return;
		if (n.isGroup()) {
			GroupNode gn = (GroupNode) n;
			g.setColor(gn.borderColor != null ? gn.borderColor : Color.black);
			g.fillRect(r.x, r.y, r.width, r.height);
			Color bg = gn.color != null ? gn.color : gn.groupColor != null ? gn.groupColor : Color.darkGray;
			g.setColor(bg);
			g.fillRect(r.x + gn.borderWidth, r.y + gn.borderWidth, r.width - 2 * gn.borderWidth, r.height - 2 * gn.borderWidth);
			LabelLayout l = gn.labelLayout;
			if (l.visible) {
				Graphics lg = g.create(r.x + gn.borderWidth, r.y + gn.borderWidth, l.maxWidth, l.maxHeight);
				lg.setFont(l.font);
				lg.setColor(gn.labelColor != null ? gn.labelColor : contrast(bg));
				lg.drawString(l.title, 2, l.baseline);
				lg.dispose();
			}
			for (int i = 0; i < gn.children.size(); i++) drawNode(g, (Node) gn.children.elementAt(i));
		} else {
			Color c = fade(n, n.color != null ? n.color : fallbackColor);
			g.setColor(c);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(c.darker());
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			if (celltext != null && r.height > 8 && r.width > 8) {
				Graphics cg = g.create(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
				cg.setFont(cellFont);
				cg.setColor(contrast(c));
				FontMetrics fm = cg.getFontMetrics();
				cg.drawString(Statics.fillData(celltext, this, n), 2, fm.getAscent());
				cg.dispose();
			}
			if (n.isTracked()) drawTrackMark(g, n);
			drawIndicators(g, n);
		}
	}

	private static Color contrast(Color c) {
		return c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114 > 128000 ? Color.black : Color.white;
	}

	// ---- the mouse-over box of the support applets -----------------------------------------

	private static final String[] FONT_STYLES = {"normal", "bold", "italic", "bolditalic"};

	/**
	 * Stores what the mouse-over box of a support applet without field_applet_id reads from this
	 * field, as SupportApplet.loadFonts and setupMouseOver store it for itself: the fonts
	 * (tm.font.*), box width and distance, the colours, side images and layouts of
	 * tm.cell.mo.* and tm.group.mo.*, and the tm.mo.rating.* images; then the image strip.
	 */
	private void setupMouseOver() {
		String[] list = Statics.parseStrings(getParameter("tm.font.list"), ",");
		String[] available = getToolkit().getFontList();
		String family = "SansSerif";
		for (int i = list.length - 1; i >= 0; i--)
			for (int f = 0; f < available.length; f++)
				if (list[i].equalsIgnoreCase(available[f])) family = available[f];
		int size = intParam("tm.font.size.default", 11, 1, 100);
		putFonts("text.font", family, size);
		putFonts("default", family, size);
		String[] names = Statics.parseStrings(getParameter("tm.font.names"), ",");
		for (int i = 0; i < names.length; i++) putFonts(names[i], family, intParam("tm.font.size." + names[i], 11, 1, 100));
		settings.put(Statics.MOVER_DISTANCE, Integer.valueOf(intParam("tm.cell.mo.distance", 10, 0, 20)));
		settings.put(Statics.MOVER_WIDTH, Integer.valueOf(intParam("tm.cell.mo.width", 200, 100, Math.max(getSize().width, 100))));
		String[] colorParams = {"text.color", "bg.color", "edge.color"};
		String[] colorKeys = {"description.text.color.normal", "color.background", "color.windowedge"};
		Color[] colors = {Color.black, Color.gray, Color.lightGray};
		String[] coords = {"cell", "group"};
		Object[] layoutKeys = {Statics.CELL_MOUSEOVER, Statics.GROUP_MOUSEOVER};
		for (int c = 0; c < coords.length; c++) {
			String p = "tm." + coords[c] + ".mo.", key = coords[c] + ".mo.";
			for (int k = 0; k < colorKeys.length; k++) {
				String s = getParameter(p + colorParams[k]);
				settings.put(key + colorKeys[k], s == null ? colors[k] : new Color(Integer.parseInt(s.trim(), 16)));
			}
			for (int k = 0; k < 2; k++) {
				String side = k == 0 ? "image.left" : "image.right", s = getParameter(p + side);
				if (s != null) settings.put(key + side, loadImage(s.trim()));
			}
			String layout = getParameter(p + "layout");
			if (layout != null) {
				sybedex.MouseOverLayout mo = new sybedex.MouseOverLayout(coords[c] + ".", layout.trim(), this);
				mo.setOptions(getParameter(p + "params"));
				settings.put(layoutKeys[c], mo);
			}
		}
		String[] ratings = Statics.parseStrings(getParameter("tm.mo.rating.images_list"), ",");
		for (int i = 0; i < ratings.length; i++) settings.put(ratings[i], loadImage(getParameter("tm.mo.rating." + ratings[i]).trim()));
		setupImageStrip();
	}

	private void putFonts(String prefix, String family, int size) {
		for (int style = 0; style < FONT_STYLES.length; style++)
			settings.put(prefix + "." + FONT_STYLES[style], new Font(family, style, size));
	}

	/** an int parameter held to min..max, def when absent */
	private int intParam(String name, int def, int min, int max) {
		String s = getParameter(name);
		return s == null ? def : Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
	}

	/**
	 * The texts of the "img" attributes are picture sources: each cell's text becomes the index of
	 * its picture in the image strip, which loads the pictures.
	 */
	private void setupImageStrip() {
		FastVector sources = new FastVector();
		for (int a = 0; a < treeData.optionalNames.length; a++) {
			if (!treeData.optionalNames[a].startsWith("img")) continue;
			for (int i = 0; i < treeData.leaves.length; i++) {
				Object src = treeData.leaves[i].getData(treeData.optionalNames[a]);
				if (src == null) continue;
				if (!sources.contains(src)) sources.addElement(src);
				treeData.leaves[i].putData(treeData.optionalNames[a], Integer.valueOf(sources.indexOf(src)));
			}
		}
		if (sources.isEmpty()) return;
		MouseOverImageStrip strip = new MouseOverImageStrip(this, new MediaTracker(this), 1,
			((Integer) settings.get(Statics.MOVER_WIDTH)).intValue(), 1024, null, null);
		settings.put(Statics.MO_IMG_STRIP, strip);
		strip.loadImages(sources);
	}

	/** transparent, so that the box's colour shows behind a picture (MouseOverImageStrip.renderImage) */
	public Image makeImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public Image loadImage(String name) {
		Image img = getImage(getDocumentBase(), name);
		MediaTracker t = new MediaTracker(this);
		t.addImage(img, 0);
		try {
			t.waitForID(0);
		} catch (InterruptedException e) {
		}
		return img;
	}

	/** an image of the mouse-over image strip, added to the strip's tracker under trackerId */
	public Image loadImage(String src, int trackerId, boolean cache) {
		Image img = getImage(getDocumentBase(), src);
		((MouseOverImageStrip) settings.get(Statics.MO_IMG_STRIP)).tracker.addImage(img, trackerId);
		return img;
	}

	public void setStatusMessage(String source, String msg) {
		showStatus(msg == null ? "" : msg);
	}

	/** paints the field, as laid out, into g; scaled to width x height when fitToSize */
	public void exportSVG(Graphics2D g, int width, int height, boolean fitToSize) {
		Rectangle size = new Rectangle(getSize());
		if (fitToSize && size.width > 0 && size.height > 0)
			g.scale((double) width / size.width, (double) height / size.height);
		drawField(g, size.width, size.height);
	}

	// ---- HoneycombApplet and state ---------------------------------------------------------

	/** {display root id, tracked cell ids, size, colour, last selected cell id, js state} */
	public Object[] getState() {
		NodeInterface[] tracked = getTrackedLeaves();
		String[] trackedIds = new String[tracked.length];
		for (int i = 0; i < tracked.length; i++) trackedIds[i] = Integer.toString(((Node) tracked[i]).hcNodeId);
		return new Object[] {displayRoot == null ? null : Integer.toString(displayRoot.hcNodeId), trackedIds,
			sizeName, colorName,
			lastSelectedCellId == Double.NEGATIVE_INFINITY ? null : Double.toString(lastSelectedCellId), jsState};
	}

	/**
	 * "start_state" and "initial_state" hold the drawing until a state or "continue" comes. A state
	 * is {display root id, tracked cell ids, last selected cell id} as the saved-state element sends
	 * it, or the six slots of getState. Returns no messages, or at least two when a part could not be
	 * restored.
	 */
	public String[] setState(Object[] state) {
		if (state == null) return null;
		if (state.length == 1 && ("start_state".equals(state[0]) || "initial_state".equals(state[0]))) {
			holding = true;
			return new String[0];
		}
		Vector msgs = new Vector();
		if (state.length > 2) {
			String id = (String) state[0];
			GroupNode g = id == null || id.length() == 0 ? displayRoot : findGroup(root, (int) Double.parseDouble(id));
			if (g != null) zoom(g, ZoomEvent.ZOOM_TO_COMMAND);
			else msgs.addElement("Display root " + id + " not found");
			String[] tracked = state[1] instanceof String[] ? (String[]) state[1] : new String[0];
			Vector wanted = new Vector();
			for (int i = 0; i < tracked.length; i++) {
				Node n = cell((int) Double.parseDouble(tracked[i]));
				if (n != null) wanted.addElement(n);
				else msgs.addElement("Tracked cell " + tracked[i] + " not found");
			}
			for (int i = 0; i < treeData.leaves.length; i++)
				setTracked(treeData.leaves[i], wanted.contains(treeData.leaves[i]));
			String last = (String) state[state.length > 4 ? 4 : 2];
			setLastSelectedCell(last == null || last.length() == 0 ? Double.NEGATIVE_INFINITY : Double.parseDouble(last));
		}
		if (state.length > 5) {
			if (state[2] != null) applySize((String) state[2]);
			if (state[3] != null) applyColorName((String) state[3]);
			jsState = (String) state[5];
		}
		holding = false;
		redrawTreemap(true);
		if (msgs.size() == 1) msgs.addElement("");
		String[] r = new String[msgs.size()];
		msgs.copyInto(r);
		return r;
	}

	/** the group with this id in the tree under g */
	private static GroupNode findGroup(GroupNode g, int id) {
		if (g == null || g.hcNodeId == id) return g;
		for (int i = 0; i < g.children.size(); i++) {
			Node n = (Node) g.children.elementAt(i);
			GroupNode f = n.isGroup() ? findGroup((GroupNode) n, id) : null;
			if (f != null) return f;
		}
		return null;
	}

	/** keeps the page's state text, which getState returns in slot 5 */
	public String[] setJSState(String json) {
		jsState = json;
		return new String[0];
	}

	public boolean isReady() {
		return ready;
	}

	public String getGroup() {
		return appletGroup;
	}

	public String getID() {
		return getParameter("applet.ID");
	}

	public boolean started() {
		return started;
	}

	public void resizeApplet(int width, int height) {
		setSize(width, height);
		redrawTreemap(true);
	}

	// ---- cells the user marks --------------------------------------------------------------

	public void trackCell(int cellId) {
		setTracked(cell(cellId), true);
		redrawTreemap(false);
	}

	public void untrackCell(int cellId) {
		setTracked(cell(cellId), false);
		redrawTreemap(false);
	}

	public void trackVisibleCells() {
		setTracked(visibleArray(), true);
	}

	public void untrackVisibleCells() {
		setTracked(visibleArray(), false);
	}

	public void untrackAllCells() {
		setTracked(getTrackedLeaves(), false);
	}

	private void setTracked(NodeInterface[] nodes, boolean on) {
		for (int i = 0; i < nodes.length; i++) setTracked((Node) nodes[i], on);
		redrawTreemap(false);
	}

	/** marks a cell tracked (its _TRACK_COL colour) or clears the mark, with a TrackEvent when that changes it */
	private void setTracked(Node n, boolean on) {
		if (n == null || n.isTracked() == on) return;
		if (on) n.putData("_TRACK_COL", trackColor);
		else {
			n.removeData("_TRACK_COL");
			n.removeData("_TRACK_IMG");
		}
		hcComponent.dispatchHCEvent(new TrackEvent(hcComponent, HCEvent.SECONDARY_EVENT_1,
			on ? TrackEvent.TRACK_ON_COMMAND : TrackEvent.TRACK_OFF_COMMAND, n.hcNodeId));
	}

	/** outlines a tracked cell in its _TRACK_COL colour */
	private void drawTrackMark(Graphics g, Node n) {
		Rectangle r = n.shape;
		Object c = n.getData("_TRACK_COL");
		g.setColor(c instanceof Color ? (Color) c : trackColor);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
	}

	/** hilights the cell (none for an unknown id) with the hilight drawer */
	public void highlightCell(int cellId) {
		hilightNode = cell(cellId);
		repaint();
	}

	/**
	 * Runs the {Class.handler(params)} part of a menu action: the public method handler of class
	 * fenrevel.Class, static or on a new instance, taking (FieldApplet, String[] params, Node,
	 * GroupNode) and returning the text that replaces the part.
	 */
	public String handleActiveMenuAction(String name, int dotIdx, String[] params, Node clicked, GroupNode clickedGroup) {
		try {
			Class c = Class.forName(Statics.PACKAGE_PREFIX + name.substring(0, dotIdx));
			Method m = c.getMethod(name.substring(dotIdx + 1),
				new Class[] {FieldApplet.class, String[].class, Node.class, GroupNode.class});
			Object r = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.newInstance(),
				new Object[] {this, params, clicked, clickedGroup});
			return r == null ? "" : r.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// ---- mouse, menus and zoom -------------------------------------------------------------

	/** the drawer named by tm.hilight (a HilightDrawer class, BasicHilight by default) and its cell */
	HilightDrawer hilightDrawer;
	Node hilightNode;
	/** set by MouseOverStateMessage: no mouse-over reports */
	boolean mouseOverOff;
	/** the open menu, its actions, the cell and group it was opened on, and where it is drawn */
	MarkupParser menu;
	String[] menuActions;
	Node menuNode;
	GroupNode menuGroup;
	Rectangle menuBounds;

	/** the visible cell under the pixel, else the innermost group holding it, else null */
	Node nodeAt(int x, int y) {
		GroupNode g = groupAt(x, y);
		for (int i = 0; g != null && i < g.children.size(); i++) {
			Node n = (Node) g.children.elementAt(i);
			if (!n.isGroup() && n.shape.contains(x, y) && isVisible(n)) return n;
		}
		return g;
	}

	public boolean mouseMove(Event evt, int x, int y) {
		if (menu != null) {
			if (menu.mouseMove(x, y)) repaint();
			if (menu.overMenu(x, y)) return true;
		}
		if (mouseOverOff || !ready) return true;
		MouseMotionEvent motion = new MouseMotionEvent(hcComponent, HCEvent.PRIMARY_EVENT_1,
			MouseMotionEvent.MOUSE_MOTION_COMMAND);
		motion.setCoords(x, y);
		hcComponent.dispatchHCEvent(motion);
		mouseOver(nodeAt(x, y), x, y);
		return true;
	}

	public boolean mouseExit(Event evt, int x, int y) {
		if (!mouseOverOff) mouseOver(null, x, y);
		return true;
	}

	/**
	 * When the node under the mouse changed: fires MouseOverCellEvent for a cell or
	 * MouseOverGroupEvent for a group (for none: no group, blank title), and posts HCDataMessage.
	 */
	void mouseOver(Node n, int x, int y) {
		if (n == currentNode) return;
		currentNode = n;
		if (n != null && !n.isGroup()) {
			mouseOverCellId = Double.toString(n.hcNodeId);
			MouseOverCellEvent e = new MouseOverCellEvent(hcComponent, HCEvent.PRIMARY_EVENT_2,
				MouseOverCellEvent.MOUSE_OVER_CELL_COMMAND, n.hcNodeId);
			e.setNode(n);
			e.setCoords(x, y);
			hcComponent.dispatchHCEvent(e);
		} else {
			mouseOverCellId = null;
			MouseOverGroupEvent e = new MouseOverGroupEvent(hcComponent, HCEvent.PRIMARY_EVENT_3,
				MouseOverGroupEvent.MOUSE_OVER_GROUP_COMMAND);
			e.clearCellId();
			e.setGroup((GroupNode) n);
			e.setCoords(x, y);
			hcComponent.dispatchHCEvent(e);
		}
		if (started) PostOffice.post(new HCDataMessage(this), appletGroup);
	}

	/** turns mouse-over reports off (after reporting nothing under the mouse) or on */
	void setMouseOverOff(boolean off) {
		if (off) mouseOver(null, -1, -1);
		mouseOverOff = off;
	}

	public boolean mouseDown(Event evt, int x, int y) {
		Node n = menu != null ? null : nodeAt(x, y);
		if (n != null && !n.isGroup()) {
			MouseDownOnCellEvent e = new MouseDownOnCellEvent(hcComponent, HCEvent.PRIMARY_EVENT_5,
				MouseDownOnCellEvent.MOUSE_DOWN_ON_CELL_COMMAND, n.hcNodeId);
			e.setNode(n);
			hcComponent.dispatchHCEvent(e);
		}
		return true;
	}

	/**
	 * With a menu open: carries out the item clicked and closes the menu. On a cell: selects it,
	 * fires MouseClickOpenMenuEvent and opens its group's menu. On a group outside the cells (its
	 * label or border): zooms into it, or out of it when it is the display root.
	 */
	public boolean mouseUp(Event evt, int x, int y) {
		if (menu != null) {
			int item = menu.hitTest(x, y);
			String action = item >= 0 && menuActions != null && item < menuActions.length ? menuActions[item] : null;
			menu.off();
			menu = null;
			repaint();
			if (action != null) runMenuAction(action, menuNode, menuGroup);
			return true;
		}
		Node n = nodeAt(x, y);
		if (n == null) return true;
		if (n.isGroup()) {
			if (n != displayRoot) zoom((GroupNode) n, ZoomEvent.ZOOM_IN_COMMAND);
			else zoom(displayRoot.parent, ZoomEvent.ZOOM_OUT_COMMAND);
			return true;
		}
		setLastSelectedCell(n.hcNodeId);
		MouseClickOpenMenuEvent e = new MouseClickOpenMenuEvent(hcComponent, HCEvent.PRIMARY_EVENT_4,
			MouseClickOpenMenuEvent.MOUSE_CLICK_ON_CELL_COMMAND, n.hcNodeId);
		e.setNode(n);
		hcComponent.dispatchHCEvent(e);
		openMenu(n, x, y);
		return true;
	}

	/** makes the group the display root, redraws and fires a ZoomEvent with the group's id */
	void zoom(GroupNode g, String command) {
		if (g == null || g == displayRoot) return;
		displayRoot = g;
		currentNode = null;
		redrawTreemap(true);
		hcComponent.dispatchHCEvent(new ZoomEvent(hcComponent, HCEvent.SECONDARY_EVENT_2, command, g.hcNodeId));
	}

	/** opens, at (x,y), the menu of the nearest group of the cell that has one */
	void openMenu(Node n, int x, int y) {
		GroupNode g = n.parent;
		while (g != null && g.menuItems == null) g = g.parent;
		if (g == null) return;
		String[] items = (String[]) g.menuItems[0];
		Object[] defaults = {"text.font.normal", new Font("SansSerif", Font.PLAIN, 11),
			"text.font.bold", new Font("SansSerif", Font.BOLD, 11), "text.font.italic", new Font("SansSerif", Font.ITALIC, 11),
			"text.font.bolditalic", new Font("SansSerif", Font.BOLD | Font.ITALIC, 11),
			"menu.text.color.normal", Color.black, "menu.text.color.highlight", Color.white,
			"menu.text.color.disable1", Color.white, "menu.text.color.disable2", Color.gray,
			"menu.color.highlight", new Color(0x000080), "menu.color.background", Color.lightGray,
			"menu.color.boundary", Color.darkGray};
		for (int i = 0; i < defaults.length; i += 2)
			if (settings.get(defaults[i]) == null) settings.put(defaults[i], defaults[i + 1]);
		FontMetrics fm = getFontMetrics((Font) settings.get("text.font.bold"));
		int width = 0;
		for (int i = 0; i < items.length; i++)
			width = Math.max(width, fm.stringWidth(Statics.fillData(items[i], this, n)) + 8);
		MarkupParser m = new BasicWelveTro();
		m.setData(items);
		Dimension d = m.prepare(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics(), settings, width, n, this);
		menuBounds = new Rectangle(Math.max(0, Math.min(x, getSize().width - d.width)),
			Math.max(0, Math.min(y, getSize().height - d.height)), d.width, d.height);
		menu = m;
		menuActions = g.menuActions;
		menuNode = n;
		menuGroup = g;
		repaint();
	}

	/**
	 * Fills the action's {data}, expands its {Class.handler(...)} parts, turns \ob; and \cb; into
	 * braces, and runs the text: a javascript: call in the page, else a URL shown in a new window.
	 */
	void runMenuAction(String action, Node clicked, GroupNode group) {
		try {
			String s = Statics.expandActiveMenuAction(Statics.fillData(action, this, clicked), this, clicked, group);
			s = Statics.findReplace(Statics.findReplace(s, "\\ob;", "{"), "\\cb;", "}").trim();
			if (s.startsWith("javascript:")) netscape.javascript.JSObject.getWindow(this).eval(s.substring(11));
			else if (s.length() > 0) getAppletContext().showDocument(new URL(getDocumentBase(), s), "_blank");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** the hilight and the open menu, drawn over the field */
	void drawMouseLayer(Graphics g) {
		if (hilightNode != null && isVisible(hilightNode)) {
			if (hilightDrawer == null) {
				String name = getParameter("tm.hilight");
				try {
					hilightDrawer = (HilightDrawer) Class.forName(Statics.PACKAGE_PREFIX
						+ (name == null ? "BasicHilight" : name.trim())).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					hilightDrawer = new BasicHilight();
				}
			}
			hilightDrawer.drawHilight(hilightNode, true, (Color) settings.get(Statics.HILIGHT_COLOR), g, 0, true,
				displayRoot);
		}
		if (menu != null) menu.draw(g, settings, menuBounds.x, menuBounds.y, menuBounds.width);
	}
}
