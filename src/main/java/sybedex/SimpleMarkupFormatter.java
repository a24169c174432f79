/*
 * Lays out and paints short markup text inside a given pixel width with AWT. Text comes in through
 * setData, either directly or looked up by dataKey on a node or through SupportApplet. It is kept
 * in tokens as a list of word strings and FormatTag markers. A prepare call copies that list into
 * lines and measures words with the current font. It inserts LINE_BREAK tags, splits or truncates
 * words wider than the line and cuts the text at maxLength characters, leaving totalHeight and
 * actualWidth for the getters. A draw call then walks lines and paints each word using the breaks
 * and lineHeight from the last prepare, so prepare must run before draw with the same fonts; every
 * data-reading method exists in one form for HCDataInterface and one for SupportApplet.
 */
package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.FastVector;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.SupportApplet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The prepare methods share their results through lines, lineHeight, totalHeight and actualWidth,
 * and draw reads lines and lineHeight, so one instance holds the layout of one text at a time.
 */
public class SimpleMarkupFormatter implements TagFormatter{

    // prefix for this instance
    protected String prefix = "";

    /**
     * Used by the setData overloads when there is no key, no node or no value; the nodatamessage
     * option replaces it for one instance.
     */
    protected static final String DEFAULT_NO_DATA =  "<b>No Data Available</b>";

    /**
     * tokens holds the words and tags from the last setData; lines is the list that prepare
     * rewrites with breaks and split words, and that draw paints.
     */
    protected FastVector tokens, lines;

    /**
     * lineHeight is measured on the bold font in prepare and reused by draw for every line;
     * tabWidth is in pixels and parseOptions keeps it within 1 to 30, with 10 as fallback.
     */
    protected int lineHeight, tabWidth = 10, padding;

    /**
     * Sum from the last prepare: one line height per LINE_BREAK, two per PARAGRAPH, and one for a
     * final line that has no break after it.
     */
    protected int totalHeight;

    /**
     * Widest line in pixels from the last prepare, raised to the full width when fillWidth is set
     * and the text ends on a line without a trailing break.
     */
    protected int actualWidth;

    // -1 = left, 0 = center, 1 = right
    protected int justify = -1;

    /**
     * Character budget for the whole text; each placed word costs its length plus one, and the
     * word that would exceed it is replaced, with everything after it, by "...".
     */
    protected int maxLength = 250;

    /**
     * Set by the strtrunc option; when true, a word wider than the line ends in "..." instead of
     * continuing on the next line.
     */
    protected boolean truncate = false;

    /**
     * Key used to fetch text from a node; when it is null or empty and text is already present,
     * the setData overloads keep the existing tokens.
     */
    protected String dataKey;

    protected String noDataMessage = DEFAULT_NO_DATA;

    /**
     * Fraction of the available width, above 0 and at most 1, from the percentwidth option;
     * fillWidth is turned on by a negative percentage.
     */
    protected double percentWidth;
    protected boolean fillWidth;

    /**
     * Prefix of four font parameter keys ending in .normal, .bold, .italic and .bolditalic; if the
     * .normal font is missing, the text.font.* keys are used instead.
     */
    protected String fontBase;
    /**
     * Set from the textcolor option as a hex RGB value; while null, the color is read from the
     * data source.
     */
    protected Color textColor;

    /**
     * percentWidth has no field initializer, so each constructor sets it to the full width.
     */
    public SimpleMarkupFormatter() {
        percentWidth = 1.0;
    	fillWidth = false;
    }

    /**
     * Uses an empty prefix; the options are parsed before dataKey is stored.
     */
    public SimpleMarkupFormatter(String options, String dataKey) {
        percentWidth = 1.0;
    	fillWidth = false;
    	setParams("", options, dataKey);
    }

    @Override
    public void setTagName(String name){
        // not used
    }

    @Override
    public void setData(String data) {
        // prepare casts every element that is not a String to FormatTag, so the list produced here
        // must hold only words and format tags.
        tokens = StringSplitter.split(data);
    }

    @Override
    public void setData(NodeInterface node, HCDataInterface dataSource)
    {
        // A blank key with text already present means the text came from setData(String), so no
        // node data is fetched and that text stays.
        if ((dataKey == null || dataKey.length() == 0) && (tokens != null))
            return;

        // A null key gives noDataMessage; an empty key gets here only while no tokens exist yet,
        // and is then looked up on the node as it is.
        if (dataKey == null || node == null)
        {
            setData(noDataMessage);
        }
        else
        {
            // Any non-null value is shown through its toString, and null shows noDataMessage.
            Object data = node.getData(dataKey);
            if (data == null || (!(data instanceof String) && data.toString() == null))
                setData(noDataMessage);
            else
                setData(data.toString());
        }
    }

    /**
     * Follows the same choices as the node overload, but the text for the node id and position
     * comes from the applet as a String.
     */
    @Override
    public void setData(String nodeId, int x, int y, SupportApplet appl) {
        if ((dataKey == null || dataKey.length() == 0) && (tokens != null))
            return;

        if (dataKey == null || nodeId == null) {
            setData(noDataMessage);
        } else {
            String data = appl.getNodeDataforAttr(nodeId, x, y, dataKey);
            if (data == null || (!(data instanceof String) && data.toString() == null))
                setData(noDataMessage);
            else
                setData(data.toString());
        }
    }

    /**
     * Reads semicolon-separated key:value options, for example
     * "justify:center;tabwidth:20;maxlength:80"; the length checks skip a key with nothing after
     * its colon, and unknown keys are ignored.
     */
    protected void parseOptions(String options)
    {
        if (options == null || options.length() == 0)
            return;

        FastStringTokenizer tok = new FastStringTokenizer(options, ";");
        String token;
        int length;

        while (tok.hasMoreTokens())
        {
            token = tok.nextToken();
            length = token.length();
            // 8 is the length of "justify:"; a value other than left, center or right leaves the
            // current justification unchanged.
            if (token.startsWith("justify:") && length > 8)
            {
                if (token.startsWith("left", 8))
                    justify = -1;
                else if (token.startsWith("center", 8))
                    justify = 0;
                else if (token.startsWith("right", 8))
                    justify = 1;
            }
            else if (token.startsWith("tabwidth:") && length > 9)
            {
                try
                {
                    tabWidth = Integer.parseInt(token.substring(9));
                    // A value outside 1 to 30 and a non-numeric value both give 10; for example
                    // tabwidth:40 gives 10.
                    tabWidth = ((tabWidth > 0) && (tabWidth <= 30) ? tabWidth : 10);
                }
                catch (Exception e)
                {
                    tabWidth = 10;
                }
            }
            else if (token.startsWith("nodatamessage:") && length > 14)
            {
                noDataMessage = token.substring(14);
            }
            else if (token.startsWith("percentwidth:") && length > 13)
            {
                try
                {
                    percentWidth = Double.valueOf(token.substring(13));

                    // A negative value such as -50 turns on fillWidth and then counts as 50.
                    if (percentWidth < 0) {
                    	fillWidth = true;
                    	percentWidth = Math.abs(percentWidth);
                    }

                    // Values above 0 and up to 100 are divided by 100, anything else gives 1.0;
                    // for example 50 becomes 0.5 and 150 becomes 1.0.
                    percentWidth = (percentWidth <= 0
                                    || percentWidth > 100)
                        ? 1.0 : percentWidth / 100;

                }
                catch (Exception e)
                {
                    percentWidth = 1.0;
                }
            }
            else if (token.startsWith("fontbase:") && length > 9)
            {
                fontBase = token.substring(9);
            }
            else if(token.startsWith("textcolor:") && length > 10)
            {
                try
                {
                    // Parsed as a hex RGB value, for example textcolor:FF0000; a value that does
                    // not parse keeps the previous color.
                    textColor = new Color(Integer.parseInt(token.substring(10),16));
                }catch(Exception e){}

            }
            else if (token.startsWith("maxlength:") && length > 10)
            {
                try
                {
                    // A value that does not parse keeps the previous limit, which starts at 250.
                    maxLength = Integer.parseInt(token.substring(10));
                }
                catch (Exception e) {}
            }
            else if (token.startsWith("strtrunc:") && length > 9)
            {
                try
                {
                    // Only the character '1' turns truncation on; any other character turns it
                    // off.
                    truncate = (token.charAt(9) == '1');
                }
                catch (Exception e){}
            }
        }
    }

    @Override
    public void setParams(String prefix, String options, String key)
    {
        // The prefix is only read later, when the fallback text color key is built.
        this.prefix = prefix;
    	parseOptions(options);
        dataKey = key;
    }

    /////// prepare methods for various data sources ///////

    @Override
    public Dimension prepare(Graphics g, HCDataInterface dataSource, int width, NodeInterface node) {
        // Loads the node's text into tokens first, then lays it out.
        setData(node, dataSource);
        return prepare(g, dataSource, width);
    }

    @Override
    public Dimension prepare(Graphics g, SupportApplet dataSource, int width, String nodeId, int x, int y) {
        // Loads the text for the node id and position first, then lays it out.
        setData(nodeId, x, y, dataSource);
        return prepare(g, dataSource, width);
    }

    @Override
    public Dimension prepare(Graphics g, HCDataInterface dataSource, int width)
    {
    	// With no text set there is nothing to lay out, and the caller gets null instead of a
    	// size.
    	if (tokens == null)
    		return null;

        // lines is replaced from tokens.copy() on every call, and all edits below are made to
        // lines.
        lines = tokens.copy();

    	Font old = g.getFont();
        Color oldColor = g.getColor();

        Font normal = null;
        Font bold = null;
        Font italic = null;
        Font bolditalic = null;

        if (fontBase != null)
        {
            normal = (Font)dataSource.getParam(fontBase + ".normal");
            bold = (Font)dataSource.getParam(fontBase + ".bold");
            italic = (Font)dataSource.getParam(fontBase + ".italic");
            bolditalic = (Font)dataSource.getParam(fontBase + ".bolditalic");

            if (normal == null) {
                System.err.println("ERROR: unknown font: '" + fontBase + "'");
            }
        }

        // Also taken when fontBase names fonts that are missing, so a wrong fontbase option still
        // gets the default text fonts.
        if (fontBase == null || normal == null)
        {
            normal = (Font)dataSource.getParam("text.font.normal");
            bold = (Font)dataSource.getParam("text.font.bold");
            italic = (Font)dataSource.getParam("text.font.italic");
            bolditalic = (Font)dataSource.getParam("text.font.bolditalic");
        }

        Color color = textColor != null ? textColor : (Color)dataSource.getParam(prefix+"mo.description.text.color.normal");

        int widthlimit = width;

        // The line height comes from the bold font and is used for every line, whatever style the
        // line uses.
        g.setFont(bold);

        totalHeight = 0;
        lineHeight = g.getFontMetrics().getHeight();
        int ascent = g.getFontMetrics().getAscent();

        int curwidth = 0;
        int spaceNeeded = 0;
        // Records the open style tags so that CLOSE_STYLE can return to the font of the enclosing
        // style.
        TagStack tagStack = new TagStack(3);

        actualWidth = 0;

        g.setFont(normal);

        int chars = 0;

        int strwidth = 0;
        int spacewidth = 0;
        // Metrics and the width of a space are measured again only after a style tag has changed
        // the font.
        boolean updateFonts = true;
        FontMetrics curFM = null;

        FormatTag tag;

        // lines grows while this loop runs; inserted breaks and split-off word tails are handled
        // in later passes, and i-- makes the loop take an inserted break before it handles the
        // same word again.
        for (int i = 0; i < lines.size(); i++) {

            if (updateFonts) {
                curFM = g.getFontMetrics();
                spacewidth = curFM.stringWidth(" ");
                updateFonts = false;
            }

            Object obj = lines.elementAt(i);

            if (obj instanceof String) {
                strwidth = 0;
                int offset = 0;
                String str = (String)obj;

                // A word that follows another word on the same line is preceded by one space of
                // the current font.
                if (spaceNeeded != 0) {
                    offset = spacewidth;
                }

                // Here the space alone overflows the line, so a break goes in before the word and
                // the word is tried again on the new line.
                if (spaceNeeded != 0 && curwidth + offset > width) {
                    // line break
                    lines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i );
                    spaceNeeded = 0;
                    i--;
                    continue;
                }

                strwidth = curFM.stringWidth(str);
                // The word's cost against maxLength is its character count plus one for the
                // separating space.
                int j = str.length() + 1;

                // A word wider than the whole line cannot fit by wrapping, so it is cut where its
                // summed character widths reach the width.
                if (strwidth > width) {
                    int k = 0;
                    strwidth = 0;
                    // k ends as the number of characters measured, including the one that reached
                    // the width; with width 30, 10 px characters and "abcdefgh", k ends at 3.
                    while (k < j - 1 && strwidth < width) {
                        strwidth += curFM.stringWidth(str.substring(k, k + 1));
                        k++;
                    }

                    // Truncation keeps k-4 characters and appends "..."; k is raised to at least
                    // 4, so at worst the word becomes just "...". For example k 10 keeps 6
                    // characters.
                    if (truncate) {
                        if (k < 4) {
                            k = 4;
                        }

                        str = str.substring(0, k-4) + "...";
                        lines.setElementAt(str, i);
                        j = (k-1) + 1;
                    } else {
                        if (k < 2) {
                            k = 2; // min size: the head keeps one character even when none fits
                        }
                        // The tail from index k-1 on becomes the next element and is laid out as
                        // its own word; k 3 on "abcdefgh" keeps "ab" and inserts "cdefgh". The
                        // check skips the tail when the minimum of 2 pushes k past the end of the
                        // word.
                        if (k <= str.length()) {
                            lines.insertElementAt(str.substring(k - 1), i+1);
                        }

                        str = str.substring(0, k - 1);
                        lines.setElementAt(str, i);
                        j = (k - 1) + 1;
                    }

                    // The character budget would be exceeded by this piece, so it is cut to
                    // maxLength - chars - 1 characters (none when no budget is left) and the
                    // rest of the list is replaced by "...". Example: maxLength 250, chars 245
                    // and j 10 keeps 4 characters.
                    if (j + chars > maxLength) {
                        j = Math.max(maxLength - chars - 1, 0);
                        str = str.substring(0, j);
                        lines.setElementAt(str, i);
                        lines.removeElementsAfter(i);
                        lines.addElement("...");
                        chars = 0;
                    }
                    // The shortened text is measured again in the current font.
                    strwidth = curFM.stringWidth(str);

                    // Capping at the width lets the piece fit on an empty line, so the break check
                    // below cannot keep moving it down.
                    if (strwidth > width) {
                        strwidth = width;
                    }
                }

                // This word would pass the budget, so it and every later element give way to
                // "...". That "..." is handled next with chars reset to 0, so it passes this
                // check. Example: maxLength 250, chars 248 and "hello" give 6 + 248 = 254, so
                // "hello" is dropped.
                if (j + chars > maxLength) {
                    lines.removeElementsAfter(i - 1);
                    lines.addElement("...");
                    i--;
                    chars = 0;
                    continue;
                }

                // Pixels the word adds to the line, including its leading space.
                int l = offset + strwidth;

                // The word does not fit on this line, so a break is inserted before it and the
                // word is counted only when it is placed on the next line.
                if (l + curwidth > width) {
                    // line break
                    lines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
                    spaceNeeded = 0;
                    actualWidth = Math.max(curwidth, actualWidth);
                    i--;
                } else {
                    // chars and curwidth grow only when a word is placed, so a word moved to the
                    // next line is not counted twice.
                    chars += j;
                    curwidth += l;
                    spaceNeeded = 1;
                }

            } else {
                tag = (FormatTag)obj;

                switch (tag.getType()) {
                    // Style tags change the font used to measure the words that follow them.
                    case FormatTag.BOLD:
                        tagStack.push(FormatTag.BOLD);
                        g.setFont(bold);
                        updateFonts = true;
                        break;

                    case FormatTag.ITALIC:
                        tagStack.push(FormatTag.ITALIC);
                        g.setFont(italic);
                        updateFonts = true;
                        break;

                    case FormatTag.PENDING_STYLE: // bold italic
                        tagStack.push(FormatTag.PENDING_STYLE);
                        g.setFont(bolditalic);
                        updateFonts = true;
                        break;

                    case FormatTag.LINE_BREAK:
                        // An explicit or inserted break ends the line: its width is recorded and
                        // one line height is added.
                        spaceNeeded = 0;
                        actualWidth = Math.max(curwidth, actualWidth);
                        curwidth = 0;
                        totalHeight += lineHeight;
                        break;

                    case FormatTag.PARAGRAPH:
                        spaceNeeded = 0;
                        actualWidth = Math.max(curwidth, actualWidth);
                        curwidth = 0;
                        // A paragraph ends the line like a break but advances by two line heights.
                        totalHeight += 2 * lineHeight;
                        break;

                    case FormatTag.COLOR:
                        // Colors do not change any width; this only keeps the Graphics color in
                        // step with the tags.
                        g.setColor(tag.getColor());
                        break;

                    case FormatTag.TAB:
                        // pastStop is how far the line has gone past the last multiple of
                        // tabWidth, and the tab adds size-1 tab widths plus that amount. Example:
                        // tabWidth 10, curwidth 23 and size 2 give 10 + 3 = 13, so the line
                        // reaches 36.
                        int pastStop = curwidth % tabWidth;
                        strwidth = tabWidth * (tag.getSize() - 1) + pastStop;

                        // A tab that does not fit forces a line break and is handled again on the
                        // new line, where it is kept even if it is wider than the line.
                        if (curwidth > 0 && strwidth + curwidth > width) {
                            spaceNeeded = 0;
                            lines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
                            i--;
                        } else {
                            curwidth += strwidth;
                            spaceNeeded = 0;
                        }
                        break;

                    case FormatTag.CLOSE_STYLE:
                        // If the new top of the stack is PENDING_STYLE, none of the branches match
                        // and the current font stays.
                        tagStack.pop();

                        if (tagStack.isEmpty()) {
                            g.setFont(normal);
                        } else if (tagStack.peek() == FormatTag.BOLD) {
                            g.setFont(bold);
                        } else if (tagStack.peek() == FormatTag.ITALIC) {
                            g.setFont(italic);
                        }

                        updateFonts = true;
                        break;
                }
            }
        }

        // The last line has no break after it, so its height and width are added here; text that
        // ends in a break adds nothing more.
        if (curwidth > 0) {
            totalHeight += lineHeight;
            actualWidth = Math.max(curwidth, actualWidth);

            // With fillWidth, the reported natural width becomes the full given width.
            if (fillWidth && actualWidth < width) {
            	actualWidth = width;
            }
        }

        // The caller's font and color are put back on the Graphics.
        g.setFont(old);
        g.setColor(oldColor);
        // The returned width is the given width; the natural width is read through getActualWidth.
        return new Dimension(width, totalHeight);
    }

    /////// prepare method ///////

    @Override
    public Dimension prepare(Graphics g, SupportApplet appl, int width)
    {
        // Runs the same layout pass as the HCDataInterface prepare, but reads fonts and color
        // through appl.getParam; both passes and both draw methods must stay in step, or drawn
        // words will not land where they were measured.
        if (tokens == null)
            return null;

        lines = tokens.copy();

        Font old = g.getFont();
        Color oldColor = g.getColor();

        Font normal = null;
        Font bold = null;
        Font italic = null;
        Font bolditalic = null;

        if (fontBase != null)
        {
            normal = (Font)appl.getParam(fontBase + ".normal");
            bold = (Font)appl.getParam(fontBase + ".bold");
            italic = (Font)appl.getParam(fontBase + ".italic");
            bolditalic = (Font)appl.getParam(fontBase + ".bolditalic");
            // A missing .normal font is reported, and the default text fonts below are used.
            if (normal == null) {
                System.err.println("ERROR: unknown font: '" + fontBase + "'");
            }
        }

        if (fontBase == null || normal == null)
        {
            normal = (Font)appl.getParam("text.font.normal");
            bold = (Font)appl.getParam("text.font.bold");
            italic = (Font)appl.getParam("text.font.italic");
            bolditalic = (Font)appl.getParam("text.font.bolditalic");
        }

        Color color = textColor != null ? textColor : (Color)appl.getParam(prefix+"mo.description.text.color.normal");

        int widthlimit = width;

        g.setFont(bold);

        totalHeight = 0;
        // As in the other pass, line height comes from the bold font.
        lineHeight = g.getFontMetrics().getHeight();
        int ascent = g.getFontMetrics().getAscent();

        int curwidth = 0;
        int spaceNeeded = 0;
        TagStack tagStack = new TagStack(3);

        actualWidth = 0;

        g.setFont(normal);

        int chars = 0;

        int strwidth = 0;
        int spacewidth = 0;
        boolean updateFonts = true;
        FontMetrics curFM = null;

        FormatTag tag;

        // Inserted breaks and split word tails extend lines while this loop runs, and i-- steps
        // back to handle them.
        for (int i = 0; i < lines.size(); i++) {

            if (updateFonts) {
                curFM = g.getFontMetrics();
                spacewidth = curFM.stringWidth(" ");
                updateFonts = false;
            }

            Object obj = lines.elementAt(i);

            if (obj instanceof String) {
                strwidth = 0;
                int offset = 0;
                String str = (String)obj;

                if (spaceNeeded != 0) {
                    offset = spacewidth;
                }

                if (spaceNeeded != 0 && curwidth + offset > width) {
                    // line break
                    lines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i );
                    spaceNeeded = 0;
                    i--;
                    continue;
                }

                strwidth = curFM.stringWidth(str);
                // j is the word's character count plus one, the amount charged against maxLength.
                int j = str.length() + 1;

                if (strwidth > width) {
                    int k = 0;
                    strwidth = 0;
                    while (k < j - 1 && strwidth < width) {
                        strwidth += curFM.stringWidth(str.substring(k, k + 1));
                        k++;
                    }

                    if (truncate) {
                        if (k < 4) {
                            k = 4;
                        }

                        str = str.substring(0, k-4) + "...";
                        lines.setElementAt(str, i);
                        j = (k-1) + 1;
                    } else {
                        if (k < 2) {
                            k = 2; // min size: the head keeps one character even when none fits
                        }
                        if (k <= str.length()) {
                            lines.insertElementAt(str.substring(k - 1), i+1);
                        }

                        str = str.substring(0, k - 1);
                        lines.setElementAt(str, i);
                        j = (k - 1) + 1;
                    }

                    if (j + chars > maxLength) {
                        j = Math.max(maxLength - chars - 1, 0);
                        str = str.substring(0, j);
                        lines.setElementAt(str, i);
                        lines.removeElementsAfter(i);
                        lines.addElement("...");
                        chars = 0;
                    }
                    strwidth = curFM.stringWidth(str);

                    if (strwidth > width) {
                        strwidth = width;
                    }
                }

                // This word and everything after it are replaced by "...", which is then handled
                // with the count reset to 0.
                if (j + chars > maxLength) {
                    lines.removeElementsAfter(i - 1);
                    lines.addElement("...");
                    i--;
                    chars = 0;
                    continue;
                }

                int l = offset + strwidth;

                // A word wider than the line was already capped above, so this break moves it down
                // only once.
                if (l + curwidth > width) {
                    // line break
                    lines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
                    spaceNeeded = 0;
                    actualWidth = Math.max(curwidth, actualWidth);
                    i--;
                } else {
                    chars += j;
                    curwidth += l;
                    spaceNeeded = 1;
                }

            } else {
                tag = (FormatTag)obj;

                switch (tag.getType()) {
                    case FormatTag.BOLD:
                        tagStack.push(FormatTag.BOLD);
                        g.setFont(bold);
                        updateFonts = true;
                        break;

                    case FormatTag.ITALIC:
                        tagStack.push(FormatTag.ITALIC);
                        g.setFont(italic);
                        updateFonts = true;
                        break;

                    case FormatTag.PENDING_STYLE: // bold italic
                        tagStack.push(FormatTag.PENDING_STYLE);
                        g.setFont(bolditalic);
                        updateFonts = true;
                        break;

                    case FormatTag.LINE_BREAK:
                        spaceNeeded = 0;
                        actualWidth = Math.max(curwidth, actualWidth);
                        curwidth = 0;
                        totalHeight += lineHeight;
                        break;

                    case FormatTag.PARAGRAPH:
                        spaceNeeded = 0;
                        actualWidth = Math.max(curwidth, actualWidth);
                        curwidth = 0;
                        totalHeight += 2 * lineHeight;
                        break;

                    case FormatTag.COLOR:
                        g.setColor(tag.getColor());
                        break;

                    case FormatTag.TAB:
                        // Tab width is the same pastStop rule as in the other pass, measured from
                        // the start of the line.
                        int pastStop = curwidth % tabWidth;
                        strwidth = tabWidth * (tag.getSize() - 1) + pastStop;

                        if (curwidth > 0 && strwidth + curwidth > width) {
                            spaceNeeded = 0;
                            lines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
                            i--;
                        } else {
                            curwidth += strwidth;
                            spaceNeeded = 0;
                        }
                        break;

                    case FormatTag.CLOSE_STYLE:
                        tagStack.pop();

                        if (tagStack.isEmpty()) {
                            g.setFont(normal);
                        } else if (tagStack.peek() == FormatTag.BOLD) {
                            g.setFont(bold);
                        } else if (tagStack.peek() == FormatTag.ITALIC) {
                            g.setFont(italic);
                        }

                        updateFonts = true;
                        break;
                }
            }
        }

        // The final line is added as in the other pass, before the caller's font and color are
        // restored.
        if (curwidth > 0) {
            totalHeight += lineHeight;
            actualWidth = Math.max(curwidth, actualWidth);

            if (fillWidth && actualWidth < width) {
            	actualWidth = width;
            }
        }

        g.setFont(old);
        g.setColor(oldColor);
        return new Dimension(width, totalHeight);
    }

    /////// draw method ///////

    @Override
    public void draw(Graphics g, HCDataInterface dataSource, int x, int y)
    {
        // Nothing is drawn until a prepare has filled lines; draw inserts no breaks of its own and
        // moves down only at the tags left in lines.
        if (lines == null)
        {
            return;
        }

        Font old = g.getFont();
        Color oldColor = g.getColor();

        Font normal = null;
        Font bold = null;
        Font italic = null;
        Font bolditalic = null;

        if (fontBase != null)
        {
            normal = (Font)dataSource.getParam(fontBase + ".normal");
            bold = (Font)dataSource.getParam(fontBase + ".bold");
            italic = (Font)dataSource.getParam(fontBase + ".italic");
            bolditalic = (Font)dataSource.getParam(fontBase + ".bolditalic");
        }

        // Fonts are looked up in the same order as in prepare, so drawn widths match the measured
        // ones.
        if (fontBase == null || normal == null)
        {
            normal = (Font)dataSource.getParam("text.font.normal");
            bold = (Font)dataSource.getParam("text.font.bold");
            italic = (Font)dataSource.getParam("text.font.italic");
            bolditalic = (Font)dataSource.getParam("text.font.bolditalic");
        }

        // The textcolor option wins; otherwise the prefixed description color comes from the data
        // source.
        Color color = textColor != null ? textColor : (Color)dataSource.getParam(prefix+"mo.description.text.color.normal");

        g.setFont(bold);

        int curX = x;
        // The first baseline is one bold-font ascent below y, matching the bold-based lineHeight
        // used between lines.
        int curY = y + g.getFontMetrics().getAscent();

        boolean spaceNeeded = false;
        TagStack tagStack = new TagStack(3);

        g.setFont(normal);
        g.setColor(color);

        FontMetrics fm = g.getFontMetrics();

        for (int i = 0; i < lines.size(); i++) {
            Object obj = lines.elementAt(i);

            if (obj instanceof String) {
                String str = (String)obj;

                // Words on one line are separated by one space of the current font; after a break
                // or a tab, no space is added, as in prepare.
                if (spaceNeeded) {
                    curX += fm.stringWidth(" ");
                }

                g.drawString(str, curX, curY);
                curX += fm.stringWidth(str);
                spaceNeeded = true;

            } else {
                FormatTag tag = (FormatTag)obj;

                switch (tag.getType()) {
                    case FormatTag.BOLD:
                        tagStack.push(FormatTag.BOLD);
                        g.setFont(bold);
                        fm = g.getFontMetrics();
                        break;

                    case FormatTag.ITALIC:
                        tagStack.push(FormatTag.ITALIC);
                        g.setFont(italic);
                        fm = g.getFontMetrics();
                        break;

                    case FormatTag.PENDING_STYLE: // bold italic
                        tagStack.push(FormatTag.PENDING_STYLE);
                        g.setFont(bolditalic);
                        fm = g.getFontMetrics();
                        break;

                    case FormatTag.LINE_BREAK:
                        spaceNeeded = false;
                        curX = x;
                        // lineHeight is the value from the last prepare, so line spacing depends
                        // on that call having run.
                        curY += lineHeight;
                        break;

                    case FormatTag.PARAGRAPH:
                        spaceNeeded = false;
                        curX = x;
                        curY += 2 * lineHeight;
                        break;

                    case FormatTag.COLOR:
                        g.setColor(tag.getColor());
                        break;

                    case FormatTag.TAB:
                        // Offset past the last tab stop, measured from the left edge x; the
                        // advance uses the same formula as prepare, so tabs land where the layout
                        // measured them.
                        int j = (curX - x) % tabWidth;
                        curX += tabWidth * (tag.getSize() - 1) + j;
                        spaceNeeded = false;
                        break;

                    case FormatTag.CLOSE_STYLE:
                        // The font is restored by the same rules as in prepare, so a close after
                        // bold italic keeps the current font.
                        tagStack.pop();

                        if (tagStack.isEmpty()) {
                            g.setFont(normal);
                        } else if (tagStack.peek() == FormatTag.BOLD) {
                            g.setFont(bold);
                        } else if (tagStack.peek() == FormatTag.ITALIC) {
                            g.setFont(italic);
                        }

                        fm = g.getFontMetrics();
                        break;
                }
            }
        }

        // The caller's font and color are put back on the Graphics.
        g.setFont(old);
        g.setColor(oldColor);
    }

    @Override
    public void draw(Graphics g, SupportApplet appl, int x, int y)
    {
        // Does the same drawing pass as the HCDataInterface draw, with fonts and color read
        // through appl.getParam.
        if (lines == null)
        {
            return;
        }

        Font old = g.getFont();
        Color oldColor = g.getColor();

        Font normal = null;
        Font bold = null;
        Font italic = null;
        Font bolditalic = null;

        if (fontBase != null)
        {
            normal = (Font)appl.getParam(fontBase + ".normal");
            bold = (Font)appl.getParam(fontBase + ".bold");
            italic = (Font)appl.getParam(fontBase + ".italic");
            bolditalic = (Font)appl.getParam(fontBase + ".bolditalic");
        }

        if (fontBase == null || normal == null)
        {
            normal = (Font)appl.getParam("text.font.normal");
            bold = (Font)appl.getParam("text.font.bold");
            italic = (Font)appl.getParam("text.font.italic");
            bolditalic = (Font)appl.getParam("text.font.bolditalic");
        }

        Color color = textColor != null ? textColor : (Color)appl.getParam(prefix + "mo.description.text.color.normal") ;

        g.setFont(bold);

        int curX = x;
        // The baseline starts one bold-font ascent below y, as in the other draw.
        int curY = y + g.getFontMetrics().getAscent();

        boolean spaceNeeded = false;
        TagStack tagStack = new TagStack(3);

        g.setFont(normal);
        g.setColor(color);

        FontMetrics fm = g.getFontMetrics();

        for (int i = 0; i < lines.size(); i++) {
            Object obj = lines.elementAt(i);

            if (obj instanceof String) {
                String str = (String)obj;

                if (spaceNeeded) {
                    curX += fm.stringWidth(" ");
                }

                g.drawString(str, curX, curY);
                curX += fm.stringWidth(str);
                spaceNeeded = true;

            } else {
                FormatTag tag = (FormatTag)obj;

                switch (tag.getType()) {
                    case FormatTag.BOLD:
                        tagStack.push(FormatTag.BOLD);
                        g.setFont(bold);
                        fm = g.getFontMetrics();
                        break;

                    case FormatTag.ITALIC:
                        tagStack.push(FormatTag.ITALIC);
                        g.setFont(italic);
                        fm = g.getFontMetrics();
                        break;

                    case FormatTag.PENDING_STYLE: // bold italic
                        tagStack.push(FormatTag.PENDING_STYLE);
                        g.setFont(bolditalic);
                        fm = g.getFontMetrics();
                        break;

                    case FormatTag.LINE_BREAK:
                        spaceNeeded = false;
                        curX = x;
                        curY += lineHeight;
                        break;

                    case FormatTag.PARAGRAPH:
                        spaceNeeded = false;
                        curX = x;
                        curY += 2 * lineHeight;
                        break;

                    case FormatTag.COLOR:
                        g.setColor(tag.getColor());
                        break;

                    case FormatTag.TAB:
                        // Tabs advance by the same rule that prepare used to measure them.
                        int j = (curX - x) % tabWidth;
                        curX += tabWidth * (tag.getSize() - 1) + j;
                        spaceNeeded = false;
                        break;

                    case FormatTag.CLOSE_STYLE:
                        tagStack.pop();

                        if (tagStack.isEmpty()) {
                            g.setFont(normal);
                        } else if (tagStack.peek() == FormatTag.BOLD) {
                            g.setFont(bold);
                        } else if (tagStack.peek() == FormatTag.ITALIC) {
                            g.setFont(italic);
                        }

                        fm = g.getFontMetrics();
                        break;
                }
            }
        }

        g.setFont(old);
        g.setColor(oldColor);
    }

    @Override
    public int getHeight() {
        // Height from the last prepare that had text; 0 before any layout.
        return totalHeight;
    }

    // determines the maximum "natural" width of the prepared text in
    // the context in which it was prepare()d
    @Override
    public int getActualWidth() {
        // Keeps the previous value when prepare returns null because no text is set.
        return actualWidth;
    }

    @Override
    public int getJustify() {
        // -1 is left, 0 center and 1 right; draw does not read it and starts every line at x.
        return justify;
    }

    @Override
    public double percentNeeded() {
        // Fraction above 0 and up to 1; it stays 1.0 unless percentwidth sets a smaller share.
        return percentWidth;
    }

    // fixed width (pixels); -1 ==> not fixed
     @Override
     public int fixedWidth(HCDataInterface dataSource){
         return -1;
     }

     // fixed width (pixels); -1 ==> not fixed
     @Override
     public int fixedWidth(SupportApplet appl){
         return -1;
     }

}
