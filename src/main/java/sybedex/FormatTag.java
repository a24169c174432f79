package sybedex;

import java.awt.Color;

/**
 * A markup element of simple text formatting.
 */
class FormatTag {
    /**
     * These values are stored in a TagStack as bytes.
     */
    public static final int BOLD = 0;

    public static final int ITALIC = 1;

    public static final int PENDING_STYLE = 2; // i.e., bold-italic

    public static final int LINE_BREAK = 3;

    public static final int PARAGRAPH = 4;

    public static final int COLOR = 5;

    public static final int TAB = 6;

    public static final int CLOSE_STYLE = 7;

    // One of the tag types specified above.
    protected int type;

    protected Color color;

    protected int size;

    protected FormatTag(int type) {
        this.type = type;

        color = null;
        size = 0;
    }

    int getType() {
        return type;
    }

    public Color getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    // Returns a FormatTag if token is a valid markup string; returns
    // null otherwise.
    // Style tags are pushed onto and popped from the stack, and a
    // pending style is pushed for bold inside italics or italics
    // inside bold.
    // Allowed markup strings:<BR>  -- line break
    //    <P>         -- new paragraph
    //    <C######>   -- color as RGB hex value
    //    <B>         -- begin bold style
    //   </B>         -- end bold style
    //    <I>         -- begin italic style
    //   </I>         -- end italic style
    //    <T#>        -- tab, # sets its width
    public static FormatTag parse(String token,
                                  TagStack stack) {
        // Possible that it's a closing tag.
        if (token.equalsIgnoreCase("</b>")) {
            if (stack.isEmpty()) {    // doesn't make sense
                return null;
            }
            // If the last tag was bold, or a pending style on top of
            // italics, cool.  Otherwise, return a null.
            if (!((stack.peek() == BOLD) ||
                    ((stack.peek() == PENDING_STYLE) &&
                            (stack.peekBelow(1) == ITALIC)))) {
                return null;
            }
            stack.pop();

            return new FormatTag(FormatTag.CLOSE_STYLE);
        } else if (token.equalsIgnoreCase("</i>")) {
            if (stack.isEmpty()) {    // doesn't make sense
                return null;
            }
            // Mirror of </b>: closes plain italics or italics opened inside bold.
            if (!(stack.peek() == ITALIC) &&
                    !((stack.peek() == PENDING_STYLE) &&
                            (stack.peekBelow(1) == BOLD))) {
                return null;
            }
            // Must be ok.
            stack.pop();

            return new FormatTag(FormatTag.CLOSE_STYLE);
        } else if (token.equalsIgnoreCase("<br>")) {
            return new FormatTag(FormatTag.LINE_BREAK);
        } else if (token.equalsIgnoreCase("<b>")) { // bold tag
            // Only one level of nesting is allowed. With a non-empty stack, <b> is accepted only
            // directly over ITALIC, so <b><b> and <i><b><b> return null.
            if (stack.isFull()) {    // can't push the PendingStyle
                return null;
            }
            if (!stack.isEmpty()) {
                if (stack.peek() == ITALIC) {
                    stack.push(PENDING_STYLE);
                    return new FormatTag(PENDING_STYLE);
                } else {
                    return null;
                }
            }
            stack.push(BOLD);

            return new FormatTag(BOLD);
        } else if (token.equalsIgnoreCase("<i>")) { // italic tag
            if (stack.isFull()) {    // can't push the PendingStyle
                return null;
            }
            // Italics inside bold become a pending style.
            if (!stack.isEmpty()) {
                if (stack.peek() == BOLD) {
                    stack.push(PENDING_STYLE);
                    return new FormatTag(PENDING_STYLE);
                } else {
                    return null;
                }
            }
            stack.push(ITALIC);

            return new FormatTag(ITALIC);
        } else if (token.equalsIgnoreCase("<p>")) { // paragraph tag
            return new FormatTag(PARAGRAPH);
        } else if (
                ((token.charAt(1) == 'c') || (token.charAt(1) == 'C')) // color tag
                ) {
            try {
                FormatTag tag = new FormatTag(COLOR);
                // The value is hex RGB, e.g. <CFF0000> gives red. An unparsable value falls
                // through to the final return null.
                tag.color = new Color(Integer.parseInt(token.
                        substring(2, token.length() - 1),
                        16));

                return tag;
            } catch (Exception ex) {
                // Not a valid color tag.
            }
        } else if ((token.charAt(1) == 't') || (token.charAt(1) == 'T')) { // tab tag
            try {
                int size = Integer.parseInt(token.
                        substring(2, token.length() - 1));
                // Sizes of zero or less are rejected, e.g. <T0>.
                if (size <= 0) {
                    return null;
                }

                FormatTag tag = new FormatTag(TAB);
                tag.size = size;

                return tag;
            } catch (Exception ex) {
                // Not a valid tab tag.
            }
        }
        return null;
    }
}
