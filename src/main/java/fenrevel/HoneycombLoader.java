/*
 * Hosts a slow-loading applet inside a light loader: a background thread creates the class named
 * by loader.main_class while the loader paints a name, a status line and a growing progress bar,
 * and painting stops once the child's init() has returned. The loader is the child's AppletStub,
 * so the child's parameter lookups go through getParameter, which merges HTML parameters with a
 * properties file and one section of an encrypted parameter file, both read in init(). After
 * loading, the public methods act as a facade: they cast the shared applet field to FieldApplet,
 * SupportApplet or HoneycombApplet, forward the call, and turn the result into a string, JSON text
 * or a primitive. Most of them return a default such as null, "[]", -1 or false when no applet is
 * loaded or the call fails. init() must run before start(), which launches the loading thread;
 * destroy() drops the child, so later facade calls fall back to their defaults.
 */
package fenrevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

//This is a generic loader for Java applets that take a lot of time to load.
//
//This applet draws a progress bar and two lines of text as the applet
//loads.  One line is the name of the applet, specified by the
//'loader.applet_name' Applet Parameter, and the other line is the status
//of the progress -- "Loading ..." or "Error loading applet.".
//
//The Loader also accepts other text as Applet Parameters to be drawn below
//the Applet Name and Status lines.  Other lines of text are specified by the
//parameters 'loader.text.lineN' where N is the between 1 and 20, inclusive.
//Text is only drawn when 'loader.draw_text' is "true".
//
//The color of the background and of the text and progress bar are
//specified by the parameters 'loader.bg.color' and 'loader.text.color'
//respectively, and are defined as hexadecimal RGB values, and should be
//enclosed in quotes, as per HTML conventions.  For example, white is "FFFFFF".
//
//The parameter 'loader.main_class' is used to specify the name of the class
//in package fenrevel of the applet you are loading.
//
//Parameters may also come from a properties file named by
//'applet.properties_file', and from the 'applet.ID' section of an encrypted
//parameter file named by 'applet.encrypted_properties_file'; HTML parameters
//take precedence.

public class HoneycombLoader extends Applet implements AppletStub, Runnable {
    /**
     * Holds the loader.text.line values while init() reads them, then the loader.applet_name
     * value; getName() and the log lines in start, stop and destroy report it.
     */
    String appletName = null;
    Thread loaderThread = null;
    /**
     * Created only when drawText is true; run(), stop() and start() set its done flag when loading
     * ends.
     */
    ProgressTimer progressTimer = null;
    /**
     * Width of the progress bar in pixels; it starts at 0 and grows toward messageWidth through
     * updateStatus().
     */
    double progress = 0;
    Font font;
    String statusText;
    /**
     * Maximum bar width, equal to the pixel width of the "Loading ..." text, or 100 when init()
     * gets no Graphics to measure it.
     */
    int messageWidth = 0;
    /**
     * The loaded child applet; it stays null until run() creates it and again after destroy().
     * Every facade method reads this field.
     */
    Applet applet = null;
    /**
     * Once true, update() draws nothing, so the loader stops painting over the child. stop() also
     * sets it, even when loading never finished.
     */
    boolean appletLoaded = false;
    /**
     * Slots for loader.text.line1 through loader.text.line20; the first null slot ends the list
     * that update() draws.
     */
    String[] textLines = new String[20];
    boolean drawText = false;
    /**
     * Null unless a properties file or a matching encrypted section was read; getParameter falls
     * back to it when no HTML value exists.
     */
    Properties properties = null;
    
    /**
     * Forwards to the child's two-argument subscribe; any failure, including a child that is not a
     * FieldApplet, is logged and gives null.
     */
    public String subscribe(String filterType, String filterData){
        String returnValue = null;
        
        try{
            if(applet!=null){
                returnValue = ((FieldApplet)applet).subscribe(filterType, filterData);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return returnValue;
    }
    
    public void unsubscribe(String id){
        try{
            if(applet!=null){
                ((FieldApplet)applet).unsubscribe(id);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void unsubscribeAll(){
        try{
            if(applet!=null){
                ((FieldApplet)applet).unsubscribeAll();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    /**
     * Before the child is loaded, or when the call throws, the empty array stays in place and the
     * caller gets "[]".
     */
    public String getAllCellIds(){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getAllCellIds();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodes.toString();
    }
    
    public String getVisibleCellIds(){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getVisibleCellIds();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        // Logs the child's ID and the result to standard output on every call, before returning
        // the same JSON text.
        System.out.println("appletID=" + this.getID() + " vis_cells: " + nodes.toString());
        return nodes.toString();
    }
    
    public String getGroupCellIds(int groupId){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getGroupCellIds(groupId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodes.toString();
    }
    
    public String getTrackedCellIds(){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getTrackedCellIds();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodes.toString();
    }
    
    public String getVisibleTrackedCellIds(){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getVisibleTrackedCellIds();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodes.toString();
    }
    
    public String getModifiedCellIds(){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getModifiedCellIds();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodes.toString();
    }
    
    public String getVisibleModifiedCellIds(){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                nodes = ((FieldApplet)applet).getVisibleModifiedCellIds();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodes.toString();
    }
    
    /**
     * Returns "{}" when no child is loaded or the lookup throws; otherwise it returns the child's
     * metadata object as text.
     */
    public String getCellMetaData(int cellId){
        JSONObject json = new JSONObject();
        
        try{
            if(applet!=null){
                json = ((FieldApplet)applet).getCellMetaData(cellId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return json.toString();
    }
    
    /**
     * Checks only for null and catches nothing, so any exception from the cast or the call reaches
     * the caller.
     */
    public String getMouseOverCellId(){
        if(applet == null) return null;
        
        return ((FieldApplet)applet).getMouseOverCellId();
    }
    
    /**
     * The instanceof test already rejects null; forwarding methods written this way do nothing, or
     * return null, while no FieldApplet is loaded.
     */
    public String getEnumerations(String pcaId){
        if(applet != null && applet instanceof FieldApplet){
            return ((FieldApplet)applet).getEnumerations(pcaId);
        }
        return null;
    }
    
    /**
     * Lets the child draw itself into the supplied Graphics2D at the given size; with no
     * FieldApplet loaded, nothing is drawn.
     */
    public void exportSVG(Graphics2D gfxRef, int width, int height, boolean fitToSize) {
        if(applet != null && applet instanceof FieldApplet){
             ((FieldApplet)applet).exportSVG(gfxRef, width, height, fitToSize);
            
         }
      
    }
    
    public void applyControlSpec(String controlSpec) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).applyControlSpec(controlSpec);
        }
    }
    
    public void removeCelltext() {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeCelltext();
        }
    }
    
    /**
     * Removal calls like this one and the ones after it name a group and, where needed, a
     * component, and take effect only when a FieldApplet is loaded.
     */
    public void removeFilter(String groupName, String componentName) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeFilter(groupName, componentName);
        }
    }
    
    public void removeFilterGroup(String groupName) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeFilterGroup(groupName);
        }
    }
    
    public void removeAllFilters() {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeAllFilters();
        }
    }
    
    public void removeIndicator(String groupName, String componentName) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeIndicator(groupName, componentName);
        }
    }
    
    public void removeIndicatorGroup(String groupName) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeIndicatorGroup(groupName);
        }
    }
    
    public void removeAllIndicators() {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeAllIndicators();
        }
    }
    
    public void removeTransparencyFilter(String groupName, String componentName) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeTransparencyFilter(groupName, componentName);
        }
    }
    
    public void removeTransparencyFilterGroup(String groupName) {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeTransparencyFilterGroup(groupName);
        }
    }
    
    public void removeAllTransparencyFilters() {
        if(applet != null && applet instanceof FieldApplet){
            ((FieldApplet)applet).removeAllTransparencyFilters();
        }
    }
    
    /**
     * Joins the child's value names with ';', for example {"a","b","c"} gives "a;b;c"; an empty
     * array gives "" and a missing FieldApplet gives null.
     */
    public String getValueNames(){
        if(applet != null && applet instanceof FieldApplet){
            String[] names = ((FieldApplet)applet).getValueNames();
            StringBuffer sbuff = new StringBuffer();
            for(int i = 0; i < names.length ; i++){
                sbuff.append(names[i]);
                // The separator is skipped after the last name, so the result never ends with ';'.
                if(i < names.length - 1) sbuff.append(";");                 
            }
            return sbuff.toString();
        }        
        return null;
    }
    
    /**
     * Uses the same ';' joining as getValueNames, applied to the optional names.
     */
    public String getOptionalNames(){
        if(applet != null && applet instanceof FieldApplet){
            String[] names = ((FieldApplet)applet).getOptionalNames();
            StringBuffer sbuff = new StringBuffer();
            for(int i = 0; i < names.length ; i++){
                sbuff.append(names[i]);
                if(i < names.length - 1) sbuff.append(";");                 
            }
            return sbuff.toString();
        }        
        return null;
    }
    
    /**
     * Accepts the group as text so that callers can pass numbers that were formatted as decimals;
     * any failure is printed and gives "[]".
     */
    public String getGroupCellIds(String assignedGroup){
        JSONArray nodes = new JSONArray();
        
        try{
            if(applet!=null){
                int groupId;
                
                try{
                    groupId = Integer.parseInt(assignedGroup);
                }
                catch(NumberFormatException ne){
                    // not a plain integer (e.g. "3.0"): parse the part before the dot
                    String assignedGroupPrefix = assignedGroup.substring(0, assignedGroup.indexOf("."));
                 
                     // Text with no dot, such as "abc", makes indexOf return -1 and substring
                     // throw; the outer catch turns that into "[]".
                     groupId = Integer.parseInt(assignedGroupPrefix);
                }
                
                nodes = ((FieldApplet)applet).getGroupCellIds(groupId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        return nodes.toString();
    }

    /**
     * Input shaped like "a;b;c" becomes the three arguments; with fewer than three parts the array
     * access throws, the error is printed and null is returned.
     */
    public synchronized String subscribe(String subscription) {
        String returnValue = null;
        
        try{
            if(applet!=null){
                // three ';'-separated parts, passed on to the three-argument subscribe
                String[] parts = subscription.split(";");
                returnValue = ((FieldApplet)applet).subscribe(parts[0], parts[1], parts[2]);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Runs the child's script-side initialization only when the child is a SupportApplet; the log
     * line uses this loader's applet name.
     */
    public synchronized void initialize(){
        if(applet!=null && applet instanceof SupportApplet){  
            System.out.println("SupportApplet initialize..." + getName());
            ((SupportApplet)applet).js_initialize();
        }
    }
    
    public synchronized void updateLinkedFilters(Object values){
        if(applet!=null && applet instanceof SupportApplet){            
            ((SupportApplet)applet).js_updateLinkedFilters(values);
        }
    }
    
    public synchronized void updateStatus(Object values){
        if(applet!=null && applet instanceof SupportApplet){            
            ((SupportApplet)applet).js_updateStatus(values);
        }
    }
    
    /**
     * Returns the numeric code from the child's data-type object, or -1 when no FieldApplet is
     * loaded.
     */
    public synchronized int getDataType(String fullAttrId){
        
        if(applet != null && applet instanceof FieldApplet){            
            return ((FieldApplet)applet).getDataType(fullAttrId).getType();
        }
        else return -1;
    }
    
    
    /**
     * Formats the two bounds as "min;max", for example {0.0, 5.5} gives "0.0;5.5"; gives null when
     * the child reports no range.
     */
    public synchronized String getMinMaxRanges(String fullAttrId){
        
        if(applet != null && applet instanceof FieldApplet){
            double[] ranges = ((FieldApplet)applet).getMinMaxRanges(fullAttrId);
            String returnVal = null;
            
            if(ranges != null) returnVal = ranges[0] + ";" + ranges[1];
            
            return returnVal;
        }
        else return null;
    }    
    
    public synchronized String getDefaultEnumerations(String fullAttrId){
        
        if(applet != null && applet instanceof FieldApplet){            
            return ((FieldApplet)applet).getDefaultEnumerations(fullAttrId);
        }
        else return null;
        
    }   
    
    /**
     * The argument must be JSON object text; malformed text gives null without calling the child.
     */
    public String getEnumerationsWithConstraint(String constraints){
        JSONObject json;
        if(applet != null && applet instanceof FieldApplet){
            try {
                json = new JSONObject(constraints);
            }catch (JSONException e) {
                return null;
            }
            return ((FieldApplet)applet).getEnumerations(json);
        }
        else return null;
    }
    
    public String getVisibleEnumerations(String attrName){
        if(applet != null && applet instanceof FieldApplet){
            return ((FieldApplet)applet).getVisibleEnumerations_v2(attrName);
        }
        else return null;
        
    }
    
    /**
     * Reads nodeId as a double and truncates it, so 12.0 and 12.7 both become cell 12, then
     * delegates to the int overload, which checks for null and catches errors itself.
     */
    public String getCellDataforAttr(String jsonData){
        String attr = null;
        
        if(applet != null && applet instanceof FieldApplet){
            JSONObject json;
            try{
                json = new JSONObject(jsonData);
                attr = getCellDataforAttr((int) json.getDouble("nodeId"), json.getString("attrName"));
            }catch (JSONException e){                
                e.printStackTrace();
            }
        }
        return attr;
    }
    
    /**
     * Expects "nodeId" and "attrName" like getCellDataforAttr; the cell's value of a numeric
     * attribute, NEGATIVE_INFINITY when it has none.
     */
    public double getCellValueforAttr(String jsonData){
        // The same NEGATIVE_INFINITY is also returned when no FieldApplet is loaded or the JSON
        // lacks a key or is malformed.
        double value = Double.NEGATIVE_INFINITY;
        if(applet != null && applet instanceof FieldApplet){
            try{
                JSONObject json = new JSONObject(jsonData);
                value = ((FieldApplet)applet).getCellValueforAttr((int) json.getDouble("nodeId"), json.getString("attrName"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return value;
    }
    
    /**
     * Expects integer keys "x-coord" and "y-coord" plus "attrName"; malformed input is printed and
     * gives null through the int overload's path not being reached.
     */
    public String getGroupDataforAttr(String jsonData){        
        if(applet != null && applet instanceof FieldApplet){
            String attr = null;
            JSONObject json;
            try {                
                json = new JSONObject(jsonData);
                attr = getGroupDataforAttr(json.getInt("x-coord"), json.getInt("y-coord"), json.getString("attrName"));               
                
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return attr;
        }
        return null;
    }  
    
    /**
     * Catches everything, so a child that is not a FieldApplet gives null instead of an exception.
     */
    public String getGroupDataforAttr(int x, int y, String attr) {
        
        String rData= null;
        try{
            if(applet != null){
                rData = ((FieldApplet)applet).getGroupDataforAttr(x,y,attr);
                
            }
        }
        catch(Exception e){
            e.printStackTrace();
            
        }
        return rData;        
    }
    
    
    /**
     * Unlike getCellDataforAttr, this reads nodeId as a string and also needs both coordinates;
     * any missing key gives false.
     */
    public boolean isEnumerated(String jsonData) {
        if(applet != null && applet instanceof FieldApplet){ 
            try{
                JSONObject json;
                
                json = new JSONObject(jsonData);
                String nodeId = json.getString("nodeId");
                int x = json.getInt("x-coord");
                int y = json.getInt("y-coord");
                String attrName = json.getString("attrName");
                return ((FieldApplet)applet).isEnumerated(nodeId, x, y, attrName);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        
        return false;
        
    }
    
    /**
     * Gives null when no FieldApplet is loaded, the JSON is incomplete, or the child has no
     * mapping.
     */
    public Number getEnumerationMapping(String jsonData) {
        Number colorMapping = null;
        if(applet != null && applet instanceof FieldApplet){
            
            JSONObject json;
            try{
                json = new JSONObject(jsonData);
                String nodeId = json.getString("nodeId");
                int x = json.getInt("x-coord");
                int y = json.getInt("y-coord");
                String attrName = json.getString("attrName");
                colorMapping = ((FieldApplet)applet).getEnumerationMapping(nodeId, x, y, attrName);                
            }catch (JSONException e){
                e.printStackTrace();
            }
            
            
        }
        return colorMapping;
    }
    
    /**
     * The child redraws only when loading the data reports success. This method has no try block,
     * so exceptions from loadGroupData reach the caller.
     */
    public synchronized void setNewGroupData(String jsonData)  {
        if(this.applet != null && this.applet instanceof FieldApplet){        
            
            FieldApplet fApplet = (FieldApplet)applet;
            if(fApplet.loadGroupData(jsonData)){
                fApplet.refreshDisplay(true);
            }
        }
    }
    
    /**
     * Same flow as group data, refreshing with true, but exceptions are caught and printed.
     */
    public synchronized void setNewSizeData(String jsonData)  {
        if(this.applet != null && this.applet instanceof FieldApplet){        
            
            FieldApplet fApplet = (FieldApplet)applet;
            
            try {
                if(fApplet.loadSizeData(jsonData)){
                    fApplet.refreshDisplay(true);
                }
            }
            catch(Exception e){
                e.printStackTrace();                
                
            }  
        }
    }
    
    /**
     * Color and cell-text updates refresh with false, while group and size updates pass true.
     */
    public synchronized void setNewColorData(String jsonData){
        if(this.applet != null && this.applet instanceof FieldApplet){                    
            FieldApplet fApplet = (FieldApplet)applet;
            
            try {
                if(fApplet.loadColorData(jsonData)){
                    fApplet.refreshDisplay(false);
                }
            }
            catch(Exception e){
                e.printStackTrace();                
                
            }  
            
        }
    }
    
    public synchronized void setNewCelltextData(String jsonData){
        
        if(this.applet != null && this.applet instanceof FieldApplet){       
            
            FieldApplet fApplet = (FieldApplet)applet;
            
            try {
                if(fApplet.loadCelltextData(jsonData)){
                    fApplet.refreshDisplay(false);
                }
            }
            catch(Exception e){
                e.printStackTrace();                
                
            }  
        }
    } 
    
    public synchronized void updateCellMobox(){
        if(applet!=null && applet instanceof SupportApplet){            
            ((SupportApplet)applet).js_updateCellMobox();
        }
    }
    
     public synchronized void updateGroupMobox(Object values){
        if(applet!=null && applet instanceof SupportApplet){  
            
            ((SupportApplet)applet).js_updateGroupMobox(values);
        }
    }
    
    
    /**
     * Reads slot 2 of the child's state array; a shorter array throws, is printed and gives null.
     */
    public Object getCurrentSizeValue()  {
        try {
            return (applet == null || !(applet instanceof FieldApplet)) ? null : ((FieldApplet)applet).getState()[2];   
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Reads slot 3 of the same state array that getCurrentSizeValue reads slot 2 of.
     */
    public Object getCurrentColorValue(){
        try{
            return (applet == null || !(applet instanceof FieldApplet)) ? null : ((FieldApplet)applet).getState()[3]; 
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
        
    /**
     * Needs "attrName", "x-coord" and "y-coord"; a missing key is printed and gives false.
     */
    public boolean hasDataType(String jsonData){
        
        boolean returnValue = false;
        
        if(applet != null && applet instanceof FieldApplet){
            JSONObject json;
            
            try {
                
                json = new JSONObject(jsonData);
                String attrName = json.getString("attrName");
                int x = json.getInt("x-coord");
                int y = json.getInt("y-coord");
                   
                returnValue = ((FieldApplet)applet).hasDataType(attrName, x, y);
            }catch(JSONException e) {               
                
                e.printStackTrace();
            }
            
        }
        return returnValue;
    }
    
    /**
     * Returns a JSONObject, not a string. It stays empty when the input is malformed or the shape
     * lookup fails, because r.x fails before any put.
     */
    public JSONObject getNodeShape(String jsonData) {
        JSONObject json = new JSONObject();
        
        if(applet != null && applet instanceof FieldApplet){
            try{
                JSONObject jObj = new JSONObject(jsonData);
                String nodeId = jObj.getString("nodeId");
                // optInt gives 0 for a missing or non-numeric coordinate, so only nodeId is
                // required here.
                int x_coord  = jObj.optInt("x-coord");
                int y_coord  = jObj.optInt("y-coord");
                Rectangle r = ((FieldApplet)applet).getNodeShape(nodeId, x_coord, y_coord);
                
                json.put("x",r.x);
                json.put("y", r.y);
                json.put("width", r.width);
                json.put("height", r.height);
            }
            catch(Exception e){
                e.printStackTrace();
                
            }            
        }
        return json;        
    }
    
    public String getPreviousNodeId(){
        String nodeId = null;
        
        try{
            nodeId = applet == null || !(applet instanceof FieldApplet) ? null : ((FieldApplet)applet).getPreviousNodeId();
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return nodeId;
    }
    
    
    /**
     * A non-FieldApplet child, including a null one, goes to the else branch; a null or unrelated
     * child makes the cast or the call throw, which is printed and gives "[]".
     */
    public String getAppletState() {
        JSONArray stateArray = new JSONArray();
        if(applet instanceof FieldApplet) {
            return getFieldState();
        }
        else {
            
            try{
                SupportApplet sa = (SupportApplet)applet;
                Object[] state = sa.getState();
                stateArray = Statics.stateToJSON(state);
            }
            catch(Exception e){
                e.printStackTrace();
            }            
            return stateArray.toString();
        }   
    }
    
    /**
     * Assumes a FieldApplet; any other child makes the cast throw, which is caught, so the result
     * is "[]".
     */
    public String getFieldState(){
        JSONArray fieldState = new JSONArray();
        
        try{
            fieldState = Statics.fieldStateToJSON(((FieldApplet)applet).getState());     
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return fieldState.toString();
    }
    
    
    /**
     * Converts the incoming state with the converter that matches the child type, then passes it
     * to the child's setState.
     */
    public String setAppletState(Object state) {
        
        JSONArray stateArray = new JSONArray();
        try{
            Object[] oState = null;
            
            if(applet instanceof FieldApplet) oState = Statics.jsonToFieldState(state);
            else oState = Statics.jsonToState(state);
            
            // The cast requires the child to be a HoneycombApplet; a null child makes the call
            // throw and is caught as well.
            String[] msgs = ((HoneycombApplet)applet).setState(oState);      
            
            // The messages the child returns become a JSON array of strings; no messages, or any
            // failure, gives "[]".
            if(msgs!=null) stateArray = new JSONArray(msgs);
        }catch (Exception e){
            e.printStackTrace();
        }
        return stateArray.toString();
      
    }
    
    public boolean isFieldApplet(){
        if(applet != null && applet instanceof FieldApplet) return true;
        else return false;
    }
    
    /**
     * Returns null before loading; after loading it casts straight to HoneycombApplet without a
     * try block.
     */
    public String getGroup(){
        return applet == null ? null : ((HoneycombApplet)applet).getGroup();
    }
    
    public String getID(){
        return applet == null ? null : ((HoneycombApplet)applet).getID();
    }
    
    /**
     * Reports loader.applet_name rather than the component name, so the log lines and initialize()
     * show the configured name.
     */
    @Override
    public String getName(){
        return appletName;
    }
    
    /**
     * This method and the lookups after it share one pattern: null until loaded, and any exception
     * logged with null, false or -1 returned.
     */
    public String getAttrType(String pca_id){
        String attrType = null;
        
        try{
            if(applet == null) return attrType;
            
            attrType = ((FieldApplet)applet).getAttrType(pca_id);
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return attrType;
    }
    
    public String getCellDataforAttr(int cellId, String pca_id){
        String cellData = null;
        
        try{
            if(applet == null) return cellData;
            
            cellData = ((FieldApplet)applet).getCellDataforAttr(cellId, pca_id);
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return cellData;
    }
    
    public String getAttrTypes(){
        String attrTypes = null;
        
        try{
            if(applet == null) return attrTypes;
            
            attrTypes = ((FieldApplet)applet).getAttrTypes();
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return attrTypes;
    }
    
    public String getCellData(int cellId){
        String cellData = null;
        
        try{
            if(applet == null) return cellData;
            
            cellData = ((FieldApplet)applet).getCellData(cellId);
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return cellData;
    }
    
    public boolean updateCellData(int cellId, String attribute, String newValue){
        boolean returnValue = false;
        
        try{
            if(applet == null) return returnValue;
            
            returnValue = ((FieldApplet)applet).updateCellData(cellId, attribute, newValue);
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return returnValue;
    }
    
    /**
     * Reports false when no child is loaded or the call throws, so false does not tell whether a
     * recolor was tried.
     */
    public boolean reColorTreemap(){
        try{
            return applet == null ? false : ((FieldApplet)applet).reColorTreemap();
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return false;
    }
    
    public void redrawTreemap(boolean doRecomputeLayout){
        try{
            if(applet != null){
                ((FieldApplet)applet).redrawTreemap(doRecomputeLayout);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    /**
     * Same as redrawTreemap(true), which always recomputes the layout.
     */
    public void redrawTreemap(){
        try{
            if(applet != null){
                ((FieldApplet)applet).redrawTreemap(true);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void freezeMobox(boolean doFreeze){
        try{
            if(applet != null && applet instanceof SupportApplet){
                ((SupportApplet)applet).freezeMobox(doFreeze);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void clearModifiedCell(int cellId){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).clearModifiedCell(cellId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void clearVisibleModifiedCells(){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).clearVisibleModifiedCells();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void clearAllModifiedCells(){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).clearAllModifiedCells();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    /**
     * -1 means no FieldApplet is loaded or counting failed; 0 is a real empty count.
     */
    public int countAllCells(){
        int returnValue = -1;
        
        try{
            if(applet == null || !(applet instanceof FieldApplet)) return returnValue;
            
            returnValue = ((FieldApplet)applet).countAllCells();
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return returnValue;
    }
    
    public int countVisibleCells(){
        int returnValue = -1;
        
        try{
            if(applet == null || !(applet instanceof FieldApplet)) return returnValue;
            
            returnValue = ((FieldApplet)applet).countVisibleCells();
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return returnValue;
    }
    
    public void highlightCell(int cellId){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).highlightCell(cellId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    /**
     * NaN marks that no FieldApplet is loaded or the lookup failed, and keeps that case apart from
     * any real cell id.
     */
    public double getLastSelectedCellId(){
        double lastSelectedId = Double.NaN;
        
        try{
            if(applet == null || !(applet instanceof FieldApplet)) return lastSelectedId;
            
            lastSelectedId = ((FieldApplet)applet).getLastSelectedCellId();
        }
        catch(Exception e){
            System.err.println(e);
        }
        
        return lastSelectedId;
    }
    
    public void setLastSelectedCell(double cellId){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).setLastSelectedCell(cellId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void trackCell(int cellId){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).trackCell(cellId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void untrackCell(int cellId){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).untrackCell(cellId);
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void trackVisibleCells(){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).trackVisibleCells();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void untrackVisibleCells(){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).untrackVisibleCells();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    public void untrackAllCells(){
        try{
            if(applet != null && applet instanceof FieldApplet){
                ((FieldApplet)applet).untrackAllCells();
            }
        }
        catch(Exception e){
            System.err.println(e);
        }
    }
    
    /**
     * False both before loading and when the child itself is not ready.
     */
    public boolean isReady(){
        return applet == null || !(applet instanceof FieldApplet) ? false : ((FieldApplet)applet).isReady();
    }
    
    public boolean started(){
        return applet == null ? false : ((HoneycombApplet)applet).started();
    }
    
    /**
     * No try block: a child that is not a FieldApplet makes the cast throw to the caller.
     */
    public String[] setJSState(String state){
        return applet == null ? null : ((FieldApplet)applet).setJSState(state);
    }
    
    public String[] setState(Object[] state) {
        return applet == null ? null : ((HoneycombApplet)applet).setState(state);
    }
    
    
    public Object[] getState() {     
        return applet == null ? null : ((HoneycombApplet)applet).getState();
        
    }
    
    /**
     * Uses the child's info once it is loaded, and the fixed loader text before that.
     */
    @Override
    public String getAppletInfo() {
        return applet != null ? applet.getAppletInfo() : "Copyright (c) 2001, Sample Software Ltd., code by Alex Writer.";
    }
    
    // initializes the Loader applet
    @Override
    public void init() {
        int x = getSize().width;
        x -= 60;
        
        // The font is used both to measure the status text here and to draw it in update().
        font = new Font("SansSerif", Font.PLAIN, 17);
        statusText = "Loading ...";
        
        // getGraphics may return null before the component is shown, so a width of 100 is used
        // instead.
        Graphics g = getGraphics();
        if (g != null)
            messageWidth = g.getFontMetrics(font).stringWidth(statusText);
        else
            messageWidth = 100;
        
        if (g != null)
            g.dispose();
        
        
        
        // Parameter sources are read in order: HTML, then the properties file, then the encrypted
        // file. The encrypted file's name and the applet.ID value can therefore come from the
        // properties file loaded just before.
        String paramVal;
        // properties is still null here, so only the HTML parameter can name the properties file.
        if ((paramVal = getParameter("applet.properties_file")) != null) {
            // Openning the properties file.
            properties = new Properties();
            try {
                InputStream in = (new URL(getDocumentBase(), paramVal)).openStream();
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                System.out.println("Applet properties file, " + paramVal +
                    ", loaded. ");
            } catch (Exception e) {
                System.err.println("Error loading properties file: " + e);
                // A failed read leaves no properties, so later lookups use HTML values only.
                properties = null;
            }
        }
        
        // The encrypted parameter file adds the values of its section for this applet's
        // applet.ID to the properties.
        if ((paramVal = getParameter("applet.encrypted_properties_file")) != null) {
            try {
                InputStream in = (new URL(getDocumentBase(), paramVal)).openStream();
                // readParameters yields a map of sections; the one whose key equals applet.ID is
                // copied in, and its values replace any properties-file values with the same name.
                Map sections = new AppletParameterReader(in).readParameters();
                in.close();
                Map section = (Map) sections.get(getParameter("applet.ID"));
                if (section != null) {
                    // Creates the table when no properties file was loaded, so the encrypted
                    // values can still serve as fallbacks.
                    if (properties == null) properties = new Properties();
                    properties.putAll(section);
                }
            } catch (Exception e) {
                System.err.println("Error loading encrypted properties file: " + e);
            }
        }
        
        for (int i = 1; (appletName = getParameter("loader.text.line" + i)) != null
            && i <= textLines.length; i++) {
            textLines[i-1] = appletName;
        }
        
        // Must come after the loop, which left appletName null or holding a text line.
        appletName = getParameter("loader.applet_name");
        
        
        setLayout(null);
        try {
            // The value is parsed as a hex RGB number, so "FFFFFF" gives 0xFFFFFF, which is white.
            // A missing parameter throws at trim(), and bad hex throws NumberFormatException.
            Color c = new Color(Integer.parseInt(getParameter("loader.bg.color").trim(), 16));
            setBackground( c );
            
        } catch (Exception e) {
            // Any failure to read or parse the color falls back to white; the text color below
            // falls back to black.
            setBackground(Color.white);
        }
        
        try {
            Color c = new Color(Integer.parseInt(getParameter("loader.text.color").trim(), 16));
            setForeground( c );
        } catch (Exception e) {
            setForeground( Color.black );
        }
        
        try {
            // A missing parameter throws at trim(); that exception is ignored, so drawText stays
            // false and no progress is drawn.
            drawText = getParameter("loader.draw_text").trim().equalsIgnoreCase("true");
        } catch (Exception e) {
        }
        
        repaint();
    }
    
    // Returns the value of the named HTML Applet Parameter, or the
    //   properties file value when the HTML parameter is absent.
    @Override
    public String getParameter(String name) {
        // The HTML parameter wins over the stored properties; for example, "000000" in HTML beats
        // "FFFFFF" from a file.
        String results = null;
        Object oResults = null;
        if (properties != null)
            results = properties.getProperty(name);
        
        // The child applet calls this through its stub, so it sees the same merged values.
        String superRes =  super.getParameter(name);
        if ( superRes!= null)
            return superRes;
        return results;
    }
    
    // delegates to update()
    @Override
    public void paint( Graphics g ) {
        update(g);
    }
    
    // Paints the Loader applet with two lines of text, a status indicator,
    //   and optionally up to 20 user specified lines of text.
    @Override
    public void update(Graphics g1) {
        // Once the child is loaded, or while stop() has marked it as loaded, the loader draws
        // nothing.
        if (appletLoaded || g1 == null) return;
        
        // covers the window to provide a refresh
        Color bg = getBackground();
        // The whole area is cleared only while progress is still 0; later repaints clear just the
        // status strip.
        if (progress == 0) {
            g1.setColor( bg );
            g1.fillRect(0,0, getSize().width, getSize().height);
        }
        
        if ( drawText) {
            // clears the status line, so that "Error loading applet." replaces "Loading ..."
            g1.setColor( bg );
            // Clears from y 44 down 23 pixels, covering the 17-point status text drawn at baseline
            // 60 but not the bar, which starts at y 68.
            g1.fillRect(40, 44, getSize().width, 23);
            // Draws the name and status lines
            g1.setColor( getForeground() );
            g1.setFont( font );
            
            if (appletName != null)
                g1.drawString(appletName,40,40);
            g1.drawString(statusText,40,60);
            
            // draws the elevator
            g1.fillRect(40,68,(int)Math.ceil(progress),15);
            
            for (int i=0; i < textLines.length && textLines[i] != null; i++) {
                g1.drawString(textLines[i], 40, 120+20*i);
            }
            
            // draws an outline around the elevator in a complimentary color
            g1.setColor( new Color( 255 - bg.getRed(),
                255 - bg.getGreen(),
                255 - bg.getBlue() ));
            
            // The outline is messageWidth+1 wide starting one pixel left of the bar, so it frames
            // the bar at its full width. On a white background, the complement gives a black
            // outline.
            g1.drawRect(39,67,messageWidth+1,16);
        }
    }
    
    // Loader thread: loads the expected applet
    @Override
    public void run() {
        // Runs on loaderThread. Any failure to find, create or initialize the class shows the
        // error status instead of the child.
        try {
            // The class is looked up by simple name inside package fenrevel. For example,
            // "FieldApplet" resolves to fenrevel.FieldApplet.
            applet = (Applet) Class.forName("fenrevel." + getParameter("loader.main_class").trim()).newInstance();
            // With the loader as stub, the child's getParameter, getDocumentBase and resize
            // requests come back to this loader.
            applet.setStub(this);
            // hidden until its init() has returned, so that the loader draws until then
            applet.hide();
            // Added to the loader's own container and sized to the loader's full area; the layout
            // is null, so the bounds set here are kept.
            add( applet );
            applet.reshape(0,0,getSize().width, getSize().height);
            
            // init() runs on this thread while the loader keeps painting progress; the steps below
            // must follow it.
            applet.init();
            
            if ( progressTimer!=null)
                progressTimer.done = true;

            // Setting this before show() stops update() from painting over the child as it
            // appears.
            appletLoaded = true;
            applet.validate();
            applet.show();
            applet.repaint();
            applet.start();
        } catch ( Exception e ) {
            // The new status appears on the repaint below, and only when drawText is true.
            statusText = "Error loading applet.";
            e.printStackTrace();
            if ( progressTimer != null)
                progressTimer.done = true;
            
            appletLoaded = false;
            repaint();
        }
    }
    
    // updates the status indicator
    public void updateStatus() {
        // Moves the bar one percent of the remaining gap toward messageWidth, so with a width of
        // 100 it goes 0, 1, 1.99, 2.97, and so on, slowing as it nears 100 without reaching it.
        progress += 0.01*(messageWidth-progress);
    }
    
    // loader: starts the loading process
    @Override
    public void start() {
        System.out.println(this + "(" + appletName + ")" + " start");
        
        // applet is already loaded
        if (appletLoaded && applet != null) {
            // Later start() calls just restart the child once it is loaded.
            applet.start();
        }
        else if (loaderThread == null) {
            // The timer exists only when progress text is drawn; otherwise loading runs without a
            // timer.
            if ( drawText) {
                progressTimer = new ProgressTimer( this );
                progressTimer.start();
            }
            // loaderThread is never reset, so loading is started at most once per loader.
            loaderThread = new Thread( this );
            loaderThread.start();
        }
    }
    
    
    // loader: stops the loaded applet and the progress timer
    @Override
    public void stop() {
        System.out.println(this + "(" + appletName + ")" + " stop");
        // Only a child that finished loading is stopped; the timer is told to finish either way.
        if (appletLoaded && applet != null) {
            applet.stop();
        }
        
        if ( progressTimer != null )
            progressTimer.done = true;
        
        appletLoaded = true;    // even if not loadeded, don't load
    }
    
    // loader: cleans up, garbage collecting ...
    @Override
    public void destroy() {
        // Destroys the child first, then drops the references, so every facade call that follows
        // sees a null applet.
        System.out.println(this + "(" + appletName + ")" + " destroy");
        if (applet != null)
            applet.destroy();
        
        // clear the properties table
        if (properties != null)
            properties.clear();
        
        properties = null;
        applet = null;
    }
    
    /**
     * Resize requests from the child are ignored; resizing flows the other way, through setBounds.
     */
    @Override
    public void appletResize(int width, int height){
        
    }    
    
    /**
     * Passes every new size of the loader to the child through resizeApplet; the cast requires a
     * HoneycombApplet child.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (applet != null) {
            ((HoneycombApplet)applet).resizeApplet(width, height);
        }
    }
}
