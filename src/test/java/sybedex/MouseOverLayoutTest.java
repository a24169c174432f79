/*
 * Checks MouseOverLayout and its text formatters on markup strings, with HCDataInterface and
 * NodeInterface built as dynamic proxies. Each test parses markup with the "cell." prefix and
 * measures it for one node at a given width on an off-screen graphics context. It then reads back
 * the formatters left in layout.elements and their laid-out lines, where String entries are words
 * and other entries are breaks or tags. The cases cover IF/ELSE/ENDIF nesting, value formatters
 * with and without data, wrapping within the box width, and widths too narrow for one character.
 */
package sybedex;

import static org.junit.jupiter.api.Assertions.*;

import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;
import fenrevel.SupportApplet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.junit.jupiter.api.Test;

public class MouseOverLayoutTest {

    static final Graphics G = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics();

    /** Fonts, colours and 10x10 rating images "star", "half" and "empty"; "n" is numeric value 0. */
    static final HCDataInterface DATA = (HCDataInterface) Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
            new Class[]{HCDataInterface.class}, (p, m, args) -> {
                // getValueIndex answers 0 for the key n and -1 for any other; every other method
                // is answered from its first argument taken as a key.
                if (m.getName().equals("getValueIndex")) return "n".equals(args[0]) ? 0 : -1;
                String key = String.valueOf(args[0]);
                // Font keys give a 12-point Dialog, plain when the key ends in normal and bold
                // otherwise.
                if (key.startsWith("text.font.")) return new Font("Dialog", key.endsWith("normal") ? Font.PLAIN : Font.BOLD, 12);
                if (key.indexOf("color") >= 0) return Color.black;
                if (key.equals("star") || key.equals("half") || key.equals("empty")) return new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
                // Any other key gives null, so every other parameter looks unset.
                return null;
            });

    /** A cell with the given text data and numeric value n (NaN for none). */
    static NodeInterface node(double n, String... data) {
        HashMap<String, String> map = new HashMap<>();
        // Data comes as key, value pairs; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // getValue reports NaN as negative infinity, getShape is always a 20x30 rectangle at the
        // origin, and every other method returns null.
        return (NodeInterface) Proxy.newProxyInstance(NodeInterface.class.getClassLoader(), new Class[]{NodeInterface.class},
                (p, m, args) -> m.getName().equals("getData") ? map.get(args[0])
                        : m.getName().equals("getValue") ? (Double.isNaN(n) ? Double.NEGATIVE_INFINITY : n)
                        : m.getName().equals("getShape") ? new java.awt.Rectangle(0, 0, 20, 30) : null);
    }

    static MouseOverLayout layout(String markup, int width, NodeInterface node) {
        MouseOverLayout layout = new MouseOverLayout("cell.", markup, DATA);
        layout.measureForNode(G, DATA, width, 0, node);
        return layout;
    }

    /** The words of the text elements that the last measurement laid out, " | " between elements. */
    static String shown(MouseOverLayout layout) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.elements.size(); i++) {
            Object e = layout.elements.elementAt(i);
            // Elements that are not PlainTextFormatter add nothing, so an empty result, as for the
            // rating with data, means no plain text was laid out.
            FastVector lines = (e instanceof PlainTextFormatter) ? ((PlainTextFormatter) e).wrappedLines : null;
            if (lines == null) continue;
            String words = "";
            for (int j = 0; j < lines.size(); j++)
                if (lines.elementAt(j) instanceof String) words += (words.isEmpty() ? "" : " ") + lines.elementAt(j);
            sb.append(sb.length() > 0 ? " | " : "").append(words);
        }
        return sb.toString();
    }

    @Test
    public void conditionalsNestedInFalseBranches() {
        // Here a is 0, b is 1 and c is absent; in the first case a|1 is false, so the inner b|1
        // tests, though true, show neither w nor x.
        NodeInterface cell = node(Double.NaN, "a", "0", "b", "1");
        // An IF three deep inside a FALSE branch keeps the rest of that branch hidden.
        assertEquals("z", shown(layout("<#IF|a|1><#IF|b|1><#IF|b|1><ptext|NODATA|NODATA|w><#ENDIF><#ENDIF>"
                + "<ptext|NODATA|NODATA|x><#ENDIF><ptext|NODATA|NODATA|z>", 200, cell)));
        // The ELSE of an IF inside a FALSE branch stays hidden; the outer ELSE shows.
        assertEquals("y", shown(layout("<#IF|a|1><#IF|b|2><ptext|NODATA|NODATA|v><#ELSE><ptext|NODATA|NODATA|w><#ENDIF>"
                + "<#ELSE><ptext|NODATA|NODATA|y><#ENDIF>", 200, cell)));
        // Values are compared as numbers, several values are alternatives, NODATA matches no data.
        assertEquals("t | u", shown(layout("<#IF|b|7|1.0><ptext|NODATA|NODATA|t><#ENDIF>"
                + "<#IF|c|NODATA><ptext|NODATA|NODATA|u><#ELSE><ptext|NODATA|NODATA|v><#ENDIF>", 200, cell)));
    }

    @Test
    public void formatterOutputForValueAndNoData() {
        // US grouping and decimal marks; the expected 1,234.5 for 1234.567 with one decimal shows
        // digits cut, while rounding:rhu gives 1,234.57.
        Locale.setDefault(Locale.US);
        double today = Statics.toJulianDate(new Date());
        // new Date(100, 0, 31) counts years from 1900 and months from 0, so it is 2000-01-31; old
        // is 800 days back, about 2.19 years, shown as 2 years.
        NodeInterface cell = node(1234.567, "d", String.valueOf(Statics.toJulianDate(new Date(100, 0, 31))),
                "old", String.valueOf(today - 800));
        // With no data and no value, each case must give its no-data text, the default one or the
        // nodatamessage option.
        NodeInterface empty = node(Double.NaN);
        String[][] cases = {
                {"<float|decimals:1|n|NODATA>", "1,234.5", "No Data Available"},
                {"<floatadv|rounding:rhu;prefix:$;nodatamessage:none|n|NODATA>", "$1,234.57", "none"},
                {"<date|format:yyyy-MM-dd|d|NODATA>", "2000-01-31", "No Data Available"},
                {"<age|unit:years|old|NODATA>", "2 years", "No Data Available"},
                {"<rating|image:star;halfimage:half|n|NODATA>", "", "No Data Available"}};
        for (String[] c : cases) {
            assertEquals(c[1], shown(layout(c[0], 300, cell)), c[0]);
            assertEquals(c[2], shown(layout(c[0], 300, empty)), c[0]);
        }
        // A rating draws one image a whole point, a half image for .5 or more, and empty ones up to max.
        MouseOverLayout rating = layout("<rating|image:star;halfimage:half;emptyimage:empty;max:6|r|NODATA>", 300, node(0, "r", "3.5"));
        assertEquals(60, ((TagFormatter) rating.elements.elementAt(0)).getActualWidth());
        rating = layout("<rating|image:star;halfimage:half|r|NODATA>", 300, node(0, "r", "3.5"));
        assertEquals(40, ((TagFormatter) rating.elements.elementAt(0)).getActualWidth());
    }

    @Test
    public void wordsWrapAtTheBoxWidth() {
        String text = "alpha beta gamma delta epsilon zeta eta theta iota kappa";
        for (String tag : new String[]{"ptext", "mtext"}) {
            // Plain and markup text must both wrap the same ten words inside a 100-pixel box.
            MouseOverLayout layout = layout("<" + tag + "|NODATA|t|NODATA>", 100, node(0, "t", text));
            TagFormatter f = (TagFormatter) layout.elements.elementAt(0);
            FastVector lines = (f instanceof PlainTextFormatter) ? ((PlainTextFormatter) f).wrappedLines : ((SimpleMarkupFormatter) f).lines;
            // Measures with the plain 12-point Dialog that DATA gives for font keys ending in
            // normal.
            G.setFont(new Font("Dialog", Font.PLAIN, 12));
            FontMetrics fm = G.getFontMetrics();
            String line = "";
            int count = 1;
            StringBuilder words = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.elementAt(i) instanceof String) {
                    line = line.length() == 0 ? (String) lines.elementAt(i) : line + " " + lines.elementAt(i);
                    words.append(words.length() == 0 ? "" : " ").append(lines.elementAt(i));
                } else {
                    // A non-String entry ends a line, which must fit in 100 less 3 pixels on each
                    // side, 94.
                    assertTrue(fm.stringWidth(line) <= 100 - 2 * 3, tag + ": " + line);
                    line = "";
                    count++;
                }
            }
            assertTrue(fm.stringWidth(line) <= 94, tag + ": " + line);
            // At least three lines, so the text really wrapped.
            assertTrue(count > 2, tag);
            // Joined back, the words equal the input, so no word was dropped, split or reordered.
            assertEquals(text, words.toString(), tag);
        }
        // A tab without the tabwidth option uses the default width.
        layout("<mtext|NODATA|t|NODATA>", 100, node(0, "t", "a <T2> b"));
    }

    /** The words the formatter laid out last, run together, with "|" for each break or other tag. */
    static String laidOut(TagFormatter f) {
        FastVector v = (f instanceof PlainTextFormatter) ? ((PlainTextFormatter) f).wrappedLines : ((SimpleMarkupFormatter) f).lines;
        String s = "";
        // For example, three words on three lines give a|b|c.
        for (int i = 0; i < v.size(); i++) s += (v.elementAt(i) instanceof String) ? v.elementAt(i) : "|";
        return s;
    }

    @Test
    public void widthsBelowOneCharacterTakeOneALine() {
        // Params come from DATA, so the same text is prepared once through the data interface and
        // once through an applet.
        SupportApplet app = new SupportApplet() {
            public Object getParam(Object key) { return DATA.getParam(key); }
        };
        // Runs the body in another thread and fails after 20 seconds, so a layout that never
        // finishes at these widths fails instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int width : new int[]{-5, 0, 3}) {
                for (TagFormatter f : new TagFormatter[]{new PlainTextFormatter(), new SimpleMarkupFormatter()}) {
                    f.setData("ab c");
                    f.prepare(G, DATA, width);
                    // With no room for any word, ab is split and each character gets its own line.
                    assertEquals("a|b|c", laidOut(f), width + " " + f);
                    f.prepare(G, app, width);
                    assertEquals("a|b|c", laidOut(f), width + " applet " + f);
                }
                // A tab wider than the line is laid out too, with the words around it.
                TagFormatter f = new SimpleMarkupFormatter();
                f.setData("a <T3> b");
                f.prepare(G, DATA, width);
                // Only checks that a and b both come out, in order; where the breaks fall is not
                // asserted.
                assertEquals("ab", laidOut(f).replace("|", ""), width + " tab");
            }
        });
    }

    @Test
    public void markupOptionsAndCharacterBudget() {
        assertEquals(0.5, new SimpleMarkupFormatter("percentwidth:50", "t").percentNeeded());
        // The budget is used up exactly when a word wider than the box comes: only "..." follows.
        MouseOverLayout layout = layout("<mtext|maxlength:4|t|NODATA>", 100, node(0, "t", "abc abcdefghijklmnopqrstuvwxyz"));
        // abc takes 3 of the 4 allowed characters before the over-wide word ends the budget.
        assertEquals("abc...", laidOut((TagFormatter) layout.elements.elementAt(0)));
    }
}
