package sybedex;

import fenrevel.Statics;

/**
 * Tag "floatadv": a "float" that can round and carry text before and after the number. Options
 * are those of FloatFormatter and
 * "rounding:mode" (rhu, rhd, rhe half up/down/even, rup, rdn, rcl, rfl up/down/ceiling/floor;
 * without it extra places are cut off), "prefix:text" and "suffix:text", e.g. "prefix:$" or
 * "suffix: %".
 */
public class FloatFormatterAdvanced extends FloatFormatter {

    protected String rounding;
    protected String prefix = "";
    protected String suffix = "";

    @Override
    protected void parseOptions(String optionString) {
        super.parseOptions(optionString);
        String s = option(optionString, "rounding");
        if (s != null) {
            rounding = s;
        }
        s = option(optionString, "prefix");
        if (s != null) {
            prefix = s;
        }
        s = option(optionString, "suffix");
        if (s != null) {
            suffix = s;
        }
    }

    @Override
    protected String format(double value) {
        String number = (rounding != null)
                ? Statics.formatNumber_r(value, decimals, true, true, true, rounding)
                : super.format(value);
        return prefix + number + suffix;
    }
}
