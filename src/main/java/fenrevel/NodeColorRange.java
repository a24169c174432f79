package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Blends colors linearly across the data range, either in equal steps or between given
 * breakpoints.
 */
public class NodeColorRange implements NodeColorInterface {
	
private Color   background = null ;		// group node background color
private Color   fallbackColor = null ;
private Color[] rgbs = null ;
private double[] breakpoints = null ;
private int[]	redS = null ;
private int[]	grnS = null ;
private int[]	bluS = null ;
private boolean useActualValues = false;
private boolean useTempMinMax = false;
private boolean hasBreakPoints = false;
private double rngMin, rngMax;
	
public boolean supportsColorblind() { return false; }
public void    setColorblind(boolean colorblindOn) { }

public void     setEnumerationValues(DataTypeInterface dtn) {
	// unused for range
}
	
public void init( String highlightFilterString, String colorPoints, Color background, Color fallbackColor, boolean colorblindOn) 
 throws Exception 
{
	this.background = background ;
	this.fallbackColor = fallbackColor ;
	
	// options follow the first two '^' separated tokens
	FastStringTokenizer valuStrtok = new FastStringTokenizer(highlightFilterString, "^");
	// The first two tokens are skipped. Later tokens starting with 'o' use actual values, and
	// tokens starting with 's' use the temporary min/max.
	valuStrtok.nextToken();
	valuStrtok.nextToken();
	while( valuStrtok.hasMoreTokens() ) {
		String valuToken = valuStrtok.nextToken();
		valuToken = valuToken.trim();
		if( valuToken.charAt(0) == 'o' )
			useActualValues = true;
		else if( valuToken.charAt(0) == 's' )
			useTempMinMax = true;
	}
	// parse the numbers
	try {
		FastStringTokenizer strtok = new FastStringTokenizer(colorPoints.trim(), ",") ;
		int len = strtok.countTokens() ;
		
		rgbs = new Color[len] ;
		// The extra sentinel slot lets colorAt read breakpoints[highIndex] for the topmost color.
		breakpoints = new double[len+1] ;  // one extra for Double.MAX_VALUE
		breakpoints[len] = Double.MAX_VALUE;  // upper sentinel
		
		String token ;

		for (int ind=0; ind<len; ind++) {
			token = strtok.nextToken() ;
			int colonIdx = token.indexOf(':') ;
			// Here the order is "hexcolor:breakpoint", the reverse of NodeColorMap.
			if( colonIdx >= 0 ) {
				hasBreakPoints = true;
				rgbs[ind] = new Color(Integer.parseInt(token.substring(0,colonIdx),16));
				breakpoints[ind] = (Double.valueOf(token.substring(colonIdx+1))).doubleValue();
				if( !useActualValues ) breakpoints[ind] = TreeMapData.toLog( breakpoints[ind] );
				// Three equal breakpoints in a row get the third one nudged up, so the segment
				// ending at it is not zero width.
				if( ind > 1 && breakpoints[ind]==breakpoints[ind-1] && breakpoints[ind]==breakpoints[ind-2] )
					breakpoints[ind] += 1e-07;
			}
			else {
				rgbs[ind] = new Color(Integer.parseInt(token,16)) ;
				// Color-only tokens get sentinels: the first one -MAX_VALUE, which colorAt reads
				// as rngMin, and the last one MAX_VALUE, which it reads as rngMax.
				if( ind == 0 )
					breakpoints[ind] = -Double.MAX_VALUE;
				else if( ind == len-1 )
					breakpoints[ind] = Double.MAX_VALUE;
				else
					breakpoints[ind] = Double.MIN_VALUE;
			}
			
		}
	} catch (Exception ex) {
		throw new Exception("Bad color_pts def formatting:"+colorPoints +
							   "(" + ex + ")") ;
	}

	redS = new int[rgbs.length-1];
	grnS = new int[rgbs.length-1];
	bluS = new int[rgbs.length-1];

	// These are per-segment deltas; 000000 followed by ff0000 gives redS 255 for that segment.
	for( int r=0; r<rgbs.length-1; r++) {
		redS[r] = rgbs[r+1].getRed() - rgbs[r].getRed();
		grnS[r] = rgbs[r+1].getGreen() - rgbs[r].getGreen();
		bluS[r] = rgbs[r+1].getBlue() - rgbs[r].getBlue();
	}
}

public int numPoints() {
	// I only know # colors specified, not necessarily # unique colors... 
	return rgbs != null ? rgbs.length : -1 ;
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
	
/**
 * Precedence is 's', then 'o', then the known range; each array holds {min, max}.
 */
public void setDataRange(double[] dataMinMax, double[] knowMinMax, double[] tempMinMax) {
	if( useTempMinMax ) {
		rngMin = tempMinMax[0];
		rngMax = tempMinMax[1];
	}
	else if( useActualValues ) {
		rngMin = dataMinMax[0];
		rngMax = dataMinMax[1];
	}
	else {
		rngMin = knowMinMax[0];
		rngMax = knowMinMax[1];
	}
}

public Color getGroupColor(double adjMeanVal, double valNorm, int numChildren, Color igCol, boolean isAutoGroup) {
	Color retCol;

	if (isAutoGroup) {
		double meanVal = adjMeanVal;
		if( useActualValues ) meanVal = valNorm;

		if (meanVal == Double.NEGATIVE_INFINITY) {
			retCol = fallbackColor;
		} else {
			try {
				double offSet = meanVal / numChildren;
				int numScaleData = (rgbs.length-1);
				
				// With range 0..10 and 3 colors, an offSet of 5 scales to 1.0, which is the middle
				// color. With breakpoints, the mean is compared directly against them, as in getNodeColor.
				double dataScaledToNumColors = hasBreakPoints ? offSet : interpolate(offSet,rngMin,rngMax,numScaleData);
				retCol = colorAt(dataScaledToNumColors);
			} catch (Exception ex) { // e.g. NPE if no colors yet
				retCol = fallbackColor;
			}
		}
	} else {
		if (igCol == null) {
			retCol = background;
		} else {
			retCol = igCol;
		}
	}
	return retCol;
}

public Color getNodeColor(double adjColorVal, double valNorm)	{
	double dataScaledToColors = valNorm;
	
	// 'o' mode colors by valNorm; otherwise adjColorVal is used.
	if( !useActualValues ) dataScaledToColors = adjColorVal;
	if( dataScaledToColors == Double.NEGATIVE_INFINITY) return fallbackColor ;
	
	try {

		// With breakpoints, the value is compared directly against them, with no rescaling.
		if( hasBreakPoints == false ) {
			int numScaleData = (rgbs.length-1);
		
			dataScaledToColors =interpolate(dataScaledToColors,rngMin,rngMax,numScaleData);
		}
		
		return colorAt(dataScaledToColors);
	} catch (Exception ex) { 
		// e.g. NPE if no colors yet
		return fallbackColor; 
	}
}

private static double interpolate(double convertVal, double oldMin, double oldMax, double newMax) {
	// Maps [oldMin, oldMax] linearly onto [0, newMax]: (5-0)/(10-0)*2 = 1.
	return ((convertVal-oldMin)/(oldMax-oldMin)*newMax);
}

private Color colorAt(double colorUnit) {

	int r;
	int g;
	int b;

	if( rgbs == null )
		return null;
		
	// Segments are searched from the top down; segment i covers the half-open range [lowBound, highBound),
	// and the top one every value from its lowBound up, the data maximum included.
	for( int highIndex=rgbs.length; highIndex>0; highIndex-- ) {
		double lowBound;
		double highBound;
		int lowIndex = 0;
		
		lowIndex = highIndex-1;
		
		if( hasBreakPoints ) {
			lowBound = breakpoints[lowIndex];
			highBound = breakpoints[highIndex];
			if( lowBound == -Double.MAX_VALUE ) lowBound = rngMin;
			if( lowBound == Double.MAX_VALUE ) lowBound = rngMax;
			else if( highBound == Double.MAX_VALUE ) highBound = rngMax;
		}
		else {
			lowBound = lowIndex;
			highBound = highIndex;
		}
		
		// A value exactly at lowBound returns that segment's start color unblended.
		if( (colorUnit < highBound || highIndex == rgbs.length) && colorUnit >= lowBound) {
					
			if( colorUnit > lowBound  ) {
				// The top segment, past the last color's point, has no color to blend to, so it
				// returns the last color flat.
				if( highIndex == rgbs.length ) return rgbs[lowIndex];
				
				double fraction;
				if( hasBreakPoints ) 
					fraction = (colorUnit-lowBound) / (highBound-lowBound);
				else
					fraction = colorUnit-lowIndex;
				
				r = (int) (rgbs[lowIndex].getRed() + (redS[lowIndex]*fraction));
				g = (int) (rgbs[lowIndex].getGreen() + (grnS[lowIndex]*fraction));
				b = (int) (rgbs[lowIndex].getBlue() + (bluS[lowIndex]*fraction));
				return new Color(r,g,b);
			}
			return rgbs[lowIndex];
		}

	}
	// A value below every segment gets the first color in 's' mode and the fallback color
	// otherwise.
	if (useTempMinMax ) return rgbs[0];
	else  return fallbackColor;
}
	
}
