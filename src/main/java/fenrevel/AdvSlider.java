package fenrevel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

/**
 * A horizontal slider with one or two pointers between a minimum and a maximum.
 * A pointer value of POSITIVE_INFINITY means the pointer is absent, so a single-pointer slider
 * has either the left or the right pointer. NEGATIVE_INFINITY means the lowest pointer stands on
 * the "not available" mark, drawn left of the bar when setNA() gave one. Date values are Julian
 * dates, shown through the date format; other values are multiplied, rounded to the significant
 * digits and written between prefix and suffix, as the range definition holding the value says.
 * Listeners hear of every change while a pointer is dragged and once more when it is released.
 */
public class AdvSlider extends Canvas {

	static final int LEFT = 0;
	static final int RIGHT = 1;

	double ptrSize;
	boolean showPointerValues;	// pointer value labels shown
	double min, max;
	double[] values = new double[2];

	SimpleDateFormat dateFormat = null;
	boolean fill = false;
	boolean snapTo = false;
	boolean noSliderLabels = false;
	int xSpacing = 8;
	int sigDigits = 2;
	int subTicks = 0;
	Color barColor = new Color(100, 130, 200);
	Color pointerLabelColor = Color.black;

	FastVector rangeDefinitions = new FastVector(3, 3);
	FastHashtable labels = new FastHashtable(11);	// Double value -> divider label
	String prefix = "";
	String suffix = "";
	double multiply = 1.0;

	String naText = null;
	double naPosition;
	boolean naError;

	FastVector listeners = new FastVector(2, 2);
	int dragged = -1;		// pointer being dragged, or -1
	Image offscreen = null;

	/**
	 * @param ptrSize pointer size, 1.0 is the normal size
	 * @param showPointerValues true to show each pointer's value above it
	 * @param min lowest value
	 * @param max highest value
	 * @param left left pointer value, POSITIVE_INFINITY for none
	 * @param right right pointer value, POSITIVE_INFINITY for none
	 */
	public AdvSlider(double ptrSize, boolean showPointerValues, double min, double max, double left, double right) {
		this.ptrSize = ptrSize;
		this.showPointerValues = showPointerValues;
		updateMinMax(min, max, left, right);
	}

	public double getLeft() {
		return values[LEFT];
	}

	public double getRight() {
		return values[RIGHT];
	}

	/** Sets the pointer of a single-pointer slider, or the left one of a two-pointer slider. */
	public void setValue(double value) {
		values[values[LEFT] == Double.POSITIVE_INFINITY ? RIGHT : LEFT] = clamp(value);
		repaint();
	}

	/** Sets the left and the right pointer; an absent pointer stays absent. */
	public void setValues(double[] newValues) {
		for (int i = LEFT; i <= RIGHT; i++)
			if (values[i] != Double.POSITIVE_INFINITY)
				values[i] = clamp(newValues[i]);
		repaint();
	}

	public void updateMinMax(double min, double max, double left, double right) {
		this.min = min;
		this.max = max;
		values[LEFT] = clamp(left);
		values[RIGHT] = clamp(right);
		repaint();
	}

	/** Values are shown through this date format. */
	public void setDateFormat(String displayFmt) {
		dateFormat = new SimpleDateFormat(displayFmt);
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	/** Fills the bar between the pointers, or on the filtered side of a single pointer. */
	public void setFill(boolean fill) {
		this.fill = fill;
	}

	/** Pointers snap to the nearest tick: the ends, the divider labels and the sub-ticks between them. */
	public void setSnapTo(boolean snapTo) {
		this.snapTo = snapTo;
	}

	/** Space in pixels left free at each end of the bar. */
	public void setXSpacing(int xSpacing) {
		this.xSpacing = xSpacing;
	}

	public void setSigDigits(int sigDigits) {
		this.sigDigits = sigDigits;
	}

	public void setBarColor(Color color) {
		barColor = color;
	}

	public void setPointerLabelColor(Color color) {
		pointerLabelColor = color;
	}

	/** Number of small ticks between two neighbouring ticks. */
	public void setSubTicks(int subTicks) {
		this.subTicks = subTicks;
	}

	/** The first range definition holding the value, or null. */
	public SliderRangeDefinition getRangeDefinitionFor(double value) {
		for (int i = 0; i < rangeDefinitions.size(); i++) {
			SliderRangeDefinition r = (SliderRangeDefinition) rangeDefinitions.elementAt(i);
			if (value >= r.lowerBound && value < r.upperBound)
				return r;
		}
		return null;
	}

	public void setRangeDefinition(double min, double max, double multiplier, String prefix, String suffix) {
		rangeDefinitions.addElement(new SliderRangeDefinition(min, max, multiplier, prefix, suffix));
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setMultiply(double multiply) {
		this.multiply = multiply;
	}

	/**
	 * Adds the "not available" mark left of the bar.
	 * @param text text of the mark
	 * @param position share of the slider width given to the mark, or pixels when above 1
	 * @param markError draws the mark in red, as when a pointer value could not be read
	 */
	public void setNA(String text, double position, boolean markError) {
		naText = text;
		naPosition = position;
		naError = markError;
		repaint();
	}

	/** Divider labels: Double value to label text. */
	public void setLabels(FastHashtable labels) {
		this.labels = labels;
		repaint();
	}

	/** Hides the value labels at the ends and above the pointers. */
	public void setNoSliderLabels(boolean noLabels) {
		noSliderLabels = noLabels;
	}

	public void addAdvSliderListener(AdvSliderListener listener) {
		listeners.addElement(listener);
	}

	/** The value as the slider shows it. */
	public String formatValue(double value) {
		if (value == Double.NEGATIVE_INFINITY)
			return naText != null ? naText : "N/A";
		if (dateFormat != null)
			return dateFormat.format(Statics.fromJulianDate(value));
		String pre = prefix;
		String suf = suffix;
		double m = multiply;
		SliderRangeDefinition r = getRangeDefinitionFor(value);
		if (r != null) {
			pre = r.prefix;
			suf = r.suffix;
			m = r.multiplier;
		}
		return pre + Statics.formatNumber(value * m, sigDigits, true, true, true) + suf;
	}

	double clamp(double value) {
		if (value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY)
			return value;
		return Math.max(min, Math.min(max, value));
	}

	/** The ends, the divider labels and the sub-ticks between them, in ascending order. */
	double[] ticks() {
		FastVector major = new FastVector(10, 10);
		major.addElement(new Double(min));
		major.addElement(new Double(max));
		for (Enumeration e = labels.keys(); e.hasMoreElements(); )
			major.addElement(e.nextElement());
		java.util.Collections.sort(major, null);
		double[] ticks = new double[(major.size() - 1) * (subTicks + 1) + 1];
		for (int i = 0; i < major.size() - 1; i++) {
			double a = ((Double) major.elementAt(i)).doubleValue();
			double b = ((Double) major.elementAt(i + 1)).doubleValue();
			for (int j = 0; j <= subTicks; j++)
				ticks[i * (subTicks + 1) + j] = a + (b - a) * j / (subTicks + 1);
		}
		ticks[ticks.length - 1] = max;
		return ticks;
	}

	double snap(double value) {
		double[] ticks = ticks();
		double best = value;
		for (int i = 0; i < ticks.length; i++)
			if (i == 0 || Math.abs(ticks[i] - value) < Math.abs(best - value))
				best = ticks[i];
		return best;
	}

	int naWidth() {
		if (naText == null)
			return 0;
		return (int) (naPosition <= 1 ? naPosition * getSize().width : naPosition);
	}

	int barLeft() {
		return xSpacing + naWidth();
	}

	int barRight() {
		return getSize().width - xSpacing - 1;
	}

	int toX(double value) {
		if (value == Double.NEGATIVE_INFINITY)
			return xSpacing + naWidth() / 2;
		if (max == min)
			return barLeft();
		return barLeft() + (int) Math.round((value - min) / (max - min) * (barRight() - barLeft()));
	}

	double toValue(int x) {
		if (naText != null && x < (toX(Double.NEGATIVE_INFINITY) + barLeft()) / 2)
			return Double.NEGATIVE_INFINITY;
		double v = clamp(min + (double) (x - barLeft()) / Math.max(1, barRight() - barLeft()) * (max - min));
		return snapTo ? snap(v) : v;
	}

	/** Moves a pointer without passing the other one; only the lowest pointer may stand on the N/A mark. */
	void movePointer(int pointer, double value) {
		if (pointer == RIGHT && values[LEFT] != Double.POSITIVE_INFINITY) {
			if (value == Double.NEGATIVE_INFINITY)
				value = min;
			value = Math.max(value, values[LEFT]);
		}
		else if (pointer == LEFT && values[RIGHT] != Double.POSITIVE_INFINITY) {
			value = Math.min(value, values[RIGHT]);
		}
		values[pointer] = value;
	}

	void notifyListeners(boolean adjusting) {
		AdvSliderEvent e = new AdvSliderEvent(this, values[LEFT], values[RIGHT], adjusting);
		for (int i = 0; i < listeners.size(); i++)
			((AdvSliderListener) listeners.elementAt(i)).AdvSliderChanged(e);
	}

	public boolean mouseDown(Event evt, int x, int y) {
		if (!isEnabled())
			return true;
		// the nearest pointer is taken; of two on the same spot, the one on the side of the click
		dragged = -1;
		int best = Integer.MAX_VALUE;
		for (int i = LEFT; i <= RIGHT; i++) {
			if (values[i] == Double.POSITIVE_INFINITY)
				continue;
			int d = Math.abs(toX(values[i]) - x);
			if (d < best || (d == best && x > toX(values[i]))) {
				best = d;
				dragged = i;
			}
		}
		return mouseDrag(evt, x, y);
	}

	public boolean mouseDrag(Event evt, int x, int y) {
		if (dragged >= 0) {
			movePointer(dragged, toValue(x));
			repaint();
			notifyListeners(true);
		}
		return true;
	}

	public boolean mouseUp(Event evt, int x, int y) {
		if (dragged >= 0) {
			movePointer(dragged, toValue(x));
			dragged = -1;
			repaint();
			notifyListeners(false);
		}
		return true;
	}

	public Dimension getPreferredSize() {
		return new Dimension(200, 45);
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** Draws through an offscreen image so that dragging does not flicker. */
	public void paint(Graphics g) {
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0)
			return;
		if (offscreen == null || offscreen.getWidth(null) != d.width || offscreen.getHeight(null) != d.height)
			offscreen = createImage(d.width, d.height);
		if (offscreen == null)
			return;
		Graphics og = offscreen.getGraphics();
		og.setFont(g.getFont());
		og.setColor(getParent() != null ? getParent().getBackground() : getBackground());
		og.fillRect(0, 0, d.width, d.height);
		draw(og, d);
		og.dispose();
		g.drawImage(offscreen, 0, 0, null);
	}

	void draw(Graphics g, Dimension d) {
		FontMetrics fm = g.getFontMetrics();
		int fh = fm.getAscent() + fm.getDescent();
		boolean pointerLabels = showPointerValues && !noSliderLabels;
		int ptrH = Math.max(4, (int) (8 * ptrSize));
		int barY = (pointerLabels ? fh + 1 : 1) + ptrH;
		int scaleY = barY + 5 + 5 + fm.getAscent();
		int bl = barLeft();
		int br = barRight();
		boolean enabled = isEnabled();

		// bar, filled between the pointers or on the filtered side of a single pointer
		g.setColor(fill || !enabled ? Color.white : barColor);
		g.fillRect(bl, barY, br - bl, 4);
		if (fill && enabled) {
			int from = bl;
			int to = br;
			if (values[LEFT] != Double.POSITIVE_INFINITY)
				from = toX(values[LEFT]);
			if (values[RIGHT] != Double.POSITIVE_INFINITY)
				to = toX(values[RIGHT]);
			g.setColor(barColor);
			g.fillRect(Math.max(bl, from), barY, to - Math.max(bl, from), 4);
		}
		g.setColor(Color.darkGray);
		g.drawRect(bl, barY, br - bl, 4);

		// ticks
		double[] ticks = ticks();
		for (int i = 0; i < ticks.length; i++) {
			int x = toX(ticks[i]);
			boolean major = (i % (subTicks + 1)) == 0;
			g.drawLine(x, barY + 5, x, barY + (major ? 9 : 7));
		}

		// divider labels, or the values at the ends
		if (labels.size() > 0) {
			for (Enumeration e = labels.keys(); e.hasMoreElements(); ) {
				Double key = (Double) e.nextElement();
				String s = (String) labels.get(key);
				int x = toX(key.doubleValue()) - fm.stringWidth(s) / 2;
				g.drawString(s, Math.max(0, Math.min(d.width - fm.stringWidth(s), x)), scaleY);
			}
		}
		else if (!noSliderLabels) {
			g.drawString(formatValue(min), bl, scaleY);
			String s = formatValue(max);
			g.drawString(s, br - fm.stringWidth(s), scaleY);
		}

		// the "not available" mark
		if (naText != null) {
			int x = toX(Double.NEGATIVE_INFINITY);
			g.setColor(naError ? Color.red : Color.darkGray);
			g.drawLine(x, barY, x, barY + 9);
			g.drawString(naText, Math.max(0, x - fm.stringWidth(naText) / 2), scaleY);
		}

		// pointers, with their values above them
		for (int i = LEFT; i <= RIGHT; i++) {
			if (values[i] == Double.POSITIVE_INFINITY)
				continue;
			int x = toX(values[i]);
			int w = ptrH / 2 + 1;
			int[] xs = {x - w, x + w, x};
			int[] ys = {barY - ptrH, barY - ptrH, barY + 2};
			g.setColor(enabled ? Color.darkGray : Color.lightGray);
			g.fillPolygon(xs, ys, 3);
			if (pointerLabels && enabled) {
				String s = formatValue(values[i]);
				int sx = Math.max(0, Math.min(d.width - fm.stringWidth(s), x - fm.stringWidth(s) / 2));
				g.setColor(pointerLabelColor);
				g.drawString(s, sx, fm.getAscent());
			}
		}
	}
}
