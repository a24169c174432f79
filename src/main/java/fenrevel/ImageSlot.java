package fenrevel;

import java.awt.Dimension;

/**
 * Where one image of a MouseOverImageStrip lies: its strip, its top row in the strip and its size.
 * size stays null until the image is placed.
 */
class ImageSlot {
    short strip = -1;
    int top;
    Dimension size;

    void setPlacement(short strip, int top, Dimension size) {
        this.strip = strip;
        this.top = top;
        this.size = size;
    }
}
