/*
 * Holds one subscriber's id, event name, JavaScript callback name and optional frame name, plus
 * the event code and shared proxy that SubscriptionManager fills in after construction.
 */
package subscriptions;

import app.event.HCEvent;
import fenrevel.Statics;

public class Subscription {

    /**
     * Set by SubscriptionManager from its name-to-code table and used when the proxy is registered
     * on the bus.
     */
    int eventCode;
    String eventName;
    String callback;
    String subscriptionId;
    HCEvent manager;
    ProxyEventListener proxy;
    /**
     * Null calls the callback in the top window with a JSON object; non-null prefixes
     * document.<frame>. and passes an escaped string.
     */
    String frameName = null;

    public Subscription(String subscriptionId,String eventName,String callback){
        if (Statics.INSTRUMENT)
            System.out.println("Subscription: Creating new subscription with subscriptionid = " + subscriptionId + " and eventtname = " + eventName + " callback function = "  + callback);
        this.subscriptionId = subscriptionId;
        this.eventName = eventName;
        this.callback = callback;
    }
    
    public Subscription(String subscriptionId,String eventName,String callback, String frame){
        if (Statics.INSTRUMENT)
            System.out.println("Subscription: Creating new subscription with subscriptionid = " + subscriptionId + " and eventtname = " + eventName + " callback function = "  + callback);
        this.subscriptionId = subscriptionId;
        this.eventName = eventName;
        this.callback = callback;
        this.frameName = frame;
    }

    /**
     * The id is also the key this subscription is stored under in its proxy's map, and changing it
     * does not re-key that map.
     */
    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Subscription withEventCode(int eventcode) {

        return this;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getCallback() {
        return callback;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public String getFrameName() {
        return frameName;
    }
    
    
    public void setManager(HCEvent manager) {
        this.manager = manager;
    }

    public HCEvent getManager() {
        return manager;
    }

    /**
     * One proxy is shared by all subscriptions with the same event name.
     */
    public void setProxy(ProxyEventListener proxy) {
        this.proxy = proxy;
    }

    public ProxyEventListener getProxy() {
        return proxy;
    }

    public String getEventName() {
        return eventName;
    }
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
    
}
