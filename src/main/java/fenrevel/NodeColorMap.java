/*
 * Colors tree-map nodes by exact value lookup: init parses "value:hexcolor" pairs into two
 * parallel arrays, and getNodeColor returns the color whose value equals the node's normalized
 * value, or the fallback color. Group nodes get their own color or the background. The bar, enum
 * and data-range methods do nothing here.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class NodeColorMap implements NodeColorInterface {
	
private Color   background = null ;		// group node background color
private Color   fallbackColor = null ;
/**
 * Parallel to mapColors: entry i of each holds one parsed pair.
 */
private double[] mapValues = null ;
private Color[] mapColors = null ;

public boolean supportsColorblind() { return false; }
public void    setColorblind(boolean colorblindOn) { }

public void     setEnumerationValues(DataTypeInterface dtn) {
	// unused for map
}

public void init( String highlightFilterString, String colorPoints, Color background, Color fallbackColor, boolean colorblindOn)
 throws Exception 
{
	this.background = background ;
	this.fallbackColor = fallbackColor ;
	
	// parse the "value:color" pairs
	try {
		// For example, "2:ff0000,5:0000ff" gives mapValues {2, 5} and colors 0xff0000 and
		// 0x0000ff.
		FastStringTokenizer strtok = new FastStringTokenizer(colorPoints.trim(), ",") ;
		int len = strtok.countTokens() ;
		
		mapColors = new Color[len] ;
		mapValues = new double[len] ;

		String token ;

		for (int ind=0; ind<len; ind++) {
			token = strtok.nextToken() ;
			int colonIdx = token.indexOf(':') ;
			// A token with no colon, or one starting with a colon, throws; the catch rewraps this
			// and any number-format error into a single message.
			if (colonIdx > 0) {
				mapValues[ind] = Double.valueOf(token.substring(0,colonIdx)).doubleValue();
				mapColors[ind] = new Color(Integer.parseInt(token.substring(colonIdx+1), 16)) ;
			} else {
				throw new Exception("no mapping found in '"+token+"'");
			}
		}
	} catch (Exception ex) {
		throw new Exception("Bad color_pts def formatting:"+colorPoints + 
							   "(" + ex + ")") ;
	}
}

/**
 * Returns -1 before init, because mapColors is only created there.
 */
public int numPoints() {
	// I only know # colors specified, not necessarily # unique colors... 
	return mapColors != null ? mapColors.length : -1 ;
}

public void drawBar(Graphics g, Rectangle r, boolean vert, FastVector pts, Color fillCol, 
					boolean hasMarks, String dataTypeName) {
	// not supported
}

public void drawEnum(Graphics g, Rectangle r, boolean vert, FastVector pts, Color fillCol, 
							   int xSplit, boolean rev, String dataTypeName)
{
	// not supported
}

public Color getBackground() {
	return background ;
}
	
public void setDataRange(double[] dataMinMax, double[] knowMinMax, double[] tempMinMax) {
	// not supported
}

public Color getGroupColor(double adjMeanVal, double valNorm, int numChildren, Color igCol, boolean isAutoGroup) {
	if (igCol == null) {
	    return background;
	} else {
	    return igCol;
	}
}

public Color getNodeColor(double adjColorVal, double valNorm)	{
	if (valNorm == Double.NEGATIVE_INFINITY) return fallbackColor ;
	
	// The match is exact, so 2.0000001 finds no entry. With duplicate values, the first one wins.
	// init must run first, since mapValues is only set there.
	for (int ind=0; ind<mapValues.length; ind++) {
		if (valNorm == mapValues[ind]) {
			return mapColors[ind] ;
		}
	}
	return fallbackColor ;
}



	
}
