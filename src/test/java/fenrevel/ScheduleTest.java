package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class ScheduleTest {

	/** the server's wall-clock time of day (ms) at local time t */
	static long serverTimeOfDay(long t, long offsetSeconds) {
		long server = t + offsetSeconds * 1000;
		return Math.floorMod(server + TimeZone.getDefault().getOffset(server), Schedule.DAY);
	}

	@Test
	public void nextTimeFollowsPeriodsAndServerTimesOfDay() throws Exception {
		long now = System.currentTimeMillis();
		long next = new Schedule("300", 0).nextTime(now);
		assertTrue(next > now && next <= now + 300000);
		assertEquals(0, serverTimeOfDay(next, 0) % 300000);

		// the server's clock is an hour and 5 s ahead: 12:00:30 there comes an hour earlier here
		Schedule s = new Schedule(" 12:00:30 , 06:00", 3605);
		next = s.nextTime(now);
		long tod = serverTimeOfDay(next, 3605);
		assertTrue(tod == (12 * 3600 + 30) * 1000L || tod == 6 * 3600 * 1000L, "time of day " + tod);
		assertTrue(next > now && next <= now + 18 * 3600 * 1000L);
		// the earliest entry wins
		assertEquals(Math.min(new Schedule("12:00:30", 3605).nextTime(now), new Schedule("6:00", 3605).nextTime(now)), next);
	}

	@Test
	public void badSchedulesAreRejectedWithAReason() {
		String[] bad = {"", "0", "-5", "often", "24:00", "12:60", "1:2:3:4", "12:xx"};
		for (int i = 0; i < bad.length; i++) {
			final String spec = bad[i];
			AppletException e = assertThrows(AppletException.class, () -> new Schedule(spec, 0), spec);
			assertNotNull(e.getMessage());
		}
	}
}
