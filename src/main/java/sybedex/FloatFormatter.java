package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;
import fenrevel.SupportApplet;

/**
 * Tag "float": a number shown with a fixed count of decimal places (cut off, not rounded), with
 * the locale's grouping and decimal signs. Options are those of PlainTextFormatter and
 * "decimals:int" (0..10, default 2). The value is the node attribute named by the tag, as node
 * data or as a numeric value; text that is not a number is shown as it is.
 */
public class FloatFormatter extends PlainTextFormatter {

    protected int decimals = 2;

    @Override
    protected void parseOptions(String optionString) {
        super.parseOptions(optionString);
        String s = option(optionString, "decimals");
        if (s != null) {
            try {
                int d = Integer.parseInt(s);
                decimals = (d >= 0 && d <= 10) ? d : decimals;
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    public void setData(NodeInterface node, HCDataInterface hcdi) {
        // A fixed value from the tag stays, as in PlainTextFormatter.
        if ((dataAttribute == null || dataAttribute.length() == 0) && segments != null) {
            return;
        }
        setData(show((dataAttribute == null || node == null) ? null : valueOf(node, hcdi, dataAttribute)));
    }

    @Override
    public void setData(String nodeId, int x, int y, SupportApplet app) {
        if ((dataAttribute == null || dataAttribute.length() == 0) && segments != null) {
            return;
        }
        setData(show((dataAttribute == null || nodeId == null) ? null
                : app.getNodeDataforAttr(nodeId, x, y, dataAttribute)));
    }

    /**
     * The text shown for a value: the no-data message for none, a number formatted, other text
     * as it is.
     */
    protected String show(String value) {
        if (value == null || value.trim().length() == 0) {
            return noDataMessage;
        }
        try {
            return format(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    protected String format(double value) {
        return Statics.formatNumber(value, decimals, true, true, true);
    }

    /**
     * The node's data for attr, else its numeric value for attr; null when it has neither.
     */
    static String valueOf(NodeInterface node, HCDataInterface hcdi, String attr) {
        Object data = node.getData(attr);
        if (data != null) {
            return data.toString();
        }
        int index = (hcdi != null) ? hcdi.getValueIndex(attr) : node.getValueIndex(attr);
        double value = (index >= 0) ? node.getValue(index) : Double.NEGATIVE_INFINITY;
        return (value == Double.NEGATIVE_INFINITY) ? null : Double.toString(value);
    }

    /**
     * The value of the last "key:value" option for key, or null.
     */
    static String option(String options, String key) {
        String value = null;
        if (options != null) {
            FastStringTokenizer st = new FastStringTokenizer(options, ";");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.startsWith(key + ":") && token.length() > key.length() + 1) {
                    value = token.substring(key.length() + 1);
                }
            }
        }
        return value;
    }
}
