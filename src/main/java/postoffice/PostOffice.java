package postoffice;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static message registry shared by the applets of one class loader. A subscriber names a
 * group and a mask of message codes; post hands a message to every subscriber of the same
 * group whose mask shares a bit with the message code (the receivers then apply their own
 * exact or all-bits tests). Subscribing again adds the new bits to the subscriber's mask.
 * <p>
 * Delivery is asynchronous on the AWT event queue: post returns at once, and each subscriber
 * gets a PostOfficeEvent (arg = the message) through Component.postEvent, i.e. its
 * 1.0-model handleEvent, on the event dispatch thread. Posting thus never waits for a
 * receiver's lock, so two applets posting to each other cannot deadlock, and messages
 * arrive in the order they were posted.
 * <p>
 * The last FieldInitializedMessage of each group is kept and delivered to a later
 * subscriber whose mask wants it, since applets start in any order. It is dropped when the
 * applet that it hands on unsubscribes. The last NotifyMessage of each group is kept the same way,
 * for the support applets that subscribe to it only once the field is initialized.
 */
public class PostOffice {

	private static final ArrayList subscribers = new ArrayList();
	private static final HashMap fieldInitialized = new HashMap();
	private static final HashMap notified = new HashMap();

	private static class Subscriber {
		Object target;
		int mask;
		String group;
		Subscriber(Object target, int mask, String group) {
			this.target = target;
			this.mask = mask;
			this.group = group;
		}
	}

	public static void subscribe(Object subscriber, int mask, String group) {
		HoneycombAppletMessage pending = null, pendingNotify = null;
		synchronized(subscribers) {
			Subscriber s = find(subscriber, group);
			int oldMask = 0;
			if(s == null) {
				s = new Subscriber(subscriber, mask, group);
				subscribers.add(s);
			} else {
				oldMask = s.mask;
				s.mask |= mask;
			}
			HoneycombAppletMessage m = (HoneycombAppletMessage)fieldInitialized.get(group);
			if(m != null && (m.messageCode & mask & ~oldMask) != 0) pending = m;
			m = (HoneycombAppletMessage)notified.get(group);
			if(m != null && (m.messageCode & mask & ~oldMask) != 0) pendingNotify = m;
		}
		if(pending != null) deliver(subscriber, pending);
		if(pendingNotify != null) deliver(subscriber, pendingNotify);
	}

	public static void unsubscribe(Object subscriber) {
		synchronized(subscribers) {
			for(Iterator i = subscribers.iterator(); i.hasNext(); ) {
				if(((Subscriber)i.next()).target == subscriber) i.remove();
			}
			for(Iterator i = fieldInitialized.values().iterator(); i.hasNext(); ) {
				if(((FieldInitializedMessage)i.next()).getHCDataInterface() == subscriber) i.remove();
			}
			for(Iterator i = notified.values().iterator(); i.hasNext(); ) {
				if(((NotifyMessage)i.next()).hcdi == subscriber) i.remove();
			}
		}
	}

	public static void post(HoneycombAppletMessage message, String group) {
		ArrayList targets = new ArrayList();
		synchronized(subscribers) {
			if(message instanceof FieldInitializedMessage) fieldInitialized.put(group, message);
			if(message instanceof NotifyMessage) notified.put(group, message);
			for(int i = 0; i < subscribers.size(); i++) {
				Subscriber s = (Subscriber)subscribers.get(i);
				if((s.mask & message.messageCode) != 0 && equal(s.group, group)) targets.add(s.target);
			}
		}
		for(int i = 0; i < targets.size(); i++) deliver(targets.get(i), message);
	}

	private static Subscriber find(Object subscriber, String group) {
		for(int i = 0; i < subscribers.size(); i++) {
			Subscriber s = (Subscriber)subscribers.get(i);
			if(s.target == subscriber && equal(s.group, group)) return s;
		}
		return null;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static void deliver(final Object target, final HoneycombAppletMessage message) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				PostOfficeEvent evt = new PostOfficeEvent(target, message);
				if(target instanceof Component) {
					((Component)target).postEvent(evt);
				} else {
					try {
						target.getClass().getMethod("handleEvent", java.awt.Event.class).invoke(target, evt);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
