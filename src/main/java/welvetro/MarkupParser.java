package welvetro;

import fenrevel.FastHashtable;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A popup menu of text items: setData gives the labels, prepare fills and measures them for a
 * node, draw shows the menu, and the mouse methods answer while it is shown.
 */
public interface MarkupParser {

    public void setData(String[] items);

    // Hides the menu; mouse calls no longer respond until the next draw.
    public void off();

    // Returns true when the move changes what is shown.
    public boolean mouseMove(int x, int y);

    public boolean overMenu(int x, int y);

    // Returns the selectable item under (x,y), or -1.
    public int hitTest(int x, int y);

    public Dimension prepare(Graphics g, FastHashtable format, int width,
                             NodeInterface node, HCDataInterface data);

    public void draw(Graphics g, FastHashtable format, int x, int y, int width);

    public void disable(int item);
}
