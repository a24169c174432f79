/*
 * Forwards bus events to JavaScript callbacks in the page. SubscriptionManager creates and
 * registers one listener per event name, and eventCallback hands each event to every subscription
 * in the map it shares with that manager. For each subscriber, buildEventData turns the event into
 * JSON and invokeCallback builds a call string that JSObject evaluates in the browser window.
 */
package subscriptions;

import app.event.HCEvent;
import app.event.HCEventListener;
import app.event.MouseOverCellEvent;

import org.json.JSONException;
import org.json.JSONObject;

import fenrevel.FieldApplet;
import fenrevel.GroupNode;
import fenrevel.Statics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

public class ProxyEventListener extends HCEventListener { 
    
    protected FieldApplet applet;
    /**
     * Keyed by subscription id; the same map object sits in
     * SubscriptionManager.subscriptionsByEvent, so subscribing and unsubscribing there change whom
     * this listener calls.
     */
    protected HashMap subscriptions = null;
    protected String eventType = null; 
    
    public ProxyEventListener(FieldApplet applet,String eventType,HashMap subscriptions) {
        super();
        if (Statics.INSTRUMENT)
            System.out.println("ProxyEventListener: Creating new ProxyEventListener for eventType = " + eventType);
        this.applet = applet;
        this.subscriptions = subscriptions;
        this.eventType = eventType;
    }
    public void setEventType(String eventType){
        this.eventType = eventType;
    }
    public String getEventType(){
        return this.eventType;
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.put(subscription.getSubscriptionId(),subscription);
    }

    public void removeSubscription(Subscription subscription) {
        subscriptions.remove(subscription.getSubscriptionId());
    }

    public int getSubscriptionCount() {
        return subscriptions.size();
    }
    public HashMap getSubscriptions(){
        return subscriptions;
    }
    
    @Override
    public synchronized void eventCallback(HCEvent e  ) {
        JSONObject eventData = null;
        boolean isMouseOver = false;
        String cellid = "";
        // a copy is walked, so a callback may unsubscribe while the event is handed out
        Iterator i = new HashMap(subscriptions).entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            Subscription s = (Subscription)entry.getValue();
            try{    
                eventData = buildEventData(e);
            }
            catch(Exception ex){
                ex.printStackTrace();
                continue;
            }
            // mouse-over events pass the cell id through the applet instead of the callback arguments
            if(e instanceof MouseOverCellEvent){
                // A cell id of 42 becomes "42.0", set on the applet before the callback runs.
                cellid = Double.toString(((MouseOverCellEvent)e).getCellId());
                applet.setMouseOverCellId(cellid);
                isMouseOver = true;
            }
            invokeCallback(s,eventData, isMouseOver);
        }
    }
    
    /**
     * With callback onEvt, the command is onEvt({...}); unframed or document.f1.onEvt('...'); in
     * frame f1, and onEvt(); or document.f1.onEvt(); for mouse-over, where eventData is not read.
     */
    public synchronized void invokeCallback(Subscription s,JSONObject eventData, boolean isMouseOver){
        JSObject win = JSObject.getWindow(applet);
        String command = " ";
        if(isMouseOver){
            command = s.callback + "();";
            if(s.getFrameName() != null)
                command = "document." +s.getFrameName()+"."+ command;
        }
        else{
            command = s.callback + "(" + eventData.toString()+ ");";
            if(s.getFrameName() != null){
                // A framed callback receives the JSON as a string and must parse it itself.
                command = s.callback + "('" + escapeForSingleQuotes(eventData.toString())+ "');";
                command = "document." +s.getFrameName()+"."+ command;
            }
        }
        win.eval(command);
    }
    
    /**
     * Escapes backslash, single quote, CR, LF, U+2028 and U+2029, any of which would end or break
     * a single-quoted JavaScript literal; it's becomes it\'s.
     */
    private static String escapeForSingleQuotes(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copies every entry of he.toMap() into eventData and returns
     * {"eventData":{...},"attributeData":{...}}.
     */
    public JSONObject buildEventData(HCEvent he) throws JSONException {
        HashMap map = he.toMap();
        JSONObject jsonObject = new JSONObject();
        JSONObject innerObj = new JSONObject();
        JSONObject attrObj = new JSONObject(); 
        
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            // A cellid key in any letter case whose value is negative infinity is sent as
            // "GROUP_NODE"; a cellid value that is not a Double throws ClassCastException, which
            // eventCallback catches.
            if (((String)entry.getKey()).equalsIgnoreCase("cellid")
                    && (Double)map.get(entry.getKey())==Double.NEGATIVE_INFINITY)
                innerObj.put(((String)entry.getKey()) ,"GROUP_NODE");
            else
                innerObj.put(((String)entry.getKey()) ,map.get(entry.getKey().toString()));

            // This key match is case-sensitive, and only a GroupNode value adds title and leaf
            // count.
            if(entry.getKey().equals("Node")){
                if((entry.getValue() instanceof GroupNode) ){
                    GroupNode gp = (GroupNode)entry.getValue();
                    attrObj.put("title",gp.getData("TITLE"));
                    attrObj.put("count",gp.getLeafCount());
                }
            }
        }
        
        jsonObject.put("eventData", innerObj);
        jsonObject.put("attributeData", attrObj);
        if (Statics.INSTRUMENT_LEVEL3)
            System.out.println("JSONObject: " + jsonObject);
        
        return jsonObject;
    }          
}
