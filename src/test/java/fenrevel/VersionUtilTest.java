/*
 * Checks VersionUtil's parsing of version strings, the build version used when a string is missing
 * or unreadable, and comparisons in which absent parts count as zero.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class VersionUtilTest {

	@Test
	void parsesPartsAndFallsBackToThisBuild() {
		// A hyphen separates parts just as a dot does.
		assertArrayEquals(new int[] {5, 3, 1}, VersionUtil.parse("5.3-1"));
		assertEquals("5.11.1", VersionUtil.format(VersionUtil.parse(null)));
		assertEquals("5.11.1", VersionUtil.format(VersionUtil.parse("5.x")));
	}

	@Test
	void comparesWithMissingPartsAsZero() {
		assertTrue(VersionUtil.isAtLeast(new int[] {5, 3}, new int[] {5}));
		assertTrue(VersionUtil.isAtLeast(new int[] {5}, new int[] {5, 0}));
		assertFalse(VersionUtil.isAtLeast(new int[] {5}, new int[] {5, 0, 1}));
		// The double form compares against 5.0.
		assertFalse(VersionUtil.isAtLeast(new int[] {4, 9}, 5.0));
		assertTrue(VersionUtil.isAtLeast(new int[] {5, 3}, 5.0));
	}
}
