package beldetia.marvin.util.text;

/**
 * Escaping of text values written into line-based files.
 */
public class EncodingUtil {
    /**
     * Escapes a value.
     *
     * @param s the value
     * @param flags 1: write backslashes, line breaks and tabs as {@code \\}, {@code \n},
     *        {@code \r} and {@code \t}, so that the value stays on one line; 0: leave it as it is
     */
    public static String escape(String s, int flags) {
        if ((flags & 1) == 0 || s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The position in "\\\n\r\t" picks the letter at the same position in "\\nrt", so a
            // tab (k = 3) becomes a backslash followed by t.
            int k = "\\\n\r\t".indexOf(c);
            sb.append(k < 0 ? String.valueOf(c) : "\\" + "\\nrt".charAt(k));
        }
        return sb.toString();
    }
}
