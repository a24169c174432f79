/*
 * Lets page scripts subscribe JavaScript callbacks to bus events by name. eventCodes turns a name
 * into a bus event code; per name, one ProxyEventListener is registered on the bus the first time
 * that name is subscribed, and it serves a map of subscriptions that this manager holds and edits
 * directly. Subscription ids are decimal strings from a running counter. Unsubscribing only
 * removes map entries, so proxies stay registered and later subscriptions reuse them. No method is
 * synchronized.
 */
package subscriptions;

import app.event.HCComponent;
import app.event.HCEvent;
import fenrevel.FieldApplet;
import fenrevel.Statics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubscriptionManager {

    /**
     * Event source the proxies register on.
     */
    public HCComponent eventBus = null;
    public FieldApplet applet;
    /**
     * Incremented before each subscription is built, so ids run "1", "2", ... across all event
     * names and are not reused.
     */
    int counter = 0;
    /**
     * Event name to a HashMap of id to Subscription; each inner map is the same object its proxy
     * holds.
     */
    Map subscriptionsByEvent =  new HashMap();
    /**
     * Only the names put here in the constructor can be subscribed to.
     */
    Map eventCodes =  new HashMap();
    /**
     * One proxy per event name; entries are never removed.
     */
    Map proxiesByEvent = new HashMap();

    public SubscriptionManager(HCComponent eventBus, FieldApplet view) {
        this.eventBus = eventBus;
        this.applet=view;
        //Treemap events
        eventCodes.put("MouseOverCellEvent", HCEvent.PRIMARY_EVENT_2);
        eventCodes.put("MouseOverGroupEvent", HCEvent.PRIMARY_EVENT_3);
        eventCodes.put("MouseMotionEvent", HCEvent.PRIMARY_EVENT_1);
        eventCodes.put("MouseClickOnCellEvent", HCEvent.PRIMARY_EVENT_4);
        eventCodes.put("TrackEvent", HCEvent.SECONDARY_EVENT_1);
        eventCodes.put("ZoomEvent", HCEvent.SECONDARY_EVENT_2);
        eventCodes.put("RedrawTreemapEvent", HCEvent.SECONDARY_EVENT_3);
        eventCodes.put("MouseDownOnCellEvent", HCEvent.PRIMARY_EVENT_5);
        
        // Filter events
        eventCodes.put("ChangeFilterEvent", HCEvent.TERTIARY_EVENT_2);
        
    }
    
    
    /**
     * Same as subscribe except the subscription carries frameName, so its callback is called as
     * document.<frameName>.<callback> with the JSON as an escaped string.
     */
    public String subscribeWithFrame(String frameName, String eventName, String callbackFunction) {
        if (Statics.INSTRUMENT)
            System.out.println("SubscriptionManager: Subscribe request received for eventname = " + eventName + " with callback function = "  + callbackFunction);

        
        Subscription subscription = null;
        // A name missing from eventCodes yields null, so intValue throws NullPointerException to
        // the caller before any state changes.
        int eventCode = ((Integer)eventCodes.get(eventName)).intValue();
        try {
            counter++;
            
            subscription = new Subscription(Integer.toString(counter),eventName,callbackFunction,frameName);
            subscription.setEventCode(eventCode);
            // A repeated name, such as a second ZoomEvent subscription with id "2", joins the
            // existing map and proxy without another bus registration.
            if (subscriptionsByEvent.containsKey(eventName)) {
                ((HashMap)subscriptionsByEvent.get(eventName)).put(subscription.getSubscriptionId(),subscription);
                subscription.setProxy((ProxyEventListener)proxiesByEvent.get(eventName));
            }
            else {
                if (Statics.INSTRUMENT_LEVEL2) {
                   System.out.println("SubscriptionManager: First subscribe request for this event type");
                }
                HashMap proxySubscriptions = new HashMap();
                proxySubscriptions.put(subscription.getSubscriptionId(),subscription);
                subscriptionsByEvent.put(eventName,proxySubscriptions);
                ProxyEventListener proxy = new ProxyEventListener(this.applet,eventName,proxySubscriptions);
                subscription.setProxy(proxy);
                proxiesByEvent.put(eventName, proxy);
                
                // Registers once per event name, with the code the first subscription got from
                // eventCodes.
                eventBus.addHCEventListener(proxy, subscription.eventCode);
            }

              
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (Statics.INSTRUMENT)
            System.out.println("SubscriptionManager: Subscription created with subscription id = " + subscription.getSubscriptionId());
        
        return subscription.getSubscriptionId();
    }
    
    
    /**
     * Subscribes without a frame: the callback runs in the top window and receives the JSON object
     * itself. Returns the new id.
     */
    public String subscribe(String eventName, String callbackFunction) {
        if (Statics.INSTRUMENT)
            System.out.println("SubscriptionManager: Subscribe request received for eventname = " + eventName + " with callback function = "  + callbackFunction);

        
        Subscription subscription = null;
        int eventCode = ((Integer)eventCodes.get(eventName)).intValue();
        try {
            counter++;
            
            subscription = new Subscription(Integer.toString(counter),eventName,callbackFunction);
            subscription.setEventCode(eventCode);
            if (subscriptionsByEvent.containsKey(eventName)) {
                ((HashMap)subscriptionsByEvent.get(eventName)).put(subscription.getSubscriptionId(),subscription);
                subscription.setProxy((ProxyEventListener)proxiesByEvent.get(eventName));
            }
            else {
                if (Statics.INSTRUMENT_LEVEL2) {
                   System.out.println("SubscriptionManager: First subscribe request for this event type");
                }
                HashMap proxySubscriptions = new HashMap();
                proxySubscriptions.put(subscription.getSubscriptionId(),subscription);
                subscriptionsByEvent.put(eventName,proxySubscriptions);
                ProxyEventListener proxy = new ProxyEventListener(this.applet,eventName,proxySubscriptions);
                subscription.setProxy(proxy);
                proxiesByEvent.put(eventName, proxy);
                
                eventBus.addHCEventListener(proxy, subscription.eventCode);
            }

              
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (Statics.INSTRUMENT)
            System.out.println("SubscriptionManager: Subscription created with subscription id = " + subscription.getSubscriptionId());
        
        return subscription.getSubscriptionId();
    }

    /**
     * Removing the subscription from its event's map, which the proxy reads, stops its callback;
     * an unknown id does nothing, and the proxy stays registered.
     */
    public void unsubscribe(String subscriptionId) {
        if (Statics.INSTRUMENT)
            System.out.println("SubscriptionManager: Unsubscribe request received for subscriptionId = " + subscriptionId);
            Subscription s=findSubscription(subscriptionId);
            if (s == null)
                return;
            String eventType = s.getEventName();
            ((HashMap)subscriptionsByEvent.get(eventType)).remove(subscriptionId);

    }

    /**
     * Scans every event's map in turn for the id and returns null if none matches.
     */
    public Subscription findSubscription(String subscriptionId){
        HashMap entry = new HashMap();
        Subscription subscription = null;
        String eventType = null;
        try{
            Iterator i1 = subscriptionsByEvent.entrySet().iterator();                
            while (i1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) i1.next();
                entry = (HashMap)subscriptionsByEvent.get(entry1.getKey());
                Iterator i2=entry.entrySet().iterator();
                while(i2.hasNext()){
                        Map.Entry entry_tmp = (Map.Entry) i2.next();
                        subscription = (Subscription)entry.get(entry_tmp.getKey());
                        if (subscription.subscriptionId.equals(subscriptionId)){
                            eventType = subscription.getEventName();
                            break;
                        }
                }
                if(eventType != null)
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // eventType is set only on a match, which tells a found subscription apart from the last
        // one merely examined.
        return (eventType != null) ? subscription : null;
    }
    
    /**
     * Returns the live map the proxy serves, or null for a name never subscribed.
     */
    public HashMap getSubscriptions(String eventName) {
        return (HashMap)subscriptionsByEvent.get(eventName);
    }

    /**
     * A name never subscribed gives a null map, and the copy below throws NullPointerException.
     * Each id goes through unsubscribe, which rescans all maps.
     */
    public void unsubscribeEventType(String etype) {
        if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("SubscriptionManager: Unsubscribing all subscriptions for EventType = " + etype);
        
        HashMap subscriptions = (HashMap)subscriptionsByEvent.get(etype);
        // iterate over a copy, since unsubscribe removes entries from the map
        Iterator i = new HashMap(subscriptions).entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            unsubscribe((String)entry.getKey());
        }
    }

    /**
     * Empties every event's map but keeps the event names, proxies and bus registrations;
     * exceptions are printed.
     */
    public void unsubscribeAll() {
        if (Statics.INSTRUMENT)
            System.out.println("SubscriptionManager: Request to unsubscribe all subscriptions received");

        try {
            Map temp = new HashMap(subscriptionsByEvent);
            Iterator i1 = temp.entrySet().iterator();

            while (i1.hasNext()) {
                Map.Entry entry = (Map.Entry) i1.next();
                unsubscribeEventType((String)entry.getKey());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


}
