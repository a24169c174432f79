package fenrevel;

import app.event.ChangeFilterEvent;
import app.event.HCComponent;
import app.event.HCEvent;
import app.event.RedrawTreemapEvent;
import app.spec.BaseSpec;
import app.spec.ColorOptions;
import app.spec.NamedEntry;
import ext.json.JsonArray;
import ext.json.JsonObject;
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import postoffice.ChangeCategoryMessage;
import postoffice.FieldInitializedMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import postoffice.PostOfficeEvent;
import subscriptions.SubscriptionManager;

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
 * <li>applet.ID, applet.group: as for the support applets</li>
 * </ul>
 */
public class FieldApplet extends Applet implements HoneycombApplet, HCDataInterface {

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
	Color fallbackColor = Color.gray;
	Font cellFont = new Font("SansSerif", Font.PLAIN, 10);

	HCComponent hcComponent = new HCComponent();
	SubscriptionManager subscriptionManager = new SubscriptionManager(hcComponent, this);
	String appletGroup = "$#*!";
	String mouseOverCellId;
	double lastSelectedCellId = Double.NEGATIVE_INFINITY;
	Node currentNode, previousNode;
	boolean ready, started;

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
		settings.put(Statics.EVENT_CODE_327, new Color(0x303030));
		settings.put(Statics.EVENT_CODE_325, Integer.valueOf(0));
		settings.put(Statics.EVENT_CODE_326, Integer.valueOf(1));
		settings.put(Statics.EVENT_CODE_328, Color.black);
		settings.put(Statics.EVENT_CODE_314, Color.white);
		settings.put(Statics.EVENT_CODE_315, Integer.valueOf(2));
		settings.put(Statics.EVENT_CODE_320, Integer.valueOf(11));
		settings.put(Statics.EVENT_CODE_368, Color.yellow);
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
			PostOffice.post(new FieldInitializedMessage(this), appletGroup);
		}
		started = true;
	}

	public void destroy() {
		PostOffice.unsubscribe(this);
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
		for (Node p = n; p != null; p = p.parent)
			if (p == displayRoot) return true;
		return false;
	}

	private JsonArray ids(NodeInterface[] nodes) {
		JsonArray a = new JsonArray();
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
		throw new UnsupportedOperationException("getNodeImagePath");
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

	public JsonArray getAllCellIds() {
		return ids(getLeafArray());
	}

	public JsonArray getVisibleCellIds() {
		return ids(visibleArray());
	}

	/** the cells of the group with this id */
	public JsonArray getGroupCellIds(int groupId) {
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

	public JsonArray getTrackedCellIds() {
		return ids(getTrackedLeaves());
	}

	public JsonArray getVisibleTrackedCellIds() {
		return ids(visibleOnly(getTrackedLeaves()));
	}

	public JsonArray getModifiedCellIds() {
		return ids(getModifiedLeaves());
	}

	public JsonArray getVisibleModifiedCellIds() {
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

	public void setLastSelectedCell(double cellId) {
		lastSelectedCellId = cellId;
	}

	// ---- bridge: cell and group data -------------------------------------------------------

	public JsonObject getCellMetaData(int cellId) {
		Node n = cell(cellId);
		JsonObject o = new JsonObject();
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
		JsonObject o = new JsonObject();
		String[][] names = {treeData.valueNames, treeData.optionalNames};
		for (int k = 0; k < 2; k++)
			for (int i = 0; i < names[k].length; i++) {
				String s = treeData.getText(n, names[k][i]);
				if (s != null) o.put(names[k][i], s);
			}
		return o.toString();
	}

	/** the text, label or number of an attribute, null when the cell has none */
	public String getCellDataforAttr(int cellId, String attr) {
		return treeData.getText(cell(cellId), attr);
	}

	/** the value of a numeric attribute; NEGATIVE_INFINITY when missing */
	public double getCellValueforAttr(int cellId, String attr) {
		return cell(cellId).getValue(attr);
	}

	public String getGroupDataforAttr(int x, int y, String attr) {
		GroupNode g = groupAt(x, y);
		return g == null ? null : treeData.getText(g, attr);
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

	public boolean updateCellData(int cellId, String attr, String newValue) {
		throw new UnsupportedOperationException("updateCellData");
	}

	public void clearModifiedCell(int cellId) {
		throw new UnsupportedOperationException("clearModifiedCell");
	}

	public void clearVisibleModifiedCells() {
		throw new UnsupportedOperationException("clearVisibleModifiedCells");
	}

	public void clearAllModifiedCells() {
		throw new UnsupportedOperationException("clearAllModifiedCells");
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
	public String getEnumerations(JsonObject constraint) {
		HashMap map = new HashMap();
		JsonObject c = constraint.has("constraint") ? constraint.getJsonObject("constraint") : new JsonObject();
		for (Iterator i = c.keys(); i.hasNext(); ) {
			String attr = (String) i.next();
			Object sel = c.get(attr);
			Vector v = new Vector();
			if (sel instanceof JsonArray)
				for (int k = 0; k < ((JsonArray) sel).length(); k++) v.addElement(((JsonArray) sel).getString(k));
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

	public void removeFilter(String group, String component) {
		throw new UnsupportedOperationException("removeFilter");
	}

	public void removeFilterGroup(String group) {
		throw new UnsupportedOperationException("removeFilterGroup");
	}

	public void removeAllFilters() {
		throw new UnsupportedOperationException("removeAllFilters");
	}

	public void removeIndicator(String group, String component) {
		throw new UnsupportedOperationException("removeIndicator");
	}

	public void removeIndicatorGroup(String group) {
		throw new UnsupportedOperationException("removeIndicatorGroup");
	}

	public void removeAllIndicators() {
		throw new UnsupportedOperationException("removeAllIndicators");
	}

	public void removeTransparencyFilter(String group, String component) {
		throw new UnsupportedOperationException("removeTransparencyFilter");
	}

	public void removeTransparencyFilterGroup(String group) {
		throw new UnsupportedOperationException("removeTransparencyFilterGroup");
	}

	public void removeAllTransparencyFilters() {
		throw new UnsupportedOperationException("removeAllTransparencyFilters");
	}

	public boolean applyKeyValue(String key, String value) {
		throw new UnsupportedOperationException("applyKeyValue");
	}

	public boolean applyNamedEntry(String key, NamedEntry entry) {
		throw new UnsupportedOperationException("applyNamedEntry");
	}

	public boolean storeSpec(String key, BaseSpec spec) {
		throw new UnsupportedOperationException("storeSpec");
	}

	public FastHashtable specTable(String key) {
		throw new UnsupportedOperationException("specTable");
	}

	public void resetComputationalAttributes() {
		throw new UnsupportedOperationException("resetComputationalAttributes");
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
			c.init(def, points, (Color) settings.get(Statics.EVENT_CODE_327), fallbackColor, colorblind);
			c.setEnumerationValues(getDataType(attr));
			nodeColor = c;
			colorAttr = attr;
			colorCells(def.indexOf("^o") > 0);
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
		colorCells(false);
		redrawTreemap(false);
		return true;
	}

	/** lays out again if asked, repaints and tells the subscribers the visible and total counts */
	public void redrawTreemap(boolean recomputeLayout) {
		if (recomputeLayout || !laidOut.equals(new Rectangle(getSize()))) layoutField();
		if (nodeColor != null && root != null) colorGroup(root, getValueIndex(colorAttr));
		buffer = null;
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
		Node[] items = new Node[g.children.size()];
		g.children.copyInto(items);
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
			Color c = n.color != null ? n.color : fallbackColor;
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
		}
	}

	private static Color contrast(Color c) {
		return c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114 > 128000 ? Color.black : Color.white;
	}

	public Image makeImage(int width, int height) {
		return createImage(width, height);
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
			lastSelectedCellId == Double.NEGATIVE_INFINITY ? null : Double.toString(lastSelectedCellId), null};
	}

	public String[] setState(Object[] state) {
		throw new UnsupportedOperationException("setState");
	}

	public String[] setJSState(String json) {
		throw new UnsupportedOperationException("setJSState");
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
		throw new UnsupportedOperationException("trackCell");
	}

	public void untrackCell(int cellId) {
		throw new UnsupportedOperationException("untrackCell");
	}

	public void trackVisibleCells() {
		throw new UnsupportedOperationException("trackVisibleCells");
	}

	public void untrackVisibleCells() {
		throw new UnsupportedOperationException("untrackVisibleCells");
	}

	public void untrackAllCells() {
		throw new UnsupportedOperationException("untrackAllCells");
	}

	public void highlightCell(int cellId) {
		throw new UnsupportedOperationException("highlightCell");
	}

	public String handleActiveMenuAction(String name, int dotIdx, String[] params, Node clicked, GroupNode clickedGroup) {
		throw new UnsupportedOperationException("handleActiveMenuAction");
	}
}
