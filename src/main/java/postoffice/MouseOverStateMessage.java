package postoffice;

/**
 * Turns the field's mouse-over reports off (true) or on (false).
 */
public class MouseOverStateMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x02000000;

	public boolean mouseOverOff;

	public MouseOverStateMessage(boolean mouseOverOff) {
		super(CODE);
		this.mouseOverOff = mouseOverOff;
	}
}
