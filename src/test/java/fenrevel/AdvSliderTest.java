/*
 * Drives an AdvSlider with synthetic mouse events and checks where its pointers land, how they
 * snap and how values are formatted. slider builds the same 220 by 45 slider for each test and
 * adds a listener that copies each event's left value, right value and adjusting flag into the
 * shared array last. drag sends a press, a drag and a release, and uses last to check that the
 * adjusting flag is on during the drag and off after release. The tests then read the slider's
 * getters and formatValue.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

public class AdvSliderTest {

	/**
	 * Slot 0 holds the left value, slot 1 the right value, and slot 2 is 1 while adjusting, else
	 * 0; each event overwrites it, so only the latest event can be read.
	 */
	static double[] last = new double[3];

	/** A 220 pixel slider over 0..100: the bar runs from x 10 to x 209. */
	static AdvSlider slider(double left, double right) {
		AdvSlider s = new AdvSlider(1.0, true, 0, 100, left, right);
		s.setBounds(0, 0, 220, 45);
		s.setXSpacing(10);
		s.addAdvSliderListener(new AdvSliderListener() {
			public void AdvSliderChanged(AdvSliderEvent e) {
				last[0] = e.leftValue;
				last[1] = e.rightValue;
				last[2] = e.isAdjusting ? 1 : 0;
			}
		});
		return s;
	}

	static void mouse(AdvSlider s, int id, int x) {
		// Only drag events carry BUTTON1_DOWN_MASK; y 20 lies inside the 45 pixel height and every
		// event has a click count of 1.
		s.dispatchEvent(new MouseEvent(s, id, 0L, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
				x, 20, 1, false, MouseEvent.BUTTON1));
	}

	static void drag(AdvSlider s, int from, int to) {
		mouse(s, MouseEvent.MOUSE_PRESSED, from);
		mouse(s, MouseEvent.MOUSE_DRAGGED, to);
		assertEquals(1, last[2], "adjusting while dragged");
		mouse(s, MouseEvent.MOUSE_RELEASED, to);
		assertEquals(0, last[2], "released");
	}

	@Test
	void twoPointersTakeTheNearestAndNeverPass() {
		AdvSlider s = slider(20, 80);
		// The bar spans 199 pixels for 100 units, so x 110 maps to (110 - 10) * 100 / 199 = 50.25.
		drag(s, 180, 110);		// near the right pointer (x 169)
		assertEquals(20, s.getLeft(), 0.001);
		assertEquals(50.25, s.getRight(), 0.5);
		// The press at x 50 is nearest the left pointer at 20 (about x 50); x 200 would mean about
		// 95, but the test expects the pointer to stop at the right value.
		drag(s, 50, 200);		// the left pointer stops at the right one
		assertEquals(s.getRight(), s.getLeft(), 0.001);
		assertEquals(s.getLeft(), last[0], 0.001);
	}

	@Test
	void singlePointerKeepsTheOtherAbsent() {
		// POSITIVE_INFINITY as the left value means there is no left pointer, so the single
		// pointer is the right one.
		AdvSlider s = slider(Double.POSITIVE_INFINITY, 30);
		drag(s, 10, 209);
		assertEquals(Double.POSITIVE_INFINITY, s.getLeft());
		assertEquals(100, s.getRight(), 0.001);
		// 250 lies beyond the maximum of 100, yet the right value stays at 100 and the absent left
		// pointer stays absent.
		s.setValue(250);
		assertEquals(100, s.getRight(), 0.001);
		assertEquals(Double.POSITIVE_INFINITY, s.getLeft());
	}

	@Test
	void lowestPointerReachesTheNotAvailableMark() {
		AdvSlider s = slider(20, 80);
		s.setNA("N/A", 30, false);	// bar now starts at x 40
		drag(s, 70, 5);
		// Dragging left of the shifted bar start gives NEGATIVE_INFINITY, which formatValue shows
		// as the N/A text.
		assertEquals(Double.NEGATIVE_INFINITY, s.getLeft());
		drag(s, 190, 0);		// the right pointer stops at the minimum
		assertEquals(0, s.getRight(), 0.001);
		assertEquals("N/A", s.formatValue(s.getLeft()));
	}

	@Test
	void snapsToTicksAndSubTicks() {
		AdvSlider s = slider(20, 80);
		s.setSnapTo(true);
		FastHashtable labels = new FastHashtable();
		labels.put(Double.valueOf(40), "forty");
		s.setLabels(labels);
		s.setSubTicks(1);		// ticks at 0, 20, 40, 70, 100
		drag(s, 169, 164);		// about 77
		// (164 - 10) * 100 / 199 is 77.4, which is closer to the tick at 70 than to 100.
		assertEquals(70, s.getRight(), 0.001);
		drag(s, 49, 60);		// about 25
		// x 60 maps to 25.1, which is closer to the tick at 20 than to 40.
		assertEquals(20, s.getLeft(), 0.001);
	}

	@Test
	void rangeDefinitionsFormatTheirValues() {
		AdvSlider s = slider(20, 80);
		s.setSigDigits(1);
		// With a factor of 0.01, the value 50 shows as 0.5 km; the upper bound 101 itself falls
		// outside every definition, as the assertNull shows.
		s.setRangeDefinition(0, 50, 1, "", " m");
		s.setRangeDefinition(50, 101, 0.01, "", " km");
		assertEquals("40.0 m", s.formatValue(40));
		assertEquals("0.5 km", s.formatValue(50));
		assertNull(s.getRangeDefinitionFor(101));
		s.setPrefix("$");
		// 200 lies outside both ranges, so it gets the prefix and the single digit set by
		// setSigDigits, but no suffix.
		assertEquals("$200.0", s.formatValue(200));
	}

	@Test
	void datesAreShownThroughTheDateFormat() {
		AdvSlider s = slider(20, 80);
		s.setDateFormat("yyyy-MM-dd");
		// The deprecated Date constructor counts years from 1900 and months from 0.
		assertEquals("2024-03-01", s.formatValue(Statics.toJulianDate(new java.util.Date(124, 2, 1))));
	}
}
