package sybedex;

import fenrevel.Statics;

import java.text.SimpleDateFormat;

/**
 * Tag "date": a date attribute, held as a Julian date, shown as a calendar date. Options are
 * those of PlainTextFormatter and "format:pattern", a SimpleDateFormat pattern (default
 * MM/dd/yyyy). Text that is not a number is shown as it is.
 */
public class DateFormatter extends FloatFormatter {

    protected String pattern = "MM/dd/yyyy";

    @Override
    protected void parseOptions(String optionString) {
        super.parseOptions(optionString);
        String s = option(optionString, "format");
        if (s != null) {
            pattern = s;
        }
    }

    @Override
    protected String format(double value) {
        try {
            return new SimpleDateFormat(pattern).format(Statics.fromJulianDate(value));
        } catch (IllegalArgumentException e) {
            System.err.println("ERROR: bad date format: '" + pattern + "'");
            return new SimpleDateFormat("MM/dd/yyyy").format(Statics.fromJulianDate(value));
        }
    }
}
