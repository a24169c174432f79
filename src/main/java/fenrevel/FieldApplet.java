package fenrevel;

import app.event.ChangeFilterEvent;
import app.event.HCComponent;
import app.spec.BaseSpec;
import app.spec.ColorOptions;
import app.spec.NamedEntry;
import ext.json.JsonArray;
import ext.json.JsonObject;
import java.applet.Applet;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Vector;

/** The treemap view of a data set. */
public class FieldApplet extends Applet implements HoneycombApplet, HCDataInterface {

	FastHashtable settings = new FastHashtable(101);
	TreeMapData treeData;
	ChangeFilterEvent changeFilterEvent;

	/** the value of the parameter paramName, null when it is absent */
	public static String parseVersion(int[] hcVersion, double sinceVersion, String paramName, String dflt, Applet a) {
		String s = a.getParameter(paramName);
		return s != null ? s : dflt;
	}

	public String subscribe(String eventName, String callback) {
		throw new UnsupportedOperationException("subscribe");
	}

	public String subscribe(String frame, String eventName, String callback) {
		throw new UnsupportedOperationException("subscribe");
	}

	public void unsubscribe(String id) {
		throw new UnsupportedOperationException("unsubscribe");
	}

	public void unsubscribeAll() {
		throw new UnsupportedOperationException("unsubscribeAll");
	}

	public void setMouseOverCellId(String id) {
		throw new UnsupportedOperationException("setMouseOverCellId");
	}

	public String getMouseOverCellId() {
		throw new UnsupportedOperationException("getMouseOverCellId");
	}

	public JsonArray getAllCellIds() {
		throw new UnsupportedOperationException("getAllCellIds");
	}

	public JsonArray getVisibleCellIds() {
		throw new UnsupportedOperationException("getVisibleCellIds");
	}

	public JsonArray getGroupCellIds(int groupId) {
		throw new UnsupportedOperationException("getGroupCellIds");
	}

	public JsonArray getTrackedCellIds() {
		throw new UnsupportedOperationException("getTrackedCellIds");
	}

	public JsonArray getVisibleTrackedCellIds() {
		throw new UnsupportedOperationException("getVisibleTrackedCellIds");
	}

	public JsonArray getModifiedCellIds() {
		throw new UnsupportedOperationException("getModifiedCellIds");
	}

	public JsonArray getVisibleModifiedCellIds() {
		throw new UnsupportedOperationException("getVisibleModifiedCellIds");
	}

	public int countAllCells() {
		throw new UnsupportedOperationException("countAllCells");
	}

	public int countVisibleCells() {
		throw new UnsupportedOperationException("countVisibleCells");
	}

	public String getPreviousNodeId() {
		throw new UnsupportedOperationException("getPreviousNodeId");
	}

	public double getLastSelectedCellId() {
		throw new UnsupportedOperationException("getLastSelectedCellId");
	}

	public void setLastSelectedCell(double cellId) {
		throw new UnsupportedOperationException("setLastSelectedCell");
	}

	public JsonObject getCellMetaData(int cellId) {
		throw new UnsupportedOperationException("getCellMetaData");
	}

	public String getCellData(int cellId) {
		throw new UnsupportedOperationException("getCellData");
	}

	public String getCellDataforAttr(int cellId, String attr) {
		throw new UnsupportedOperationException("getCellDataforAttr");
	}

	public String getGroupDataforAttr(int x, int y, String attr) {
		throw new UnsupportedOperationException("getGroupDataforAttr");
	}

	public Rectangle getNodeShape(String nodeId, int x, int y) {
		throw new UnsupportedOperationException("getNodeShape");
	}

	public boolean isEnumerated(String nodeId, int x, int y, String attr) {
		throw new UnsupportedOperationException("isEnumerated");
	}

	public Number getEnumerationMapping(String nodeId, int x, int y, String attr) {
		throw new UnsupportedOperationException("getEnumerationMapping");
	}

	public boolean hasDataType(String attr, int x, int y) {
		throw new UnsupportedOperationException("hasDataType");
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

	public String getAttrType(String attr) {
		throw new UnsupportedOperationException("getAttrType");
	}

	public String getAttrTypes() {
		throw new UnsupportedOperationException("getAttrTypes");
	}

	public double[] getMinMaxRanges(String attr) {
		throw new UnsupportedOperationException("getMinMaxRanges");
	}

	public String getDefaultEnumerations(String attr) {
		throw new UnsupportedOperationException("getDefaultEnumerations");
	}

	public String getEnumerations(String attr) {
		throw new UnsupportedOperationException("getEnumerations");
	}

	public String getEnumerations(JsonObject constraint) {
		throw new UnsupportedOperationException("getEnumerations");
	}

	public String getVisibleEnumerations_v2(String attr) {
		throw new UnsupportedOperationException("getVisibleEnumerations_v2");
	}

	public void applyControlSpec(String xml) {
		throw new UnsupportedOperationException("applyControlSpec");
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

	public void removeCelltext() {
		throw new UnsupportedOperationException("removeCelltext");
	}

	public boolean loadGroupData(String data) {
		throw new UnsupportedOperationException("loadGroupData");
	}

	public boolean loadSizeData(String data) {
		throw new UnsupportedOperationException("loadSizeData");
	}

	public boolean loadColorData(String data) {
		throw new UnsupportedOperationException("loadColorData");
	}

	public boolean loadCelltextData(String data) {
		throw new UnsupportedOperationException("loadCelltextData");
	}

	public void refreshDisplay(boolean relayout) {
		throw new UnsupportedOperationException("refreshDisplay");
	}

	public boolean reColorTreemap() {
		throw new UnsupportedOperationException("reColorTreemap");
	}

	public void redrawTreemap(boolean recomputeLayout) {
		throw new UnsupportedOperationException("redrawTreemap");
	}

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

	public Object[] getState() {
		throw new UnsupportedOperationException("getState");
	}

	public String[] setState(Object[] state) {
		throw new UnsupportedOperationException("setState");
	}

	public String[] setJSState(String json) {
		throw new UnsupportedOperationException("setJSState");
	}

	public boolean isReady() {
		throw new UnsupportedOperationException("isReady");
	}

	public String getGroup() {
		throw new UnsupportedOperationException("getGroup");
	}

	public String getID() {
		throw new UnsupportedOperationException("getID");
	}

	public boolean started() {
		throw new UnsupportedOperationException("started");
	}

	public void resizeApplet(int width, int height) {
		throw new UnsupportedOperationException("resizeApplet");
	}

	public void exportSVG(Graphics2D g, int width, int height, boolean fitToSize) {
		throw new UnsupportedOperationException("exportSVG");
	}

	public Image makeImage(int width, int height) {
		throw new UnsupportedOperationException("makeImage");
	}

	public String handleActiveMenuAction(String name, int dotIdx, String[] params, Node clicked, GroupNode clickedGroup) {
		throw new UnsupportedOperationException("handleActiveMenuAction");
	}

	public Image loadImage(String name) {
		throw new UnsupportedOperationException("loadImage");
	}

	public Image loadImage(String name, int trackerId, boolean cache) {
		throw new UnsupportedOperationException("loadImage");
	}

	public void setStatusMessage(String key, String message) {
		throw new UnsupportedOperationException("setStatusMessage");
	}

	public boolean applyGroupName(String name) {
		throw new UnsupportedOperationException("applyGroupName");
	}

	public boolean applySize(String name) {
		throw new UnsupportedOperationException("applySize");
	}

	public boolean applyColorOptions(ColorOptions options) {
		throw new UnsupportedOperationException("applyColorOptions");
	}

	public boolean applyColorName(String name) {
		throw new UnsupportedOperationException("applyColorName");
	}

	public boolean applyCelltext(String celltext) {
		throw new UnsupportedOperationException("applyCelltext");
	}

	public boolean applyKeyValue(String key, String value) {
		throw new UnsupportedOperationException("applyKeyValue");
	}

	public boolean applyNamedEntry(String key, NamedEntry entry) {
		throw new UnsupportedOperationException("applyNamedEntry");
	}

	public void refresh(boolean rankChanged) {
		throw new UnsupportedOperationException("refresh");
	}

	public HCComponent getHCComponent() {
		throw new UnsupportedOperationException("getHCComponent");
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

	public Object getParam(Object key) {
		throw new UnsupportedOperationException("getParam");
	}

	public int getValueIndex(String name) {
		throw new UnsupportedOperationException("getValueIndex");
	}

	public DataTypeInterface getDataType(String attr) {
		throw new UnsupportedOperationException("getDataType");
	}

	public String[] getEnumerations(String attr, HashMap constraints) {
		throw new UnsupportedOperationException("getEnumerations");
	}

	public String[] getVisibleEnumerations(String attr) {
		throw new UnsupportedOperationException("getVisibleEnumerations");
	}

	public Vector getVisibleLeaves() {
		throw new UnsupportedOperationException("getVisibleLeaves");
	}

	public NodeInterface[] getLeafArray() {
		throw new UnsupportedOperationException("getLeafArray");
	}

	public NodeInterface getDisplayRoot() {
		throw new UnsupportedOperationException("getDisplayRoot");
	}

	public NodeInterface[] getTrackedLeaves() {
		throw new UnsupportedOperationException("getTrackedLeaves");
	}

	public NodeInterface[] getModifiedLeaves() {
		throw new UnsupportedOperationException("getModifiedLeaves");
	}

	public String[] getValueNames() {
		throw new UnsupportedOperationException("getValueNames");
	}

	public String[] getOptionalNames() {
		throw new UnsupportedOperationException("getOptionalNames");
	}

	public String getNodeImagePath(int imgIndex) {
		throw new UnsupportedOperationException("getNodeImagePath");
	}

	public NodeInterface getCurrentNode() {
		throw new UnsupportedOperationException("getCurrentNode");
	}

	public NodeInterface getPreviousNode() {
		throw new UnsupportedOperationException("getPreviousNode");
	}

}
