/*
 * Represents one layout element, either a line break or a run of whitespace units, built through
 * the static factories that set both fields via the protected init methods.
 */
package sybedex;

public class LineSpacer {

    // Whether end line or whitespace.
    private boolean lineBreak;
    // Units of whitespace.
    private int space;

    protected LineSpacer() {
    }

    public static LineSpacer newLineBreak() {
        LineSpacer spacer = new LineSpacer();
        spacer.initLineBreak();
        return spacer;
    }

    /**
     * The count is stored unchecked; a layout multiplies it by its space width, so 3 units at
     * width 5 give 15 pixels.
     */
    public static LineSpacer newSpace(int space) {
        LineSpacer spacer = new LineSpacer();
        spacer.initSpace(space);
        return spacer;
    }

    protected void initLineBreak() {
        lineBreak = true;
        space = 0;
    }

    protected void initSpace(int space) {
        lineBreak = false;
        this.space = space;
    }

    public boolean isLineBreak() {
        return lineBreak;
    }

    public boolean isSpace() {
        return !lineBreak;
    }

    public int getSpace() {
        return space;
    }

}
