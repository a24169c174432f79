package fenrevel;

/**
 * Version numbers such as the HCVersion parameter ("5.3"), held as int arrays {5,3}.
 */
public class VersionUtil {

	/**
	 * Parses "5.3" (dots, dashes or commas between the parts) into {5,3}. A missing or
	 * unreadable version is taken as this build's own, BuildInfo.VERSION_ID.
	 */
	public static int[] parse(String version) {
		if (version == null || version.trim().length() == 0)
			version = BuildInfo.VERSION_ID;
		String[] parts = Statics.parseStrings(version.trim(), ".-,");
		int[] result = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				result[i] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			return parse(null);
		}
		return result;
	}

	/** {5,3} gives "5.3" */
	public static String format(int[] version) {
		if (version == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < version.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(version[i]);
		}
		return sb.toString();
	}

	public static String formatVersion(int[] version) {
		return format(version);
	}

	/** true when version is the same as or later than minimum; missing parts count as 0 */
	public static boolean isAtLeast(int[] version, int[] minimum) {
		int n = Math.max(version.length, minimum.length);
		for (int i = 0; i < n; i++) {
			int a = i < version.length ? version[i] : 0;
			int b = i < minimum.length ? minimum[i] : 0;
			if (a != b)
				return a > b;
		}
		return true;
	}

	/** true when version is the same as or later than v, so {5,3} passes 5.0 */
	public static boolean isAtLeast(int[] version, double v) {
		return isAtLeast(version, parse(Double.toString(v)));
	}
}
