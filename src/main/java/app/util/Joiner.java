package app.util;

import java.util.List;

public class Joiner {
    /**
     * The delimiter goes only between items; an empty list yields an empty string.
     */
    public static String join(List<String> list, String delimiter) {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first) {
                first = false;
            } else {
                b.append(delimiter);
            }
            b.append(item);
        }
        return b.toString();
    }
}
