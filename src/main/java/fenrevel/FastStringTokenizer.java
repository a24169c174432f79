package fenrevel;

import java.util.StringTokenizer;

/**
 * A StringTokenizer over delimiters. The third argument of the long form is the callers'
 * ignoreWhiteSpace flag, not StringTokenizer's returnDelims: delimiters are never returned and
 * tokens keep their spaces either way. With the flag false, an empty field between two
 * delimiters is a token of its own, so positional lists such as "a||c" keep their positions.
 */
public class FastStringTokenizer extends StringTokenizer {

	private String str;
	private String delim;
	private boolean keepEmpty;
	private int pos = 0;

	public FastStringTokenizer(String str, String delim) {
		this(str, delim, true);
	}

	public FastStringTokenizer(String str, String delim, boolean ignoreWhiteSpace) {
		super(str, delim);
		this.str = str;
		this.delim = delim;
		keepEmpty = !ignoreWhiteSpace;
	}

	public boolean hasMoreTokens() {
		return keepEmpty ? pos <= str.length() : super.hasMoreTokens();
	}

	public String nextToken() {
		if (!keepEmpty)
			return super.nextToken();
		if (pos > str.length())
			throw new java.util.NoSuchElementException();
		int end = pos;
		while (end < str.length() && delim.indexOf(str.charAt(end)) < 0)
			end++;
		String token = str.substring(pos, end);
		pos = end + 1;
		return token;
	}

	public int countTokens() {
		if (!keepEmpty)
			return super.countTokens();
		int n = 0;
		for (int i = pos; i <= str.length(); i++)
			if (i == str.length() || delim.indexOf(str.charAt(i)) >= 0)
				n++;
		return pos > str.length() ? 0 : n;
	}
}
