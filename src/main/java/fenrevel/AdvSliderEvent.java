package fenrevel;

import java.util.EventObject;

/**
 * Pointer values of an AdvSlider after a change. POSITIVE_INFINITY marks an absent pointer and
 * NEGATIVE_INFINITY a pointer on the "not available" mark.
 */
public class AdvSliderEvent extends EventObject {

	/** true while a pointer is being dragged, false once it is released */
	public boolean isAdjusting;
	public double leftValue;
	public double rightValue;

	public AdvSliderEvent(AdvSlider source, double leftValue, double rightValue, boolean isAdjusting) {
		super(source);
		this.leftValue = leftValue;
		this.rightValue = rightValue;
		this.isAdjusting = isAdjusting;
	}
}
