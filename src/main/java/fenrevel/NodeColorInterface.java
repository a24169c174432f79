package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Colours cells and groups by value; implementations are chosen by class name. */
public interface NodeColorInterface {

	boolean supportsColorblind();

	void setColorblind(boolean colorblindOn);

	void setEnumerationValues(DataTypeInterface dtn);

	void init(String highlightFilterString, String colorPoints, Color background, Color fallbackColor,
		boolean colorblindOn) throws Exception;

	int numPoints();

	Color getBackground();

	void drawBar(Graphics g, Rectangle r, boolean vert, FastVector pts, Color fillCol, boolean hasMarks,
		String dataTypeName);

	void drawEnum(Graphics g, Rectangle r, boolean vert, FastVector pts, Color fillCol, int xSplit,
		boolean rev, String dataTypeName);

	/** each argument is {min, max} */
	void setDataRange(double[] dataMinMax, double[] knowMinMax, double[] tempMinMax);

	Color getGroupColor(double adjMeanVal, double valNorm, int numChildren, Color igCol, boolean isAutoGroup);

	/** adjColorVal is the log-scaled value, valNorm the value itself; NEGATIVE_INFINITY = no value */
	Color getNodeColor(double adjColorVal, double valNorm);
}
