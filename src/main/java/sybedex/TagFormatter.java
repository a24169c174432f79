package sybedex;

import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.SupportApplet;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * MouseOverLayout calls prepare while measuring, then draw, getActualWidth and getHeight while
 * drawing, so those values come from the last prepare.
 */
public interface TagFormatter {
    public void setData(String nodeId, int x,
                        int y, SupportApplet applet);

    public void setData(NodeInterface node, HCDataInterface hcdi);

    /**
     * parseMarkup passes the tag's params and dataIndex fields here. NODATA params arrive as an
     * empty string and a NODATA index as null.
     */
    public void setParams(String identifier,
                             String options,
                             String dataAttribute);

    public void setData(String value);

    public void setTagName(String tagName);

    // The width argument is the available width.
    public Dimension prepare(Graphics g, HCDataInterface hcdi,
                             int maxWidth, NodeInterface n);

    public Dimension prepare(Graphics g, SupportApplet applet,
                             int maxWidth, String nodeId,
                             int x, int y);

    /**
     * MouseOverLayout takes a null result as an empty element that takes no room.
     */
    public Dimension prepare(Graphics g, HCDataInterface hcdi,
                             int maxWidth);

    public Dimension prepare(Graphics g, SupportApplet applet,
                             int maxWidth);

    // Draws the prepared element with its upper left corner at (x,y).
    public void draw(Graphics g, HCDataInterface hcdi,
                     int x, int y);

    public void draw(Graphics g, SupportApplet applet,
                     int x, int y);

    public int getHeight();

    public int getActualWidth();

    // Returns -1 for left, 0 for centered and any other value for
    // right justification.
    public int getJustify();

    // Return 0 for fixed-width; otherwise the share of the available
    // width the formatter wants to fill.
    public double percentNeeded();

    // The width of a fixed-width formatter.
    public int fixedWidth(SupportApplet applet);

    public int fixedWidth(HCDataInterface hcdi);
}
