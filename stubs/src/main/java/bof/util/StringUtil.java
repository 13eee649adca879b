/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Splits on the delimiter, leaving out empty parts; a null string gives an empty list.
	 */
	public static List<String> split(String s, String delimiter) {
		List<String> result = new ArrayList<String>();
		if (s == null)
			return result;
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(delimiter, start);
			if (end < 0)
				end = s.length();
			if (end > start)
				result.add(s.substring(start, end));
			start = end + delimiter.length();
		}
		return result;
	}
}
