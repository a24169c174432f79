package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class FastVectorTest {

	static FastVector of(Object... items) {
		FastVector v = new FastVector();
		v.addAll(Arrays.asList(items));
		return v;
	}

	@Test
	void stackAndListHelpers() {
		FastVector v = of("a", "b", "c", "d");
		v.removeElementsAfter(1);
		assertEquals(of("a", "b"), v);
		v.removeElementsAfter(-1);
		assertTrue(v.isEmpty());

		v = of("a", "b", "c");
		FastVector copy = v.copy();
		assertEquals("c", v.pop());
		v.reverse();
		assertEquals(of("b", "a"), v);
		assertEquals(of("a", "b", "c"), copy);
	}
}
