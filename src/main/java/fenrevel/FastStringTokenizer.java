package fenrevel;

import java.util.StringTokenizer;

/**
 * A StringTokenizer over delimiters. The third argument of the long form is the callers'
 * ignoreWhiteSpace flag, not StringTokenizer's returnDelims: delimiters are never returned and
 * tokens keep their spaces either way.
 */
public class FastStringTokenizer extends StringTokenizer {

	public FastStringTokenizer(String str, String delim) {
		super(str, delim);
	}

	public FastStringTokenizer(String str, String delim, boolean ignoreWhiteSpace) {
		super(str, delim);
	}
}
