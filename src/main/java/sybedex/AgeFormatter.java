package sybedex;

import fenrevel.Statics;

import java.util.Date;

/**
 * Tag "age": the time from a date attribute, held as a Julian date, until now, followed by its
 * unit, e.g. "12 days". Options are those of FloatFormatter (decimals default 0) and
 * "unit:days|weeks|months|years" (default days).
 */
public class AgeFormatter extends FloatFormatter {

    protected String unit = "days";

    public AgeFormatter() {
        decimals = 0;
    }

    @Override
    protected void parseOptions(String optionString) {
        super.parseOptions(optionString);
        String s = option(optionString, "unit");
        if ("days".equals(s) || "weeks".equals(s) || "months".equals(s) || "years".equals(s)) {
            unit = s;
        }
    }

    @Override
    protected String format(double value) {
        double days = Statics.toJulianDate(new Date()) - value;
        double age = unit.equals("weeks") ? days / 7
                : unit.equals("months") ? days / 30.4375
                : unit.equals("years") ? days / 365.25
                : days;
        return Statics.formatNumber(age, decimals, true, true, true) + " " + unit;
    }
}
