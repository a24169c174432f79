package sybedex;

import fenrevel.FastHashtable;
import fenrevel.FastStringTokenizer;
import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;
import fenrevel.SupportApplet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Lays out a mouse-over window from parsed markup. Every pass walks the elements with the same
 * conditional rules. measureLayout (or measureForNode/measureForData) sets width, height and
 * lineHeight, and drawLayout then draws with those values.
 */
public class MouseOverLayout {

    protected static final int DEFAULT_SIZE = 5;

    /**
     * Maps each tag name to its formatter class. It is built once by getFormatters and shared by
     * all layouts, and its keys are lower case.
     */
    protected static FastHashtable formatters = null;

    /**
     * The name used to prefix keys for parameter lookup.  It can be
     * passed into the constructor.
     */
    protected String name = "";

    // The formatters and other stuff that makes up the layout.
    protected FastVector elements;

    // The height of a line, not necessarily the height of the element;
    // set after laying out.
    protected int lineHeight;

    // These are set during laying out as well....
    protected int width;
    protected int availHeight;
    protected int height;

    // options
    protected int marginX = 3;
    protected int marginY = 3;
    protected int arcWidth = 5;
    protected int arcHeight = 5;
    protected int spaceWidth = 5;

    // States of the conditional directives while walking the elements.
    protected FastVector stateStack = new FastVector(20, 20);

    /**
     * Used by measureForNode to pass the node to conditional directives.
     */
    protected NodeInterface node = null;

    /**
     * Used by measureForData to pass data between measureLayout calls.
     */
    protected String nodeId = null;
    protected int xCoord;
    protected int yCoord;

    /**
     * Set by setData.
     */
    protected String data = null;

    /**
     * The applet used when no HCDataInterface is given.
     */
    protected SupportApplet applet = null;

    public MouseOverLayout() {
    }

    public MouseOverLayout(String name, String markup, HCDataInterface hcdi) {
        if (name != null) {
            this.name = name;
        }
        if (markup != null) {
            setElements(parseMarkup(name, markup, hcdi, null));
        }
    }

    public MouseOverLayout(String name, String markup, String data, SupportApplet applet) {
        if (name != null) {
            this.name = name;
        }
        this.applet = applet;
        if (markup != null) {
            setElements(parseMarkup(name, markup, null, this.applet));
        }
        if (data != null) {
            setData(data);
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Hands the data values to every formatter; spacers and directives are left alone.
     */
    public void propagateData(String nodeId,
                                int x,
                                int y,
                                SupportApplet applet) {
        for (int i = 0; i < elements.size(); ++i) {
            Object element = elements.elementAt(i);
            if (element instanceof TagFormatter) {
                ((TagFormatter) element).
                        setData(nodeId, x, y, applet);
            }
        }
    }

    /**
     * Passes the data to the formatters, keeps it for the conditional
     * directives and measures the layout.
     */
    public Dimension measureForData(Graphics g, SupportApplet applet,
                                    int maxWidth, int availHeight,
                                    String nodeId,
                                    int x, int y) {
        // The formatters get the data before measuring so that prepare sizes them for this node.
        propagateData(nodeId, x, y, applet);

        // Jam them into member variables.
        this.nodeId = nodeId;
        // applyDirective reads these fields for IF tests when no HCDataInterface is given, so they
        // must be set before measureLayout runs.
        this.xCoord = x;
        this.yCoord = y;

        return measureLayout(g, applet, maxWidth, availHeight);
    }

    /**
     * Returns the width & height of the window, depending on the specified
     * width.
     *
     * @return The Dimension whose width is set to "maxWidth" and
     * whose height is calculated, or null if there are no elements.
     */
    public Dimension measureLayout(Graphics g, SupportApplet applet,
                                   int maxWidth, int availHeight) {
        // If no info to display, don't do anything.
        if (elements == null) {
            return null;
        }

        // The bold font is set for measuring, and the caller's font is restored before returning.
        Font oldFont = g.getFont();

        Font boldFont = (Font) applet.getParam("text.font.bold");
        Image imageLeft = (Image) applet.getParam(name + "mo.image.left");
        Image imageRight = (Image) applet.getParam(name + "mo.image.right");
        int imageLeftWidth = (imageLeft != null) ? imageLeft.getWidth(null) : 0;
        int imageRightWidth = (imageRight != null) ? imageRight.getWidth(null) : 0;

        g.setFont(boldFont);
        // The bold font's line height is the minimum height of every line; taller elements raise
        // it for their own line only.
        lineHeight = g.getFontMetrics().getHeight();

        width = maxWidth;
        this.availHeight = availHeight;
        // Height starts with the top margin, and the bottom margin is added after the last line.
        height = marginY;

        int lineWidth = 0;  // width so far on current line
        int lineHeight = this.lineHeight;   // height of current line
        int lineFixedWidth = 0; // width of fixed-width elements on line
        boolean newLine = true;

        // Each pass starts from a single TRUE entry, so no conditional state carries over from an
        // earlier pass.
        stateStack.removeAllElements();
        stateStack.addElement(ConditionalDirective.STATE_TRUE);

        for (int i = 0; i < elements.size(); ++i) {
            Object element = elements.elementAt(i);

            // If this is the first element on a new line, must
            // determine the fixed width of the line.
            if (newLine) {
                // Computed once at the start of each line, from this element up to the next line
                // break.
                lineFixedWidth = fixedWidthFrom(i, null);
                newLine = false;
            }
            if (element instanceof TagFormatter) {
                // Elements in a FALSE or SKIP branch take no room.
                if (stateStack.lastElement() != ConditionalDirective.STATE_TRUE) {
                    continue;
                }

                TagFormatter formatter = (TagFormatter) element;
                // Room left for a flexible element. Example: maxWidth 200, marginX 3, side images
                // 10 and 10, fixed width 50 gives 200 - 6 - 20 - 50 = 124; with percentNeeded 0.5
                // the formatter gets 62.
                int maxElementWidth =
                        maxWidth - (marginX * 2) - imageLeftWidth - imageRightWidth - lineFixedWidth;
                if (formatter.percentNeeded() > 0) {
                    maxElementWidth = (int) (maxElementWidth * formatter.percentNeeded());
                }

                Dimension size =
                        formatter.prepare(g, applet, maxElementWidth);
                // A null size is an empty element and adds neither width nor height.
                if (size != null) { // lastElement is non-empty
                    lineWidth += size.width;
                    lineHeight = Math.max(lineHeight, size.height);
                }
            } else if (element instanceof LineSpacer) {
                // If it's not a line break, don't have to do anything now.

                if (stateStack.lastElement() != ConditionalDirective.STATE_TRUE) {
                    continue;
                }

                LineSpacer spacer = (LineSpacer) element;
                if (spacer.isLineBreak()) {
                    // Start a new line.
                    height += lineHeight;
                    // The next line starts again from the base line height, not from the tallest
                    // element of this one.
                    lineHeight = this.lineHeight;
                    lineWidth = 0;
                    newLine = true;
                } else if (spacer.isSpace()) {
                    // Example: <W3> with spaceWidth 5 adds 15 pixels.
                    lineWidth += spaceWidth * spacer.getSpace();
                }
            }
            else if (element instanceof ConditionalDirective) {
                // Directives are applied even inside hidden branches, so that nested IF/ELSE/ENDIF
                // stay paired.
                applyDirective((ConditionalDirective) element, null);
            }
        }
        // A line with no width adds no height, e.g. the empty line after a trailing <BR>.
        if (lineWidth != 0) {    // if there is a last line
            height += lineHeight;
        }
        height += marginY;

        g.setFont(oldFont);

        // The width returned is always maxWidth, whatever the content needs.
        return new Dimension(maxWidth, height);
    }

    /**
     * Pass Node info to each TagFormatter so that it can deal with it
     * as necessary.
     */
    public void propagateNode(NodeInterface ni, HCDataInterface hcdi) {
        for (int i = 0; i < elements.size(); ++i) {
            Object element = elements.elementAt(i);
            if (element instanceof TagFormatter) {
                ((TagFormatter)element).setData(ni, hcdi);
            }
        }
    }

    /**
     * Sets the elements to visualize in the window.  Note that measureLayout
     * must be called before drawLayout.
     *
     * @param elements The info elements (FastVector) that describes the
     * MouseOverWindow's content.
     * @see #parseMarkup
     */
    public void setElements(FastVector elements) {
        // Clears the measured sizes. drawLayout uses width and height, so a new measureLayout must
        // come before the next draw.
        this.elements = elements;
        this.height = 0;
        this.availHeight = 0;
        this.width = 0;
        this.lineHeight = 0;
    }


    /**
     * Each option is "key:value". A key with nothing after the colon, e.g. "marginx:", is ignored
     * and the current setting is kept.
     */
    protected void parseOptions(String options) {
        if ((options == null) || (options.length() == 0)) {
            return;
        }

        FastStringTokenizer st = new FastStringTokenizer(options, ";");

        while (st.hasMoreTokens()) {
            String option = st.nextToken();
            int optionLength = option.length();

            // Just overwrite the current or default setting when assigning
            // new values.

            if (option.startsWith("arcwidth:") && (optionLength > 9)) {
                try {
                    arcWidth = Integer.parseInt(option.substring(9));
                } catch (Exception ex) {
                    // Doesn't set to default of 0.
                    arcWidth = DEFAULT_SIZE;
                }

                // Values outside 0..20 become DEFAULT_SIZE, e.g. "arcwidth:25" gives 5.
                arcWidth = ((arcWidth >= 0) && (arcWidth <= 20)) ? arcWidth : DEFAULT_SIZE;
            } else if (option.startsWith("archeight:") && (optionLength > 10)) {
                try {
                    arcHeight = Integer.parseInt(option.substring(10));
                } catch (Exception ex) {
                    // Doesn't set to default of 0.
                    arcHeight = DEFAULT_SIZE;
                }

                arcHeight = ((arcHeight >= 0) && (arcHeight <= 20)) ? arcHeight : DEFAULT_SIZE;
            } else if (option.startsWith("marginx:") && (optionLength > 8)) {
                try {
                    marginX = Integer.parseInt(option.substring(8));
                } catch (Exception ex) {
                    // Doesn't set to default of 0.
                    marginX = 3;
                }

                // A parse failure gives 3 but an out-of-range value gives DEFAULT_SIZE, so
                // "marginx:abc" yields 3 and "marginx:50" yields 5.
                marginX = ((marginX >= 0) && (marginX <= 20)) ? marginX : DEFAULT_SIZE;
            } else if (option.startsWith("marginy:") && (optionLength > 8)) {
                try {
                    marginY = Integer.parseInt(option.substring(8));
                } catch (Exception ex) {
                    // Doesn't set to default of 0.
                    marginY = 3;
                }

                marginY = ((marginY >= 0) && (marginY <= 20)) ? marginY : DEFAULT_SIZE;
            } else if (option.startsWith("whitespace:") && (optionLength > 11)) {
                try {
                    spaceWidth = Integer.parseInt(option.substring(11));
                } catch (Exception ex) {
                    // Doesn't set to default of 0.
                    spaceWidth = DEFAULT_SIZE;
                }

                // Unlike the other options, 0 is out of range here, so "whitespace:0" gives 5.
                spaceWidth = ((spaceWidth >= 1) && (spaceWidth <= 10)) ? spaceWidth : DEFAULT_SIZE;
            }
        }
        // Unrecognized options are ignored.
    }


    /**
     * From the specified options string, set any sizing options.  Options
     * are separated by ";".  An example of an options string is
     * "arcwidth:5;archeight:3".
     *
     * @param options The options String.  Currently, this can include
     * any of the following:
     * <DL>
     * <DT>arcwidth:&lt;int&gt;
     * <DD>&lt;int&gt; is between 0 to 20 (inclusive).  This is a measure
     * of the possible curving of the left and right corners of the window.
     * The corner curve extend half &lt;int&gt; to the top and bottom.
     * <DT>archeight:&lt;int&gt;
     * <DD>&lt;int&gt; is between 0 to 20 (inclusive).  This is a measure
     * of the possible curving of the top and bottom corners of the window.
     * The corner curve extend half &lt;int&gt; to the left and right.
     * <DT>marginx:&lt;int&gt;
     * <DD>&lt;int&gt; is between 0 to 20 (inclusive).  Set the number of
     * pixels to the left and right of the content.
     * <DT>marginy:&lt;int&gt;
     * <DD>&lt;int&gt; is between 0 to 20 (inclusive).  Set the number of
     * pixels to the top and bottom of the content.
     * <DT>whitespace:&lt;int&gt;
     * <DD>&lt;int&gt; is between 1 and 10 (inclusive).  Sets the width
     * of one unit of &lt;W#&gt; tags.
     * </DL>
     */
    public void setOptions(String options) {
        parseOptions(options);
    }


    // Return the total width of the fixed-width elements and spaces
    // beginning with the one at index start.  Stops at the next line break.

    protected int fixedWidthFrom(int start, HCDataInterface hcdi) {
        int needed = 0;
        for (int i = start; i < elements.size(); ++i) {
            Object element = elements.elementAt(i);

            if (element instanceof TagFormatter) {
                TagFormatter formatter = (TagFormatter) element;
                // Only formatters with percentNeeded 0 count here; flexible ones share what is
                // left.
                if (formatter.percentNeeded() == 0.0) {
                    if (hcdi != null) {
                        needed += formatter.fixedWidth(hcdi);
                    } else {
                        needed += formatter.fixedWidth(applet);
                    }
                }
            } else if (element instanceof LineSpacer) {
                LineSpacer spacer = (LineSpacer) element;
                if (spacer.isSpace()) {
                    needed += spaceWidth * spacer.getSpace();
                } else {
                    // The first line break ends the sum for this line.
                    break;  // LINE_BREAK
                }
            }
        }
        return needed;
    }

    public Dimension measureForNode(Graphics g, HCDataInterface hcdi,
                                    int maxWidth, int availHeight,
                                    NodeInterface node) {
        propagateNode(node, hcdi);
        // Kept so that IF directives can test the node during the pass.
        this.node = node;
        return measureLayout(g, hcdi, maxWidth, availHeight);
    }

    /**
     * Stack rules: an IF under TRUE pushes its outcome, and an IF under FALSE or SKIP pushes SKIP
     * so that its ELSE cannot turn it TRUE. ELSE turns TRUE into SKIP and FALSE into TRUE. ENDIF
     * pops only FALSE or SKIP, never the bottom entry.
     */
    private void applyDirective(ConditionalDirective directive, HCDataInterface hcdi) {
        // PUSH:
        if (directive.type == 1) { // IF
            if (stateStack.lastElement() == ConditionalDirective.STATE_TRUE) {
                // With an HCDataInterface the test uses the node; otherwise it uses the fields
                // stored by measureForData, together with the applet.
                if (hcdi != null) {
                    stateStack.addElement(directive.isTrue(node, hcdi)
                            ? ConditionalDirective.STATE_TRUE
                            : ConditionalDirective.STATE_FALSE);
                } else {
                    stateStack.addElement(directive.isTrueForData(nodeId,
                            xCoord, yCoord, applet)
                            ? ConditionalDirective.STATE_TRUE
                            : ConditionalDirective.STATE_FALSE);
                }
            } else {
                // Prevent any inner false condition from displaying.
                stateStack.addElement(ConditionalDirective.STATE_SKIP);
            }
        }
        // TOGGLE:
        else if (directive.type == 2) { // ELSE
            if (stateStack.lastElement() == ConditionalDirective.STATE_TRUE) {
                stateStack.setElementAt(ConditionalDirective.STATE_SKIP,
                        stateStack.size() - 1);
            } else if (stateStack.lastElement() == ConditionalDirective.STATE_FALSE) {
                stateStack.setElementAt(ConditionalDirective.STATE_TRUE,
                        stateStack.size() - 1);
            }
        }
        // POP:
        else if (directive.type == 3) { // ENDIF
            // A TRUE top is not popped. Since TRUE is only ever pushed onto TRUE, the entry below
            // it is TRUE as well.
            if (
                    // Only pop a pushed value!
                    (stateStack.lastElement() == ConditionalDirective.STATE_FALSE ||
                            stateStack.lastElement() == ConditionalDirective.STATE_SKIP) &&
                            // Bottom stack element not to be popped.
                            (stateStack.size() > 1)) {
                stateStack.pop();
            }
        }
    }

    /**
     * Same walk as the applet overload, except that parameters come from hcdi and hcdi is passed
     * to the directives.
     */
    public Dimension measureLayout(Graphics g, HCDataInterface hcdi,
                                   int maxWidth, int availHeight) {
        // If no info to display, don't do anything.
        if (elements == null) {
            return null;
        }

        Font oldFont = g.getFont();

        Font boldFont = (Font) hcdi.getParam("text.font.bold");
        Image imageLeft,
                imageRight;
        imageLeft = (Image) hcdi.getParam(name + "mo.image.left");
        imageRight = (Image) hcdi.getParam(name + "mo.image.right");
        int imageLeftWidth = (imageLeft != null) ? imageLeft.getWidth(null) : 0;
        int imageRightWidth = (imageRight != null) ? imageRight.getWidth(null) : 0;

        g.setFont(boldFont);
        lineHeight = g.getFontMetrics().getHeight();

        width = maxWidth;
        this.availHeight = availHeight;
        height = marginY;

        int lineWidth = 0;  // width so far on current line
        int lineHeight = this.lineHeight;   // height of current line
        int lineFixedWidth = 0; // width of fixed-width elements on line
        boolean newLine = true;

        stateStack.removeAllElements();
        stateStack.addElement(ConditionalDirective.STATE_TRUE);

        for (int i = 0; i < elements.size(); ++i) {
            Object element = elements.elementAt(i);

            // If this is the first element on a new line, must
            // determine the fixed width of the line.
            if (newLine) {
                lineFixedWidth = fixedWidthFrom(i, hcdi);
                newLine = false;
            }
            if (element instanceof TagFormatter) {
                if (stateStack.lastElement() != ConditionalDirective.STATE_TRUE) {
                    continue;
                }

                TagFormatter formatter = (TagFormatter) element;
                int maxElementWidth =
                        maxWidth - (marginX * 2) - imageLeftWidth - imageRightWidth - lineFixedWidth;
                if (formatter.percentNeeded() > 0) {
                    maxElementWidth = (int) (maxElementWidth * formatter.percentNeeded());
                }

                formatter.prepare(g, hcdi, maxElementWidth);

                // Without an HCDataInterface the formatter is sized against the applet.
                Dimension size =
                        (hcdi != null) ?
                                formatter.prepare(g, hcdi, maxElementWidth) :
                                formatter.prepare(g, applet, maxElementWidth);
                if (size != null) { // lastElement is non-empty
                    lineWidth += size.width;
                    lineHeight = Math.max(lineHeight, size.height);
                }
            } else if (element instanceof LineSpacer) {
                // If it's not a line break, don't have to do anything now.

                if (stateStack.lastElement() != ConditionalDirective.STATE_TRUE) {
                    continue;
                }

                LineSpacer spacer = (LineSpacer) element;
                if (spacer.isLineBreak()) {
                    // Start a new line.
                    height += lineHeight;
                    lineHeight = this.lineHeight;
                    lineWidth = 0;
                    newLine = true;
                } else if (spacer.isSpace()) {
                    lineWidth += spaceWidth * spacer.getSpace();
                }
            }
            else if (element instanceof ConditionalDirective) {
                applyDirective((ConditionalDirective) element, hcdi);
            }
        }
        if (lineWidth != 0) {    // if there is a last line
            height += lineHeight;
        }
        height += marginY;

        g.setFont(oldFont);

        return new Dimension(maxWidth, height);
    }

    /**
     * Draws at (x, y) with the width, height and lineHeight from the last measurement. The
     * conditional walk matches measureLayout, so elements land on the lines measured for them.
     */
    public void drawLayout(Graphics g, HCDataInterface hcdi, int x, int y) {
        // If no info to display, don't do anything.
        if (elements == null) {
            return;
        }

        Color oldColor = g.getColor();

        Color colorWindowBackground, colorWindowEdge;
        if (hcdi != null) {
            colorWindowBackground = (Color)
                    hcdi.getParam(name + "mo.color.background");
            colorWindowEdge = (Color)
                    hcdi.getParam(name + "mo.color.windowedge");
        } else {
            colorWindowBackground = (Color)
                    applet.getParam(name + "mo.color.background");
            colorWindowEdge = (Color)
                    applet.getParam(name + "mo.color.windowedge");
        }

        Image imageLeft, imageRight;
        if (hcdi != null) {
            imageLeft = (Image) hcdi.getParam(name + "mo.image.left");
            imageRight = (Image) hcdi.getParam(name + "mo.image.right");
        } else {
            imageLeft = (Image) applet.getParam(name + "mo.image.left");
            imageRight = (Image) applet.getParam(name + "mo.image.right");
        }

        int imageLeftWidth = (imageLeft != null) ? imageLeft.getWidth(null) : 0;
        int imageRightWidth = (imageRight != null) ? imageRight.getWidth(null) : 0;
        // Without side images the whole window is a rounded rectangle. The outline uses width - 1
        // and height - 1 so that its right and bottom edges fall inside the filled area.
        if ((imageLeft == null) && (imageRight == null)) {
            g.setColor(colorWindowBackground);
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);

            g.setColor(colorWindowEdge);
            g.drawRoundRect(x, y, width - 1, height - 1,
                    arcWidth, arcHeight);
        } else {
            g.setColor(colorWindowBackground);
            // The fill is inset one pixel at top and bottom, where the edge lines go, and spans
            // only the gap between the side images.
            g.fillRect(x + imageLeftWidth, y + 1,
                    width - imageLeftWidth - imageRightWidth,
                    height - 2);

            g.setColor(colorWindowEdge);
            g.drawLine(x + imageLeftWidth, y,
                    x + width - imageRightWidth - 1, y);
            g.drawLine(x + imageLeftWidth, y + height - 1,
                    x + width - imageRightWidth - 1, y + height - 1);

            if (imageLeft != null) {
                // Side images are stretched to the full window height but keep their own width.
                g.drawImage(imageLeft, x, y,
                        imageLeft.getWidth(null), height, null);
            } else {
                // A missing side image is replaced by a straight edge line.
                g.drawLine(x, y, x, y + height - 1);
            }

            if (imageRight != null) {
                g.drawImage(imageRight,
                        x + width - imageRightWidth, y,
                        imageRight.getWidth(null), height, null);
            } else {
                g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
            }
        }

        // Draw the elements.
        x += marginX;
        // Content starts inside the margins. From here x includes marginX, which the justification
        // arithmetic below relies on.
        y += marginY;
        int lineX = x;  // current location in the line
        int lineHeight = this.lineHeight;
        stateStack.removeAllElements();
        stateStack.addElement(ConditionalDirective.STATE_TRUE);
        for (int i = 0; i < elements.size(); ++i) {
            Object element = elements.elementAt(i);

            if (element instanceof TagFormatter) {
                if (stateStack.lastElement() != ConditionalDirective.STATE_TRUE) {
                    continue;
                }

                TagFormatter formatter = (TagFormatter) element;
                int elementWidth = formatter.getActualWidth();
                int justify = formatter.getJustify();
                // Only left-justified elements advance lineX. Centered and right-justified ones
                // are placed from the window edges.
                if (justify == -1) {    // on the left
                    if (hcdi != null) {
                        formatter.draw(g, hcdi, lineX + imageLeftWidth, y);
                    } else {
                        formatter.draw(g, applet, lineX + imageLeftWidth, y);
                    }
                    lineX += elementWidth;
                } else if (justify == 0) {    // centered
                    if (hcdi != null) {
                        formatter.draw(g, hcdi, x + width / 2 - elementWidth / 2, y);
                    } else {
                        formatter.draw(g, applet, x + width / 2 - elementWidth / 2, y);
                    }
                } else {    // on the right
                    if (hcdi != null) {
                        // The element ends marginX plus the right image width inside the window.
                        // Example: window at 0, width 200, marginX 3, right image 10, element 50
                        // gives 3 + 200 - 6 - 50 - 10 = 137, so it ends at 187.
                        formatter.draw(g, hcdi,
                                x + width - (2 * marginX) - elementWidth - imageRightWidth,
                                y);
                    } else {
                        formatter.draw(g, applet,
                                x + width - (2 * marginX) - elementWidth - imageRightWidth,
                                y);
                    }
                }

                // The line grows to its tallest drawn element, as in measureLayout.
                lineHeight = Math.max(lineHeight, formatter.getHeight());
            } else if (element instanceof LineSpacer) {
                // Don't do anything if it's just whitespace.

                if (stateStack.lastElement() != ConditionalDirective.STATE_TRUE) {
                    continue;
                }

                LineSpacer spacer = (LineSpacer) element;
                if (spacer.isLineBreak()) {
                    // Start a new line.
                    y += lineHeight;
                    lineHeight = this.lineHeight;
                    lineX = x;
                } else if (spacer.isSpace()) {
                    lineX += spaceWidth * spacer.getSpace();
                }
            }
            else if (element instanceof ConditionalDirective) {
                applyDirective((ConditionalDirective) element, hcdi);
            }

        }

        g.setColor(oldColor);
    }

    /**
     * A class that cannot be loaded is reported and left out. Its tag then finds no class in
     * parseMarkup, and parsing stops there.
     */
    private static void registerFormatter(String tag, String className,
                                          FastHashtable formatters) {
        try {
            formatters.put(tag, Class.forName(className));
        } catch (Exception ex) {
            // ClassNotFound or IllegalAccess.
            // Print an error message to stderr.
            System.err.println("Mouse Over Window tag, " + tag + ", " +
                    "is not supported " + "because it has no corresponding class.");
        }
    }

    /**
     * Built on first use. Names are lower case to match the lowercased lookup in parseMarkup.
     */
    public static FastHashtable getFormatters() {
        if (formatters == null) {
            formatters = new FastHashtable();
            registerFormatter("ptext", "sybedex.PlainTextFormatter", formatters);
            registerFormatter("mtext", "sybedex.SimpleMarkupFormatter", formatters);
            registerFormatter("float", "sybedex.FloatFormatter", formatters);
            registerFormatter("floatadv", "sybedex.FloatFormatterAdvanced", formatters);
            registerFormatter("rating", "sybedex.RatingFormatter", formatters);
            registerFormatter("image", "sybedex.ImageFormatter", formatters);
            registerFormatter("age", "sybedex.AgeFormatter", formatters);
            registerFormatter("date", "sybedex.DateFormatter", formatters);
        }

        return formatters;
    }

    /**
     * Parses the markup into the layout elements: formatters, spacers
     * and conditional directives.
     * Returns null if the markup contains no tag; on an error, returns
     * the elements parsed so far.
     *
     * @param identifier The prefix for parameter lookup, passed to
     * the formatters and directives.
     * @param markup The layout markup.
     */
    public static FastVector parseMarkup(String identifier,
                                         String markup,
                                         HCDataInterface hcdi,
                                         SupportApplet applet) {
        int startTag = 0;
        FastVector elements = new FastVector();

        // Only text between '<' and '>' is read; anything outside tags is ignored.
        int startTagIndex = markup.indexOf("<");
        LineSpacer lineBreak = LineSpacer.newLineBreak();

        if (startTagIndex == -1) {
            return null;
        }

        // Handle each tag description.
        while ((startTagIndex != -1) && (startTag < markup.length())) {
            int startingIndex = startTag;
            int endTagIndex = markup.indexOf(">", startTagIndex);
            // An unterminated tag ends parsing with the elements collected so far.
            if (endTagIndex == -1) {
                return elements;
            }

            // tagString keeps both angle brackets, so charAt(1) is the first character of the tag
            // name.
            String tagString = markup.substring(startTagIndex, endTagIndex + 1);

            // A break carries no per-position state, so one instance serves every <BR>.
            if (tagString.equalsIgnoreCase("<BR>")) {
                // Reuse one line break element.
                elements.addElement(lineBreak);
            }
            else if ((tagString.charAt(1) == 'w') || (tagString.charAt(1) == 'W')) { // white space
                try {
                    int space = Integer.parseInt(tagString.
                            substring(2, tagString.length() - 1));

                    // Sizes out of range are ignored.
                    if ((space > 0) && (space < 100)) {
                        elements.addElement(LineSpacer.newSpace(space));
                    }
                } catch (Exception ex) {
                    // Couldn't parse whitespace size value, so stop parsing.
                    System.err.println("MouseOverLayout: Invalid white space " +
                            "number");
                    return elements;
                }
            }
            // Match ConditionalDirectives.
            else if (tagString.charAt(1) == '#') {
                // The text between "<#" and ">" is split at '|'. An IF needs at least two
                // arguments after its name.
                String[] directive =
                        Statics.parseStrings(tagString.substring(2,
                                tagString.length() - 1), '|');
                if (directive.length == 0) {
                    // Shouldn't happen, but can't index an empty array.
                    System.err.println("MouseOverLayout: No markup directive");
                    return elements;
                }
                // Check for supported directive.
                if (directive[0].equalsIgnoreCase("IF")) {
                    if (directive.length < 3) {
                        System.err.println("MouseOverLayout: insufficient " +
                                "arguments in IF directive");
                        return elements;
                    }

                    ConditionalDirective newDirective = null;
                    // The IF is built against hcdi when one is given, otherwise against the
                    // applet.
                    if (hcdi != null) {
                        newDirective =
                                ConditionalDirective.createIf(identifier, directive, hcdi);
                    } else {
                        newDirective =
                                ConditionalDirective.createAppletIf(identifier, directive, applet);
                    }
                    if (newDirective == null) {
                        System.err.println("MouseOverLayout: can't parse IF directive: " +
                                tagString);
                        return elements;
                    }

                    // Now register with elements.
                    elements.addElement(newDirective);
                } else if (directive[0].equalsIgnoreCase("ELSE")) {
                    // Only need to make sure of how things nest.
                    elements.addElement(ConditionalDirective.createElse());
                } else if (directive[0].equalsIgnoreCase("ENDIF")) {
                    // Only need to make sure of how things nest.
                    elements.addElement(ConditionalDirective.createEndif());
                } else {
                    // Not supported.
                    System.err.println("MouseOverLayout: Unrecognized " +
                            "markup directive");
                    return elements;
                }
            }
            // Formatter tags have the form
            // <name[.attribute]|params|dataIndex|value>.
            else {
                FastStringTokenizer st =
                        new FastStringTokenizer(tagString.substring(1, tagString.length() - 1),
                                "|",
                                true);

                if (!st.hasMoreTokens()) {
                    System.err.println("MouseOverLayout: No tag identifier");
                    return elements;
                }

                String tagName = st.nextToken().trim();
                String tagAttribute = null;
                // Example: "float.x" gives tag "float" with attribute "x"; "float." gives no
                // attribute.
                int dotPos = tagName.indexOf('.');
                if (dotPos >= 0) {
                    if (dotPos + 1 < tagName.length()) {
                        tagAttribute = tagName.substring(dotPos + 1);
                    }
                    tagName = tagName.substring(0, dotPos);
                }

                if (!st.hasMoreTokens()) {
                    System.err.println("MouseOverLayout: No params for tag " +
                            tagName);
                    return elements;
                }

                String tagParams = st.nextToken();
                // NODATA marks an absent field: params become empty, while index and value become
                // null.
                if (tagParams.equals("NODATA")) {
                    tagParams = "";
                }

                if (!st.hasMoreTokens()) {
                    System.err.println("MouseOverLayout: No dataIndex for " +
                            "tag " + tagName);
                    return elements;
                }

                String tagIndex = st.nextToken();
                if (tagIndex.equals("NODATA")) {
                    tagIndex = null;
                }

                if (!st.hasMoreTokens()) {
                    System.err.println("MouseOverLayout: No value for tag " +
                            tagName);
                    return elements;
                }

                String tagData = st.nextToken();
                if (tagData.equals("NODATA")) {
                    tagData = null;
                }
                try {
                    TagFormatter newFormatter =
                            (TagFormatter) ((Class) getFormatters().get(
                                    tagName.toLowerCase())).newInstance();
                    // setParams runs before setData and setTagName.
                    newFormatter.setParams(identifier, tagParams, tagIndex);
                    if (tagData != null) {
                        newFormatter.setData(tagData);
                    }
                    if (tagAttribute != null) {
                        newFormatter.setTagName(tagAttribute);
                    }
                    elements.addElement(newFormatter);
                } catch (Exception ex) {
                    // Unknown tag: print a message to stderr and stop parsing.
                    System.err.println("MouseOverLayout: Unknown tag " + tagName);
                    return elements;
                }

            }
            // Scanning resumes just after this tag's '>'.
            startTag = endTagIndex + 1;
            startTagIndex = markup.indexOf("<", startTag);
        } // while

        return elements;
    }

}
