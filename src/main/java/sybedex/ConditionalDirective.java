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

    protected ConditionalDirective(int type) {
        this.type = type;
    }

    /**
     * directive holds "IF", the attribute and the values. Returns null when the attribute is
     * empty. The data are read only when the IF is tested, so hcdi may hold none yet.
     */
    static ConditionalDirective createIf(String identifier, String[] directive, HCDataInterface hcdi) {
        return createAppletIf(identifier, directive, null);
    }

    /**
     * The applet is not kept; the IF reads the applet given when tested.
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
        return matches((node == null) ? null : FloatFormatter.valueOf(node, hcdi, attribute));
    }

    boolean isTrueForData(String nodeId, int x, int y, SupportApplet applet) {
        String data = (nodeId == null) ? null
                : applet.getNodeDataforAttr(nodeId, x, y, attribute);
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
