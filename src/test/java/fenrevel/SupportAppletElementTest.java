/*
 * Checks the static parsers SupportAppletElement offers for element definitions (tokens,
 * rectangles, labels and colors), including what they give for empty, short or bad input.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

public class SupportAppletElementTest {

	@Test
	public void parseTokensKeepsEmptyFields() {
		// Empty fields between and after separators are kept and spaces are not trimmed; the
		// three-argument form trims, turning " " into "".
		assertArrayEquals(new String[] {"a", "", " b", ""}, SupportAppletElement.parseTokens("a|| b|", "|"));
		assertArrayEquals(new String[] {"", "50"}, SupportAppletElement.parseTokens(" ,50", ",", true));
		assertEquals(0, SupportAppletElement.parseTokens("", ",").length);
		assertEquals(0, SupportAppletElement.parseTokens(null, ",").length);
	}

	@Test
	public void parseRectanglesGivesNullForBadOnes() {
		Rectangle[] r = SupportAppletElement.parseRectangles("10,20,100;5,5,x,5");
		assertEquals(2, r.length);
		// A missing height becomes 0, while a non-numeric part makes that rectangle null without
		// dropping it from the array.
		assertEquals(new Rectangle(10, 20, 100, 0), r[0]);
		assertNull(r[1]);
		assertEquals(0, SupportAppletElement.parseRectangles("").length);
		assertNull(SupportAppletElement.parseRectangle("7"));
	}

	@Test
	public void parseLabelStrReadsTextPositionColorAndFont() {
		Object[] o = SupportAppletElement.parseLabelStr("Filters,10,15,FF0000,Serif,14,BI");
		assertEquals("Filters", o[0]);
		assertEquals(new Point(10, 15), o[1]);
		assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 14), o[2]);
		assertEquals(Color.red, o[3]);
		// The text may be empty, and with no color given the label is black; fewer than three
		// fields give null.
		o = SupportAppletElement.parseLabelStr(",3,4");
		assertEquals("", o[0]);
		assertEquals(Color.black, o[3]);
		assertNull(SupportAppletElement.parseLabelStr("Filters,10"));
		assertNull(SupportAppletElement.parseColor("zz"));
	}
}
