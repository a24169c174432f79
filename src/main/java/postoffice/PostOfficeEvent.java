package postoffice;

import java.awt.Event;

/**
 * The AWT 1.0 event that carries a posted message to a subscriber's handleEvent; the
 * message is in arg.
 */
public class PostOfficeEvent extends Event {

	public static final int POST_OFFICE_MESSAGE = 30001;

	public PostOfficeEvent(Object target, HoneycombAppletMessage message) {
		super(target, POST_OFFICE_MESSAGE, message);
	}
}
