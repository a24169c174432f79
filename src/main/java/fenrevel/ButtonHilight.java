package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws a realistic button effect around a provided Node of interest,
 * to be used for cell hilighting.
 *
 */
public class  ButtonHilight implements HilightDrawer
{
  // --- Methods -------------------------------------------------------------

  /**
   * Draws the 3-D button effect.
   *
   * @param node The Node/cell to draw a hilight around.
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
    if (node == null) return;

    Color col = node.color;
    // Nodes without a color get no hilight and no group outlines.
    if (col == null) return;

    // When hilightInThisSlice is false, the node must be a GroupNode, because it is cast without a
    // check.
    GroupNode gn = node.parent;

    if (hilightInThisSlice)
    {
			// Draw the 3d button effect around and in the group or node cell

      Rectangle r = node.shape;
      int x = r.x;
      int y = r.y;
      int w = r.width;
      int h = r.height;
			// The bevel is inset 10% of each side, with a minimum of 2: a 50x15 cell gives dx 5
			// and dy 2.
			int dx = w / 10;
			int dy = h / 10;
			if (dx < 2) dx = 2;
			if (dy < 2) dy = 2;

      // Slice 0 draws dark top and left edges with light bottom and right edges. Slice 1 reverses
      // them, so the two slices show opposite depth.
      if (slice0OrSlice1 == 0) g.setColor(darken(col));
      else g.setColor(lighten(col));
      g.drawLine(x+dx, y+dy, x+w-2-dx, y+dy);
      g.drawLine(x+dx, y+1+dy, x+w-3-dx, y+1+dy);
      g.drawLine(x+dx, y+dy, x+dx, y+h-2-dy);
      g.drawLine(x+1+dx, y+dy, x+1+dx, y+h-3-dy);

      if (slice0OrSlice1 == 0) g.setColor(lighten(col));
      else g.setColor(darken(col));
      g.drawLine(x+w-dx, y+dy, x+w-dx, y+h-dy);
      g.drawLine(x+w-1-dx, y+1+dy, x+w-1-dx, y+h-dy);
      g.drawLine(x+dx, y+h-dy, x+w-dx, y+h-dy);
      g.drawLine(x+1+dx, y+h-1-dy, x+w-dx, y+h-1-dy);

      if (node instanceof GroupNode && ((GroupNode)node).displayParent != null)
        gn = ((GroupNode)node).displayParent;
    }
    else gn = (GroupNode)node;

		// Draw the outline color for the hilight

    if (outline)
    {
      g.setColor(color);
      drawOutlines(gn, g, top);
    }
  }

  /**
   * Brightness rises by 0.35, capped at 1. Saturation drops by the distance of the new brightness
   * from 0.5: brightness 0.5 becomes 0.85, and saturation loses 0.35.
   */
  private static Color lighten(Color col)
  {
    float[] hsb = Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), null);
    hsb[2] += .35f;
    if (hsb[2] > 1) hsb[2] = 1;
    hsb[1] -= Math.abs(hsb[2] - .5f);
    if (hsb[1] < 0) hsb[1] = 0;
    return (Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
  }

  /**
   * Brightness falls by 0.35, floored at 0. Hue and saturation are kept.
   */
  private static Color darken(Color col)
  {
    float[] hsb = Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), null);
    hsb[2] -= .35f;
    if (hsb[2] < 0) hsb[2] = 0;
    return (Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
  }

  /**
   * Same upward walk as in BasicHilight, stopping before top.
   */
  private static void drawOutlines(GroupNode gn, Graphics g, GroupNode top)
  {
    if ((gn == null) || (gn == top)) return;

    Rectangle r = gn.shape;
    g.drawRect(r.x, r.y, r.width-1, r.height-1);
    if (gn instanceof GroupNode && gn.displayParent != null)
      gn = gn.displayParent;
    else gn = gn.parent;
    drawOutlines(gn, g, top);
  }
}
