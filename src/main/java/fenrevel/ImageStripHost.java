package fenrevel;

import java.awt.Image;

/** The applet that a MouseOverImageStrip loads its pictures through: FieldApplet and SupportApplet. */
public interface ImageStripHost {

	/** an image of the strip, added to the strip's tracker under trackerId */
	Image loadImage(String src, int trackerId, boolean cache);

	void setStatusMessage(String source, String msg);

	void repaint();
}
