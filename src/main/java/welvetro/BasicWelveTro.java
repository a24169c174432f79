package welvetro;

import fenrevel.FastHashtable;
import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Popup menu of text items. draw() records the menu's bounds and item height, and marks it active;
 * off() clears them, so mouse calls only respond while a drawn menu is up.
 */
public class BasicWelveTro implements MarkupParser {
    protected int bottom;
    protected int left;
    // Item types: 0 disabled, 1 normal, 2 bold, 3 separator,
    // 4 italic, 5 bold and italic
    protected byte[] itemTypes;
    protected String[] labels;
    protected int itemHeight;
    protected boolean active;
    protected FastVector[] vectors;
    protected int right;
    protected int selected;
    protected int top;
    protected String[] renderedLabels;

    public BasicWelveTro() {
    }

    /* @param pStrings String[]
    *		Each String in the array is a menu item displayed on
    *		the menu when it is drawn (see draw()). The String
    *		can be straight text, or can have markup tags
    *           prepended to the String to give the String special
    *           display attributes (bold and/or italic). The String
    *           "SEPARATOR" produces a separator line. Valid markup
    *           tags are:
    *
    *				<b> -- start of bold text
    *				<i> -- start of italic text
    *
    */
    @Override
    public void setData(String[] pStrings) {
        // off() runs first so a new item list never keeps the old selection, bounds or active
        // flag.
        off();
        labels = pStrings;
        itemTypes = new byte[labels.length];
        renderedLabels = new String[labels.length];
        for (int i = 0; i < itemTypes.length; i++) {
            itemTypes[i] = 1; // normal item
        }

        for (int i = 0; i < labels.length; i++) {
            // The combined bold-and-italic prefixes must be tested before plain "<b>", because
            // "<b><i>" also starts with "<b>". Mixed-case pairs such as "<b><I>" are classed by
            // their first tag only. "SEPARATOR" must match the whole label exactly, case included.
            if (labels[i].startsWith("<b><i>") ||
                    labels[i].startsWith("<i><b>") ||
                    labels[i].startsWith("<B><I>") ||
                    labels[i].startsWith("<I><B>")) {
                // item is both bold and italic
                itemTypes[i] = 5;
            } else if (labels[i].startsWith("<b>") ||
                    labels[i].startsWith("<B>")) { // BOLD

                itemTypes[i] = 2;
            } else if (labels[i].equals("SEPARATOR")) {

                itemTypes[i] = 3;
            } else if (labels[i].startsWith("<i>") ||
                    labels[i].startsWith("<I>")) { // ITALIC

                itemTypes[i] = 4;
            }
        }
    }

    @Override
    public void off() {
        active = false;
        selected = -1;
        itemHeight = -1;
        itemTypes = null;
        labels = null;
        left = top = right = bottom = -1;
    }

    //
    // The mouseMove method returns a boolean value indicating if
    // the mouse movement caused a visual change in the menu.
    // Basically, if some menu item is hilighted or unhilighted
    // as a result of the mouse moving to a different position,
    // then mouseMove() will return true. This value can be
    // used by the calling method to see if the menu contents
    // need to be visually refreshed.
    //
    @Override
    public boolean mouseMove(int pX, int pY) {
        // An inactive menu never reports a visual change.
        if (!active) {
            return false;
        }
        if (overMenu(pX, pY)) {
            int item = itemIndexAt(pY); // find what item is hilighted
            return updateSelection(item); // update appearance
        } else {
            return updateSelection(-1); // de-select any highlighted
        } // item
    }

    // overMenu() returns a boolean value that indicates whether
    // or not the given point (x,y) lies within the menu bounding
    // rectangle or not.
    //
    @Override
    public boolean overMenu(int pX, int pY) {
        // Bounds are inclusive at both ends and hold -1 until draw() sets them.
        return (pX >= left && pX <= right && pY >= top && pY <= bottom);
    }

    // hitTest() returns the index of the menu item that lies
    // at the given point on the menu. This allow the calling
    // method to take some action based on the item selected by
    // click on the screen.
    //
    @Override
    public int hitTest(int pX, int pY) {
        int item = -1;

        if (overMenu(pX, pY)) {
            item = itemIndexAt(pY);
            // Separators (3) and disabled items (0) are never returned as a hit.
            if (itemTypes[item] != 3 &&
                    itemTypes[item] != 0) {
                return item;
            } else {
                item = -1; // you can only click on certain items, not all
            } // items
        }
        return item;
    }

    // Called by mouseMove() to find the index of the menu item where
    // the mouse is currently located.
    //
    protected int itemIndexAt(int pY) {
        // pY is at least top here, so the result is never negative. bottom is top + n * itemHeight
        // - 1, so the index stays below n. For example, with itemHeight 15 and 4 items, pY = top +
        // 59 gives 59 / 15 = 3.
        return (pY - top) / itemHeight;
    }

    // Called by mouseMove() to change the appearance of the currently
    // selected (hilighted) item. If the indicated item is not disabled
    // or a separator, then the item is hilighted. The return value is
    // true if the change in item hilighting caused the need to visually
    // refresh the menu. Otherwise, false is returned.
    //
    protected boolean updateSelection(int item) {
        boolean change = false;

        // if an item is currently selected and the mouse
        // has moved away from it (item != selected) then
        // de-select the item
        if (selected >= 0 && (item == -1 || item != selected)) {
            selected = -1; // nothing selected
            change = true; // which means a change was made
        }
        // if the item passed in is not -1 and
        // not the currently selected item ...
        if (item >= 0 && item != selected) {
            // ... and the item isn't disabled or a separator ...
            if (itemTypes[item] != 0 &&
                    itemTypes[item] != 3) {
                selected = item; // we can select it
                change = true; // and a change was made
            }
        }
        return change;
    }

    @Override
    public Dimension prepare(Graphics pG, FastHashtable pFormat,
                             int pWidth, NodeInterface pNode, HCDataInterface pData) {
        // prepare() must run after setData() and before draw(), since draw() paints
        // renderedLabels, which setData() only allocates.
        if (labels == null) {
            return null; // menu item labels have not been defined
        }
        // Copy the raw labels into the labels that are drawn
        //
        for (int i = 0; i < labels.length; i++) {
            // Adjust the label to include the data value
            // of the associated node
            renderedLabels[i] = Statics.fillData(labels[i], pData, pNode);

            // within the label replace special characters with
            // the actual value the special character represents
            // (if {'s and } are used in the label)
            renderedLabels[i] = Statics.findReplace(renderedLabels[i], "\\ob;", "{");
            // The escapes are replaced after fillData, so the restored braces never pass through
            // fillData.
            renderedLabels[i] = Statics.findReplace(renderedLabels[i], "\\cb;", "}");

            // determine if menu item label contains any markup tags
            // (indicating its text should be bold and/or italic)
            // and remove any markup tags before drawing the label

            if (renderedLabels[i].startsWith("<b>") || renderedLabels[i].startsWith("<B>")) {
                renderedLabels[i] = renderedLabels[i].substring(3);
                if (renderedLabels[i].startsWith("<i>") ||
                        renderedLabels[i].startsWith("<I>")) {
                    renderedLabels[i] = renderedLabels[i].substring(3);
                }
            } else if (renderedLabels[i].startsWith("<i>") ||
                    renderedLabels[i].startsWith("<I>")) {
                renderedLabels[i] = renderedLabels[i].substring(3);
            }
            if (renderedLabels[i].startsWith("<b>") ||
                    renderedLabels[i].startsWith("<B>")) {
                renderedLabels[i] = renderedLabels[i].substring(3);
            }
        }

        // The bold font sets the row height, as in draw(). This keeps the returned height, rows *
        // lineHeight + 4, equal to the menuHeight that draw() paints.
        Font savedFont = pG.getFont();
        // the bold font gives the line height used for every item
        pG.setFont((Font) pFormat.get("text.font.bold"));

        // get the height of any line
        int lineHeight = pG.getFontMetrics().getHeight();

        pG.setFont(savedFont);
        return (new Dimension(pWidth, (labels.length * lineHeight) + 4));
    }

    //
    // The draw method draw a menu that is placed over some other
    // structure/panel. The upper-lefthand corner of menu is placed
    // at point (x,y) location on the graphics context and its width
    // is the provided width. The height of the menu is then determined
    // based on the number of labels for the menu and the height
    // of a string (NOTE: where labels contain large fonts and space
    // between menu items is desired, then the added space must be
    // apprehended as part of the label -- as in blank lines, etc.).
    //
    @Override
    public void draw(Graphics pG, FastHashtable pFormat,
                     int pX, int pY, int pWidth) {
        // if no menu items are defined return
        if (labels == null) {
            return;
        }

        // Setting active here is what lets mouseMove() start reporting changes.
        active = true; // indicate that a menu is displayed.

        // get the currents gc parameter values
        Font initialFont = pG.getFont();
        Color initialColor = pG.getColor();

        // set the fonts/colors based on the defined characteristics
        Font norm0Font = (Font) pFormat.get("text.font.normal");
        Font bold0Font = (Font) pFormat.get("text.font.bold");
        Font italic0Font = (Font) pFormat.get("text.font.italic");
        Font boldItalic0Font = (Font) pFormat.get("text.font.bolditalic");
        Color fgColor0 = (Color) pFormat.get("menu.text.color.normal");
        Color gColor0 = (Color) pFormat.get("menu.text.color.highlight");
        Color hColor0 = (Color) pFormat.get("menu.color.highlight");
        Color bColor0 = (Color) pFormat.get("menu.color.background");
        Color lineColor = (Color) pFormat.get("menu.color.boundary");
        Color normCol_c0 = (Color) pFormat.get("menu.text.color.disable2");
        Color normCol_c1 = (Color) pFormat.get("menu.text.color.disable1");

        Image li0 = (Image) pFormat.get("menu.image.left");
        Image ri0 = (Image) pFormat.get("menu.image.right");

        // determine menu dimensions
        int menuWidth = pWidth;
        int menuHeight;
        int liw, riw;
        int ascent;
        int textX;
        int textY;
        int i;

        pG.setFont(bold0Font);
        // itemHeight is kept for itemIndexAt(), which needs the same row height that was painted.
        itemHeight = pG.getFontMetrics().getHeight();
        ascent = pG.getFontMetrics().getAscent();

        menuHeight = (labels.length * itemHeight) + 4;

        // Without an image, each side is a 1-pixel line.
        liw = (li0 != null) ? li0.getWidth(null) : 1;
        riw = (ri0 != null) ? ri0.getWidth(null) : 1;

        // save uppper-left and lower-right corner
        // menu bounding rectangle
        left = pX + liw + 1;
        top = pY + 2;
        right = pX + pWidth - riw - 2;
        bottom = pY + menuHeight - 3;

        // establish a background for the menu
        pG.setColor(bColor0);
        pG.fillRect(pX + liw, pY + 1, pWidth - liw - riw, menuHeight - 2);
        pG.setColor(lineColor);
        pG.drawLine(pX + liw, pY, pX + pWidth - riw - 1, pY);
        pG.drawLine(pX + liw, pY + menuHeight - 1, pX + pWidth - riw - 1,
                pY + menuHeight - 1);

        // establish the left image boundary for the menu
        if (li0 != null) {
            pG.drawImage(li0, pX, pY, li0.getWidth(null), menuHeight, null);
        } else {
            pG.drawLine(pX, pY, pX, pY + menuHeight - 1);
        } // right side image for menu
        if (ri0 != null) {
            pG.drawImage(ri0, pX + pWidth - riw, pY, ri0.getWidth(null),
                    menuHeight, null);
        } else {
            pG.drawLine(pX + pWidth - 1, pY, pX + pWidth - 1,
                    pY + menuHeight - 1);
        } // draw each labels string (each string is
        // textY is a baseline, so the first row's top edge is top.
        textY = top + ascent; // an item on the menu)

        for (i = 0; i < labels.length; i++) {
            boolean isHBarItem = false;
            boolean isDisabled = false;
            switch (itemTypes[i]) {
            // Type 0 and any unknown type are drawn as disabled in the normal font. Fonts are
            // compared by reference and set only when they differ.
            default:
                isDisabled = true;
                if (pG.getFont() != norm0Font) {
                    pG.setFont(norm0Font);
                }
                break;
            case 4:
                if (pG.getFont() != italic0Font) {
                    pG.setFont(italic0Font);
                }
                break;
            case 2:
                if (pG.getFont() != bold0Font) {
                    pG.setFont(bold0Font);
                }
                break;
            case 5:
                if (pG.getFont() != boldItalic0Font) {
                    pG.setFont(boldItalic0Font);
                }
                break;
            case 3:
                isHBarItem = true;
                break;
            case 1:
                if (pG.getFont() != norm0Font) {
                    pG.setFont(norm0Font);
                }
                break;
            }
            textX = left;
            if (isDisabled) {
                pG.setColor(normCol_c1);
                // Drawing in disable1 offset by one pixel, then in disable2 on top, gives an
                // etched look.
                pG.drawString(renderedLabels[i], textX + 1, textY + 1);
                pG.setColor(normCol_c0);
                pG.drawString(renderedLabels[i], textX, textY);
            } else if (isHBarItem) {
                // The separator line runs through the vertical middle of its row, drawn etched
                // like disabled text.
                int fH = textY - ascent + (itemHeight / 2);
                pG.setColor(normCol_c1);
                pG.drawLine(textX + 1, fH + 1, right, fH + 1);
                pG.setColor(normCol_c0);
                pG.drawLine(textX, fH, right - 1, fH);
            } else {
                if (i == selected) {
                    pG.setColor(hColor0);
                    // The highlight spans the row between the side images, starting at left.
                    pG.fillRect(textX, textY - ascent, pWidth - liw - riw - 2, itemHeight);
                    pG.setColor(gColor0);
                } else {
                    pG.setColor(fgColor0);
                }
                pG.drawString(renderedLabels[i], textX, textY);
            }
            // bump to the next label (menu item)
            textY += itemHeight;
        }

        // reverset back to current graphics context values
        pG.setFont(initialFont);
        pG.setColor(initialColor);
    }

    // Marks a menu item as disabled; separators cannot be disabled.
    //
    @Override
    public void disable(int pItem) {
        // Out-of-range indexes are ignored, and separators keep type 3.
        if ((pItem >= 0) && (pItem < labels.length) &&
                (itemTypes[pItem] != 3)) {
            itemTypes[pItem] = 0;
        }
    }
}
