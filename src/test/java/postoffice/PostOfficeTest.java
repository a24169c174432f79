/*
 * Checks PostOffice delivery. A posted message should reach a receiver only when the receiver
 * subscribed in the posting group with a mask holding the message's CODE bit, and it arrives as
 * the arg of an event. A FieldInitializedMessage posted before a receiver subscribes should still
 * reach that receiver once. Receiver records the arg of each PostOfficeEvent it handles. flush
 * runs before the counts are read, so every AWT event queued earlier has been dispatched.
 */
package postoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.EventQueue;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class PostOfficeTest {

	/**
	 * Returns false for any other event so it stays unhandled; only PostOffice events are counted.
	 */
	static class Receiver extends Canvas {
		ArrayList received = new ArrayList();

		public boolean handleEvent(Event evt) {
			if(!(evt instanceof PostOfficeEvent)) return false;
			received.add(evt.arg);
			return true;
		}
	}

	/**
	 * invokeAndWait blocks until the empty task has run on the event thread, which comes after
	 * every event queued before it.
	 */
	static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void deliversByGroupAndMask() throws Exception {
		Receiver filters = new Receiver(), notified = new Receiver(), otherGroup = new Receiver();
		PostOffice.subscribe(filters, FilterMessage.CODE | SetIndicatorMessage.CODE, "g1");
		PostOffice.subscribe(notified, NotifyMessage.CODE | HCUpdateMessage.CODE, "g1");
		// Same code as filters but group g2, so posts to g1 must not reach it.
		PostOffice.subscribe(otherGroup, FilterMessage.CODE, "g2");
		FilterMessage filter = new FilterMessage(null, "grp", "item", "OR", "sa1", "filter1");
		NotifyMessage notify = new NotifyMessage(null);
		PostOffice.post(filter, "g1");
		PostOffice.post(notify, "g1");
		flush();
		assertEquals(1, filters.received.size());
		assertSame(filter, filters.received.get(0));
		assertEquals(1, notified.received.size());
		assertSame(notify, notified.received.get(0));
		assertEquals(0, otherGroup.received.size());

		PostOffice.unsubscribe(filters);
		PostOffice.post(filter, "g1");
		flush();
		// Still 1: after unsubscribe the repeated filter post reaches no one.
		assertEquals(1, filters.received.size());
		PostOffice.unsubscribe(notified);
		PostOffice.unsubscribe(otherGroup);
	}

	@Test
	public void lateSubscriberGetsFieldInitializedOnce() throws Exception {
		Receiver field = new Receiver(), early = new Receiver(), late = new Receiver();
		PostOffice.subscribe(early, FieldInitializedMessage.CODE, "late");
		FieldInitializedMessage init = new FieldInitializedMessage(null);
		PostOffice.post(init, "late");
		PostOffice.subscribe(late, FieldInitializedMessage.CODE, "late");
		// a new mask without the init bit, as the support applet subscribes after its start
		PostOffice.subscribe(late, NotifyMessage.CODE, "late");
		// field never asked for FieldInitializedMessage, so the earlier post must not reach it.
		PostOffice.subscribe(field, FilterMessage.CODE, "late");
		flush();
		assertEquals(1, early.received.size());
		assertEquals(1, late.received.size());
		assertSame(init, late.received.get(0));
		assertEquals(0, field.received.size());
		PostOffice.unsubscribe(early);
		PostOffice.unsubscribe(late);
		PostOffice.unsubscribe(field);
	}
}
