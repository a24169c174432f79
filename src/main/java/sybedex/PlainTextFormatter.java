/*
 * Lays out and paints a run of plain text inside a given width, styled by a ';'-separated option
 * string. setParams or the two-argument constructor parse the options. A setData overload then
 * fills segments, either from a literal string or from a node attribute read through NodeInterface
 * or SupportApplet. prepare must run next: it copies segments into wrappedLines, inserts line
 * breaks and ellipses to fit the width and the character limit, and records lineHeight, height and
 * actualWidth. draw only replays wrappedLines with those stored values, so it paints nothing until
 * prepare has run.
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
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
    A TagFormatter for plain strings.   Options are separated by ';':<PRE>
      "bold:1"                 bold
      "italic:2"               italic
      "underline:0"            underline
      "bolditalic:3"           bold+italic
      "justify:{left, center, right}" - [-1]:left, [0]:center, [1]:right 
      "nodatamessage:text"
      "percentwidth:double"    (positive for possible fill, negative for demand fill)
      "fontbase:string"
      "textcolor:000000"       (RGB values in hex)
      "maxlength:int"          maximum number of characters shown
      "strtrunc:{0,1}"         Truncate if too long else wrap
	</PRE>
    The second element of the tag argument pair is optionally used as an attribute to the node
    for additional data
*/
public class PlainTextFormatter implements TagFormatter
{

	/**
	 * Prepended to the text colour key that is looked up when no textcolor option is set;
	 * setParams replaces it.
	 */
	protected String paramPrefix = "";
	protected static final String DEFAULT_NO_DATA_MESSAGE = "No Data Available";
	/**
	 * Words and break markers built by setData. prepare copies this vector rather than editing it,
	 * so the same text can be laid out again at another width.
	 */
	protected FastVector segments;
	/**
	 * Result of the last prepare: segments plus the inserted LINE_BREAK tags and any ellipsis.
	 * draw walks it in order.
	 */
	protected FastVector wrappedLines;
	/**
	 * Font height measured in prepare and reused by draw to step from one line to the next.
	 */
	protected int lineHeight;
	protected int spare;
	protected int height;
	protected boolean bold;
	protected boolean boldItalic;
	/**
	 * Shared attribute map reused by every prepare and draw. Each call overwrites the UNDERLINE
	 * entry before deriving a font from it.
	 */
	Hashtable<TextAttribute, Object> textAttributes = new Hashtable<TextAttribute, Object>();
	protected boolean italic;
	protected boolean truncate = false;
	/**
	 * -1 is left, 0 is center and 1 is right, as set by the justify option. It is only reported
	 * through getJustify, since draw starts every line at x.
	 */
	protected int justify;
	protected boolean underline;
	protected int actualWidth;
	/**
	 * Character budget across all words, counting one extra per word for its space. Going over it
	 * cuts the text and appends "...".
	 */
	protected int maxLength = 250;
	/**
	 * Node attribute to show. The names _AREA, _WIDTH, _HEIGHT, _X and _Y fall back to the node
	 * shape when the node holds no such data.
	 */
	protected String dataAttribute;
	protected String noDataMessage;
	/**
	 * Fraction of the available width that is requested, reported by percentNeeded. parseOptions
	 * turns a percentage into this fraction.
	 */
	protected double percentWidth;
	/**
	 * Set by a negative percentwidth. It makes prepare widen actualWidth to the full available
	 * width.
	 */
	protected boolean fillToWidth;
	protected String fontBase;
	protected Color textColor;

	/**
	 * Defaults are plain, left-justified text at full width with no data attribute, so a
	 * node-based setData shows noDataMessage.
	 */
	public PlainTextFormatter()
	{
		bold = false;
		italic = false;
		underline = false;
		boldItalic = false;
		justify = -1;
		actualWidth = 0;
		noDataMessage = DEFAULT_NO_DATA_MESSAGE;
		percentWidth = 1.0;
		fillToWidth = false;
	}

	/**
	 * Sets the same defaults as the no-argument constructor before parsing, so the options
	 * override only what they name. The colour-key prefix is left empty.
	 */
	public PlainTextFormatter(String optionString, String dataAttr)
	{
		bold = false;
		italic = false;
		boldItalic = false;
		underline = false;
		justify = -1;
		actualWidth = 0;
		noDataMessage = DEFAULT_NO_DATA_MESSAGE;
		percentWidth = 1.0;
		fillToWidth = false;
		setParams("", optionString, dataAttr);
	}

	@Override
	public void setTagName(String name)
	{
	}

	@Override
	public void setData(String htmlString)
	{
		// Each call starts a fresh vector, so earlier text never mixes with the new text.
		// StringSplitter fills it with the elements that prepare lays out.
		segments = new FastVector();

		StringSplitter.split(htmlString, segments, true);
	}

	/**
	    NodeInterface version of setData().
	*/
	@Override
	public void setData(NodeInterface node, HCDataInterface dataif)
	{
		// catch case when object already is initialized, and should stay that way

		if (!((dataAttribute == null || dataAttribute.length() == 0) &&
		        segments != null))
		{

			// Reached when a data attribute is named or no text has been set yet. Without an
			// attribute or a node there is nothing to read, so the no-data text is shown.
			if ((dataAttribute == null) || (node == null))
			{
				setData(noDataMessage);
			}

			else
			{
				Object obj = node.getData(dataAttribute);

				if (obj == null)
				{

					// Runs only when the node holds no value. The pseudo-attributes are computed
					// from a copy of the node shape: a 10 by 20 shape gives "200" for _AREA and
					// "10" for _WIDTH. Any other name stays null.
					Rectangle r = new Rectangle(node.getShape());
					if (dataAttribute.equals("_AREA"))
                        obj = Integer.toString(r.width * r.height);
					else if (dataAttribute.equals("_WIDTH"))
                        obj = Integer.toString(r.width);
					else if (dataAttribute.equals("_HEIGHT"))
                        obj = Integer.toString(r.height);
					else if (dataAttribute.equals("_X"))
                        obj = Integer.toString(r.x);
					else if (dataAttribute.equals("_Y"))
                        obj = Integer.toString(r.y);
				}

				// A value whose toString returns null is treated like a missing value.
				if (obj == null || (!(obj instanceof String) && obj.toString() == null))
				{
					setData(noDataMessage);
				}
				else
				{
					setData(obj.toString());
				}
			}
		}
	}

	/**
	 * Unknown options, and options with nothing after the colon, are skipped. A later repeat of an
	 * option overwrites an earlier one.
	 */
	protected void parseOptions(String optionString)
	{
		if (optionString == null || optionString.length() == 0)
			return;

		FastStringTokenizer st = new FastStringTokenizer(optionString, ";");
		String option;
		int optlen;

		while (st.hasMoreTokens())
		{
			option = st.nextToken();
			optlen = option.length();

			// parse tokens looking for arguments to this function
			if ((option.startsWith("bold:")) && (optlen > 5))
			{
				try
				{
					// Each flag is true only for its own digit: bold needs '1', italic '2',
					// underline '0' and bolditalic '3'. Any other character clears the flag.
					bold = (option.charAt(5) == '1');
				}
				catch (Exception e)
				{
					bold = false;
				}
			}

			else if ((option.startsWith("italic:")) && (optlen > 7))
			{
				try
				{
					italic = (option.charAt(7) == '2');
				}
				catch (Exception e)
				{
					italic = false;
				}
			}

			else if ((option.startsWith("underline:")) && (optlen > 10))
			{
				try
				{
					underline = (option.charAt(10) == '0');
				}
				catch (Exception e)
				{
					underline = false;
				}
			}

			else if ((option.startsWith("bolditalic:")) && (optlen > 11))
			{
				try
				{
					boldItalic = (option.charAt(11) == '3');
				}
				catch (Exception e)
				{
					boldItalic = false;
				}
			}

			else if ((option.startsWith("justify:")) && (optlen > 8))
			{
				// Only the start of the value is compared, so "justify:centered" still centers. An
				// unrecognised value leaves justify unchanged.
				if (option.startsWith("left", 8))
                    justify = -1;
				else if (option.startsWith("center", 8))
                    justify = 0;
				else if (option.startsWith("right", 8))
                    justify = 1;
			}

			else if ((option.startsWith("nodatamessage:")) && (optlen > 14))
			{
				noDataMessage = option.substring(14);

			}

			else if ((option.startsWith("percentwidth:")) && (optlen > 13))
			{
				try
				{
					// Read as a percentage. "percentwidth:-50" sets fillToWidth and stores 0.5,
					// while 0 or anything above 100 falls back to 1.0, the full width. Unparseable
					// text also gives 1.0.
					percentWidth = Double.valueOf(option.substring(13));

					if (percentWidth < 0)
					{
						fillToWidth = true;
                        percentWidth = Math.abs(percentWidth);
					}

					if (percentWidth <= 0 || percentWidth > 100)
                        percentWidth = 1;
					else
                        percentWidth = percentWidth / 100.0;
				}
				catch (Exception e)
				{
					percentWidth = 1.0;
				}
			}

			else if ((option.startsWith("fontbase:")) && (optlen > 9))
			{
				fontBase = option.substring(9);

			}

			else if ((option.startsWith("textcolor:")) && (optlen > 10))
			{
				try
				{
					// Hex RGB, so "textcolor:FF0000" gives red. A value that fails to parse leaves
					// the previous colour in place.
					textColor = new java.awt.Color(Integer.parseInt(option.substring(10), 16));
				}
				catch (Exception e)
				{
				}

			}

			else if ((option.startsWith("maxlength:")) && (optlen > 10))
			{
				try
				{
					// Non-numeric input keeps the current limit, which is 250 by default.
					maxLength = Integer.parseInt(option.substring(10));
				}
				catch (Exception e)
				{
				}
			}

			else if ((option.startsWith("strtrunc:")) && (optlen > 9))
			{
				try
				{
					// Only '1' selects truncation; any other character selects wrapping.
					truncate = (option.charAt(9) == '1');
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	@Override
	public void setParams(String paramPrefixVal, String optionString, String dataAttr)
	{
		// Options are parsed before dataAttribute is set. They change fields left over from
		// earlier calls rather than resetting them.
		paramPrefix = paramPrefixVal;
		parseOptions(optionString);
		dataAttribute = dataAttr;
	}

	/**
	    NodeInterface version of prepare().
	*/
	@Override
	public Dimension prepare(Graphics g,
	        HCDataInterface inter,
	        int availWidth, NodeInterface node)
	{
		// Loads the node's text first, so the layout below works on current data.
		setData(node, inter);
		return prepare(g, inter, availWidth);
	}


	/**
	* Prepare for drawing: decide how to break up
	*
	* @param availWidth How wide the region is.
	* @return The actual Dimension we need (availWidth X height)
	*/
	@Override
	public Dimension prepare(Graphics g, HCDataInterface inter,
	                 int availWidth)
	{
		// No text has been set yet, so there is no size to report. The method returns null without
		// touching wrappedLines or the size fields.
		if (segments == null)
		{
			return null;
		}

		// Works on a copy, so the inserted breaks and cuts never reach segments.
		wrappedLines = segments.copy();


		Font save = g.getFont();
		Color saveColor = g.getColor();
		Font baseFont = null;
		Font baseFontBold = null;
		Font baseFontItalic = null;
		Font baseFontSym = null;
		Font baseFontBoldItalic = null;

		// A fontBase names a set of four fonts. If its normal face is missing, all four are taken
		// from the text.font defaults instead, so custom and default faces are never mixed.
		if (fontBase != null)
		{
			baseFont = (Font)inter.getParam(fontBase + ".normal");
			baseFontBold = (Font)inter.getParam(fontBase + ".bold");
			baseFontItalic = (Font)inter.getParam(fontBase + ".italic");
			baseFontBoldItalic = (Font)inter.getParam(fontBase + ".bolditalic");

			if (baseFont == null)
			{
				System.err.println("ERROR: unknown font: '" + fontBase + "'");
			}
		}

		if (fontBase == null || baseFont == null)
		{
			baseFont = (Font)inter.getParam("text.font.normal");
			baseFontBold = (Font)inter.getParam("text.font.bold");
			baseFontItalic = (Font)inter.getParam("text.font.italic");
			baseFontBoldItalic = (Font)inter.getParam("text.font.bolditalic");
		}

		Color col = (textColor != null)
		        ? textColor
		        : (Color)inter.getParam(paramPrefix +
		                "mo.description.text.color.normal");

		// UNDERLINE_ON turns underlining on. Otherwise the -1 entry is written, so a value left in
		// the shared map by an earlier call does not carry over.
		if (underline)
		{
			textAttributes.put(TextAttribute.UNDERLINE,
		        TextAttribute.UNDERLINE_ON);
		}
		else
		{
			textAttributes.put(TextAttribute.UNDERLINE, -1);
		}

		Font font;

		// Bold with italic picks the bold-italic face before bolditalic is checked, so
		// "bold:1;italic:2" and "bolditalic:3" give the same face.
		if (bold && italic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else if (bold)
        font = baseFontBold.deriveFont(textAttributes);
        else if (italic)
        font = baseFontItalic.deriveFont(textAttributes);
        else if (boldItalic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else
        font = baseFont.deriveFont(textAttributes);

		// All the metrics below come from this derived font, which is why draw must derive the
		// same font from the same options.
		g.setFont(font); // Set the derived font

		height = 0;
		lineHeight = g.getFontMetrics().getHeight();
		int baseline = g.getFontMetrics().getAscent();




		// curWidth is the pixel width of the current line. nchar counts the characters of accepted
		// words, each plus one for its space, against maxLength.
		int curWidth = 0;
		boolean addedSegment = false;
		actualWidth = 0;
		int nchar = 0;
		FontMetrics metrics = g.getFontMetrics();
		int spaceSize = metrics.stringWidth(" ");

		// Elements are either words (Strings) or break markers; any non-String element ends the
		// current line. A word that cannot go on the current line gets a line break inserted
		// before it and i steps back, so the next pass handles the break first and then the same
		// word at the start of a fresh line.
		for (int i = 0; i < wrappedLines.size(); i++)
		{
			if (wrappedLines.elementAt(i) instanceof String)
			{
				String s = (String)wrappedLines.elementAt(i);

				int szRequired = 0;

				if (addedSegment)
                szRequired = spaceSize;

				if (addedSegment && (szRequired + curWidth) > availWidth)
				{
					// The separating space alone will make us too wide

					wrappedLines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
					addedSegment = false;
					i--;
					continue;
				}

				String part = s;

				int wordSize = metrics.stringWidth(part);

				int wordLength = part.length() + 1;
				// The single word is wider than the whole line. j counts characters until their
				// summed widths reach availWidth, so the j-th character is the one that overflows.
				// With 10-pixel characters, an availWidth of 55 and a 10-letter word, the loop
				// stops at j = 6.
				if (wordSize > availWidth)
				{
					int j, sz;
					sz = 0;
					for (j = 0; j < wordLength - 1 && sz < availWidth; j++)
					{
						sz += metrics.stringWidth(part.substring(j, j + 1));
					}

					// Truncating keeps j - 4 characters and adds "...", so in the example the word
					// becomes "ab...". j is raised to 4 first so the substring end is never
					// negative.
					if (truncate)
					{
						// string is too long
						// truncate the line

						if (j < 4)
                        j = 4; // min size
						part = part.substring(0, j - 4) + "...";
						wrappedLines.setElementAt(part, i);


					}
					else
					{
						if (j < 2)
							j = 2; // min size: the head keeps one character even when none fits
						// Wrapping keeps the first j - 1 characters, the ones that fit, and
						// inserts the rest as a new word right after. In the example "abcde" stays
						// and "fghij" is laid out next, where it may be split again.
						if (j <= part.length())
							wrappedLines.insertElementAt(part.substring(j - 1), i + 1);
						part = part.substring(0, j - 1);
						wrappedLines.setElementAt(part, i);
					}
					wordLength = j - 1 + 1; // to account for space

					// If this piece pushes past maxLength, it is cut to the remaining budget less
					// one, everything after it is dropped, and "..." becomes the last element.
					// With nchar at 245, maxLength at 250 and a 10-character piece, 4 characters
					// are kept. When no budget is left, the piece is kept whole.
					if (wordLength + nchar > maxLength)
					{
						wordLength = maxLength - nchar - 1;

						if (wordLength > 0)
						{
							part = part.substring(0, wordLength);
						}
						wrappedLines.setElementAt(part, i);
						wrappedLines.removeElementsAfter(i);
						wrappedLines.addElement("...");
						// add elipsis to part

						nchar = 0;
					}

					// The piece is measured again after cutting. Capping the width at availWidth
					// means the piece always fits on a fresh line, so breaks are not inserted
					// before it forever.
					wordSize = metrics.stringWidth(part);
					if (wordSize > availWidth){
					        wordSize=availWidth;
					}
				}

				// Over the character budget, this word and everything after it are replaced by
				// "...", which lands at index i. Stepping i back lays the ellipsis out like a
				// word, with nchar reset so it fits the budget.
				if (wordLength + nchar > maxLength)
				{
					wrappedLines.removeElementsAfter(i - 1);
					wrappedLines.addElement("...");
					// add elipsis to part
					nchar = 0;
					i--;
				}
				else if ((szRequired + wordSize + curWidth) > availWidth)
				{
					// The word is too wide for the rest of the line. The finished line's width is
					// recorded and a break is inserted before the word, which is then retried at
					// the start of the next line.
					wrappedLines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
					addedSegment = false;
					actualWidth = Math.max(curWidth, actualWidth);
					i--;
				}
				else
				{
					// Accepted on this line. The space is charged only when another word precedes
					// this one on the line.
					nchar += wordLength;
					curWidth += (szRequired + wordSize);
					addedSegment = true;
				}
			}
			else
			{

				// A break closes the line: its width feeds actualWidth and one line height is
				// added.
				actualWidth = Math.max(curWidth, actualWidth);
				curWidth = 0; // new line
				height += lineHeight;
			}
		}
		// A last line with no break after it is counted here. fillToWidth widens actualWidth only
		// in this case, so text 120 pixels wide in an availWidth of 200 reports 200.
		if (curWidth > 0)
		{
			height += lineHeight;
			actualWidth = Math.max(curWidth, actualWidth);
			if ((fillToWidth) && (actualWidth < availWidth)) actualWidth = availWidth;
		}

		// Graphics state is restored so the caller's font and colour are unchanged.
		g.setFont(save);
		g.setColor(saveColor);
		// The returned width is always availWidth. The width the text really uses is kept in
		// actualWidth for getActualWidth.
		return new Dimension(availWidth, height);
	}

	@Override
	public void draw(Graphics g, HCDataInterface inter, int x, int y)
	{
		// Only what the last prepare produced is painted; without a call to prepare there is
		// nothing to draw.
		if (wrappedLines == null)
			return;

		Font save = g.getFont();
		Color saveColor = g.getColor();
		int xpos;
		int ypos;

		Font font = null;

		Font baseFont = null;
		Font baseFontBold = null;
		Font baseFontItalic = null;
		Font baseFontSym = null;
		Font baseFontBoldItalic = null;

		// Fonts are resolved exactly as in prepare, so glyph widths match the layout. Unlike
		// prepare, this method does not report a missing fontBase.
		if (fontBase != null)
		{
			baseFont = (Font)inter.getParam(fontBase + ".normal");
			baseFontBold = (Font)inter.getParam(fontBase + ".bold");
			baseFontItalic = (Font)inter.getParam(fontBase + ".italic");
			baseFontBoldItalic = (Font)inter.getParam(fontBase + ".bolditalic");
		}

		if (fontBase == null || baseFont == null)
		{
			baseFont = (Font)inter.getParam("text.font.normal");
			baseFontBold = (Font)inter.getParam("text.font.bold");
			baseFontItalic = (Font)inter.getParam("text.font.italic");
			baseFontBoldItalic = (Font)inter.getParam("text.font.bolditalic");
		}


		Color col = (textColor != null)
		        ? textColor
		        : (Color)inter.getParam(paramPrefix +
		                "mo.description.text.color.normal");

		if (underline)
		{
			textAttributes.put(TextAttribute.UNDERLINE,
			                   TextAttribute.UNDERLINE_ON);
		}
		else
		{
			textAttributes.put(TextAttribute.UNDERLINE, -1);
		}

		if (bold && italic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else if (bold)
        font = baseFontBold.deriveFont(textAttributes);
        else if (italic)
        font = baseFontItalic.deriveFont(textAttributes);
        else if (boldItalic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else
        font = baseFont.deriveFont(textAttributes);

		g.setFont(font); // Set the derived font

		xpos = x;
		// drawString takes a baseline, so the first line starts one ascent below y.
		ypos = y + g.getFontMetrics().getAscent();


		boolean addedSegment = false;

		// The text colour is applied only here; prepare measures without it.
		g.setColor(col);
		FontMetrics metrics = g.getFontMetrics();

		for (int i = 0; i < wrappedLines.size(); i++)
		{
			if (wrappedLines.elementAt(i) instanceof String)
			{
				String s = (String)wrappedLines.elementAt(i);


				// Mirrors prepare: one space width goes before every word after the first on a
				// line.
				if (addedSegment)
				{
					xpos += metrics.stringWidth(" ");
					// attach to last segment
				}

				g.drawString(s, xpos, ypos);
				xpos += metrics.stringWidth(s);
				addedSegment = true;

			}
			else
			{
				// Breaks inserted by prepare, and any non-String markers from the splitter, move
				// drawing to the start of the next line.
				addedSegment = false;
				ypos += lineHeight;
				xpos = x;
			}
		}

		g.setFont(save);
		g.setColor(saveColor);
	}

	/**
	* Get height (once all segments are wrapped).
	*
	* @return the total height of the segments
	*/
	@Override
	public int getHeight()
	{
		// Valid after prepare. It is the sum of lineHeight over all laid-out lines, and 0 for
		// empty text.
		return height;
	}

	@Override
	public int getActualWidth()
	{
		// Widest laid-out line in pixels, or availWidth when fillToWidth applied to the last line.
		return actualWidth;
	}

	@Override
	public int getJustify()
	{
		return justify;
	}

	@Override
	public double percentNeeded()
	{
		// 1.0 by default, otherwise the accepted percentwidth percentage divided by 100.
		return percentWidth;
	}

	@Override
	public int fixedWidth(HCDataInterface inter)
	{
		// Reports no fixed width; sizing is expressed only through percentNeeded.
		return 0;
	}


	// For support applet...

	@Override
	public int fixedWidth(SupportApplet app)
	{
		return 0;
	}

	@Override
	public void draw(Graphics g, SupportApplet app, int x, int y)
	{
		// Same painting as the HCDataInterface draw, with fonts and colour read through
		// SupportApplet.getParam.
		if (wrappedLines == null)
			return;

		Font save = g.getFont();
		Color saveColor = g.getColor();
		int xpos;
		int ypos;

		Font font = null;

		Font baseFont = null;
		Font baseFontBold = null;
		Font baseFontItalic = null;
		Font baseFontSym = null;
		Font baseFontBoldItalic = null;

		if (fontBase != null)
		{
			baseFont = (Font)app.getParam(fontBase + ".normal");
			baseFontBold = (Font)app.getParam(fontBase + ".bold");
			baseFontItalic = (Font)app.getParam(fontBase + ".italic");
			baseFontBoldItalic = (Font)app.getParam(fontBase + ".bolditalic");
		}

		if (fontBase == null || baseFont == null)
		{
			baseFont = (Font)app.getParam("text.font.normal");
			baseFontBold = (Font)app.getParam("text.font.bold");
			baseFontItalic = (Font)app.getParam("text.font.italic");
			baseFontBoldItalic = (Font)app.getParam("text.font.bolditalic");
		}


		Color col = (textColor != null)
		        ? textColor
		        : (Color)app.getParam(paramPrefix +
		                "mo.description.text.color.normal");

		if (underline)
		{
			textAttributes.put(TextAttribute.UNDERLINE,
				TextAttribute.UNDERLINE_ON);
		}
		else
		{
			textAttributes.put(TextAttribute.UNDERLINE, -1);
		}

		if (bold && italic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else if (bold)
        font = baseFontBold.deriveFont(textAttributes);
        else if (italic)
        font = baseFontItalic.deriveFont(textAttributes);
        else if (boldItalic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else
        font = baseFont.deriveFont(textAttributes);

		g.setFont(font); // Set the derived font

		xpos = x;
		ypos = y + g.getFontMetrics().getAscent();


		boolean addedSegment = false;

		g.setColor(col);
		FontMetrics metrics = g.getFontMetrics();

		for (int i = 0; i < wrappedLines.size(); i++)
		{
			if (wrappedLines.elementAt(i) instanceof String)
			{
				String s = (String)wrappedLines.elementAt(i);


				if (addedSegment)
				{
					xpos += metrics.stringWidth(" ");
					// attach to last segment
				}

				g.drawString(s, xpos, ypos);
				xpos += metrics.stringWidth(s);
				addedSegment = true;

			}
			else
			{
				addedSegment = false;
				ypos += lineHeight;
				xpos = x;
			}
		}

		g.setFont(save);
		g.setColor(saveColor);
	}

	/**
	    SupportApplet  version of prepare().
	*/
	@Override
	public Dimension prepare(Graphics g,
	        SupportApplet app,
	        int availWidth, String nodeId, int xpos, int ypos)
	{
		// Loads the node's text by id and position before laying it out.
		setData(nodeId, xpos, ypos, app);
		return prepare(g, app, availWidth);
	}

	/**
	* Prepare for drawing: decide how to break up
	*
	* @param availWidth How wide the region is.
	* @return The actual Dimension we need (availWidth X height)
	*/
	@Override
	public Dimension prepare(Graphics g, SupportApplet app,
	                 int availWidth)
	{
		// Same layout as the HCDataInterface prepare; only the parameter lookups go through
		// SupportApplet. Any change to the wrapping rules has to be made in both copies to keep
		// sizes and drawing in step.
		if (segments == null)
		{
			return null;
		}

		wrappedLines = segments.copy();


		Font save = g.getFont();
		Color saveColor = g.getColor();
		Font baseFont = null;
		Font baseFontBold = null;
		Font baseFontItalic = null;
		Font baseFontSym = null;
		Font baseFontBoldItalic = null;

		if (fontBase != null)
		{
			baseFont = (Font)app.getParam(fontBase + ".normal");
			baseFontBold = (Font)app.getParam(fontBase + ".bold");
			baseFontItalic = (Font)app.getParam(fontBase + ".italic");
			baseFontBoldItalic = (Font)app.getParam(fontBase + ".bolditalic");

			if (baseFont == null)
			{
				System.err.println("ERROR: unknown font: '" + fontBase + "'");
			}
		}

		if (fontBase == null || baseFont == null)
		{
			baseFont = (Font)app.getParam("text.font.normal");
			baseFontBold = (Font)app.getParam("text.font.bold");
			baseFontItalic = (Font)app.getParam("text.font.italic");
			baseFontBoldItalic = (Font)app.getParam("text.font.bolditalic");
		}

		Color col = (textColor != null)
		        ? textColor
		        : (Color)app.getParam(paramPrefix +
		                "mo.description.text.color.normal");

		if (underline)
		{
			textAttributes.put(TextAttribute.UNDERLINE,
		        TextAttribute.UNDERLINE_ON);
		}
		else
		{
			textAttributes.put(TextAttribute.UNDERLINE, -1);
		}

		Font font;

		if (bold && italic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else if (bold)
        font = baseFontBold.deriveFont(textAttributes);
        else if (italic)
        font = baseFontItalic.deriveFont(textAttributes);
        else if (boldItalic)
        font = baseFontBoldItalic.deriveFont(textAttributes);
        else
        font = baseFont.deriveFont(textAttributes);

		g.setFont(font); // Set the derived font

		height = 0;
		lineHeight = g.getFontMetrics().getHeight();
		int baseline = g.getFontMetrics().getAscent();




		int curWidth = 0;
		boolean addedSegment = false;
		actualWidth = 0;
		int nchar = 0;
		FontMetrics metrics = g.getFontMetrics();
		int spaceSize = metrics.stringWidth(" ");

		for (int i = 0; i < wrappedLines.size(); i++)
		{
			if (wrappedLines.elementAt(i) instanceof String)
			{
				String s = (String)wrappedLines.elementAt(i);

				int szRequired = 0;

				if (addedSegment)
                szRequired = spaceSize;

				if (addedSegment && (szRequired + curWidth) > availWidth)
				{
					// The separating space alone will make us too wide

					wrappedLines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
					addedSegment = false;
					i--;
					continue;
				}

				String part = s;

				int wordSize = metrics.stringWidth(part);

				int wordLength = part.length() + 1;
				if (wordSize > availWidth)
				{
					int j, sz;
					sz = 0;
					for (j = 0; j < wordLength - 1 && sz < availWidth; j++)
					{
						sz += metrics.stringWidth(part.substring(j, j + 1));
					}

					if (truncate)
					{
						// string is too long
						// truncate the line

						if (j < 4)
                        j = 4; // min size
						part = part.substring(0, j - 4) + "...";
						wrappedLines.setElementAt(part, i);


					}
					else
					{
						if (j < 2)
							j = 2; // min size: the head keeps one character even when none fits
						// As in the other prepare, the head keeps j - 1 characters and the tail
						// becomes the next element.
						if (j <= part.length())
							wrappedLines.insertElementAt(part.substring(j - 1), i + 1);
						part = part.substring(0, j - 1);
						wrappedLines.setElementAt(part, i);
					}
					wordLength = j - 1 + 1; // to account for space

					if (wordLength + nchar > maxLength)
					{
						wordLength = maxLength - nchar - 1;

						if (wordLength > 0)
						{
							part = part.substring(0, wordLength);
						}
						wrappedLines.setElementAt(part, i);
						wrappedLines.removeElementsAfter(i);
						wrappedLines.addElement("...");
						// add elipsis to part

						nchar = 0;
					}

					wordSize = metrics.stringWidth(part);
					if (wordSize > availWidth){
					        wordSize=availWidth;
					}
				}

				// Over the budget: the tail is replaced by "...", which is laid out at the same
				// index on the next pass.
				if (wordLength + nchar > maxLength)
				{
					wrappedLines.removeElementsAfter(i - 1);
					wrappedLines.addElement("...");
					// add elipsis to part
					nchar = 0;
					i--;
				}
				else if ((szRequired + wordSize + curWidth) > availWidth)
				{
					wrappedLines.insertElementAt(new FormatTag(FormatTag.LINE_BREAK), i);
					addedSegment = false;
					actualWidth = Math.max(curWidth, actualWidth);
					i--;
				}
				else
				{
					nchar += wordLength;
					curWidth += (szRequired + wordSize);
					addedSegment = true;
				}
			}
			else
			{

				actualWidth = Math.max(curWidth, actualWidth);
				curWidth = 0; // new line
				height += lineHeight;
			}
		}
		if (curWidth > 0)
		{
			height += lineHeight;
			actualWidth = Math.max(curWidth, actualWidth);
			if ((fillToWidth) && (actualWidth < availWidth)) actualWidth = availWidth;
		}

		g.setFont(save);
		g.setColor(saveColor);
		return new Dimension(availWidth, height);
	}

	/**
	    SupportApplet  version of setData().
	*/
	@Override
	public void setData(String nodeId, int x, int y, SupportApplet app)
	{

		// catch case when object already initialized, and should stay that way
		if (!((dataAttribute == null || dataAttribute.length() == 0) &&
		        segments != null))
		{
			// Same rules as the node version: without an attribute or an id, noDataMessage is
			// shown.
			if ((dataAttribute == null) || (nodeId == null))
			{
				setData(noDataMessage);
			}

			else
			{
				// The data arrives as a String here. The shape-based pseudo-attributes are tried
				// only when it is null.
				String obj = app.getNodeDataforAttr(nodeId, x, y, dataAttribute);

				if (obj == null)
				{

					// The shape is fetched by id and position, so a shape at x 5 gives "5" for _X.
					Rectangle r = new Rectangle(app.getNodeShape(nodeId, x, y));
					if (dataAttribute.equals("_AREA"))
                        obj = Integer.toString(r.width * r.height);
					else if (dataAttribute.equals("_WIDTH"))
                        obj = Integer.toString(r.width);
					else if (dataAttribute.equals("_HEIGHT"))
                        obj = Integer.toString(r.height);
					else if (dataAttribute.equals("_X"))
                        obj = Integer.toString(r.x);
					else if (dataAttribute.equals("_Y"))
                        obj = Integer.toString(r.y);
				}

				if (obj == null || (!(obj instanceof String) && obj.toString() == null))
				{
					setData(noDataMessage);
				}
				else
				{
					setData(obj.toString());
				}
			}
		}
	}
}
