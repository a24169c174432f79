package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The default Hilight Drawing class.
 *
 */
public class BasicHilight implements HilightDrawer
{
  // --- Methods -------------------------------------------------------------

  /**
   * Draws an outline representing the hilight around the provided Node,
   * and optionally around all Groups containing said Node.
   *
   * @param node The Node that was hilighted.
   * @param outline The specified Node will always be outlined.  This if for
   *                deciding whether to draw an outline around the Group(s) containing the Node as well.
   * @param color The color to draw the outlines.
   * @param g The Graphics object to use for drawing.
   * @param slice0OrSlice1 Should be 0 if a Slice0 Node is hilighted, 1 if
   *                       Slice1 is hilighted.
   * @param hilightInThisSlice True if the specified Node is in the current slice.
   * @param top The group at which the outlining stops.
   */
  @Override
  public void drawHilight(Node node, boolean outline,
                          Color color, Graphics g, int slice0OrSlice1, boolean hilightInThisSlice, GroupNode top)
  {
    // Nothing is drawn for a null node.
    if (node == null) return;

    GroupNode gn = node.parent;

    g.setColor(color);

    if (hilightInThisSlice)
    {
      Rectangle r = node.shape;
      // A one-pixel-wide or one-pixel-tall cell gets a single line, because inset rectangles would
      // have no size.
      if (r.width == 1)
      {
        g.drawLine(r.x, r.y, r.x, r.y + r.height);
      }
      else if (r.height == 1)
      {
        g.drawLine(r.x, r.y, r.x + r.width, r.y);
      }
      else
      {
        // The three nested rectangles make a border about three pixels thick inside the cell.
        g.drawRect(r.x, r.y, r.width-1, r.height-1);
        // For a side of 3 the innermost rectangle has negative size and draws nothing. This extra
        // rectangle covers the middle instead.
        if ((r.width == 3) || (r.height == 3))
          g.drawRect(r.x+1, r.y+1, r.width-2, r.height-2);
        g.drawRect(r.x+1, r.y+1, r.width-3, r.height-3);
        g.drawRect(r.x+2, r.y+2, r.width-5, r.height-5);
      }
      // A hilighted group outlines from its display parent. A group outside this slice outlines
      // itself.
      if (node.isGroup() && ((GroupNode)node).displayParent != null)
          gn = ((GroupNode)node).displayParent;
    }
    else if (node.isGroup())
      gn = (GroupNode)node;

    if (outline)
      drawOutlines(gn, g, top);
  }

  /**
   * Walks up through displayParent when it is set, otherwise through parent, until reaching top or
   * a null. top itself is not outlined.
   */
  private static void drawOutlines(GroupNode gn, Graphics g, GroupNode top)
  {
    if ((gn == null) || (gn == top)) return;

    Rectangle r = gn.shape;
    g.drawRect(r.x, r.y, r.width-1, r.height-1);
    if (gn.isGroup() && (gn.displayParent != null))
        gn = gn.displayParent;
    else
        gn = gn.parent;
    drawOutlines(gn, g, top);
  }
}
