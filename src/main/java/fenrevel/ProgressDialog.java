/*
 * A label sits above a canvas whose paint fills a blue bar across the fraction share of its width.
 * updateStatus stores the text and fraction and asks for a repaint, and close disposes the window.
 */
package fenrevel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;

/** A modeless window with a status line and a bar, updated from a worker thread. */
public class ProgressDialog extends Dialog {

	Label status = new Label("", Label.LEFT);
	double fraction = 0;
	Canvas bar = new Canvas() {
		public void paint(Graphics g) {
			Dimension d = getSize();
			g.setColor(Color.blue);
			g.fillRect(0, 0, (int) (d.width * fraction), d.height);
			g.setColor(Color.black);
			g.drawRect(0, 0, d.width - 1, d.height - 1);
		}
	};

	public ProgressDialog(Frame f, String title) {
		super(f, title, false);
		bar.setSize(300, 16);
		add("North", status);
		add("Center", bar);
		pack();
	}

	/** fractionComplete runs from 0 to 1 */
	public void updateStatus(String text, double fractionComplete) {
		status.setText(text);
		// Clamped so the bar never overfills or draws backwards: 1.4 gives a full bar, and -0.2 an
		// empty one.
		fraction = Math.max(0, Math.min(1, fractionComplete));
		bar.repaint();
	}

	public void close() {
		dispose();
	}
}
