package fenrevel;

import java.util.TimeZone;

/**
 * When live data is loaded. The text form is a comma-separated list of entries, each either a
 * number of seconds (load every so many seconds, counted on the server's clock from midnight) or a
 * time of day HH:MM[:SS] on the server's clock (load once a day at that time). For example
 * "300" loads every five minutes, "08:00,12:30,17:00" three times a day.
 */
class Schedule {

    static final long DAY = 24L * 3600 * 1000;

    long clockOffsetMs;
    long[] periods;    // ms, 0 for a time of day
    long[] timesOfDay; // ms after midnight

    /**
     * @param clockOffsetSeconds the server's clock minus this machine's, in seconds
     */
    public Schedule(String spec, long clockOffsetSeconds) throws AppletException {
        clockOffsetMs = clockOffsetSeconds * 1000;
        String[] entries = Statics.parseStrings(spec, ",");
        if (entries.length == 0)
            throw new AppletException("empty schedule");
        periods = new long[entries.length];
        timesOfDay = new long[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String e = entries[i];
            try {
                if (e.indexOf(':') < 0) {
                    periods[i] = Long.parseLong(e) * 1000;
                    if (periods[i] <= 0)
                        throw new AppletException("period must be positive: '" + e + "'");
                    continue;
                }
                String[] hms = Statics.parseStrings(e, ":");
                if (hms.length > 3)
                    throw new AppletException("bad time of day: '" + e + "'");
                long h = Long.parseLong(hms[0]), m = Long.parseLong(hms[1]);
                long s = (hms.length == 3) ? Long.parseLong(hms[2]) : 0;
                if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59)
                    throw new AppletException("bad time of day: '" + e + "'");
                timesOfDay[i] = ((h * 60 + m) * 60 + s) * 1000;
            } catch (NumberFormatException ex) {
                throw new AppletException("not a number of seconds or a time of day: '" + e + "'");
            }
        }
    }

    /** the local time (ms) of the first load after now (local ms) */
    public long nextTime(long now) {
        long server = now + clockOffsetMs;
        // the server's wall-clock time, so that times of day are read in its (this) time zone
        long wall = server + TimeZone.getDefault().getOffset(server);
        long midnight = wall - Math.floorMod(wall, DAY);
        long next = Long.MAX_VALUE;
        for (int i = 0; i < periods.length; i++) {
            long t;
            if (periods[i] > 0)
                t = midnight + ((wall - midnight) / periods[i] + 1) * periods[i];
            else {
                t = midnight + timesOfDay[i];
                if (t <= wall) t += DAY;
            }
            next = Math.min(next, t);
        }
        return now + (next - wall);
    }
}
