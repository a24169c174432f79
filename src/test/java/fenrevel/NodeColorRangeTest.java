/*
 * Checks that NodeColorRange blends between breakpoints, holds the last colour above the top
 * breakpoint, and averages automatic groups.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import org.junit.jupiter.api.Test;

class NodeColorRangeTest {

	@Test
	void breakpointsBlendAndTheTopSegmentKeepsTheLastColor() throws Exception {
		NodeColorRange range = new NodeColorRange();
		range.init("Growth^NodeColorRange^o", "ff0000:-10,000000:0,00ff00:10", Color.white, Color.gray, false);
		range.setDataRange(new double[] {-12, 17}, new double[] {-12, 17}, new double[] {-12, 17});
		// Breakpoints are -10 red, 0 black and 10 green. The value 5 sits halfway from 0 to 10,
		// and 255 × 0.5 truncates to 127.
		assertEquals(new Color(0, 127, 0), range.getNodeColor(0, 5));
		assertEquals(new Color(0, 255, 0), range.getNodeColor(0, 16.9));
		assertEquals(new Color(0, 255, 0), range.getNodeColor(0, 17));
		assertEquals(Color.gray, range.getNodeColor(0, Double.NEGATIVE_INFINITY));
		// an auto group of two cells summing 10 takes the colour of a cell worth 5
		assertEquals(new Color(0, 127, 0), range.getGroupColor(0, 10, 2, null, true));
	}
}
