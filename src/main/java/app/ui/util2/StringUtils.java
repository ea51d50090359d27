/*
 * String helpers for shortening text with an ellipsis and for splitting on one character into
 * trimmed pieces.
 */
package app.ui.util2;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/**
	 * Null passes through, and a cut string ends up len + 3 characters long, e.g. ("abcdef", 3)
	 * gives "abc...".
	 */
	public static String truncate(String s, int len) {
		if (s != null && s.length() > len) {
			return s.substring(0, len) + "...";
		}
		return s;
	}
	
	public static List<String> split(String s, char c) {
        List<String> parts = new ArrayList<>();
        if (s == null || s.isEmpty()) {
        	return parts;
        }
        // Empty middle pieces are kept but a trailing separator adds none: "a,,b," split on ','
        // gives a, an empty string and b.
        int i = 0;
        int length = s.length();
        while (i < length) {
            int end = s.indexOf(c, i);
            if (end < 0) {
                end = length;
            }
            parts.add(s.substring(i, end).trim());
            i = end + 1;
        }
        return parts;
    }
}
