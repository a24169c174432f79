package fenrevel;

/**
 * Receives the pointer changes of an AdvSlider.
 */
public interface AdvSliderListener {

	/** Called while a pointer is dragged (isAdjusting true) and once more when it is released. */
	public void AdvSliderChanged(AdvSliderEvent e);
}
