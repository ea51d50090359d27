package app.ui.util2;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/**
	 * When cut, the result is len + 3 characters long. Null comes back as null.
	 */
	public static String truncate(String s, int len) {
		if (s != null && s.length() > len) {
			return s.substring(0, len) + "...";
		}
		return s;
	}
	
	public static List<String> split(String s, char c) {
        List<String> ss = new ArrayList<>();
        if (s == null || s.isEmpty()) {
        	return ss;
        }
        int i = 0;
        int slen = s.length();
        while (i < slen) {
            // A trailing separator adds no empty last item: "a,b," gives [a, b], but "a,,b" gives
            // [a, "", b]. Every piece is trimmed.
            int en = s.indexOf(c, i);
            if (en < 0) {
                en = slen;
            }
            ss.add(s.substring(i, en).trim());
            i = en + 1;
        }
        return ss;
    }
}
