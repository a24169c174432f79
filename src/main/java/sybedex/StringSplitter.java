package sybedex;

import fenrevel.FastVector;

/**
 * Splits text into the word lists that the text formatters lay out. Words are separated by
 * whitespace and drawn with one space between them.
 */
class StringSplitter {

    /**
     * Splits mtext data into words (Strings) and markup (FormatTags). A tag may touch a word, as
     * in "<b>bold</b>". A tag that FormatTag does not accept, or a lone '<', stays in the text.
     */
    static FastVector split(String text) {
        FastVector out = new FastVector(20, 20);
        TagStack stack = new TagStack(3);
        StringBuffer word = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = text.indexOf('>', i);
                FormatTag tag = (end > i + 1) ? FormatTag.parse(text.substring(i, end + 1), stack) : null;
                if (tag != null) {
                    addWord(out, word);
                    out.addElement(tag);
                    i = end + 1;
                    continue;
                }
            }
            if (Character.isWhitespace(c)) {
                addWord(out, word);
            } else {
                word.append(c);
            }
            i++;
        }
        addWord(out, word);
        return out;
    }

    /**
     * Splits plain text into words, added to out. With lineBreaks, each newline also adds a line
     * break marker; otherwise it is whitespace like any other.
     */
    static void split(String text, FastVector out, boolean lineBreaks) {
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                addWord(out, word);
                if (lineBreaks && c == '\n') {
                    out.addElement(new FormatTag(FormatTag.LINE_BREAK));
                }
            } else {
                word.append(c);
            }
        }
        addWord(out, word);
    }

    private static void addWord(FastVector out, StringBuffer word) {
        if (word.length() > 0) {
            out.addElement(word.toString());
            word.setLength(0);
        }
    }
}
