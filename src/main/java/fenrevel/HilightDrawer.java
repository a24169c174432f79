package fenrevel;

import java.awt.Color;
import java.awt.Graphics;

/** Draws the hilight of a cell or group. */
public interface HilightDrawer {

	void drawHilight(Node node, boolean outline, Color color, Graphics g, int slice0OrSlice1,
		boolean hilightInThisSlice, GroupNode top);
}
