/*
 * Sizes and paints one image cell taken from a mouse-over image strip that the data source or
 * support applet supplies. Each four-argument prepare call first runs a matching setData, which
 * finds an image index, records that strip entry's size and renders it into an offscreen image
 * created on first need. The short prepare then adds the margins and stores width and height, and
 * draw paints the image inside a clip. The field size is the shared flag: while it is null,
 * prepare returns null, draw paints nothing and fixedWidth gives 0.
 */
package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.FieldApplet;
import fenrevel.HCDataInterface;
import fenrevel.MouseOverImageStrip;
import fenrevel.NodeInterface;
import fenrevel.Statics;
import fenrevel.SupportApplet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ImageFormatter implements ElementFormatter {
    /**
     * Size of the current strip entry without margins; null means there is nothing to draw.
     */
    protected Dimension size;
    protected Image image = null;
    protected int height;
    /**
     * Set by parseParams: -1 left, 0 center, 1 right.
     */
    protected int justify = -1; // left justify image
    protected int width = 0; // width
    protected String dataAttr; // attribute name containing the index
    // of the image in the MO_IMG_STRIP
    // Margin values (in pixels)
    protected int rightMargin = 0;
    protected int leftMargin = 0;

    public ImageFormatter() {
    }

    /**
     * Parses the parameter string before storing the attribute name; no identifier is passed.
     */
    public ImageFormatter(String pParamString, String pDataAttr) {
        this();
        setParams(null, pParamString, pDataAttr);
    }

    @Override
    public void setTagName(String pTagName) {
    }

    @Override
    public void setData(String data) {
    }

    /**
     * Replaces the image directly; AWT reports -1 for a dimension not yet known, so an image still
     * loading gives a negative size.
     */
    public void setData(Image pImage) {
        image = pImage;
        size = new Dimension(image.getWidth(null), image.getHeight(null));
    }

    @Override
    public void setData(NodeInterface pNode, HCDataInterface pData) {
        // With no attribute name and a size already held, the previous content is kept and no
        // lookup is made.
        if (dataAttr == null || (dataAttr != null && dataAttr.length() == 0)) {
            if (size != null) { // this means we have the same attr and
                return; // image so return
            }
        }
        // The offscreen image is Statics.MOVER_WIDTH wide and as tall as the applet; later calls
        // reuse it and renderImage overwrites it.
        if (image == null) {
            image = makeImage(pData);
        }
        // Clearing size first means a missing index or an exception before the lookup leaves the
        // cell empty, not showing the last node's image.
        reset();
        try {
            if (dataAttr != null && pNode != null) {
                MouseOverImageStrip strip = (MouseOverImageStrip)
                        pData.getParam(Statics.MO_IMG_STRIP);
                // The node attribute must hold an Integer index; a null value leaves size null.
                Integer imgIdx = (Integer) pNode.getData(dataAttr);
                if (imgIdx != null) {
                    size = strip.getImageSize(imgIdx);
                    strip.renderImage(image, imgIdx);
                }
            }
        } catch (Exception e) {
            // Errors are only logged; if renderImage fails after the size was read, size stays
            // set.
            System.err.println("ImageFormatter: exception " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void setData(String pNodeId, int pX, int pY,
                        SupportApplet pApplet) {
        if (dataAttr == null || (dataAttr != null && dataAttr.length() == 0)) {
            if (size != null) { // this means we have the same attr and
                return; // image so return
            }
        }
        if (image == null) {
            image = makeImage(pApplet);
        }
        reset();
        try {
            if (dataAttr != null && pNodeId != null) {
                MouseOverImageStrip strip = (MouseOverImageStrip)
                        pApplet.getParam(Statics.MO_IMG_STRIP);
                // The page hands over the picture's source; the support applet's strip gives
                // its index. No source leaves size null.
                String source = pApplet.getNodeDataforAttr(pNodeId, pX, pY, dataAttr);
                // Only a null source skips the lookup; any other source is turned into an index by
                // the strip.
                Integer imgIdx = (source == null) ? null : Integer.valueOf(strip.indexOf(source));
                if (imgIdx != null) {
                    size = strip.getImageSize(imgIdx);
                    strip.renderImage(image, imgIdx);
                }
            }
        } catch (Exception e) {
            System.err.println("ImageFormatter: exception " + e);
            e.printStackTrace();
        }
    }

    private Image makeImage(HCDataInterface pData) {
        FieldApplet applet = (FieldApplet) pData.getParam(Statics.FIELDAPPLET);
        return applet.makeImage(Statics.MOVER_WIDTH, applet.size().height);
    }

    private Image makeImage(SupportApplet pApplet) {
        return pApplet.makeImage(Statics.MOVER_WIDTH, pApplet.size().height);
    }

    /**
     * Zeroes what prepare last stored, so getHeight and getActualWidth give 0 until the next
     * prepare.
     */
    private void reset() {
        size = null;
        width = 0;
        height = 0;
    }

    /**
     * Tokens are split on ';' and unknown keys are ignored. For example,
     * "justify:center;lmargin:5;rmargin:40" gives justify 0, leftMargin 5 and rightMargin 0, since
     * 40 is above 30.
     */
    protected void parseParams(String pParams) {
        if (pParams == null || pParams.length() == 0) {
            return;
        }
        FastStringTokenizer fst =
                new FastStringTokenizer(pParams, ";");
        String tok;
        int len;
        while (fst.hasMoreTokens()) {
            tok = fst.nextToken();
            len = tok.length();

            // Each keyword is of the format "<key>:<value>" (no spaces)
            if (tok.startsWith("justify:") && len > 8) { // justification
                if (tok.startsWith("left", 8)) {
                    justify = -1;
                } else if (tok.startsWith("center", 8)) {
                    justify = 0;
                } else if (tok.startsWith("right", 8)) {
                    justify = 1;
                }
            } else if (tok.startsWith("rmargin:") && len > 8) { // right margin value
                try {
                    rightMargin = Integer.parseInt(tok.substring(8));
                    // An out-of-range margin falls back to 0 rather than to the nearest bound,
                    // just as an unparsable one does.
                    rightMargin = (rightMargin >= 0 && rightMargin <= 30)
                            ? rightMargin : 0;
                } catch (Exception e) {
                    rightMargin = 0;
                }
            } else if (tok.startsWith("lmargin:") && len > 8) { // left margin value
                try {
                    leftMargin = Integer.parseInt(tok.substring(8));
                    leftMargin = (leftMargin >= 0 && leftMargin <= 30)
                            ? leftMargin : 0;
                } catch (Exception e) {
                    leftMargin = 0;
                }
            }
        }
    }

    @Override
    public void setParams(String pIdentifier, String pParamString,
                          String pDataAttr) {
        // Parsing only sets the keys it finds, so calling this again keeps the other earlier
        // values.
        parseParams(pParamString);
        dataAttr = pDataAttr;
    }

    @Override
    public Dimension prepare(Graphics g, HCDataInterface pData, int pWrapWidth,
                             NodeInterface pNode) {
        // setData must run first so that size reflects this node before it is measured.
        setData(pNode, pData);
        return prepare(g, pData, pWrapWidth);
    }

    @Override
    public Dimension prepare(Graphics g, SupportApplet pApplet, int pWrapWidth,
                             String pNodeId, int pX, int pY) {
        setData(pNodeId, pX, pY, pApplet);
        return prepare(g, pApplet, pWrapWidth);
    }

    @Override
    public Dimension prepare(Graphics g, HCDataInterface pData, int pWrapWidth) {
        if (size == null) {
            return null;
        }
        // For example, a 20x16 image with lmargin 5 and rmargin 3 gives width 28 and height 16.
        height = size.height;
        width = size.width + leftMargin + rightMargin;
        return (new Dimension(width, height));
    }

    @Override
    public Dimension prepare(Graphics g, SupportApplet pApplet, int pWrapWidth) {
        if (size == null) {
            return null;
        }
        height = size.height;
        width = size.width + leftMargin + rightMargin;
        return (new Dimension(width, height));
    }

    @Override
    public void draw(Graphics g, HCDataInterface pData, int pX, int pY) {
        if (size == null) {
            return;
        }
        // position image

        Graphics g2 = g.create();
        // The offscreen image is larger than the entry, so the clip limits painting to the entry's
        // size. Drawing on a copy keeps the clip away from the caller's Graphics, and dispose
        // releases the copy.
        g2.clipRect(pX + leftMargin, pY, size.width, size.height);
        g2.drawImage(image, pX + leftMargin, pY, null);
        g2.dispose();
    }

    @Override
    public void draw(Graphics g, SupportApplet pApplet, int pX, int pY) {
        if (size == null) {
            return;
        }
        // position image

        Graphics g2 = g.create();
        g2.clipRect(pX + leftMargin, pY, size.width, size.height);
        g2.drawImage(image, pX + leftMargin, pY, null);
        g2.dispose();
    }

    @Override
    public int getHeight() {
        // The value stored by the last prepare that found an image.
        return height;
    }

    @Override
    public int getActualWidth() {
        return width;
    }

    @Override
    public int getJustify() {
        return justify;
    }

    @Override
    public double percentNeeded() {
        // The cell takes no share of the free width; its width comes only from fixedWidth.
        return 0.0;
    }

    @Override
    public int fixedWidth(HCDataInterface pData) {
        // Same sum as prepare, computed without storing it.
        return ((size == null) ? 0 : size.width + leftMargin + rightMargin);
    }

    @Override
    public int fixedWidth(SupportApplet pApplet) {
        return ((size == null) ? 0 : size.width + leftMargin + rightMargin);
    }
}
