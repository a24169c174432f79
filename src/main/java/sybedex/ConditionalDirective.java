package sybedex;

import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.SupportApplet;

/**
 * A conditional part of a layout: <#IF|attribute|value[|value...]>, <#ELSE> or <#ENDIF>. An IF is
 * true when the node's attribute equals one of the values, as numbers when both sides are
 * numbers and as text otherwise. The value NODATA matches an attribute that has no data.
 */
class ConditionalDirective {

    // Entries of MouseOverLayout's state stack, compared by reference.
    static final Object STATE_TRUE = "TRUE";
    static final Object STATE_FALSE = "FALSE";
    static final Object STATE_SKIP = "SKIP";

    // 1 IF, 2 ELSE, 3 ENDIF
    int type;

    protected String attribute;
    protected String[] values;
    // Index of a numeric attribute in the node values, -1 when the attribute is text.
    protected int valueIndex = -1;

    protected ConditionalDirective(int type) {
        this.type = type;
    }

    /**
     * directive holds "IF", the attribute and the values. Returns null when the attribute is
     * empty.
     */
    static ConditionalDirective createIf(String identifier, String[] directive, HCDataInterface hcdi) {
        ConditionalDirective d = createAppletIf(identifier, directive, null);
        if (d != null && hcdi != null) {
            d.valueIndex = hcdi.getValueIndex(d.attribute);
        }
        return d;
    }

    /**
     * The applet may be null here; the data are read from it only when the IF is tested.
     */
    static ConditionalDirective createAppletIf(String identifier, String[] directive, SupportApplet applet) {
        if (directive.length < 3 || directive[1].length() == 0) {
            return null;
        }
        ConditionalDirective d = new ConditionalDirective(1);
        d.attribute = directive[1];
        d.values = new String[directive.length - 2];
        System.arraycopy(directive, 2, d.values, 0, d.values.length);
        return d;
    }

    static ConditionalDirective createElse() {
        return new ConditionalDirective(2);
    }

    static ConditionalDirective createEndif() {
        return new ConditionalDirective(3);
    }

    boolean isTrue(NodeInterface node, HCDataInterface hcdi) {
        Object data = null;
        if (node != null) {
            if (valueIndex >= 0) {
                double v = node.getValue(valueIndex);
                data = (v == Double.NEGATIVE_INFINITY) ? null : Double.valueOf(v);
            } else {
                data = node.getData(attribute);
            }
        }
        return matches(data == null ? null : data.toString());
    }

    boolean isTrueForData(String dataName, int dataIndex, int dataValue, SupportApplet applet) {
        String data = (dataName == null || applet == null) ? null
                : applet.getNodeDataforAttr(dataName, dataIndex, dataValue, attribute);
        return matches(data);
    }

    protected boolean matches(String data) {
        if (data != null) {
            data = data.trim();
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals("NODATA")) {
                if (data == null || data.length() == 0) {
                    return true;
                }
            } else if (data != null) {
                try {
                    if (Double.parseDouble(data) == Double.parseDouble(values[i])) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    if (data.equals(values[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
