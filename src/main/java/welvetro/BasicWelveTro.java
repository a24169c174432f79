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

    /* @param items String[]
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
    public void setData(String[] items) {
        // off() runs first so a new item list never keeps the old selection, bounds or active
        // flag.
        off();
        labels = items;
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
    public boolean mouseMove(int x, int y) {
        // An inactive menu never reports a visual change.
        if (!active) {
            return false;
        }
        if (overMenu(x, y)) {
            int item = itemIndexAt(y); // find what item is hilighted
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
    public boolean overMenu(int x, int y) {
        // Bounds are inclusive at both ends and hold -1 until draw() sets them.
        return (x >= left && x <= right && y >= top && y <= bottom);
    }

    // hitTest() returns the index of the menu item that lies
    // at the given point on the menu. This allow the calling
    // method to take some action based on the item selected by
    // click on the screen.
    //
    @Override
    public int hitTest(int x, int y) {
        int item = -1;

        if (overMenu(x, y)) {
            item = itemIndexAt(y);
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
    protected int itemIndexAt(int y) {
        // y is at least top here, so the result is never negative. bottom is top + n * itemHeight
        // - 1, so the index stays below n. For example, with itemHeight 15 and 4 items, y = top +
        // 59 gives 59 / 15 = 3.
        return (y - top) / itemHeight;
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
    public Dimension prepare(Graphics g, FastHashtable format,
                             int width, NodeInterface node, HCDataInterface data) {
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
            renderedLabels[i] = Statics.fillData(labels[i], data, node);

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
        Font savedFont = g.getFont();
        // the bold font gives the line height used for every item
        g.setFont((Font) format.get("text.font.bold"));

        // get the height of any line
        int lineHeight = g.getFontMetrics().getHeight();

        g.setFont(savedFont);
        return (new Dimension(width, (labels.length * lineHeight) + 4));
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
    public void draw(Graphics g, FastHashtable format,
                     int x, int y, int width) {
        // if no menu items are defined return
        if (labels == null) {
            return;
        }

        // Setting active here is what lets mouseMove() start reporting changes.
        active = true; // indicate that a menu is displayed.

        // get the currents gc parameter values
        Font initialFont = g.getFont();
        Color initialColor = g.getColor();

        // set the fonts/colors based on the defined characteristics
        Font normalFont = (Font) format.get("text.font.normal");
        Font boldFont = (Font) format.get("text.font.bold");
        Font italicFont = (Font) format.get("text.font.italic");
        Font boldItalicFont = (Font) format.get("text.font.bolditalic");
        Color textColor = (Color) format.get("menu.text.color.normal");
        Color highlightTextColor = (Color) format.get("menu.text.color.highlight");
        Color highlightColor = (Color) format.get("menu.color.highlight");
        Color backgroundColor = (Color) format.get("menu.color.background");
        Color lineColor = (Color) format.get("menu.color.boundary");
        Color disable2Color = (Color) format.get("menu.text.color.disable2");
        Color disable1Color = (Color) format.get("menu.text.color.disable1");

        Image leftImage = (Image) format.get("menu.image.left");
        Image rightImage = (Image) format.get("menu.image.right");

        // determine menu dimensions
        int menuWidth = width;
        int menuHeight;
        int liw, riw;
        int ascent;
        int textX;
        int textY;
        int i;

        g.setFont(boldFont);
        // itemHeight is kept for itemIndexAt(), which needs the same row height that was painted.
        itemHeight = g.getFontMetrics().getHeight();
        ascent = g.getFontMetrics().getAscent();

        menuHeight = (labels.length * itemHeight) + 4;

        // Without an image, each side is a 1-pixel line.
        liw = (leftImage != null) ? leftImage.getWidth(null) : 1;
        riw = (rightImage != null) ? rightImage.getWidth(null) : 1;

        // save uppper-left and lower-right corner
        // menu bounding rectangle
        left = x + liw + 1;
        top = y + 2;
        right = x + width - riw - 2;
        bottom = y + menuHeight - 3;

        // establish a background for the menu
        g.setColor(backgroundColor);
        g.fillRect(x + liw, y + 1, width - liw - riw, menuHeight - 2);
        g.setColor(lineColor);
        g.drawLine(x + liw, y, x + width - riw - 1, y);
        g.drawLine(x + liw, y + menuHeight - 1, x + width - riw - 1,
                y + menuHeight - 1);

        // establish the left image boundary for the menu
        if (leftImage != null) {
            g.drawImage(leftImage, x, y, leftImage.getWidth(null), menuHeight, null);
        } else {
            g.drawLine(x, y, x, y + menuHeight - 1);
        } // right side image for menu
        if (rightImage != null) {
            g.drawImage(rightImage, x + width - riw, y, rightImage.getWidth(null),
                    menuHeight, null);
        } else {
            g.drawLine(x + width - 1, y, x + width - 1,
                    y + menuHeight - 1);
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
                if (g.getFont() != normalFont) {
                    g.setFont(normalFont);
                }
                break;
            case 4:
                if (g.getFont() != italicFont) {
                    g.setFont(italicFont);
                }
                break;
            case 2:
                if (g.getFont() != boldFont) {
                    g.setFont(boldFont);
                }
                break;
            case 5:
                if (g.getFont() != boldItalicFont) {
                    g.setFont(boldItalicFont);
                }
                break;
            case 3:
                isHBarItem = true;
                break;
            case 1:
                if (g.getFont() != normalFont) {
                    g.setFont(normalFont);
                }
                break;
            }
            textX = left;
            if (isDisabled) {
                g.setColor(disable1Color);
                // Drawing in disable1 offset by one pixel, then in disable2 on top, gives an
                // etched look.
                g.drawString(renderedLabels[i], textX + 1, textY + 1);
                g.setColor(disable2Color);
                g.drawString(renderedLabels[i], textX, textY);
            } else if (isHBarItem) {
                // The separator line runs through the vertical middle of its row, drawn etched
                // like disabled text.
                int lineY = textY - ascent + (itemHeight / 2);
                g.setColor(disable1Color);
                g.drawLine(textX + 1, lineY + 1, right, lineY + 1);
                g.setColor(disable2Color);
                g.drawLine(textX, lineY, right - 1, lineY);
            } else {
                if (i == selected) {
                    g.setColor(highlightColor);
                    // The highlight spans the row between the side images, starting at left.
                    g.fillRect(textX, textY - ascent, width - liw - riw - 2, itemHeight);
                    g.setColor(highlightTextColor);
                } else {
                    g.setColor(textColor);
                }
                g.drawString(renderedLabels[i], textX, textY);
            }
            // bump to the next label (menu item)
            textY += itemHeight;
        }

        // reverset back to current graphics context values
        g.setFont(initialFont);
        g.setColor(initialColor);
    }

    // Marks a menu item as disabled; separators cannot be disabled.
    //
    @Override
    public void disable(int item) {
        // Out-of-range indexes are ignored, and separators keep type 3.
        if ((item >= 0) && (item < labels.length) &&
                (itemTypes[item] != 3)) {
            itemTypes[item] = 0;
        }
    }
}
